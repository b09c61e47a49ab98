package com.symetix.neoapplib.utils;

/**
 * Key and value kept together; both fields are public and may be reassigned.
 */
public class Pair<K, V> {
    public K key;
    public V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
