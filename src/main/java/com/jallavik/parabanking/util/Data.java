package com.jallavik.parabanking.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read-only collection helpers. Every result is unmodifiable; callers that need to change one copy
 * it first.
 */
public final class Data {

    private Data() {
    }

    // An explicit array is taken as the varargs array itself, so list(new String[]{"a","b"}) has
    // two elements.
    @SafeVarargs
    public static <T> List<T> list(T... values) {
        // The ArrayList copy detaches the result from the array, so later writes to the array do
        // not show through.
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(values)));
    }

    // Backed by a hash set, so contains(null) answers false instead of throwing.
    @SafeVarargs
    public static <T> Set<T> set(T... values) {
        // Duplicates are dropped, and the first occurrence keeps its place.
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(values)));
    }

    /**
     * Builds a map from alternating keys and values, in argument order. A null value is stored as
     * an empty string, so rendering and lookups never meet null; for example map("name", null)
     * gives {name=}.
     */
    public static Map<String, String> map(String... keysAndValues) {
        if (keysAndValues.length % 2 != 0) throw new IllegalArgumentException("Keys and values must come in pairs");
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // A repeated key keeps its first position but takes the later value, as LinkedHashMap
            // does.
            map.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }

    public static <T> List<T> copy(Collection<? extends T> values) {
        // A null collection throws NullPointerException from the ArrayList constructor.
        return Collections.unmodifiableList(new ArrayList<>(values));
    }

    public static <K, V> Map<K, V> copyMap(Map<? extends K, ? extends V> map) {
        // Keeps the source map's iteration order as it was at copy time.
        return Collections.unmodifiableMap(new LinkedHashMap<>(map));
    }
}
