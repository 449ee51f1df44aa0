/*
 * Counts runs and sums elapsed milliseconds, recomputing avg on stop and join; startTime is
 * transient, so Gson omits it.
 */
package com.calleren.utils;

import java.util.Calendar;

public class Timer {

	private long count;
	private long time;
	private float avg;
	private transient long startTime;

	public void set(int value) {
		count = value;
	}

	public void inc() {
		count += 1;
	}

	public void start(int increment) {
		count += increment;
		startTime = Calendar.getInstance().getTimeInMillis();
	}

	public void start() {
		start(1);
	}

	public void stop() {
		time += Calendar.getInstance().getTimeInMillis() - startTime;
		// The guard avoids division by zero; time 300 over count 4 gives avg 75.0.
		if (this.count != 0) {
			this.avg = (float) this.time / this.count;
		}
	}

	public void join(Timer other) {
		this.count += other.count;
		this.time += other.time;
		if (this.count != 0) {
			this.avg = (float) this.time / this.count;
		}
	}

}
