// Stand-in for DecoView (a chart view, not served): a change to one ring, or to all of them.
package com.hookedonplay.decoviewlib.events;

public class DecoEvent {

    public enum EventType { EVENT_MOVE, EVENT_SHOW }

    private final EventType type;
    private final float endPosition;
    private final int index;
    private final long delay;
    private final long duration;

    private DecoEvent(Builder builder) {
        type = builder.type;
        endPosition = builder.endPosition;
        index = builder.index;
        delay = builder.delay;
        duration = builder.duration;
    }

    public EventType getEventType() {
        return type;
    }

    public float getEndPosition() {
        return endPosition;
    }

    /** The ring it changes, or -1 for all. */
    public int getIndex() {
        return index;
    }

    public long getDelay() {
        return delay;
    }

    public long getEventDuration() {
        return duration;
    }

    public static class Builder {
        private final EventType type;
        private float endPosition;
        private int index = -1;
        private long delay;
        private long duration;

        public Builder(float endPosition) {
            type = EventType.EVENT_MOVE;
            this.endPosition = endPosition;
        }

        public Builder(EventType type, boolean display) {
            // display is ignored, so an EVENT_SHOW event always shows its ring; in DecoView false
            // hides it.
            this.type = type;
        }

        public Builder setIndex(int index) {
            this.index = index;
            return this;
        }

        public Builder setDelay(long delay) {
            this.delay = delay;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public DecoEvent build() {
            return new DecoEvent(this);
        }
    }
}
