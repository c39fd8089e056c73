/*
 * Key and value can both be replaced after construction. With no equals or hashCode, pairs compare
 * by identity.
 */
package com.adobe.fmdita.common;

/**
 * A mutable key and value.
 */
public class Pair<K, V> {

    private K key;

    private V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
