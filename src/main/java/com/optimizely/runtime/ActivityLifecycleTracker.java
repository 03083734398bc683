/*
 * Forwards Android activity lifecycle callbacks to the Optimizely instance, its events manager and
 * the optional editor and view modules. Resume enables refresh and marks the activity as
 * foreground. Unless the start state is RESTARTING, resume also records a view goal and resumes
 * events, and pause schedules a session end. Pause disables refresh, and destroy clears the
 * foreground activity and its root view. Activities with one of four listed simple names skip most
 * of this handling.
 */
package com.optimizely.runtime;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.optimizely.EditorModule;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyRunningMode;
import com.optimizely.OptlyIoService;
import com.optimizely.ViewModule;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    private final Optimizely optimizely;
    /**
     * May be null; every use in this class checks for null first, so the tracker still runs
     * without an editor.
     */
    private final EditorModule editorModule;
    /**
     * May be null and is checked before each use, like the editor module.
     */
    private final ViewModule viewModule;
    private boolean active = true;

    public ActivityLifecycleTracker(Optimizely optimizely, EditorModule editorModule, ViewModule viewModule) {
        this.optimizely = optimizely;
        this.editorModule = editorModule;
        this.viewModule = viewModule;
    }

    /**
     * Matches on the simple class name only, so a class with one of these names in any package is
     * excluded from create, pause and resume handling.
     */
    private boolean isExcludedActivity(Activity activity) {
        return activity.getClass().getSimpleName().equals("PreviewExpsActivity")
                || activity.getClass().getSimpleName().equals("PreviewVarsActivity")
                || activity.getClass().getSimpleName().equals("PreviewLogActivity")
                || activity.getClass().getSimpleName().equals("EditInfoActivity");
    }

    /**
     * Compares fully qualified class names; a null intent, as when the package has no launcher
     * entry, gives false.
     */
    private boolean matchesActivity(Intent intent, Activity activity) {
        return intent != null && intent.getComponent().getClassName().equals(activity.getClass().getName());
    }

    /**
     * The package manager returns null when the package has no launch activity.
     */
    private Intent getLaunchIntent(Activity activity) {
        return activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
    }

    /**
     * Clears only if the destroyed activity is still the foreground one, so destroying an older
     * activity does not wipe the root view of a newer one that has already resumed.
     */
    private void clearForegroundActivity(Activity activity) {
        if (viewModule != null &&
                activity.equals(viewModule.getForegroundActivity())) {
            viewModule.updateCurrentRootView(null);
            viewModule.setForegroundActivity(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (!isExcludedActivity(activity)) {
            // Preview settings are replayed only during a preview-mode restart, and only for the
            // package's launch activity.
            if ((editorModule != null) && (Optimizely.getStartState() == Optimizely.OptimizelyStartState.RESTARTING)
                    && (Optimizely.getRunningMode() == OptimizelyRunningMode.PREVIEW)) {
                if (matchesActivity(getLaunchIntent(activity), activity)) {
                    editorModule.replayPreviewSettings();
                }
            }
            if (editorModule != null) {
                // Every non-excluded creation reaches the editor, whether or not a replay
                // happened.
                editorModule.onActivityCreated(activity);
            }
        }
    }

    /**
     * The launcher starts the SDK from its onCreate, after onActivityCreated has gone by; from API
     * 29 on, this callback still sees the launcher, whose link the editor module keeps.
     */
    @Override
    public void onActivityPostCreated(Activity activity, Bundle bundle) {
        if (!isExcludedActivity(activity) && editorModule != null) {
            editorModule.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // No exclusion check here: excluded activities can never become foreground, so the
        // equality test in clearForegroundActivity fails for them anyway.
        clearForegroundActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!isExcludedActivity(activity)) {
            // During a restart, no session end is scheduled.
            if ((Optimizely.getStartState() != Optimizely.OptimizelyStartState.RESTARTING)) {
                Intent eventFlushIntent = optimizely.getEventsManager().createSessionIntent();
                Intent flushIntent = OptlyIoService.createFlushEventsIntent(optimizely.getContext());
                // No session end is scheduled if the events manager gives no session intent.
                if (eventFlushIntent != null) {
                    optimizely.getEventsManager().scheduleSessionEnd(eventFlushIntent, flushIntent);
                }
                optimizely.onResume();
            }

            if (editorModule != null) {
                editorModule.onActivityPaused(activity);
            }

            if (viewModule != null) {
                // Drops only the foreground reference; the root view is kept until the activity is
                // destroyed.
                viewModule.setForegroundActivity(null);
            }
        }

        // Runs for excluded activities too, so any pause turns refresh off.
        Optimizely.setRefreshEnabled(false);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set before the exclusion check, so resuming an excluded activity still turns refresh
        // back on.
        Optimizely.setRefreshEnabled(true);

        if (!isExcludedActivity(activity)) {

            if (viewModule != null) {
                // Set even during a restart, unlike the goal and event steps below.
                viewModule.setForegroundActivity(activity);
            }

            if ((Optimizely.getStartState() != Optimizely.OptimizelyStartState.RESTARTING)) {
                if (viewModule != null) {
                    // The view goal is keyed by the activity's simple class name.
                    viewModule.handleViewGoal(activity.getClass().getSimpleName());
                }

                if (optimizely.isLoggingEnabled()) {
                    if (viewModule != null) {
                        // Resetting history and taking the root view happen only while logging is
                        // enabled.
                        viewModule.resetViewChangeHistory();
                        viewModule.updateCurrentRootView(activity);
                    }

                    if (optimizely.isEditMode() && editorModule != null && viewModule != null) {
                        // Sends the root view just taken from this activity, and only in edit mode
                        // with both modules present.
                        viewModule.sendViewHierarchy(viewModule.getCurrentRootView(), optimizely, viewModule, editorModule);
                    }
                }

                optimizely.getEventsManager().onResume();

            }

            if (editorModule != null) {
                editorModule.onActivityResumed(activity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        //Ignore
    }

    @Override
    public void onActivityStarted(Activity activity) {
        //Ignore
    }

    @Override
    public void onActivityStopped(Activity activity) {
        //Ignore
    }
}
