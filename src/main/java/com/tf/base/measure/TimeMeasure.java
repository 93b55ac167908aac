/*
 * Adds up the time spent between startOrResume and stop, over any number of rounds, and reports
 * the running total through Debug at each stop.
 */
package com.tf.base.measure;

import com.tf.base.Debug;

public class TimeMeasure {

	private String name;
	private long total;
	private long start;

	public TimeMeasure(String name) {
		this.name = name;
	}

	public void startOrResume() {
		start = System.nanoTime();
	}

	public void stop() {
		total += System.nanoTime() - start;
		if (Debug.isDebug()) {
			Debug.println("TimeMeasure", name + ": " + (total / 1000000) + " ms");
		}
	}
}
