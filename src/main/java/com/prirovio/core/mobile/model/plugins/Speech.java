package com.prirovio.core.mobile.model.plugins;

/**
 * Speech providers; at most one is chosen.
 */
public class Speech {

  private Ifly ifly;
  private BaiduSpeech baidu;

  public Ifly getIfly() {
    return ifly;
  }
  public BaiduSpeech getBaidu() {
    return baidu;
  }

}
