/*
 * Template stopwatch: subclasses supply a wall-clock source and an elapsed-time source. start
 * records both readings, stop records the elapsed reading, and the split is the difference between
 * them. The split and start getters check the stored readings first and throw instead of returning
 * an impossible value.
 */
package com.optimizely.LogAndEvent;

public abstract class BaseStopwatch implements Stopwatch {

	private long startWallTime;
	private long startElapsedTime;
	private long endElapsedTime;
	private boolean started;

	/**
	 * Before start, all three fields are 0, so both checks pass and getSplitMillis returns 0
	 * instead of throwing.
	 */
	private boolean hasValidStart() {
		return this.startWallTime >= 0;
	}

	private boolean hasValidInterval() {
		return (this.startElapsedTime >= 0) &&
				(this.endElapsedTime >= 0) &&
				(this.endElapsedTime >= this.startElapsedTime);
	}

	@Override public void start() {
		this.startWallTime = this.currentTime();
		this.startElapsedTime = this.elapsedTime();
		// Zeroing the end reading makes the interval invalid until stop is called, whenever the
		// start reading is positive.
		this.endElapsedTime = 0;

		this.started = true;
	}

	@Override public void stop() {
		this.endElapsedTime = this.elapsedTime();
	}

	@Override public boolean isStarted() {
		return started;
	}

	@Override
	public long getSplitMillis() throws InvalidSplitException {
		if (!this.hasValidStart() || !this.hasValidInterval()) {
			throw new InvalidSplitException("Tried to get split when watch had invalid state");
		}

		return this.endElapsedTime - this.startElapsedTime;
	}

	public long getStartMillis() throws InvalidStartTimestampException {

		if (!this.hasValidStart()) {
			throw new InvalidStartTimestampException("Start timestamp is invalid");
		}

		return this.startWallTime;
	}

	/**
	 * Gives the elapsed-clock reading taken at stop, not a wall time. It is 0 after start until
	 * stop runs.
	 */
	public long getStopMillis() {
		return this.endElapsedTime;
	}

	/**
	 * Integer division truncates, so 1999 ms becomes 1 s. Any unit other than SECONDS returns
	 * milliseconds.
	 */
	public long getSplit(Unit unit) throws InvalidSplitException {

		switch (unit) {
			case SECONDS:
				return getSplitMillis() / 1000L;
			default:
				return getSplitMillis();
		}
	}

	public long getStartTimestamp(Unit unit) throws InvalidStartTimestampException {
		switch (unit) {
			case SECONDS:
				return getStartMillis() / 1000L;
			default:
				return getStartMillis();
		}
	}

	public abstract long currentTime();
	public abstract long elapsedTime();
}
