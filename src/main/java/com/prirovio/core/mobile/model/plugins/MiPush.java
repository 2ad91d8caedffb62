package com.prirovio.core.mobile.model.plugins;

/**
 * The Xiaomi push provider. Its settings pass through in the manifest JSON unchanged.
 */
public class MiPush {
}
