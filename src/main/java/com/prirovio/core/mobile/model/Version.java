package com.prirovio.core.mobile.model;

/**
 * The "version" node. code is kept as text, so a number in the JSON is read as its digits.
 */
public class Version {

  private String name;
  private String code;

  public String getName() {
    return name;
  }
  public String getCode() {
    return code;
  }

}
