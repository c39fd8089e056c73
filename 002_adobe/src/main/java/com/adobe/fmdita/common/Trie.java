/*
 * Maps sequences of keys to JSON objects by walking one child map per key from a shared root; an
 * object stored at a node belongs to the exact sequence leading there. Lookups need the whole
 * path, stop at the first missing key, or search every branch.
 */
package com.adobe.fmdita.common;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Trie<T> {
	
	TrieNode<T> root;
	
	public Trie() {
		root = new TrieNode<T>(null);
	}
	
	/**
	 * Missing nodes are created on the way; an object already at the end is replaced.
	 */
	public void insert(T[] tarr, JSONObject obj) {
		TrieNode<T> node = root;
		
		for (T t : tarr) {
			if (node.children.containsKey(t)) {
				node = node.children.get(t);
			} else {
				TrieNode temp = new TrieNode(null);
				node.children.put(t, temp);
				node = temp;
			}
		}
		node.obj = obj;
	}
	
	public JSONObject retrieve(T[] tarr) {
		TrieNode<T> node = root;
		boolean found = true;
		
		for (T t : tarr) {
			if (node.children.containsKey(t)) {
				node = node.children.get(t);
			} else {
				found = false;
				break;
			}
		}
		if (found) {
			return node.obj;
		}
		
		return null;
	}
	
	/**
	 * Only clears the object and keeps the nodes; returns whether the full path existed.
	 */
	public boolean delete(T[] tarr) {
		TrieNode<T> node = root;
		boolean found = true;
		
		for (T t : tarr) {
			if (node.children.containsKey(t)) {
				node = node.children.get(t);
			} else {
				found = false;
				break;
			}
		}
		if (found) {
			node.obj = null;
		}
		return found;
	}
	
	/**
	 * Keeps the deepest object passed: with objects at [a] and [a,b,c], [a,b,x] returns the one at
	 * [a].
	 */
	public JSONObject largestPrefix(T[] tarr) {
		TrieNode<T> node = root;
		JSONObject obj = null;
		
		for (T t : tarr) {
			if (node.children.containsKey(t)) {
				node = node.children.get(t);
				if (node.obj != null) {
					obj = node.obj;
				}
			} else break;
		}
	
		return obj;
	}
	
	public Map<T, TrieNode<T>> getChildren(T[] tarr) {
		TrieNode<T> node = root;
		Map<T, TrieNode<T>> children = null;
		
		for (T t : tarr) {
			if (node.children.containsKey(t)) {
				node = node.children.get(t);
				if (node.children != null) {
					children = node.getChildren();
				}
			} else {
				break;
			}
		}
		
		return children;
	}
	
	public boolean checkPartial(T[] tarr) {
		return checkPartial(Arrays.asList(tarr), root);
	}
	
	/**
	 * True when the keys appear in order along some downward path, gaps allowed: a matching child
	 * consumes the first key, otherwise each child is tried with the whole list. An empty list
	 * matches.
	 */
	private boolean checkPartial(List<T> tarr, TrieNode<T> node) {
		if (tarr.size() == 0) return true;
		
		T val = tarr.get(0);
		boolean matched = false;
		if (node.children.containsKey(val)) {
			List<T> sublist = tarr.subList(1, tarr.size());
			matched = checkPartial(sublist, node.children.get(val));
		}

		if (!matched) {
			for (Map.Entry<T, TrieNode> e: node.children.entrySet()) {
				TrieNode temp = e.getValue();
				matched = checkPartial(tarr, temp);
				if (matched) break;
			}
		}
		
		return matched;
	}
}
