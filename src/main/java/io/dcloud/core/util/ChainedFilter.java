package io.dcloud.core.util;

import io.dcloud.core.IFilter;

/**
 * Includes an item only when every filter includes it.
 */
public class ChainedFilter<T> implements IFilter<T> {

	private final IFilter<T>[] fFilters;

	@SafeVarargs
	public ChainedFilter(IFilter<T>... filters) {
		fFilters = filters;
	}

	@Override
	public boolean include(T item) {
		for (IFilter<T> filter : fFilters) {
			if (!filter.include(item)) {
				return false;
			}
		}
		return true;
	}
}
