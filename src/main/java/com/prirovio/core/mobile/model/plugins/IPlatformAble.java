package com.prirovio.core.mobile.model.plugins;

/**
 * A provider that may be limited to some platforms.
 */
public interface IPlatformAble {

  /**
   * "android" and/or "ios"; null or empty means both.
   */
  String[] getPlatforms();

}
