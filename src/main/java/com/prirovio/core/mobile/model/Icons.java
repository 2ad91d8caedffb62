package com.prirovio.core.mobile.model;

import com.google.gson.annotations.SerializedName;
import com.prirovio.core.mobile.model.android.AndroidIcon;
import com.prirovio.core.mobile.model.ios.IOSIcon;

/**
 * Icon paths, both the top-level "icons" (only "48" is read) and "plus.distribute.icons". The ios
 * and android entries start empty.
 */
public class Icons {

  @SerializedName("48")
  private String _48;
  private IOSIcon ios = new IOSIcon();
  private AndroidIcon android = new AndroidIcon();

  public String get_48() {
    return _48;
  }
  public void set_48(String _48) {
    this._48 = _48;
  }
  public IOSIcon getIos() {
    return ios;
  }
  public AndroidIcon getAndroid() {
    return android;
  }

}
