package com.prirovio.language;

/**
 * Asks for help on the name at the offset; the same fields as a definition request.
 */
public class OpenHelpRequest extends GotoDefinitionRequest {
}
