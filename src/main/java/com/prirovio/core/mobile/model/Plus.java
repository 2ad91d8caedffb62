/*
 * Holds the "plus" node. distribute starts as a new Distribute, so a manifest with no distribute
 * key still yields one whose apple, icons and orientation defaults can be written out. The other
 * fields stay null until the JSON or a setter fills them.
 */
package com.prirovio.core.mobile.model;

import java.util.Map;

/**
 * The "plus" node. distribute starts as an empty Distribute.
 */
public class Plus {

  private Distribute distribute = new Distribute();
  private String adid;
  private SplashScreen splashscreen;
  private String ramcachemode;
  /**
   * These two are read as generic maps, so their inner keys need no matching class.
   */
  private Map<String, Object> secondwebview;
  private Map<String, Object> kernel;

  public Distribute getDistribute() {
    return distribute;
  }
  public void setDistribute(Distribute distribute) {
    this.distribute = distribute;
  }
  public String getAdid() {
    return adid;
  }
  public void setAdid(String adid) {
    this.adid = adid;
  }
  public SplashScreen getSplashscreen() {
    return splashscreen;
  }
  public String getRamcachemode() {
    return ramcachemode;
  }
  public void setRamcachemode(String ramcachemode) {
    this.ramcachemode = ramcachemode;
  }
  public Map<String, Object> getSecondwebview() {
    return secondwebview;
  }
  public void setSecondwebview(Map<String, Object> secondwebview) {
    this.secondwebview = secondwebview;
  }
  public Map<String, Object> getKernel() {
    return kernel;
  }

}
