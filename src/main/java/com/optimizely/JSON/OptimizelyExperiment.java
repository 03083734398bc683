/*
 * Maps one experiment from the data file through Gson and carries the variation this user was
 * bucketed into, which is set at runtime rather than read from JSON. isRunning compares status to
 * RUNNING; isActive needs both that and a set variation.
 */
package com.optimizely.JSON;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped experiment of the data file. It runs while its status is "Running"; it is active
 * for this user once the user is bucketed into one of its variations.
 */
public class OptimizelyExperiment
{
    public static final String RUNNING = "Running";

    @Expose
    @SerializedName("id")
    private String experimentId;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("variations")
    private List<OptimizelyVariation> variations = new ArrayList<OptimizelyVariation>();

    private OptimizelyVariation activeVariation;

    public String getExperimentId()
    {
        return experimentId;
    }

    public String getDescription()
    {
        return description;
    }

    public List<OptimizelyVariation> getVariations()
    {
        return variations;
    }

    public boolean isRunning()
    {
        // The comparison is case-sensitive: "running" or a null status counts as not running.
        return RUNNING.equals(status);
    }

    public boolean isActive()
    {
        return isRunning() && activeVariation != null;
    }

    public OptimizelyVariation getActiveVariation()
    {
        return activeVariation;
    }

    public void setActiveVariation(OptimizelyVariation activeVariation)
    {
        this.activeVariation = activeVariation;
    }
}
