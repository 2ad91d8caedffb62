package com.prirovio.core.utils;

/**
 * Null-safe collection tests, shared with the editor's CollectionsUtil.
 */
public class CollectionsUtil extends io.dcloud.core.util.CollectionsUtil {
}
