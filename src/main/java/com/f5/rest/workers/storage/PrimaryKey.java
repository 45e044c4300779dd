/*
 * Orders key/generation pairs by key text, then by generation as a number, for example ("a",2),
 * ("a",10), then ("b",1).
 */
package com.f5.rest.workers.storage;

public class PrimaryKey implements Comparable<PrimaryKey> {
	public String key;
	public long generation;

	public PrimaryKey(String key, long generation) {
		this.key = key;
		this.generation = generation;
	}

	@Override
	public int compareTo(PrimaryKey that) {
		int result = this.key.compareTo(that.key);
		if (result != 0) {
			return result;
		}
		return new Long(this.generation).compareTo(that.generation);
	}
}
