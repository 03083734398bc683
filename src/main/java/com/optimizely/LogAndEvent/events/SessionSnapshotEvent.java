/*
 * Extends the goal JSON with the session start and duration in seconds, and replaces its type.
 * Because type is also passed as the description, "event" carries the same value.
 */
package com.optimizely.LogAndEvent.events;

import com.optimizely.Optimizely;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session-length goal: when the session started and how long it lasted, in seconds.
 */
public class SessionSnapshotEvent extends GoalEvent {

    private final String type;
    private final long startSeconds;
    private final long durationSeconds;

    public SessionSnapshotEvent(Optimizely optimizely, String goalId, String type, long startSeconds, long durationSeconds) {
        super(optimizely, goalId, type);
        this.type = type;
        this.startSeconds = startSeconds;
        this.durationSeconds = durationSeconds;
    }

    @Override
    JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // Overwrites the "goal" type set by baseData: a type of "session" gives "type": "session"
        // and "event": "session".
        json.put("type", type);
        json.put("session_start", startSeconds);
        json.put("session_duration", durationSeconds);
        return json;
    }
}
