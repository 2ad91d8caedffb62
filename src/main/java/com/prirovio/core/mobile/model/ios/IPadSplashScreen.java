package com.prirovio.core.mobile.model.ios;

import com.google.gson.annotations.SerializedName;

/**
 * iPad splash image paths by orientation and scale. Only String fields: each key names the copied
 * image file.
 */
public class IPadSplashScreen {

  private String portrait;
  @SerializedName("portrait-retina")
  private String portraitRetina;
  private String landscape;
  @SerializedName("landscape-retina")
  private String landscapeRetina;

}
