/*
 * A deadline clock started at construction: the limit is converted to milliseconds, isAfter
 * compares elapsed wall-clock time against it, and check turns expiry into a TimeoutException
 * carrying the message.
 */
package com.adobe.fmdita.common;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimeDuration {

	private long duration;	
	private long initTime;
	private String msg;
	
	public TimeDuration(long duration, TimeUnit unit) {
		this.duration = unit.toMillis(duration);
		initTime = System.currentTimeMillis();
		msg = String.format("Time duration of %s %s expired.", Long.toString(duration), unit.toString());		
	}
	
	public TimeDuration(long duration, TimeUnit unit, String msg) {
		this.duration = unit.toMillis(duration);
		initTime = System.currentTimeMillis();
		this.msg = msg;		
	}
	
	public boolean check() throws TimeoutException {
		if (isAfter()) {
			throw new TimeoutException(msg);
		}
		return true;		
	}
	
	public boolean isAfter() {		
		long current = System.currentTimeMillis();
		// Strictly greater, so elapsed time equal to the limit is not yet expired.
		if (current - initTime > duration) {
			return true;
		}		
		return false;
	}
		
	public Duration getDuration() {
		return Duration.ofMillis(getMillisDuration());
	}
	
	/**
	 * Elapsed time since construction, not the configured limit.
	 */
	public long getMillisDuration() {
		return System.currentTimeMillis() - initTime;
	}
}
