/*
 * Decides per item whether to keep it, as filter and ChainedFilter use.
 */
package io.dcloud.core;

public interface IFilter<T> {

	boolean include(T item);
}
