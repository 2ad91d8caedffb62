package com.prirovio.core.mobile.model.permission;

/**
 * The "Navigator" permission entry that the UI module needs.
 */
public class Navigator {

  private String description = "浏览器信息";

}
