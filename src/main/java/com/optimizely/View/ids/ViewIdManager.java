/*
 * Maps views to the string ids used to match them: an assigned id wins, else the entry name of the
 * view's resource id.
 */
package com.optimizely.View.ids;

import android.content.res.Resources;
import android.view.View;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyViewModule;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stable ids for the app's views: the name of the view's resource id, unless one was set for the
 * view. A data file's element id may be the full resource name ("package:id/name").
 */
public class ViewIdManager {

    private final Optimizely optimizely;
    private final OptimizelyViewModule viewModule;
    private final Map<View, String> assigned = new WeakHashMap<View, String>();

    public ViewIdManager(Optimizely optimizely, OptimizelyViewModule viewModule) {
        this.optimizely = optimizely;
        this.viewModule = viewModule;
    }

    public String getOptimizelyId(View view) {
        String id = assigned.get(view);
        // A view with neither an assigned id nor a resource id has no id.
        if (id != null || view.getId() == View.NO_ID) {
            return id;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            // Ids with no resource entry, such as ones generated at run time, give null.
            return null;
        }
    }

    public void setOptimizelyId(String optimizelyId, View view) {
        assigned.put(view, optimizelyId);
    }

    public String resolveElementId(String elementId) {
        // Keeps the text after the last slash: "app:id/title" gives "title", a string without a
        // slash is returned whole, and null stays null.
        return elementId == null ? null : elementId.substring(elementId.lastIndexOf('/') + 1);
    }
}
