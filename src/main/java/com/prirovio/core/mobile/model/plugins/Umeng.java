package com.prirovio.core.mobile.model.plugins;

/**
 * The Umeng statistics provider. Its settings pass through in the manifest JSON unchanged.
 */
public class Umeng {
}
