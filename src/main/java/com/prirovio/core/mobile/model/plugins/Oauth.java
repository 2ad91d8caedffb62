/*
 * Holds the weixin, qq and sina login settings; absent ones stay null.
 */
package com.prirovio.core.mobile.model.plugins;

/**
 * Login providers.
 */
public class Oauth {

  private Weixin weixin;
  private QQ qq;
  private Sina sina;

}
