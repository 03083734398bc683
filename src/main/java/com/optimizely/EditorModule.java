/*
 * Declares the operations an editor component offers: setup for an initial preview flag, edit and
 * preview modes, socket batching, map sending, activity lifecycle callbacks, screenshots and
 * gestures, with a ViewModule supplied through a setter.
 */
package com.optimizely;

import android.app.Activity;
import android.view.View;

import java.util.Map;

public interface EditorModule {

    void initialize(boolean preview);

    void setViewModule(ViewModule viewModule);

    void socketBatchBegin();

    void socketBatchEnd();

    void setupEditMode();

    void setupPreviewMode();

    void start();

    boolean sendMap(Map<String, Object> map);

    void onActivityCreated(Activity a);

    void onActivityResumed(Activity a);

    void onActivityPaused(Activity a);

    void sendScreenShotToEditor();

    void enableGesture(View rootView);

    void replayPreviewSettings();
}
