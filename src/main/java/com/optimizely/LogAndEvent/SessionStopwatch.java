/*
 * Binds BaseStopwatch to System.currentTimeMillis for the session start timestamp and to
 * SystemClock.elapsedRealtime, which keeps counting through deep sleep, for durations.
 * createSnapshot turns the current readings into a session goal event.
 */
package com.optimizely.LogAndEvent;

import android.os.SystemClock;

import com.optimizely.LogAndEvent.events.GoalEvent;
import com.optimizely.LogAndEvent.events.SessionSnapshotEvent;
import com.optimizely.Optimizely;

public class SessionStopwatch extends BaseStopwatch {

	private final Optimizely optimizely;

	public SessionStopwatch(Optimizely optimizely) {
		this.optimizely = optimizely;
	}

	/**
	 * Start and split are both truncated to seconds, so a 59999 ms session reports 59. Invalid
	 * readings throw instead of producing an event.
	 */
	public GoalEvent createSnapshot(long goalId) throws InvalidSplitException, InvalidStartTimestampException {

		return new SessionSnapshotEvent(this.optimizely,
				Long.toString(goalId),
				OptimizelyEventsManager.OptimizelyEventType.MOBILE_SESSION.toString(),
				this.getStartTimestamp(Unit.SECONDS),
				this.getSplit(Stopwatch.Unit.SECONDS));
	}

	@Override
	public long currentTime() {
		return System.currentTimeMillis();
	}

	@Override
	public long elapsedTime() {
		return SystemClock.elapsedRealtime();
	}
}
