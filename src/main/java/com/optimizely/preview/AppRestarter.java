/*
 * Restarts the host app after a mode change, from a task posted to a Handler. When the editor
 * module's preview manager holds a pending intent, Optimizely is stopped, an alarm is set to fire
 * that intent and the process is killed. Otherwise the app's launch activity is started in a fresh
 * task.
 */
package com.optimizely.preview;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;

public class AppRestarter {

    private final Optimizely optimizely;
    private final OptimizelyEditorModule editorModule;
    private final String logTag;

    public AppRestarter(Optimizely optimizely,
                        OptimizelyEditorModule editorModule,
                        String logTag) {

        this.optimizely = optimizely;
        this.editorModule = editorModule;
        this.logTag = logTag;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void restartApp() {
        // new Handler() binds to the calling thread's Looper, so restartApp must run on a thread
        // that has one.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                PendingIntent pendingIntent = editorModule.getPreviewManager().getPendingIntent();
                if (pendingIntent != null) {
                    AlarmManager mgr = (AlarmManager) optimizely.getContext().getSystemService(Context.ALARM_SERVICE);
                    if (mgr == null) {
                        optimizely.log(true, logTag, "AlarmManager is null, couldn't schedule app restart");
                        return;
                    }

                    // Stop optimizely, kill app process, let alarm bring us back
                    optimizely.stop();
                    // The alarm is set before the kill so that it outlives the process; RTC fires
                    // on wall-clock time, 200 ms from now.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 200, pendingIntent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }

                Intent intent = optimizely.getContext().getPackageManager().getLaunchIntentForPackage(optimizely.getContext().getPackageName());
                if (intent != null) {
                    // CLEAR_TASK, added in API 11 and the reason for the TargetApi mark, empties
                    // the existing task and only works together with NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    optimizely.getContext().startActivity(intent);
                }
            }
        });
    }
}
