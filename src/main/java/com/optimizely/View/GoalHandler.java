/*
 * Hooks goal tracking onto views. In edit mode, taps and view appearances are sent to the
 * connected editor as event maps; otherwise they become intents from the events manager, started
 * as services. attachTapListener picks the tap wrapper by mode and places it around the view's
 * existing touch listener, which getOnTouchListener reads by reflection. The reflected fields and
 * the touchListenerRead flag are statics shared by every instance. Each set* method reads that
 * flag straight after its own getOnTouchListener call, so the two calls must stay together.
 * trackViewEvent follows the same edit/normal split for view goals.
 */
package com.optimizely.View;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.optimizely.EditorModule;
import com.optimizely.LogAndEvent.OptimizelyEventsManager;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyViewModule;
import com.optimizely.runtime.DeviceInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoalHandler {
    public GoalHandler(Optimizely optimizely, OptimizelyViewModule viewModule, EditorModule editorConnection) {
        this.optimizely = optimizely;
        this.viewModule = viewModule;
        this.editorConnection = editorConnection;
    }

    /**
     * Goal kinds; the label is the string sent as details.type.
     */
    public enum Goal {
        MOBILE_TAP("tap"),
        MOBILE_VIEW("view"),
        CUSTOM_EVENT("custom");

        private final String label;

        private Goal(final String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * View has no public getter for its touch listener, so this reads the private mListenerInfo
     * and mOnTouchListener fields by reflection. The fields are resolved once and cached in
     * statics. A failed lookup leaves them null, so the next call tries again. Returns null when
     * no listener is set or reflection fails; touchListenerRead tells the two apart.
     */
    public static View.OnTouchListener getOnTouchListener(final View targetView, final Optimizely optimizely) {
        // Only the second field is checked, so a run where mListenerInfo was found but
        // mOnTouchListener was not repeats both lookups on the next call.
        if (onTouchListenerField == null) {
            try {
                listenerInfoField = View.class.getDeclaredField("mListenerInfo");
                listenerInfoField.setAccessible(true);

                final Class<?> listenerInfoClass = listenerInfoField.getType();
                onTouchListenerField = listenerInfoClass.getDeclaredField("mOnTouchListener");
                onTouchListenerField.setAccessible(true);
            } catch (Exception e) {
                touchListenerRead = false;
                optimizely.log(true, "OptimizelyGoalHandler", "Failure in finding on touch listener for view {%s} ", targetView);
                return null;
            }
        }

        try {
            final Object listenerInfo = listenerInfoField.get(targetView);
            // Set before the null check, so a view with no listener info yet counts as read and
            // returns null, which lets callers wrap it.
            touchListenerRead = true;
            if (listenerInfo == null) {
                return null;
            }

            return (View.OnTouchListener) onTouchListenerField.get(listenerInfo);
        } catch (Exception e) {
            touchListenerRead = false;
            optimizely.log(true, "OptimizelyGoalHandler", "Failure in finding on touch listener for view {%s} ", targetView);
            return null;
        }
    }

    /**
     * Used outside edit mode.
     */
    private void setIntentTapListener(final View targetView, final String label) {
        final View.OnTouchListener existingListener = GoalHandler.getOnTouchListener(targetView, optimizely);
        // An unread listener is left in place rather than replaced by a wrapper around nothing.
        if (existingListener instanceof TapIntentListener || !touchListenerRead) {
            // If one is already attached, don't over-report.
            return;
        }

        targetView.setOnTouchListener(new TapIntentListener(existingListener, label));
    }

    private void setGoalTapListener(final View targetView, final String label) {
        final View.OnTouchListener existingListener = GoalHandler.getOnTouchListener(targetView, optimizely);
        // Same guard as the intent wrapper: nothing is attached when the reflective read failed,
        // and a view already topped by a TapGoalListener is not wrapped again.
        if (existingListener instanceof TapGoalListener || !touchListenerRead) {
            // If one is already attached, don't over-report.
            return;
        }

        targetView.setOnTouchListener(new TapGoalListener(existingListener, label));
    }

    /**
     * The mode is checked when the wrapper is attached, not on each tap. A view keeps the wrapper
     * it got, and a later attach in the other mode adds a second wrapper around it instead of
     * replacing it.
     */
    public void attachTapListener(final View targetView, final String optimizelyId) {
        if (optimizely.isEditMode()) {
            setGoalTapListener(targetView, optimizelyId);
        } else {
            setIntentTapListener(targetView, optimizelyId);
        }
    }

    /**
     * Does nothing until Optimizely has started, or when there is no editor connection. Example
     * for MOBILE_TAP and id "x": {action: "event", details: {type: "tap", optimizelyId: "x"},
     * additionalInfo: ["x"]}.
     */
    public void sendGoal(final Goal goal, final String optimizelyId) {
        if (!optimizely.isStarted() || editorConnection == null) {
            return;
        }

        Map<String, Object> eventObject = new HashMap<String, Object>();
        eventObject.put("action", "event");

        Map<String, String> details = new HashMap<String, String>();
        details.put("type", goal.getLabel());
        details.put("optimizelyId", optimizelyId);
        eventObject.put("details", details);

        List<String> additionalInfo = new ArrayList<String>();
        additionalInfo.add(optimizelyId);
        eventObject.put("additionalInfo", additionalInfo);

        editorConnection.sendMap(eventObject);
    }

    /**
     * In edit mode the raw view id is turned into an Optimizely id and sent as a "view" goal;
     * otherwise the events manager builds an intent from the raw id.
     */
    public void trackViewEvent(String viewID) {
        if (optimizely.isEditMode()) {
            String optimizelyID = DeviceInfo.toOptimizelyId(viewID);
            sendGoal(Goal.MOBILE_VIEW, optimizelyID);
        } else {
            final Intent viewIntent = optimizely.getEventsManager().createViewIntent(viewID);

            if (viewIntent != null) {
                optimizely.getContext().startService(viewIntent);
            }

            // When an intent was built and the running-service check reports the service is not
            // running, startServices is also called after the intent has been started.
            if (viewIntent != null && !DeviceInfo.isServiceRunning(optimizely.getContext())) {
                Optimizely.startServices();
            }
        }
    }

    /**
     * Used outside edit mode. It forwards each event to the wrapped listener, then on each
     * ACTION_DOWN looks up the MOBILE_TAP goal for targetId and starts the resulting intent as a
     * service when one is returned. Reporting on DOWN counts each press once, whatever happens
     * later in the gesture.
     */
    public class TapIntentListener implements View.OnTouchListener {
        TapIntentListener(final View.OnTouchListener delegate, final String targetId) {
            this.delegate = delegate;
            this.targetId = targetId;
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            // Ignores the same event reaching this wrapper again while it is still handling it;
            // the hash is reset at the end.
            if (motionEvent.hashCode() == lastEventHash) {
                return false;
            }
            lastEventHash = motionEvent.hashCode();
            boolean ret = false;

            try {
                if (delegate != null) {
                    ret = delegate.onTouch(view, motionEvent);
                }
            } finally {
                // Runs in finally, so the goal is reported even if the wrapped listener throws.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    OptimizelyEventsManager eventsManager = optimizely.getEventsManager();
                    Intent goalIntent = eventsManager.createGoalIntent(eventsManager.findGoal(targetId, OptimizelyEventsManager.OptimizelyEventType.MOBILE_TAP));
                    if (goalIntent != null) {
                        optimizely.getContext().startService(goalIntent);
                    }

                    if (goalIntent != null && !DeviceInfo.isServiceRunning(optimizely.getContext())) {
                        Optimizely.startServices();
                    }
                }
            }

            lastEventHash = 0;
            return ret;
        }

        private final View.OnTouchListener delegate;
        private int lastEventHash;
        private final String targetId;
    }


    /**
     * Edit-mode counterpart with the same forwarding and re-entry guard, except that a DOWN is
     * sent to the editor as a "tap" goal through sendGoal.
     */
    class TapGoalListener implements View.OnTouchListener {
        TapGoalListener(final View.OnTouchListener delegate, final String targetId) {
            this.delegate = delegate;
            this.targetId = targetId;
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {

            if (motionEvent.hashCode() == lastEventHash) {
                return false;
            }
            lastEventHash = motionEvent.hashCode();
            boolean ret = false;

            try {
                if (delegate != null) {
                    ret = delegate.onTouch(view, motionEvent);
                }
            } finally {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    sendGoal(Goal.MOBILE_TAP, targetId);
                }
            }

            lastEventHash = 0;
            return ret;
        }

        private final View.OnTouchListener delegate;
        private int lastEventHash;
        private final String targetId;
    }

    /**
     * Reflective handles resolved lazily by getOnTouchListener and shared by all instances.
     */
    private static Field listenerInfoField;
    private static Field onTouchListenerField;
    /**
     * Holds only the outcome of the latest getOnTouchListener call; every call overwrites it.
     */
    private static boolean touchListenerRead;

    private final Optimizely optimizely;
    private final OptimizelyViewModule viewModule;
    private final EditorModule editorConnection;
}
