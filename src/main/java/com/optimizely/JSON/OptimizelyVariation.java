/*
 * Maps one variation of an experiment through Gson: its id, description, traffic share, and the
 * raw view changes and assets it applies, kept as untyped maps.
 */
package com.optimizely.JSON;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
    @Expose
    @SerializedName("changes")
    private List<Map<String, Object>> changes = new ArrayList<Map<String, Object>>();
    @Expose
    @SerializedName("assets")
    private List<Map<String, Object>> assets = new ArrayList<Map<String, Object>>();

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

    /** Its view changes: {"view_id", "property", "value"}. */
    public List<Map<String, Object>> getChanges()
    {
        return changes;
    }

    /** The assets its changes show: {"name", "url"}. */
    public List<Map<String, Object>> getAssets()
    {
        return assets;
    }
}
