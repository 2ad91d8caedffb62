/*
 * Plain mutable holder for push-messaging settings: three provider slots that stay null until a
 * setter fills them, a description that defaults to DEFAULT_DESCRIPTION, and a cover flag.
 */
package com.prirovio.core.mobile.model.plugins;

public class Push {
  
  public static final String DEFAULT_DESCRIPTION = "管理消息推送能力";
  private IGexinPush igexin = null;
  private MiPush mipush = null;
  private UniPush unipush = null;
  private String description = DEFAULT_DESCRIPTION;
  /**
   * Kept as text rather than a boolean and starts as "false", so callers compare strings.
   */
  private String cover = "false";
  
  public UniPush getUnipush() {
    return unipush;
  }
  public void setUnipush(UniPush unipush) {
    this.unipush = unipush;
  }
  public IGexinPush getIgexin() {
    return igexin;
  }
  public void setIgexin(IGexinPush igexin) {
    this.igexin = igexin;
  }
  public MiPush getMipush() {
    return mipush;
  }
  public void setMipush(MiPush mipush) {
    this.mipush = mipush;
  }
  public String getDescription() {
    return description;
  }
  public void setDescription(String description) {
    this.description = description;
  }
  public String getCover() {
    return cover;
  }
  public void setCover(String cover) {
    this.cover = cover;
  }
  
}
