package com.prirovio.core.mobile.model.plugins;

/**
 * Baidu speech app settings; all three are needed.
 */
public class BaiduSpeech {

  private String appid;
  private String apikey;
  private String secretkey;

  public String getAppid() {
    return appid;
  }
  public String getApikey() {
    return apikey;
  }
  public String getSecretkey() {
    return secretkey;
  }

}
