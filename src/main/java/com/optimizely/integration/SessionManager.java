/*
 * Plugins either activate at once or wait in a deferred list until start. Activating a plugin adds
 * it to the plugin list, registers its listener with the IntegrationManager and registers its
 * lifecycle callbacks with the application. Custom events reach plugins only after beginTracking.
 * Every public entry point locks on this object, so registration, start and event delivery never
 * overlap.
 */
package com.optimizely.integration;

import com.optimizely.Optimizely;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the integration plugins. A plugin's listener and lifecycle callbacks are registered once
 * the SDK has started (at once when it already has); its custom events flow once tracking began.
 */
public class SessionManager
{
    private final Optimizely optimizely;
    /**
     * Plugins registered with deferUntilStarted set, kept in registration order until start
     * activates them.
     */
    private final List<OptimizelyPlugin> deferred = new ArrayList<OptimizelyPlugin>();
    private final List<OptimizelyPlugin> plugins = new ArrayList<OptimizelyPlugin>();
    /**
     * False until beginTracking; nothing here sets it back.
     */
    private boolean tracking;

    public SessionManager(Optimizely optimizely)
    {
        this.optimizely = optimizely;
    }

    public synchronized void registerPlugin(OptimizelyPlugin plugin, boolean deferUntilStarted)
    {
        // The flag alone decides: a deferred plugin registered after start waits for another call
        // to start.
        if (deferUntilStarted) {
            deferred.add(plugin);
        } else {
            activate(plugin);
        }
    }

    public synchronized void start()
    {
        // Deferred plugins are activated in the order they were registered, then the list is
        // emptied, so calling start a second time activates nothing more.
        for (OptimizelyPlugin plugin : deferred) {
            activate(plugin);
        }
        deferred.clear();
    }

    public synchronized void beginTracking()
    {
        tracking = true;
    }

    synchronized void trackCustomEvent(String eventName, JSONObject data)
    {
        // Events that arrive before tracking begins are dropped, not queued.
        if (tracking) {
            for (OptimizelyPlugin plugin : plugins) {
                plugin.trackCustomEvent(eventName, data);
            }
        }
    }

    private void activate(OptimizelyPlugin plugin)
    {
        // A plugin activated twice is added twice and then hears each event twice.
        plugins.add(plugin);
        optimizely.getIntegrationManager().addListener(plugin.getListener());
        // Lifecycle callbacks are registered only when the plugin has some and the SDK has an
        // application.
        if (plugin.getLifecycleCallbacks() != null && optimizely.getApplication() != null) {
            optimizely.getApplication().registerActivityLifecycleCallbacks(plugin.getLifecycleCallbacks());
        }
    }
}
