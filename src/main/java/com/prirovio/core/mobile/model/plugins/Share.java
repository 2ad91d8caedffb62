/*
 * Holds the sina, tencent, weixin and qq share settings; each stays null when absent, and Weixin
 * and QQ are the same classes the login and payment nodes use.
 */
package com.prirovio.core.mobile.model.plugins;

/**
 * Share providers.
 */
public class Share {

  private Sina sina;
  private Tencent tencent;
  private Weixin weixin;
  private QQ qq;

  public Sina getSina() {
    return sina;
  }
  public void setSina(Sina sina) {
    this.sina = sina;
  }
  public Tencent getTencent() {
    return tencent;
  }
  public void setTencent(Tencent tencent) {
    this.tencent = tencent;
  }
  public Weixin getWeixin() {
    return weixin;
  }
  public void setWeixin(Weixin weixin) {
    this.weixin = weixin;
  }
  public QQ getQq() {
    return qq;
  }
  public void setQq(QQ qq) {
    this.qq = qq;
  }

}
