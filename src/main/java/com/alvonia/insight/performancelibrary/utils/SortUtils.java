/*
 * Sorts a map's entries by value into a new LinkedHashMap, whose insertion order keeps that sorted
 * order; the input map is left unchanged.
 */
package com.alvonia.insight.performancelibrary.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SortUtils {

    /**
     * Returns the entries of the map ordered by ascending value, so the largest value comes last.
     * The share roundings take the remainder to 100 at the last entry, which is then the largest.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K, V>>(map.entrySet());
        // Collections.sort is stable, so equal values keep the input's order: from a LinkedHashMap
        // a=2, b=1, c=1 the result is b, c, a. A null value makes compareTo throw
        // NullPointerException.
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> a, Map.Entry<K, V> b) {
                return a.getValue().compareTo(b.getValue());
            }
        });

        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
