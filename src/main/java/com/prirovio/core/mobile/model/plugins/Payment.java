/*
 * Holds the weixin payment settings; when absent it stays null.
 */
package com.prirovio.core.mobile.model.plugins;

/**
 * Payment providers.
 */
public class Payment {

  private Weixin weixin;

}
