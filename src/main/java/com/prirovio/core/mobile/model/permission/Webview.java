package com.prirovio.core.mobile.model.permission;

/**
 * The "Webview" permission entry that the UI module needs.
 */
public class Webview {

  private String description = "窗口管理";

}
