/*
 * Holds the Android signing settings: package name, keystore, its password and key alias, and the
 * permission lines. permissions is a Set, so a repeated line is kept once; it has no setter and
 * stays null when the JSON has none.
 */
package com.prirovio.core.mobile.model.android;

import java.util.Set;

/**
 * Android signing settings. permissions holds raw manifest XML lines such as
 * {@code <uses-permission android:name="..."/>}.
 */
public class GoogleProfile {

  private String packagename;
  private String keystore;
  private String password;
  private String aliasname;
  private Set<String> permissions;

  public String getPackagename() {
    return packagename;
  }
  public void setPackagename(String packagename) {
    this.packagename = packagename;
  }
  public String getKeystore() {
    return keystore;
  }
  public void setKeystore(String keystore) {
    this.keystore = keystore;
  }
  public String getPassword() {
    return password;
  }
  public void setPassword(String password) {
    this.password = password;
  }
  public String getAliasname() {
    return aliasname;
  }
  public void setAliasname(String aliasname) {
    this.aliasname = aliasname;
  }
  public Set<String> getPermissions() {
    return permissions;
  }

}
