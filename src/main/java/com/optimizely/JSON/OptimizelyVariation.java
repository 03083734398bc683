package com.optimizely.JSON;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped variation of an experiment. traffic is its share of the 10000 buckets.
 */
public class OptimizelyVariation
{
    @Expose
    @SerializedName("id")
    private String variationId;
    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("traffic")
    private int traffic;

    public String getVariationId()
    {
        return variationId;
    }

    public String getDescription()
    {
        return description;
    }

    public int getTraffic()
    {
        return traffic;
    }
}
