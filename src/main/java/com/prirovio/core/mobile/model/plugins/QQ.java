package com.prirovio.core.mobile.model.plugins;

/**
 * QQ app settings, shared by login and share.
 */
public class QQ {

  private String appid;

  public String getAppid() {
    return appid;
  }

}
