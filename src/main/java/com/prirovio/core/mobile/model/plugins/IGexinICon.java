package com.prirovio.core.mobile.model.plugins;

/**
 * Push notification icons: the large "push" set and the status-bar "small" set.
 */
public class IGexinICon {

  private IGexinPushICon push;
  private IGexinSmallICon small;

  public IGexinPushICon getPush() {
    return push;
  }
  public IGexinSmallICon getSmall() {
    return small;
  }

}
