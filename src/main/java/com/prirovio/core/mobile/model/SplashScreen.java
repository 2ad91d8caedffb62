package com.prirovio.core.mobile.model;

import com.prirovio.core.mobile.model.android.AndroidSplashScreen;
import com.prirovio.core.mobile.model.ios.IOSSplashScreen;

/**
 * Splash settings, both "plus.splashscreen" (delay, autoclose) and "plus.distribute.splashscreen"
 * (images per platform and style). autoclose starts as true.
 */
public class SplashScreen {

  private IOSSplashScreen ios;
  private AndroidSplashScreen android;
  /**
   * "default" (or empty) for images, "storyboard" for an iOS storyboard zip.
   */
  private String iosStyle;
  private String androidStyle;
  private String delay;
  private boolean autoclose = true;

  public IOSSplashScreen getIos() {
    return ios;
  }
  public AndroidSplashScreen getAndroid() {
    return android;
  }
  public String getIosStyle() {
    return iosStyle;
  }
  public String getAndroidStyle() {
    return androidStyle;
  }
  public String getDelay() {
    return delay;
  }
  public boolean getAutoclose() {
    return autoclose;
  }

}
