/*
 * Maps one goal from the data file through Gson: its id, event name, type, and the element and
 * experiment ids it refers to. Both lists start empty, so a goal whose JSON omits them yields
 * empty lists instead of null.
 */
package com.optimizely.JSON;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson-mapped goal of the data file. type is one of OptimizelyEventsManager.OptimizelyEventType;
 * a custom event goal names its event as its first element id.
 */
public class OptimizelyGoal
{
    @Expose
    @SerializedName("id")
    private Long id;
    @Expose
    @SerializedName("event")
    private String event;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("element_ids")
    private List<String> elementIds = new ArrayList<String>();
    @Expose
    @SerializedName("experiment_ids")
    private List<String> experimentIds = new ArrayList<String>();

    public Long getId()
    {
        return id;
    }

    public String getEvent()
    {
        return event;
    }

    public String getType()
    {
        return type;
    }

    public List<String> getElementIds()
    {
        return elementIds;
    }

    public void setElementIds(List<String> elementIds)
    {
        this.elementIds = elementIds;
    }

    public List<String> getExperimentIds()
    {
        return experimentIds;
    }
}
