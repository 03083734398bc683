/*
 * Static helpers that measure and describe the view tree: screen bounds with or without the status
 * bar, visibility checks, and the activity's root view. They also build a recursive description of
 * each view, which sendViewHierarchy sends to the editor once the tree has been laid out.
 */
package com.optimizely.View;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.optimizely.EditorModule;
import com.optimizely.Optimizely;
import com.optimizely.ViewModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers over the view tree: bounds, visibility, the root view, and the hierarchy that the editor
 * is sent.
 */
public class ViewUtils {

    /**
     * Gives the view's box in screen coordinates; without the status bar the box moves up by the
     * top of the visible display frame, e.g. a view at y = 300 with a frame top of 75 gets top
     * 225.
     */
    public static Rect getViewBoundsOnScreen(View view, boolean withStatusBar, Optimizely optimizely) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect bounds = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        if (!withStatusBar) {
            Rect frame = new Rect();
            view.getWindowVisibleDisplayFrame(frame);
            bounds.offset(0, -frame.top);
        }
        return bounds;
    }

    public static boolean isViewOnScreen(View view, Optimizely optimizely) {
        Rect visible = new Rect();
        // True only when the view and all its ancestors are visible and attached, and part of the
        // view survives clipping on screen.
        return view.isShown() && view.getGlobalVisibleRect(visible);
    }

    public static boolean isVisible(ViewGroup group, Optimizely optimizely) {
        return group.isShown();
    }

    public static View getRootView(Activity activity) {
        // Null when there is no activity or it has no window yet.
        return activity == null || activity.getWindow() == null ? null : activity.getWindow().getDecorView().getRootView();
    }

    /**
     * Each view with its id, class, bounds and children.
     */
    static Map<String, Object> describe(View view, Optimizely optimizely, ViewModule viewModule) {
        Map<String, Object> description = new HashMap<String, Object>();
        description.put("id", viewModule.getOptimizelyId(view));
        description.put("class", view.getClass().getName());
        // Bounds include the status bar and flatten to "left top right bottom", e.g. "0 75 1080
        // 1920"; the id is null for a view that has none.
        description.put("bounds", getViewBoundsOnScreen(view, true, optimizely).flattenToString());
        description.put("visible", view.isShown());
        List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                children.add(describe(group.getChildAt(i), optimizely, viewModule));
            }
        }
        description.put("children", children);
        return description;
    }

    /**
     * Nothing is sent without a root or an editor module; the tree is described only after layout,
     * since before layout widths and heights are zero.
     */
    public static void sendViewHierarchy(final View rootView, final Optimizely optimizely, final ViewModule viewModule, final EditorModule editorModule) {
        if (rootView == null || editorModule == null) {
            return;
        }
        whenLaidOut(rootView, new Runnable() {
            @Override
            public void run() {
                Map<String, Object> message = new HashMap<String, Object>();
                message.put("action", "viewHierarchy");
                message.put("root", describe(rootView, optimizely, viewModule));
                editorModule.sendMap(message);
            }
        });
    }

    /**
     * Runs the action now when the view is laid out, or else once a screen that has just opened
     * is.
     */
    public static void whenLaidOut(final View view, final Runnable action) {
        if (ViewCompat.isLaidOut(view)) {
            action.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the action runs only once, on the first
                // layout pass.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                action.run();
            }
        });
    }
}
