package com.prirovio.core.mobile.model.plugins;

/**
 * The unipush provider and its optional notification icons.
 */
public class UniPush {

  private IGexinICon icons;

  public IGexinICon getIcons() {
    return icons;
  }

}
