package com.prirovio.core.mobile.model.android;

/**
 * Android splash image paths per density. Only String fields: each field is copied as an image
 * file named after it.
 */
public class AndroidSplashScreen {

  private String ldpi;
  private String mdpi;
  private String hdpi;
  private String xhdpi;
  private String xxhdpi;

  public void setLdpi(String ldpi) {
    this.ldpi = ldpi;
  }
  public void setMdpi(String mdpi) {
    this.mdpi = mdpi;
  }

}
