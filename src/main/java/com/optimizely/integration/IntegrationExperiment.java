/*
 * Plain data holder for integrations, where dataState holds one of the two constants defined here.
 */
package com.optimizely.integration;

/**
 * An experiment as integrations see it.
 */
public class IntegrationExperiment
{
    public static final String DISABLED = "optimizelyExperimentDataStateDisabled";
    public static final String RUNNING = "optimizelyExperimentDataStateRunning";

    public boolean isActive;
    public String dataState;
}
