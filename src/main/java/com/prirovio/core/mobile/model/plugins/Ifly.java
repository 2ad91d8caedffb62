package com.prirovio.core.mobile.model.plugins;

/**
 * The iFlytek speech provider. Its settings pass through in the manifest JSON unchanged.
 */
public class Ifly {
}
