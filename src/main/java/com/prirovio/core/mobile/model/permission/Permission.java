/*
 * Holds the "permissions" node, one field per module, each mapped by @SerializedName to the
 * module's capitalized JSON key. Ten modules are read as raw JsonObject, so whatever their entries
 * hold passes through unchanged; NativeUI, Navigator and Webview use classes that carry a fixed
 * description. A module absent from the JSON leaves its field null, and the getters return it as
 * is.
 */
package com.prirovio.core.mobile.model.permission;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * The "permissions" node: one entry per enabled module, keyed by the module name. Each field
 * carries the module name as its key, which is also how the permission table finds it.
 */
public class Permission {

  @SerializedName("OAuth")
  private JsonObject oauth;
  @SerializedName("Maps")
  private JsonObject maps;
  @SerializedName("Geolocation")
  private JsonObject geolocation;
  @SerializedName("Payment")
  private JsonObject payment;
  @SerializedName("Push")
  private JsonObject push;
  @SerializedName("Share")
  private JsonObject share;
  @SerializedName("Speech")
  private JsonObject speech;
  @SerializedName("Statistic")
  private JsonObject statistic;
  @SerializedName("UIWebview")
  private JsonObject uiWebview;
  @SerializedName("UI")
  private JsonObject ui;
  /**
   * These three classes set description in their initializers, so an instance Gson builds keeps
   * that description even when the JSON entry gives none.
   */
  @SerializedName("NativeUI")
  private NativeUI nativeUI;
  @SerializedName("Navigator")
  private Navigator navigator;
  @SerializedName("Webview")
  private Webview webview;

  public JsonObject getOAuth() {
    return oauth;
  }
  public JsonObject getMaps() {
    return maps;
  }
  public JsonObject getGeolocation() {
    return geolocation;
  }
  public JsonObject getPayment() {
    return payment;
  }
  public JsonObject getPush() {
    return push;
  }
  public JsonObject getShare() {
    return share;
  }
  public JsonObject getSpeech() {
    return speech;
  }
  public JsonObject getStatistic() {
    return statistic;
  }
  public JsonObject getUiWebview() {
    return uiWebview;
  }
  public JsonObject getUi() {
    return ui;
  }
  public NativeUI getNativeUI() {
    return nativeUI;
  }
  public Navigator getNavigator() {
    return navigator;
  }
  public Webview getWebview() {
    return webview;
  }

}
