/*
 * Puts itself in as a view group's layout animation listener and passes start, end and repeat on
 * to the listener that was there before. At the end of each animation it checks, through a weak
 * reference, that the group still exists and is visible, and that Optimizely has started with an
 * editor connection, before asking for a screenshot. The Optimizely instance is a static, captured
 * by the first attach that passes one.
 */
package com.optimizely.View;

import android.view.ViewGroup;
import android.view.animation.Animation;

import com.optimizely.EditorModule;
import com.optimizely.Optimizely;

import java.lang.ref.WeakReference;

// Wraps a view group's layout animation listener and sends a screenshot to the editor when the animation ends

class LayoutAnimationListener implements Animation.AnimationListener {
    public static void attach(final ViewGroup targetView, final EditorModule editorConnection,
                              final Optimizely optimizely) {
        // Only the first non-null instance is stored; later attaches do not replace it, and every
        // wrapper reads this one static.
        if (LayoutAnimationListener.optimizely == null) {
            LayoutAnimationListener.optimizely = optimizely;
        }

        final Animation.AnimationListener existingListener = targetView.getLayoutAnimationListener();

        if (existingListener instanceof LayoutAnimationListener) {
            // If one is already attached, don't over-report.
            return;
        }

        final LayoutAnimationListener layoutAnimationListener =
                new LayoutAnimationListener(existingListener, targetView, editorConnection);

        targetView.setLayoutAnimationListener(layoutAnimationListener);
    }

    private LayoutAnimationListener(final Animation.AnimationListener delegate, final ViewGroup targetView,
                                    final EditorModule editorConnection) {
        this.delegate = delegate;
        this.editorConnection = editorConnection;
        // Held weakly; once the group has been collected, isScreenVisible returns false and no
        // screenshot is sent.
        groupRef = new WeakReference<ViewGroup>(targetView);
    }

    private boolean isScreenVisible() {
        ViewGroup group = groupRef.get();
        return group != null && ViewUtils.isVisible(group, optimizely);
    }

    @Override
    public void onAnimationStart(final Animation animation) {
        if (delegate != null) {
            delegate.onAnimationStart(animation);
        }
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // The screenshot is requested before the wrapped listener's onAnimationEnd runs, and only
        // when the group still exists, is visible and an editor is connected.
        if (isScreenVisible() && optimizely != null && optimizely.isStarted() && editorConnection != null) {
            editorConnection.sendScreenShotToEditor();
        }

        if (delegate != null) {
            delegate.onAnimationEnd(animation);
        }
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
        if (delegate != null) {
            delegate.onAnimationRepeat(animation);
        }
    }

    private final Animation.AnimationListener delegate;
    private final WeakReference<ViewGroup> groupRef;
    private final EditorModule editorConnection;
    private static Optimizely optimizely;
}
