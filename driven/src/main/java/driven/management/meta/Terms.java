/*
 * Holds facet and child term names, plus two package-private helpers that merge several sets or
 * arrays of field names into one.
 */
package driven.management.meta;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;

public class Terms {
	public static final String FACET_TERMS = "facet";
	public static final String FACET_STATS = "stats";
	public static final String FACET_COUNT = "count";
	public static final String FACET_TOTAL = "total";
	public static final String FACET_MIN = "min";
	public static final String FACET_MAX = "max";
	public static final String FACET_MEAN = "mean";
	public static final String FACET_SUM_SQ = "sum_of_squares";
	public static final String FACET_VARIANCE = "variance";
	public static final String FACET_STD_DEV = "std_deviation";

	public static final String CHILD_TYPE = "childType";
	public static final String CHILD_ID = "childID";

	/**
	 * Copies every given set into one new HashSet, so duplicates across the inputs collapse and
	 * order is lost; with no arguments it returns an empty set.
	 */
	static Set<String> newHashSetOver(Set<String>... sets) {
		Set<String> temp = Sets.newHashSet();
		for (Set<String> set : sets)
			temp.addAll(set);
		return temp;
	}

	/**
	 * Concatenates the arrays in argument order and keeps duplicates, unlike newHashSetOver.
	 */
	static String[] flatten(String[]... values) {
		LinkedList<String> list = new LinkedList<>();
		for (String[] value : values) {
			Collections.addAll(list, value);
		}
		// The array is presized to the list's length, so toArray fills it exactly.
		return list.toArray(new String[list.size()]);
	}
}
