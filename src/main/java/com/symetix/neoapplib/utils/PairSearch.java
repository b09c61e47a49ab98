package com.symetix.neoapplib.utils;

import java.util.List;

public class PairSearch {

    /**
     * Binary search over pairs sorted by ascending key; returns the value of the pair with the
     * given key, or null when there is none.
     */
    public static <K extends Comparable<? super K>, V> V search(List<? extends Pair<K, V>> list, K key) {
        int low = 0;
        int high = list.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            Pair<K, V> pair = list.get(mid);
            int cmp = pair.key.compareTo(key);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return pair.value;
            }
        }
        return null;
    }
}
