/*
 * Maps an item to one of its values, as getPropertyList collects them.
 */
package io.dcloud.core;

public interface GetPropertor<T, R> {

	R getProperty(T item);
}
