/*
 * Defines what an integration plugin supplies: its name, lifecycle callbacks, a listener, and
 * lists of dependencies, supported, ignored and tracked events and keys. It also handles JSON
 * events and custom event tracking, returns the views for an activity layout, and can be reset.
 */
package com.optimizely.integration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.optimizely.JSON.OptimizelyView;
import com.optimizely.Optimizely;

import java.util.List;

import org.json.JSONObject;

public interface OptimizelyPlugin
{
    public String getIntegrationName();

    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks();

    public List<String> getDependencies();

    public OptimizelyListener getListener();

    public List<String> getSupportedEvents();

    public List<String> getIgnoredEvents();

    public List<String> getSupportedKeys();

    public boolean handleOptimizelyEvent(Optimizely optimizely, JSONObject event);

    public List<String> getTrackedEvents(Context context);

    public boolean trackCustomEvent(String eventName, JSONObject data);

    public List<OptimizelyView> getActivityViews(Activity activity, String layoutName);

    public void reset();
}
