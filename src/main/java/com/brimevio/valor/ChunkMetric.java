/*
 * Wraps a map from metric name to a long value. setDifference turns a stored value into the change
 * from it to a new value.
 */
package com.brimevio.valor;

import java.util.HashMap;

/*
 * Stores the metrics being mapped to a chunk.
 */
public class ChunkMetric {

	private HashMap<String, Long>metric;

	public ChunkMetric() {
		metric = new HashMap<String, Long>();
	}

	public ChunkMetric(String key, Long value) {
		metric = new HashMap<String,Long>();
		metric.put(key, value);
	}

	public void addMetric(String key, Long value) {
		metric.put(key, value);
	}
	
	/**
	 * The key must already be present, because unboxing a missing entry throws
	 * NullPointerException. For example, stored 100 and new 130 leaves 30.
	 */
	public void setDifference(String key, Long value) {
		long oldValue = metric.get(key);
		Long difference = value - oldValue; 
		metric.put(key, difference);
	}

	/**
	 * An absent key also throws NullPointerException here, when the null is unboxed to long.
	 */
	public long getMetric(String key) {
		return metric.get(key);
	}

	@Override
	public String toString() {
		return metric.toString(); 
	}


}
