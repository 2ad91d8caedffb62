package com.prirovio.core.mobile.model;

/**
 * The "developer" node. Its content passes through in the manifest JSON unchanged.
 */
public class Developer {
}
