/*
 * Helpers that treat a null collection or map as empty and return new collections. Non-null inputs
 * are read and never changed.
 */
package io.dcloud.core.util;

import io.dcloud.core.GetPropertor;
import io.dcloud.core.IFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Null-safe collection helpers.
 */
public class CollectionsUtil {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}

	public static boolean isNotEmpty(Map<?, ?> map) {
		return !isEmpty(map);
	}

	/**
	 * The elements the filter includes, in their order.
	 */
	public static <T> List<T> filter(Collection<T> collection, IFilter<? super T> filter) {
		List<T> result = new ArrayList<T>();
		// A null collection gives an empty list, but the filter itself must not be null.
		if (collection != null) {
			for (T item : collection) {
				if (filter.include(item)) {
					result.add(item);
				}
			}
		}
		return result;
	}

	public static <K, V> Map<K, V> getMapValue(Map<K, V> map) {
		// A non-null map is returned as the same object; a null gives a new mutable map, which is
		// not linked to whoever held the null.
		return map == null ? new HashMap<K, V>() : map;
	}

	public static <T> List<T> getListValue(List<T> list) {
		return list == null ? new ArrayList<T>() : list;
	}

	/**
	 * The property of each element, in the elements' order and without repeats.
	 */
	public static <T, R> Set<R> getPropertyList(Collection<T> collection, GetPropertor<T, R> propertor) {
		// LinkedHashSet keeps first-seen order and drops repeats; for example, properties a, b, a
		// give [a, b].
		Set<R> result = new LinkedHashSet<R>();
		if (collection != null) {
			for (T item : collection) {
				result.add(propertor.getProperty(item));
			}
		}
		return result;
	}

	@SafeVarargs
	public static <T> Set<T> newSet(T... items) {
		// newSet("x", "y", "x") gives [x, y], and a null array throws NullPointerException from
		// Arrays.asList.
		return new LinkedHashSet<T>(Arrays.asList(items));
	}
}
