package com.prirovio.core.mobile.model.plugins;

/**
 * The igexin push provider: its app credentials and optional notification icons.
 */
public class IGexinPush {

  private String appid;
  private String appkey;
  private String appsecret;
  private IGexinICon icons;

  public IGexinICon getIcons() {
    return icons;
  }

}
