package com.prirovio.core.mobile.model.plugins;

/**
 * Notification icon paths per density. Only String fields: each field is copied as an image file
 * named after it.
 */
public class IGexinPushICon {

  private String ldpi;
  private String mdpi;
  private String hdpi;
  private String xhdpi;
  private String xxhdpi;

}
