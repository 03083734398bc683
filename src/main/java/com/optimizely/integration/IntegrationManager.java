/*
 * Keeps the listeners registered by SessionManager and fans the SDK's start, messages and
 * running-mode changes out to each of them in registration order. Custom events travel the other
 * way, through SessionManager, which decides whether plugins hear them.
 * createIntegrationExperiment turns an experiment into the plain form that integrations read.
 */
package com.optimizely.integration;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyRunningMode;
import com.optimizely.runtime.ExperimentManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Hands the SDK's start, messages and goals on to the registered listeners and plugins.
 */
public class IntegrationManager
{
    private final Optimizely optimizely;
    /**
     * A copy-on-write list, so a listener added while a notification is running is not called in
     * that round and causes no concurrent-modification error.
     */
    private final List<OptimizelyListener> listeners = new CopyOnWriteArrayList<OptimizelyListener>();

    public IntegrationManager(Optimizely optimizely)
    {
        this.optimizely = optimizely;
    }

    public static IntegrationExperiment createIntegrationExperiment(ExperimentManager manager, OptimizelyExperiment experiment)
    {
        IntegrationExperiment integrationExperiment = new IntegrationExperiment();
        integrationExperiment.isActive = experiment.isActive();
        // A running experiment gets RUNNING and any other gets DISABLED; isActive is copied
        // separately, so the two fields can disagree.
        integrationExperiment.dataState = experiment.isRunning() ? IntegrationExperiment.RUNNING : IntegrationExperiment.DISABLED;
        return integrationExperiment;
    }

    public void addListener(OptimizelyListener listener)
    {
        // Null is ignored, so a plugin that has no listener can still be activated.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void notifyStarted()
    {
        for (OptimizelyListener listener : listeners) {
            listener.onStarted();
        }
    }

    public void notifyMessage(String message)
    {
        for (OptimizelyListener listener : listeners) {
            listener.onMessage(message);
        }
    }

    public void onRunningModeChanged(OptimizelyRunningMode oldMode, OptimizelyRunningMode newMode)
    {
        for (OptimizelyListener listener : listeners) {
            listener.onRunningModeChanged(oldMode, newMode);
        }
    }

    public void onEditModeStarted()
    {
        // Edit mode's start reaches listeners as a plain message through onMessage, not as a
        // callback of its own.
        notifyMessage("Optimizely edit mode started");
    }

    public void trackEvent(String eventName, JSONObject data)
    {
        // SessionManager drops the event unless beginTracking has been called.
        optimizely.getSessionManager().trackCustomEvent(eventName, data);
    }
}
