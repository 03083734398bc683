/*
 * Has a static install hook that takes the SDK instance; its body is empty, so calling it has no
 * effect.
 */
package com.optimizely.modules;

import com.optimizely.Optimizely;

/**
 * Installs the SDK's optional modules. The view and editor modules are the only ones, and
 * PluginLoaderTask loads those, so nothing is left to install here.
 */
public class ModuleInstaller {

    public static void install(Optimizely optimizely) {
    }
}
