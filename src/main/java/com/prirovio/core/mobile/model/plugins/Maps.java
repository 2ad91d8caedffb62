package com.prirovio.core.mobile.model.plugins;

/**
 * Map or location providers; at most one is chosen.
 */
public class Maps {

  private String description;
  private Baidu baidu;
  private Amap amap;

  public String getDescription() {
    return description;
  }
  public void setDescription(String description) {
    this.description = description;
  }
  public Baidu getBaidumap() {
    return baidu;
  }
  public Amap getAmap() {
    return amap;
  }

}
