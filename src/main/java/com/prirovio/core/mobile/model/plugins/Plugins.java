/*
 * Holds plus.distribute.plugins, one field per module, each null until the JSON or a setter fills
 * it. maps and geolocation share the Maps class, so both hold a description with optional baidu
 * and amap providers. Gson matches by field name, so the getMap and setMap pair still reads and
 * writes the maps key.
 */
package com.prirovio.core.mobile.model.plugins;

/**
 * The "plus.distribute.plugins" node: the SDK settings of each module. geolocation has the same
 * shape as maps.
 */
public class Plugins {

  private Push push;
  private Oauth oauth;
  private Maps maps;
  private Maps geolocation;
  private Payment payment;
  private Share share;
  private Speech speech;
  /**
   * The JSON key is statics, spelled as this field, since Gson uses the field name.
   */
  private Statics statics;

  public Push getPush() {
    return push;
  }
  public void setPush(Push push) {
    this.push = push;
  }
  public Oauth getOauth() {
    return oauth;
  }
  public void setOauth(Oauth oauth) {
    this.oauth = oauth;
  }
  public Maps getMap() {
    return maps;
  }
  public void setMap(Maps maps) {
    this.maps = maps;
  }
  public Maps getGeolocation() {
    return geolocation;
  }
  public void setGeolocation(Maps geolocation) {
    this.geolocation = geolocation;
  }
  public Payment getPayment() {
    return payment;
  }
  public void setPayment(Payment payment) {
    this.payment = payment;
  }
  public Share getShare() {
    return share;
  }
  public void setShare(Share share) {
    this.share = share;
  }
  public Speech getSpeech() {
    return speech;
  }
  public void setSpeech(Speech speech) {
    this.speech = speech;
  }
  public Statics getStatics() {
    return statics;
  }
  public void setStatics(Statics statics) {
    this.statics = statics;
  }

}
