/*
 * Runs optional start-up work on an AsyncTask background thread, driven by four flags set through
 * chained setters before execution. doInBackground calls startModules, which gets the application
 * context's class loader. In fixed order it then starts the editor module, starts the view module,
 * instantiates known plugins and forces tracked static fields to initialize, each only when its
 * flag is set. Optional classes are found and invoked by reflection, so a missing module or plugin
 * is skipped or logged instead of failing the task.
 */
package com.optimizely.integration;

import android.content.Context;
import android.os.AsyncTask;

import com.optimizely.Optimizely;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class PluginLoaderTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Fully qualified names tried in order by instantiatePlugins; any name not found on the class
     * path is logged and skipped, so only the bundled integrations are registered.
     */
    private final static String[] PLUGIN_CLASS_NAMES = {
            "com.optimizely.integrations.amplitude.OptimizelyAmplitudeIntegration",
            "com.optimizely.integrations.localytics.OptimizelyLocalyticsIntegration",
            "com.optimizely.integrations.mixpanel.OptimizelyMixpanelIntegration",
            "com.optimizely.integrations.universalanalytics.OptimizelyUniversalAnalyticsIntegration",
    };

    /**
     * Classes whose static fields initializeStaticFields reads; because the list is static, every
     * task instance shares it.
     */
    private final static List<Class> trackedClasses = new ArrayList<Class>();

    private final Optimizely optimizely;
    /**
     * All four flags default to false, so a task built without calling any setter does nothing in
     * startModules.
     */
    private boolean scanFields;
    private boolean loadPlugins;
    private boolean startEditor;
    private boolean startView;

    public PluginLoaderTask(Optimizely optimizely)
    {
        this.optimizely = optimizely;
    }

    private void startModules()
    {
        final Context context = optimizely.getContext();

        final Context appContext = context.getApplicationContext();
        // Without an application context or its class loader no module or plugin can be looked up,
        // so every step here, including the field scan, is skipped.
        if (appContext == null) {
            return;
        }

        final ClassLoader classLoader = appContext.getClassLoader();
        if (classLoader == null) {
            return;
        }

        if (startEditor) {
            // start editor module
            startEditorModule(classLoader, optimizely);
        }

        if (startView) {
            // start view module
            startViewModule(classLoader, optimizely);
        }

        if (loadPlugins) {
            // load plugins
            instantiatePlugins(classLoader, optimizely);
        }

        if (scanFields) {
            // initialize static fields
            initializeStaticFields();
        }
    }

    /**
     * Returns this so the setters can be chained before execute().
     */
    public PluginLoaderTask setScanFields(boolean scanFields)
    {
        this.scanFields = scanFields;
        return this;
    }

    @Override
    protected Void doInBackground(Void ... voids)
    {
        startModules();

        // The bridges are refreshed only after startModules returns, so this follows the field
        // scan; it still runs when startModules returned early.
        if (scanFields) {
            optimizely.getEditorBridge().refresh();
            optimizely.getViewBridge().refresh();
        }
        return null;
    }

    /**
     * Only static fields whose declared type is exactly TrackedField or RegisteredField are read;
     * other static fields and subtypes are left alone.
     */
    void initializeStaticFields()
    {
        for (final Class classFile : trackedClasses) {
            final Field[] fields = classFile.getDeclaredFields();
            if (fields == null) {
                return;
            }

            for (final Field field : fields) {
                if (Modifier.isStatic(field.getModifiers()) ) {
                    final Class<com.optimizely.tracked.TrackedField> trackedFieldClass = com.optimizely.tracked.TrackedField.class;
                    final Class<?> fieldType = field.getType();
                    if (trackedFieldClass.equals(fieldType) || com.optimizely.registered.RegisteredField.class.equals(fieldType)) {
                        // setAccessible allows private fields to be read; an
                        // IllegalAccessException is only logged, and the scan moves on to the next
                        // field.
                        field.setAccessible(true);

                        // reading the static field forces its class to initialize
                        try {
                            field.get(null);
                        } catch (IllegalAccessException e) {
                            optimizely.log(false, PluginLoaderTask.class.getSimpleName(), String.format("Unable to access optly fields for %s", classFile.getSimpleName()));
                        }
                    }
                }
            }
        }
    }

    void instantiatePlugins(ClassLoader classLoader, Optimizely optimizely)
    {
        for (final String className : PLUGIN_CLASS_NAMES) {

            try {
                // Passing false defers static initialization of the plugin class until newInstance
                // runs.
                final Class clazz = Class.forName(className, false, classLoader);

                // newInstance needs an accessible no-argument constructor; otherwise the
                // IllegalAccessException or InstantiationException is logged and the next name is
                // tried.
                final Object instance = clazz.newInstance();

                // The second argument is true unless Optimizely.getStartState() is STARTED when
                // this plugin registers.
                optimizely.getSessionManager().registerPlugin((OptimizelyPlugin) instance, Optimizely.getStartState() != Optimizely.OptimizelyStartState.STARTED);
            } catch (ClassNotFoundException e) {
                optimizely.log(false, PluginLoaderTask.class.getSimpleName(), String.format("Unable to find class for plugin %s", className));
            } catch (IllegalAccessException e) {
                optimizely.log(false, PluginLoaderTask.class.getSimpleName(), String.format("Unable to access plugin %s", className));
            } catch (InstantiationException e) {
                optimizely.log(false, PluginLoaderTask.class.getSimpleName(), String.format("Unable to instantiate plugin %s", className));
            }
        }
    }

    public PluginLoaderTask setLoadPlugins(boolean loadPlugins)
    {
        this.loadPlugins = loadPlugins;
        return this;
    }

    void startEditorModule(ClassLoader classLoader, Optimizely optimizely)
    {
        try {
            // A ClassNotFoundException means the editor module is not on the class path and is
            // ignored silently, while other reflection failures are logged.
            final Class clazz = Class.forName("com.optimizely.OptimizelyEditorModule", false, classLoader);

            final Method sharedInstance = clazz.getDeclaredMethod("sharedInstance", Optimizely.class);

            sharedInstance.setAccessible(true);

            // The null receiver invokes sharedInstance as a static method with the Optimizely
            // instance, and its return value is discarded.
            sharedInstance.invoke(null, optimizely);
        } catch (ClassNotFoundException e1) {
            // no-op
        } catch (NoSuchMethodException e2) {
            optimizely.log(true, "OptimizelyEditorModule", "No sharedInstance method available on editor module");
        } catch (InvocationTargetException e3) {
            optimizely.log(true, "OptimizelyEditorModule", "Unable to run sharedInstance method on editor module");
        } catch (IllegalAccessException e4) {
            optimizely.log(true, "OptimizelyEditorModule", "Permission denied while trying to start editor module");
        }
    }

    public PluginLoaderTask setStartEditor(boolean startEditor)
    {
        this.startEditor = startEditor;
        return this;
    }

    /**
     * Follows startEditorModule for the view module class, including the silent skip when that
     * class is absent.
     */
    void startViewModule(ClassLoader classLoader, Optimizely optimizely)
    {
        try {
            final Class clazz = Class.forName("com.optimizely.OptimizelyViewModule", false, classLoader);

            Method sharedMethod = clazz.getDeclaredMethod("sharedInstance", Optimizely.class);

            sharedMethod.setAccessible(true);

            sharedMethod.invoke(null, optimizely);
        } catch (ClassNotFoundException e1) {
            // no-op
        } catch (InvocationTargetException e2) {
            optimizely.log(true, "OptimizelyViewModule", "Unable to run sharedInstance method on view module");
        } catch (NoSuchMethodException e3) {
            optimizely.log(true, "OptimizelyViewModule", "No shared method available on view module");
        } catch (IllegalAccessException e4) {
            optimizely.log(true, "OptimizelyViewModule", "Permission denied while trying to start view module");
        }
    }

    public PluginLoaderTask setStartView(boolean startView)
    {
        this.startView = startView;
        return this;
    }
}
