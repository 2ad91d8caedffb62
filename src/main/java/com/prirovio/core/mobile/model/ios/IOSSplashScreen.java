package com.prirovio.core.mobile.model.ios;

/**
 * iOS splash images per device, or the path of a zip holding a storyboard.
 */
public class IOSSplashScreen {

  private IPhoneSplashScreen iphone;
  private IPadSplashScreen ipad;
  private String storyboard;

  public IPhoneSplashScreen getIphone() {
    return iphone;
  }
  public IPadSplashScreen getIpad() {
    return ipad;
  }
  public String getStoryboard() {
    return storyboard;
  }

}
