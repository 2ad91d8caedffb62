/*
 * Holds the iOS signing settings; Distribute creates an empty one, so every field starts null
 * until the JSON or a setter fills it. All five are plain strings with no check here, so a devices
 * value other than iphone, ipad or universal is kept as given.
 */
package com.prirovio.core.mobile.model.ios;

/**
 * iOS signing settings. devices is "iphone", "ipad" or "universal".
 */
public class AppleProfile {

  private String appid;
  private String password;
  private String mobileprovision;
  private String p12;
  private String devices;

  public String getAppid() {
    return appid;
  }
  public void setAppid(String appid) {
    this.appid = appid;
  }
  public String getPassword() {
    return password;
  }
  public void setPassword(String password) {
    this.password = password;
  }
  public String getMobileprovision() {
    return mobileprovision;
  }
  public void setMobileprovision(String mobileprovision) {
    this.mobileprovision = mobileprovision;
  }
  public String getP12() {
    return p12;
  }
  public void setP12(String p12) {
    this.p12 = p12;
  }
  public String getDevices() {
    return devices;
  }
  public void setDevices(String devices) {
    this.devices = devices;
  }

}
