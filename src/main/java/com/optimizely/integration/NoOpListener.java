/*
 * Implements every OptimizelyListener callback with an empty body, so an instance can stand in
 * wherever a listener is required and all notifications are dropped.
 */
package com.optimizely.integration;

import com.optimizely.OptimizelyRunningMode;

import java.util.List;

/**
 * The class is public and not final, so a subclass can override only the callbacks it needs.
 */
public class NoOpListener implements OptimizelyListener
{
    @Override
    public void onStarted()
    {

    }

    @Override
    public void onRunningModeChanged(OptimizelyRunningMode oldRunningMode, OptimizelyRunningMode newRunningMode)
    {

    }

    @Override
    public void onEvent(IntegrationExperiment integrationExperiment)
    {

    }

    @Override
    public void onMessage(String message)
    {

    }

    @Override
    public void onEventsReceived(String key, List<IntegrationExperiment> events)
    {

    }

    @Override
    public void onStopped()
    {

    }

    @Override
    public void onReset()
    {

    }
}
