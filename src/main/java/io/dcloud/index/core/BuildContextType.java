package io.dcloud.index.core;

/**
 * What a build indexes.
 */
public enum BuildContextType {
	JS, ALL
}
