package com.prirovio.language.js;

/**
 * The exports of the scripts of quick app pages, .ux and .nml, built as those of any script.
 */
public class QuickAppModuleProcessor extends CommonModuleProcessor {
}
