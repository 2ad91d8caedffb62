package com.prirovio.core.mobile.model.plugins;

/**
 * Baidu map or location keys per platform. __platform__ limits the provider to some platforms.
 */
public class Baidu implements IPlatformAble {

  private String appkey_ios;
  private String appkey_android;
  private String[] __platform__;

  @Override
  public String[] getPlatforms() {
    return __platform__;
  }

}
