/*
 * Wraps a view's existing touch listener so every event still reaches that listener first, then
 * samples the finger path to spot a circle drawn on the view. attach installs the wrapper at most
 * once per view. onTouch forwards each event, then trackGesture collects points from ACTION_DOWN
 * to ACTION_UP, with state and points holding the current stroke. On ACTION_UP, isCircleGesture
 * checks the points and, in normal running mode, the editor module's preview manager opens the
 * experiment preview.
 */
package com.optimizely.View;

import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.OptimizelyRunningMode;
import com.optimizely.ViewModule;

import java.util.ArrayList;
import java.util.List;

public class GestureTouchListener implements View.OnTouchListener {
    private final View.OnTouchListener delegate;
    private final ViewModule touchResolver;
    private int lastEventHash;
    private OptimizelyEditorModule editorModule;
    private final Optimizely optimizely;

    GestureTouchListener(final View.OnTouchListener listener, final Optimizely optimizely, OptimizelyEditorModule editor, final ViewModule touchResolver) {
        this.delegate = listener;
        this.editorModule = editor;
        this.optimizely = optimizely;
        this.touchResolver = touchResolver;
    }

    /**
     * Fits a circle by taking the centroid of the points as its centre and their mean distance
     * from it as its radius. It accepts when there are at least 10 points, the radius is at least
     * 100, and the average of |avgRadius - radius| / avgRadius is below 0.2.
     */
    private boolean isCircleGesture() {
        final int minPointCount = 10;
        final double maxDeviation = 0.2;
        final float minRadius = 100;

        if (points.size() < minPointCount) {
            return false;
        }

        float meanX = 0, meanY = 0;
        float avgRadius = 0;
        for (final Pair<Float, Float> point : points) {
            meanX += point.first;
            meanY += point.second;
        }
        meanX /= points.size();
        meanY /= points.size();

        for (final Pair<Float, Float> point : points) {
            double radius = Math.sqrt(Math.pow(point.first - meanX, 2) + Math.pow(point.second - meanY, 2));
            avgRadius += radius;
        }
        avgRadius /= points.size();

        if (avgRadius < minRadius) {
            return false;
        }

        // The mean relative deviation from the average radius.
        float meanError = 0;
        // Example: 12 points evenly spaced around a centre, at distances alternating 90 and 110,
        // give avgRadius 100 and an error of 0.1 for each point, so meanError is 0.1 and passes.
        for (final Pair<Float, Float> point : points) {
            double radius = Math.sqrt(Math.pow(point.first - meanX, 2) + Math.pow(point.second - meanY, 2));
            meanError += Math.abs(avgRadius - radius) / avgRadius;
        }
        meanError /= points.size();

        return (meanError < maxDeviation);
    }

    public static void attach(final View targetView, final Optimizely optimizely, final OptimizelyEditorModule editorModule, final ViewModule touchResolver) {
        final View.OnTouchListener existingListener = touchResolver.getOnTouchListener(targetView, optimizely);
        // A view that already carries this wrapper, or whose listener the resolver classes as a
        // normal-mode handler, is left unchanged, so events are not tracked twice.
        if (existingListener instanceof GestureTouchListener || touchResolver.isNormalModeTouchHandler(existingListener)) {
            // If we've already instrumented this view, or if we've been there before via a normal
            // run, don't double-put it.
            return;
        }

        targetView.setOnTouchListener(new GestureTouchListener(existingListener, optimizely, editorModule, touchResolver));
    }

    private void trackGesture(final MotionEvent motionEvent) {

        // Points are gathered only when this check returns true; otherwise events pass through and
        // state is left untouched.
        if (optimizely.isTrackingDisabled()) {
            switch(motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new press always restarts the stroke and discards earlier points.
                    points.clear();
                    state = 1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (state != 1) {
                        return;
                    }

                    // A MOVE event batches earlier samples. Adding the historical ones before the
                    // current position keeps the points in time order and gives the fit every
                    // sample.
                    final int numHistorical = motionEvent.getHistorySize();
                    for (int i = 0; i < numHistorical; i++) {
                        final Pair<Float, Float> pos = new Pair<Float, Float>(motionEvent.getHistoricalX(i), motionEvent.getHistoricalY(i));
                        points.add(pos);
                    }

                    final Pair<Float, Float> pos = new Pair<Float, Float>(motionEvent.getX(), motionEvent.getY());
                    points.add(pos);
                    break;
                case MotionEvent.ACTION_UP:
                    if (state != 1) {
                        return;
                    }

                    // Moving to state 2 makes later MOVE and UP events return early, so they
                    // neither add to this stroke nor check it again until the next DOWN.
                    state = 2;
                    if (isCircleGesture() && Optimizely.getRunningMode() == OptimizelyRunningMode.NORMAL) {
                        editorModule.getPreviewManager().openPreviewExps();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // The same event reaching this wrapper again while it is still handling it is ignored; the
        // hash is cleared once handling ends.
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
            // Runs in finally, so the gesture is tracked even when the delegate throws.
            trackGesture(motionEvent);
        }

        lastEventHash = 0;
        return ret;
    }

    // 0: idle, 1: capturing a gesture, 2: gesture finished
    private int state = 0;
    private final List<Pair<Float, Float>> points = new ArrayList<Pair<Float, Float>>();
}
