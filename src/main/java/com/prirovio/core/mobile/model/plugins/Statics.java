/*
 * Holds the statistics node: a description, which callers may set, and the umeng provider, null
 * when absent.
 */
package com.prirovio.core.mobile.model.plugins;

/**
 * Statistics providers.
 */
public class Statics {

  private String description;
  private Umeng umeng;

  public String getDescription() {
    return description;
  }
  public void setDescription(String description) {
    this.description = description;
  }
  public Umeng getUmeng() {
    return umeng;
  }

}
