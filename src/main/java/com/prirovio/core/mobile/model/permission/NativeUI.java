package com.prirovio.core.mobile.model.permission;

/**
 * The "NativeUI" permission entry that the UI module needs.
 */
public class NativeUI {

  private String description = "原生UI控件";

}
