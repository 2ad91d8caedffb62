package com.prirovio.core.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Follows a path of field names through an object graph.
 */
public class ReflectUtils {

	/**
	 * The value at the end of the path, or null when any step is null.
	 */
	public static Object getFieldValue(Object root, String[] path) throws Exception {
		Object value = root;
		for (String name : path) {
			if (value == null) {
				return null;
			}
			value = field(value, name).get(value);
		}
		return value;
	}

	/**
	 * Like getFieldValue, but a null field on the way is filled with a new instance of its type.
	 */
	public static Object newInstanceField(Object root, String[] path) throws Exception {
		Object value = root;
		for (String name : path) {
			Field field = field(value, name);
			Object next = field.get(value);
			if (next == null) {
				Class<?> type = field.getType();
				if (Set.class.isAssignableFrom(type)) {
					next = new HashSet<Object>();
				} else if (List.class.isAssignableFrom(type)) {
					next = new ArrayList<Object>();
				} else {
					next = type.getDeclaredConstructor().newInstance();
				}
				field.set(value, next);
			}
			value = next;
		}
		return value;
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException {
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
