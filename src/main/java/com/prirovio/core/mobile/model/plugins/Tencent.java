/*
 * Holds the Tencent weibo appkey, appsecret and redirect_uri, read from keys of the same names; no
 * setters.
 */
package com.prirovio.core.mobile.model.plugins;

/**
 * Tencent weibo app settings.
 */
public class Tencent {

  private String appkey;
  private String appsecret;
  private String redirect_uri;

  public String getAppkey() {
    return appkey;
  }
  public String getAppsecret() {
    return appsecret;
  }
  public String getRedirect_uri() {
    return redirect_uri;
  }

}
