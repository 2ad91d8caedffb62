/*
 * Holds the root of manifest.json as Gson reads it, one field per JSON key, with getters returning
 * the nested nodes as they are. plus starts as a new Plus, so a manifest without a plus key still
 * yields a Distribute chain.
 */
package com.prirovio.core.mobile.model;

import com.google.gson.annotations.SerializedName;
import com.prirovio.core.mobile.model.permission.Permission;

/**
 * Root of manifest.json. Field names are the JSON keys; plus starts filled so the distribute chain
 * is always there.
 */
public class ManifastConfiguration {

  private String id;
  private String name;
  private Version version;
  private String description;
  private String launch_path;
  /**
   * The JSON key starts with @, which a Java name cannot, so the annotation maps it onto this
   * field; a missing key leaves false.
   */
  @SerializedName("@wap2app_dev")
  private boolean wap2AppDev;
  private Icons icons;
  private Developer developer;
  private Permission permissions;
  private Plus plus = new Plus();

  public String getAppid() {
    return id;
  }
  public String getAppName() {
    return name;
  }
  public Version getVersion() {
    return version;
  }
  public String getDescription() {
    return description;
  }
  public String getLaunch_path() {
    return launch_path;
  }
  public boolean isWap2AppDev() {
    return wap2AppDev;
  }
  public Icons getIcons() {
    return icons;
  }
  public Developer getDeveloper() {
    return developer;
  }
  public void setDeveloper(Developer developer) {
    this.developer = developer;
  }
  public Permission getPermissions() {
    return permissions;
  }
  public void setPermissions(Permission permissions) {
    this.permissions = permissions;
  }
  public Plus getPlus() {
    return plus;
  }
  public void setPlus(Plus plus) {
    this.plus = plus;
  }

}
