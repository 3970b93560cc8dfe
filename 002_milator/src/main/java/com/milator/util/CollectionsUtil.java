package com.MilaTor.util;

import com.MilaTor.numeric.IntegerKeyObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers for collections.
 */
public class CollectionsUtil {
	private CollectionsUtil() { } // prevent instantiation

	/**
	 * Indexes objects by their key.
	 * @param items the objects
	 * @return a map of getKey() to object, in the collection's iteration order
	 */
	public static <T extends IntegerKeyObject> Map<Integer, T> collectionToMap(Collection<T> items) {
		Map<Integer, T> map = new LinkedHashMap<Integer, T>(items.size() * 2);
		for (T item : items) { map.put(item.getKey(), item); }
		return map;
	}//end-collectionToMap(Collection)

	/**
	 * @param values the values
	 * @return a (modifiable) Set of the values
	 */
	public static Set<Integer> arrayToSet(int[] values) {
		Set<Integer> set = new HashSet<Integer>(values.length * 2);
		for (int i : values) { set.add(i); }
		return set;
	}//end-arrayToSet(int[])

	/**
	 * @param items the items
	 * @return a (modifiable) Set of the items
	 */
	@SafeVarargs
	public static <T> Set<T> setOf(T... items) {
		return new HashSet<T>(Arrays.asList(items));
	}//end-setOf(T...)

	/**
	 * @param items the items
	 * @return a read-only Set of the items
	 */
	@SafeVarargs
	public static <T> Set<T> readOnlySetOf(T... items) {
		return Collections.unmodifiableSet(setOf(items));
	}//end-readOnlySetOf(T...)
}//end-CollectionsUtil
