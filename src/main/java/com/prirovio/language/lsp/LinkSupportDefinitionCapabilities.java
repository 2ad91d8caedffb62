package com.prirovio.language.lsp;

import org.eclipse.lsp4j.DefinitionCapabilities;

/**
 * Definition capabilities that say whether the client takes location links.
 */
public class LinkSupportDefinitionCapabilities extends DefinitionCapabilities {

	public LinkSupportDefinitionCapabilities(Boolean linkSupport) {
		setLinkSupport(linkSupport);
	}
}
