package com.prirovio.core.mobile.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.prirovio.core.mobile.model.android.GoogleProfile;
import com.prirovio.core.mobile.model.ios.AppleProfile;
import com.prirovio.core.mobile.model.plugins.Plugins;

/**
 * The "plus.distribute" node. apple, icons and orientation (portrait-primary) start filled, so the
 * defaults can be written for a manifest that lacks them; google, splashscreen and plugins stay null
 * until set.
 */
public class Distribute {

  private AppleProfile apple = new AppleProfile();
  private GoogleProfile google;
  private Icons icons = new Icons();
  private SplashScreen splashscreen;
  private List<String> orientation = new ArrayList<String>(Arrays.asList("portrait-primary"));
  private boolean debug;
  private Plugins plugins;

  public AppleProfile getApple() {
    return apple;
  }
  public void setApple(AppleProfile apple) {
    this.apple = apple;
  }
  public GoogleProfile getGoogle() {
    return google;
  }
  public void setGoogle(GoogleProfile google) {
    this.google = google;
  }
  public Icons getIcons() {
    return icons;
  }
  public SplashScreen getSplashscreen() {
    return splashscreen;
  }
  public List<String> getOrientation() {
    return orientation;
  }
  public boolean isDebug() {
    return debug;
  }
  public Plugins getPlugins() {
    return plugins;
  }

}
