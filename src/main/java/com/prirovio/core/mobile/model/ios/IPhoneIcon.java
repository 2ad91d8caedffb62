package com.prirovio.core.mobile.model.ios;

import com.google.gson.annotations.SerializedName;

/**
 * iPhone icon paths by role and scale. Only String fields: each key names the copied image file.
 */
public class IPhoneIcon {

  @SerializedName("app@2x")
  private String app2x;
  @SerializedName("app@3x")
  private String app3x;
  @SerializedName("spotlight@2x")
  private String spotlight2x;
  @SerializedName("spotlight@3x")
  private String spotlight3x;
  @SerializedName("settings@2x")
  private String settings2x;
  @SerializedName("settings@3x")
  private String settings3x;
  @SerializedName("notification@2x")
  private String notification2x;
  @SerializedName("notification@3x")
  private String notification3x;

}
