package com.prirovio.core.mobile.model.ios;

/**
 * iPhone splash image paths by screen. Only String fields: each key names the copied image file.
 */
public class IPhoneSplashScreen {

  private String retina35;
  private String retina40;
  private String retina47;
  private String retina55;
  private String iphonex;

}
