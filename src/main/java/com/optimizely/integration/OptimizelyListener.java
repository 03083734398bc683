/*
 * Declares the callbacks a listener receives: start, stop and reset, running-mode changes with the
 * old and new modes, single experiment events, messages, and keyed batches of events.
 */
package com.optimizely.integration;

import com.optimizely.OptimizelyRunningMode;

import java.util.List;

public interface OptimizelyListener
{
    public void onStarted();
    public void onRunningModeChanged(OptimizelyRunningMode oldRunningMode, OptimizelyRunningMode newRunningMode);

    public void onEvent(IntegrationExperiment event);
    public void onMessage(String message);
    public void onEventsReceived(String key, List<IntegrationExperiment> events);
    public void onReset();
    public void onStopped();
}
