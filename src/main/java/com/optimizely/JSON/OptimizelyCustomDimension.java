/*
 * Holds a custom dimension's id, key and segment id as Gson-mapped strings, and offers name-based
 * access alongside the typed getters and setters. Both get and set route through a chain of string
 * comparisons over the three names, and they share the same rule: any other name raises
 * IllegalArgumentException.
 */
package com.optimizely.JSON;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OptimizelyCustomDimension
{
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("key")
    private String key;
    @Expose
    @SerializedName("segmentId")
    private String segmentId;

    /**
     * Identity sentinel that lets get tell an unknown name apart from a known property whose value
     * is null. A real property value can never be this object.
     */
    protected static final Object NOT_FOUND_VALUE = new Object();

    /**
     * Returns false only for an unknown name, so set can report it. A known name with a non-null,
     * non-String value throws instead.
     */
    protected boolean declaredProperty(String key, Object value)
    {
        if ("key".equals(key))
        {
            if (value == null || value instanceof String)
            {
                setKey((String) value);
            } else
            {
                throw new IllegalArgumentException("property \"key\" is of type \"String\", but got " + value.getClass().toString());
            }
        } else
        if ("id".equals(key))
        {
            if (value == null || value instanceof String)
            {
                setId((String) value);
            } else
            {
                throw new IllegalArgumentException("property \"id\" is of type \"String\", but got " + value.getClass().toString());
            }
        } else
        if ("segmentId".equals(key))
        {
            if (value == null || value instanceof String)
            {
                setSegmentId((String) value);
            } else
            {
                throw new IllegalArgumentException("property \"segmentId\" is of type \"String\", but got " + value.getClass().toString());
            }
        } else
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the getter's value for the three known names, or the caller's notFound object
     * otherwise. A known property that is unset comes back as null, not as notFound.
     */
    protected Object declaredPropertyOrNotFound(String key, Object notFound)
    {
        if ("key".equals(key))
        {
            return getKey();
        }
        if ("id".equals(key))
        {
            return getId();
        }
        if ("segmentId".equals(key))
        {
            return getSegmentId();
        }
        return notFound;
    }

    /**
     * The cast to T is unchecked, so a type mismatch is not caught here. It shows up as a
     * ClassCastException where the caller uses the result, for example when assigning "segmentId"
     * to an Integer.
     */
    public <T> T get(String key)
    {
        Object value = declaredPropertyOrNotFound(key, NOT_FOUND_VALUE);
        if (NOT_FOUND_VALUE == value)
        {
            throw new IllegalArgumentException("property \"" + key + "\" is not defined");
        }
        return (T)value;
    }

    public String getId()
    {
        return id;
    }

    public String getKey()
    {
        return key;
    }

    public String getSegmentId()
    {
        return segmentId;
    }

    /**
     * An unknown name is rejected here. A known name with a wrong value type has already thrown
     * inside declaredProperty, and a null value clears the field.
     */
    public void set(String key, Object value)
    {
        if (!declaredProperty(key, value))
        {
            throw new IllegalArgumentException("property \"" + key + "\" is not defined");
        }
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setSegmentId(String segmentId)
    {
        this.segmentId = segmentId;
    }
}
