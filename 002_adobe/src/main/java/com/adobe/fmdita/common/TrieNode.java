package com.adobe.fmdita.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Node of a Trie: its children by key, and the object stored at it (null on intermediate nodes).
 */
public class TrieNode<T> {

    /**
     * The values are raw TrieNode. getChildren gives a typed view of this same map, so puts
     * through it change this node.
     */
    Map<T, TrieNode> children = new HashMap<>();

    JSONObject obj;

    public TrieNode(JSONObject obj) {
        this.obj = obj;
    }

    public JSONObject getObj() {
        return obj;
    }

    @SuppressWarnings("unchecked")
    public Map<T, TrieNode<T>> getChildren() {
        // The cast goes through Map<T, ?> because a raw-valued Map cannot be cast straight to
        // Map<T, TrieNode<T>>.
        return (Map<T, TrieNode<T>>) (Map<T, ?>) children;
    }
}
