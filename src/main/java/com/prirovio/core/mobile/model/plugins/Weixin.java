package com.prirovio.core.mobile.model.plugins;

/**
 * Weixin app settings, shared by login, payment and share. The app key is the JSON "appid";
 * UniversalLinks must be an https:// link for iOS.
 */
public class Weixin {

  private String appid;
  private String appsecret;
  private String UniversalLinks;

  public String getAppkey() {
    return appid;
  }

}
