package com.prirovio.core.mobile.model.ios;

import com.google.gson.annotations.SerializedName;

/**
 * iOS icons. The App Store icon is written as "appstore"; an older "auto" key is still read.
 * prerendered is the text "true" or "false".
 */
public class IOSIcon {

  @SerializedName(value = "appstore", alternate = "auto")
  private String auto;
  private String prerendered;
  private IPhoneIcon iphone;
  private IPadIcon ipad;

  public String getAuto() {
    return auto;
  }
  public String getPrerendered() {
    return prerendered;
  }
  public void setPrerendered(String prerendered) {
    this.prerendered = prerendered;
  }
  public IPhoneIcon getIphone() {
    return iphone;
  }
  public IPadIcon getIpad() {
    return ipad;
  }

}
