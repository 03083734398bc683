package com.optimizely.JSON;

/**
 * A view of an activity as an integration plugin reports it.
 */
public class OptimizelyView
{
}
