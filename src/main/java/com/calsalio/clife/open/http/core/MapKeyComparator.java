/*
 * Copies a string map into a TreeMap ordered by String.compareTo, which compares UTF-16 code
 * units, so uppercase sorts first. For example, {b=2, A=3, a=1} becomes {A=3, a=1, b=2}.
 */
package com.calsalio.clife.open.http.core;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Orders parameter keys as String.compareTo does, the order the sign is taken in.
 */
public class MapKeyComparator implements Comparator<String> {

    @Override
    public int compare(String key1, String key2) {
        return key1.compareTo(key2);
    }

    /**
     * Always a TreeMap, empty for an empty map.
     */
    public static Map<String, String> sortMapByKey(Map<String, String> map) {
        TreeMap<String, String> sortMap = new TreeMap<String, String>(new MapKeyComparator());
        // A null map throws NullPointerException here, and so does a null key once the comparator
        // runs on it.
        sortMap.putAll(map);
        return sortMap;
    }
}
