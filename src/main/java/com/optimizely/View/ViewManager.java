/*
 * Keeps view property changes by view id and property and replays them onto whatever screen is
 * current. setViewProperty stores a change and posts a full re-apply to the main thread, and
 * updateCurrentRootView re-applies everything and wires tap listeners when a screen arrives.
 * clearChanges undoes the changes through the changes stack and the saved backgrounds. The changes
 * map is guarded by locking on itself, while all view work runs on the main thread. Lookups walk
 * the tree depth first from the current root, so nothing is found or changed until a root is set.
 */
package com.optimizely.View;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.optimizely.EditorModule;
import com.optimizely.JSON.OptimizelyGoal;
import com.optimizely.LogAndEvent.OptimizelyEventsManager;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyViewModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Holds the foreground activity and its root view. It keeps the view property changes of the
 * variations (and of the editor) by view id, applies them to the views on screen on the main
 * thread, records them in the changes stack, and attaches the tap goal listeners and, for the
 * editor, the layout animation listeners. The properties are text, visibility ("visible",
 * "invisible", "gone"), textColor and backgroundColor ("#rrggbb"), and image (an asset's name);
 * each change is {"value": ...}.
 */
public class ViewManager {

    private final Application application;
    private final Optimizely optimizely;
    private final OptimizelyViewModule viewModule;
    private final EditorModule editorModule;
    private final GoalHandler goalHandler;
    private final ActiveChangesStack changesStack;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Maps view id to property to change; it is linked so that views are re-applied in the order
     * they were first changed, and it is locked on itself because setViewProperty writes to it
     * before posting to the main thread.
     */
    private final Map<String, Map<String, JSONObject>> changes = new LinkedHashMap<String, Map<String, JSONObject>>();
    /** The backgrounds other than a plain colour that a background colour replaced, kept to give back. */
    private final Map<View, Drawable> replacedBackgrounds = new WeakHashMap<View, Drawable>();
    private Activity foregroundActivity;
    /** The name of the app screen last in front, kept when the foreground is cleared on pause. */
    private String lastScreen;
    private View rootView;

    public ViewManager(Application application, Optimizely optimizely, OptimizelyViewModule viewModule,
                       EditorModule editorModule, GoalHandler goalHandler, ActiveChangesStack changesStack) {
        this.application = application;
        this.optimizely = optimizely;
        this.viewModule = viewModule;
        this.editorModule = editorModule;
        this.goalHandler = goalHandler;
        this.changesStack = changesStack;
    }

    public GoalHandler getGoalHandler() {
        return goalHandler;
    }

    public Activity getForegroundActivity() {
        return foregroundActivity;
    }

    public void setForegroundActivity(Activity activity) {
        foregroundActivity = activity;
        if (activity != null) {
            lastScreen = activity.getClass().getSimpleName();
        }
    }

    public String getLastScreen() {
        return lastScreen;
    }

    public View getCurrentRootView() {
        return rootView;
    }

    /**
     * Re-applies every kept change before wiring listeners, so changes made while another screen
     * was up show on this one; an activity with no window leaves the root null, and later lookups
     * then find nothing.
     */
    public void updateCurrentRootView(Activity activity) {
        rootView = ViewUtils.getRootView(activity);
        if (rootView != null) {
            applyChanges();
            attachListeners(rootView, tapGoalIds());
        }
    }

    private Set<String> tapGoalIds() {
        Set<String> ids = new HashSet<String>();
        for (OptimizelyGoal goal : optimizely.getExperimentManager().getGoals()) {
            if (OptimizelyEventsManager.OptimizelyEventType.MOBILE_TAP.toString().equals(goal.getType()) && goal.getElementIds() != null) {
                ids.addAll(goal.getElementIds());
            }
        }
        return ids;
    }

    /**
     * Walks the tree depth first: in edit mode every view with an id gets a tap listener,
     * otherwise only views whose id a tap goal names; every group also gets layout animation
     * listeners when an editor module is present.
     */
    private void attachListeners(View view, Set<String> tapGoalIds) {
        String id = viewModule.getOptimizelyId(view);
        if (id != null && (optimizely.isEditMode() || tapGoalIds.contains(id))) {
            goalHandler.attachTapListener(view, id);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (editorModule != null) {
                LayoutAnimationListener.attach(group, editorModule, optimizely);
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                attachListeners(group.getChildAt(i), tapGoalIds);
            }
        }
    }

    /**
     * The view on screen with this id, or null.
     */
    public View findView(String viewId) {
        return rootView == null ? null : findView(rootView, viewId);
    }

    /**
     * Pre-order search: a view is checked before its children and the first match wins, so with
     * duplicate ids the one reached first from the root is returned.
     */
    private View findView(View view, String viewId) {
        if (viewId.equals(viewModule.getOptimizelyId(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findView(group.getChildAt(i), viewId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The change is recorded under the lock on the calling thread; a later change to the same view
     * and property replaces the earlier one.
     */
    public void setViewProperty(final String viewId, final String property, final JSONObject data) {
        synchronized (changes) {
            if (!changes.containsKey(viewId)) {
                changes.put(viewId, new HashMap<String, JSONObject>());
            }
            changes.get(viewId).put(property, data);
        }
        // The stack update and the re-apply touch views, so they run on the main thread; the
        // re-apply covers every kept change, not just this one.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                changesStack.putValue(viewId, property, data.opt("value"));
                applyChanges();
            }
        });
    }

    /**
     * Applies every kept change whose view is on screen.
     */
    public void applyChanges() {
        // A shallow copy is taken under the lock so that setViewProperty can add views while this
        // loop runs without disturbing the iteration.
        Map<String, Map<String, JSONObject>> current;
        synchronized (changes) {
            current = new LinkedHashMap<String, Map<String, JSONObject>>(changes);
        }
        for (Map.Entry<String, Map<String, JSONObject>> viewChanges : current.entrySet()) {
            View view = findView(viewChanges.getKey());
            // Views not on screen are skipped, but their changes stay kept until a later screen or
            // a finished asset download calls this again.
            if (view != null) {
                for (Map.Entry<String, JSONObject> change : viewChanges.getValue().entrySet()) {
                    apply(view, change.getKey(), change.getValue().opt("value"));
                }
            }
        }
    }

    private void apply(View view, String property, Object value) {
        String text = String.valueOf(value);
        switch (property) {
            case "text":
                if (view instanceof TextView) {
                    ((TextView) view).setText(text);
                }
                break;
            case "visibility":
                // Anything other than "gone" or "invisible" shows the view, so "hidden" or "null"
                // gives VISIBLE.
                view.setVisibility("gone".equals(text) ? View.GONE : "invisible".equals(text) ? View.INVISIBLE : View.VISIBLE);
                break;
            // Color.parseColor reads "#rrggbb" and also "#aarrggbb", so the eight-digit form that
            // getPropertyValue returns can be fed back in.
            case "textColor":
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(Color.parseColor(text));
                }
                break;
            case "backgroundColor":
                // A background that is not a plain colour is saved before it is replaced, so
                // clearChanges can restore it; a view with no background is saved as null. Once
                // replaced, the background is a ColorDrawable, so repeated colour changes never
                // overwrite the saved original.
                if (!(view.getBackground() instanceof ColorDrawable)) {
                    replacedBackgrounds.put(view, view.getBackground());
                }
                view.setBackgroundColor(Color.parseColor(text));
                break;
            case "image":
                // The image comes from the asset cache by name; while the asset is not yet
                // downloaded the view is left as it is, and the re-apply after the download sets
                // it.
                Bitmap image = viewModule.getAssets().getBitmap(text);
                if (view instanceof ImageView && image != null) {
                    ((ImageView) view).setImageBitmap(image);
                    viewModule.getAssets().setAssetName(view, text);
                }
                break;
            default:
                optimizely.log(true, "ViewManager", "Unknown view property %s", property);
        }
    }

    /**
     * The current value of a view's property, or null when the view is not on screen.
     */
    public Object getPropertyValue(String viewId, String property) {
        View view = findView(viewId);
        if (view == null) {
            return null;
        }
        switch (property) {
            case "text":
                return view instanceof TextView ? ((TextView) view).getText().toString() : null;
            case "visibility":
                return view.getVisibility() == View.GONE ? "gone" : view.getVisibility() == View.INVISIBLE ? "invisible" : "visible";
            case "textColor":
                // Colours come back as eight hex digits with alpha first, e.g. opaque red
                // 0xFFFF0000 gives "#FFFF0000".
                return view instanceof TextView ? String.format("#%08X", ((TextView) view).getCurrentTextColor()) : null;
            case "backgroundColor":
                return view.getBackground() instanceof ColorDrawable ? String.format("#%08X", ((ColorDrawable) view.getBackground()).getColor()) : null;
            case "image":
                return viewModule.getAssetName(view);
            default:
                return null;
        }
    }

    /**
     * The view changes kept, by view id and property.
     */
    public Map<String, Map<String, Object>> getChanges() {
        // Builds a fresh map of bare values under the lock, so the caller gets a snapshot it can
        // keep or change without touching the kept changes; its order is not the insertion order.
        Map<String, Map<String, Object>> values = new HashMap<String, Map<String, Object>>();
        synchronized (changes) {
            for (Map.Entry<String, Map<String, JSONObject>> viewChanges : changes.entrySet()) {
                Map<String, Object> properties = new HashMap<String, Object>();
                for (Map.Entry<String, JSONObject> change : viewChanges.getValue().entrySet()) {
                    properties.put(change.getKey(), change.getValue().opt("value"));
                }
                values.put(viewChanges.getKey(), properties);
            }
        }
        return values;
    }

    /**
     * Drops the kept changes and gives the views on screen their values from before them.
     */
    public void clearChanges() {
        synchronized (changes) {
            // The kept changes are dropped first so that no later applyChanges puts them back.
            changes.clear();
        }
        for (Pair<String, String> key : changesStack.listKeys()) {
            // For each view id and property the stack tracks, clearHistory hands back the original
            // record; it is applied only when the view is on screen and the record carries a
            // value.
            ActiveChangesStack.ChangeRecord original = changesStack.clearHistory(key.first, key.second);
            View view = findView(key.first);
            if (view != null && original != null && original.value != null) {
                apply(view, key.second, original.value);
            }
        }
        // Saved backgrounds are restored last, so on those views the original drawable replaces
        // any colour the loop above set.
        for (Map.Entry<View, Drawable> replaced : replacedBackgrounds.entrySet()) {
            replaced.getKey().setBackground(replaced.getValue());
        }
        replacedBackgrounds.clear();
    }

    public void resetViewChangeHistory() {
        for (Pair<String, String> key : changesStack.listKeys()) {
            changesStack.clearHistory(key.first, key.second);
        }
    }

    /**
     * Sends the editor one view's description, with its latest changed values when asked.
     */
    public void sendViewToSocket(String viewId, boolean includeData) {
        View view = findView(viewId);
        // Sends nothing when the view is not on the current screen or there is no editor module.
        if (view == null || editorModule == null) {
            return;
        }
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("action", "view");
        message.put("view", ViewUtils.describe(view, optimizely, viewModule));
        if (includeData) {
            message.put("values", changesStack.getLatestValues(viewId));
        }
        editorModule.sendMap(message);
    }
}
