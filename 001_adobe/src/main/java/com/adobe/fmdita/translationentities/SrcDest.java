package com.adobe.fmdita.translationentities;

import java.util.Objects;
import java.util.Set;

/**
 * Key of a translation buffer folder: a source language with its set of destination languages.
 */
public class SrcDest {
	public String src;
	public Set<String> dest;

	public SrcDest(String src, Set<String> dest) {
		this.src = src;
		this.dest = dest;
	}

	/**
	 * Equality and hash cover both fields, so dest sets with the same languages match whatever
	 * their order or Set class.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SrcDest)) {
			return false;
		}
		SrcDest other = (SrcDest) o;
		return Objects.equals(src, other.src) && Objects.equals(dest, other.dest);
	}

	@Override
	public int hashCode() {
		return Objects.hash(src, dest);
	}
}
