/*
 * Serves as the SDK's process-wide entry point. Static methods route through a lazily created
 * singleton that holds the running mode, the start state, the project and user ids, and the
 * components. start() parses the token and, on its first run, loads the view and editor plugin
 * modules and builds the HTTP client and the event managers that share one event queue. It then
 * registers activity lifecycle callbacks and asks the experiment manager for the data file; the
 * fetch callbacks end in onDataFileResult, which sets STARTED, leaves the state as it is, or
 * stops. A Handler timer refetches the data file while refresh is scheduled, and stop() removes
 * the lifecycle hooks and that timer.
 */
package com.optimizely;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.LogAndEvent.DataFileResult;
import com.optimizely.LogAndEvent.EventQueue;
import com.optimizely.LogAndEvent.LogEventDispatcher;
import com.optimizely.LogAndEvent.OptimizelyEventsManager;
import com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager;
import com.optimizely.Network.ActionEndpointChecker;
import com.optimizely.Network.DataFileCallback;
import com.optimizely.Network.NetworkClient;
import com.optimizely.config.PreferenceStore;
import com.optimizely.editor.EditorBridge;
import com.optimizely.modules.ModuleInstaller;
import com.optimizely.runtime.ActivityLifecycleTracker;
import com.optimizely.runtime.ActivityTracker;
import com.optimizely.runtime.DataFileLoader;
import com.optimizely.runtime.DeviceIdentity;
import com.optimizely.runtime.DeviceInfo;
import com.optimizely.runtime.ExperimentManager;
import com.optimizely.runtime.KeyValueStore;
import com.optimizely.runtime.UserDataStoreFactory;
import com.optimizely.integration.IntegrationExperiment;
import com.optimizely.integration.IntegrationManager;
import com.optimizely.integration.OptimizelyListener;
import com.optimizely.integration.PluginLoaderTask;
import com.optimizely.integration.SessionManager;
import com.optimizely.utils.CrashCallback;
import com.optimizely.utils.DataFileDownloader;
import com.optimizely.utils.ExecutorProvider;
import com.optimizely.utils.OptimizelyLogBuffer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

/**
 * Optimizely singleton facade
 *
 * Before it's started, the SDK is in the NOT_STARTED state. Once the data file is loaded
 * and running experiments exist, it enters the STARTED state.
 *
 * After initialize, it will automatically download the data file
 * to determine if any running experiments exist.
 */
public class Optimizely {

    /**
     * Within this class, start() sets STARTING and, on a restart, STARTED, onDataFileResult sets
     * STARTED, and stop() sets STOPPED. The crash check in start() puts the state back to
     * NOT_STARTED. Nothing here sets RESTARTING; it only arrives through setStartState.
     */
    public enum OptimizelyStartState {
        NOT_STARTED, // Original input state
        STARTING,    // Step 1: components are being set up
        STARTED,     // Step 2: data file loaded and running experiments found
        STOPPED,     // Optimizely stop() was called; a new start has not been called
        RESTARTING   // Optimizely started again after a stop - setup is not repeated
    };

    /**
     * Lazily created by getInstance() and shared by every static method, so all static calls act
     * on the same state.
     */
    static Optimizely instance = null;

    protected static final String TAG = "Optimizely Logging";
    /**
     * When true, initComponents() ends by running ModuleInstaller.install.
     */
    private static boolean sdkFeatureEnabled = true;


    /**
     * Caches the result of isRobolectric(); it is only meaningful once robolectricChecked is true.
     */
    private static boolean robolectricPresent;
    private static boolean robolectricChecked;

    /**
     * Used only under Robolectric, where the same messages are also written to java.util.logging
     * in addition to android.util.Log.
     */
    private static Logger logger = Logger.getLogger(TAG);

    public Application application;

    OkHttpClient httpClient;
    String apiToken;
    String projectId;

    Context context;

    String userId;
    private com.optimizely.Network.LoggingInterceptor networkInterceptor;

    /**
     * Read by trackEvent, log, reportError, the timer and onDataFileResult to pick which paths
     * run; setRunningMode also persists it.
     */
    OptimizelyRunningMode runningMode = OptimizelyRunningMode.NORMAL;
    /**
     * When false, log() prints nothing unless the running mode is PREVIEW. Its value is stored at
     * start() under com.optimizely.VERBOSE_LOGGING.
     */
    boolean verboseLogging;

    DataFileLoader configLoader;
    PreferenceStore preferenceStore;

    /**
     * Serves both as the first delay and as the repeat interval of the data file timer, so the
     * default of 120000 ms refetches every two minutes. A value of zero or below means
     * startNetworkTimer() posts nothing.
     */
    private long networkTimeoutMillis = 120000; // it's the default value
    /**
     * Created on first use by startNetworkTimer(), so it is bound to the looper of the thread that
     * makes that first call.
     */
    private Handler handler;
    private int bufferSize = 2000;
    /**
     * onResume() only refreshes data on resume when this is true and no periodic refresh is
     * scheduled.
     */
    private boolean autoRefreshEnabled = true;
    /**
     * True while the periodic timer should keep reposting itself; setRefreshEnabled() sets it and
     * the timer runnable reads it after each fetch.
     */
    private boolean refreshScheduled = false;
    /**
     * When false, onResume() skips its flushes and refresh.
     */
    boolean serviceEnabled = true;
    /**
     * Read only through isTrackingDisabled(), which also requires the device not to be restricted.
     */
    private boolean trackingDisabled = false;
    private boolean loggingEnabled = true;
    private boolean notificationsEnabled = true;
    /**
     * When true, start() skips the ActionEndpointChecker test that can cancel startup.
     */
    private boolean actionCheckBypassed = false;
    private boolean startupCheckDone = false;
    /**
     * Passed to editorModule.initialize() in initComponents().
     */
    private boolean previewEnabled = true;

    private ActivityTracker activityTracker = new ActivityTracker(this);
    OptimizelyStartState startState = OptimizelyStartState.NOT_STARTED;
    Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    DeviceIdentity deviceIdentity;
    /**
     * Created with the instance, so it exists before start(); several static methods still check
     * it for null.
     */
    ExperimentManager experimentManager = new ExperimentManager(this, activityTracker);
    EventQueue eventQueue;

    com.optimizely.LogAndEvent.LogEventDispatcher logEventDispatcher;
    OptimizelyTimeSeriesEventsManager timeSeriesEventsManager;
    OptimizelyEventsManager eventsManager;
    /**
     * The bridges receive the editor module in loadEditorModule() after plugin loading.
     */
    com.optimizely.editor.EditorBridge editorBridge = new com.optimizely.editor.EditorBridge(this);
    com.optimizely.view.ViewBridge viewBridge = new com.optimizely.view.ViewBridge(this);
    com.optimizely.integration.IntegrationManager integrationManager = new com.optimizely.integration.IntegrationManager(this);
    private SessionManager sessionManager = new SessionManager(this);

    OptimizelyLogBuffer logBuffer ;
    EditorModule editorModule;
    ViewModule viewModule;

    Optimizely() {
    }

    /**
     * Logged as an error so that it is printed under the same conditions as the failure messages
     * it follows.
     */
    private void logVerboseHint() {
        log(true, TAG, "Set verboseLogging(true) to see debug output");
    }

    /**
     * Ask if is the Android API version supported for Optimizely.
     *
     * @return true if Optimizely can be initialized
     */
    private boolean isApiSupported() {
        try {
            // Returns true for API level 14 or higher; any exception while reading the version
            // yields false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                return true;
            }
        } catch (Exception e) {
            // do nothing as we return false
        }
        return false;
    }

    /**
     * Posts one runnable that fetches the data file after networkTimeoutMillis. It reposts itself
     * only while isRefreshScheduled() is true, so turning refresh off lets the pending run fire
     * once and then stops the chain.
     */
    private void startNetworkTimer() {
        // create the handler on first use
        if (handler == null) {
            handler = new Handler();
        }

        // No timer is started after stop(), and none at all with a timeout of zero or below.
        if (networkTimeoutMillis > 0 && !Optimizely.getStartState().equals(OptimizelyStartState.STOPPED)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Outside NORMAL mode the run neither fetches nor reposts, so the timer ends
                    // there.
                    if (Optimizely.getRunningMode() == OptimizelyRunningMode.NORMAL) {
                        Optimizely.this.log(false, "Optimizely Network Timer", "Downloading data file from CDN");
                        // Fetches asynchronously with no callback; results are handled inside the
                        // experiment manager.
                        Optimizely.this.getExperimentManager().fetchDataFile((DataFileCallback) null, true);
                        if (Optimizely.isRefreshScheduled()) {
                            // Clears every pending message on the handler before reposting, so at
                            // most one timer runnable stays queued even if the timer was started
                            // more than once.
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(this, networkTimeoutMillis);
                        }
                    }
                }
            }, networkTimeoutMillis);
        }
    }


    /**
     * Returns the user id associated with this device and installation of the app:
     * the stored PPID if present, otherwise a generated id kept in the preferences.
     *
     * @param context An Android context
     * @return the user id that Optimizely uses for this user and device
     */
    public static String getUserId(Context context) {
        // Delegates to resolveUserId, which caches the result on the singleton after the first
        // successful call.
        return Optimizely.getInstance().resolveUserId(context);
    }

    /**
     * Optimizely services will start running if they haven't already
     */
    public static void startServices() {
        final Optimizely instance = Optimizely.getInstance();

        final Context context = instance.getContext();

        // Before start() has stored a context nothing is flushed.
        if (context != null) {

            context.startService(OptlyIoService.createFlushTsEventsIntent(context));
            context.startService(OptlyIoService.createFlushLogsIntent(context));

            // Regular events are flushed only in NORMAL mode and once initComponents() has created
            // the events manager; time-series and log flushes run in any mode.
            if (Optimizely.getRunningMode() == OptimizelyRunningMode.NORMAL && instance.eventsManager != null) {
                context.startService(OptlyIoService.createFlushEventsIntent(context));
            }

        }

    }

    /**
     * Register an integration listener
     * @param listener The listener to register
     */
    public static void registerIntegration(OptimizelyListener listener) {
        Optimizely.getInstance().integrationManager.addListener(listener);
    }

    private static void logError(String message) {
        Log.e(TAG, message);
        if (isRobolectric()) {
            logger.log(Level.SEVERE, message);
        }
    }

    /**
     * Initialize this library by providing an Application reference and an API token.
     *
     * @param apiToken account token for experiments
     * @param application parent application instance
     */
    public static void initialize(String apiToken, Application application) {
        // Runs start() in async mode. A second call after a successful setup returns without doing
        // anything, because start() only works from NOT_STARTED or RESTARTING.
        Optimizely.getInstance().start(apiToken, application, true);
    }

    /**
     * Track an event.
     *
     * Only recorded in NORMAL or PREVIEW mode, while Optimizely is not started yet, started or
     * restarting.
     *
     * @param name event key
     * @param value event value
     */
    public static void trackEvent(String name, String value) {
        // Events are dropped in EDIT mode and in the STARTING and STOPPED states, so an event
        // fired while the data file is still loading is not recorded.
        if ((Optimizely.getInstance().runningMode == OptimizelyRunningMode.NORMAL ||
                Optimizely.getInstance().runningMode == OptimizelyRunningMode.PREVIEW)
                && (Optimizely.getInstance().startState == OptimizelyStartState.NOT_STARTED ||
                Optimizely.getInstance().startState == OptimizelyStartState.STARTED ||
                Optimizely.getInstance().startState == OptimizelyStartState.RESTARTING))  {
            Optimizely.getInstance().experimentManager.trackEvent(name, value);

        }
    }

    /**
     * Enables the periodic download of the data file.
     *
     * Only the first enabling starts the network timer; later calls just update the state.
     *
     * @param enabled true for periodic data file download
     */
    public static void setRefreshEnabled(boolean enabled) {
        // Example: false then true starts the timer; true then true only rewrites the flag; true
        // then false lets the queued run end the chain after one last fetch.
        final Optimizely instance = Optimizely.getInstance();
        // only start network timer if setting _true_ for the first time
        if (!instance.refreshScheduled && enabled) {
            instance.startNetworkTimer();
        }
        // update the new state
        instance.refreshScheduled = enabled;
    }

    /**
     * Validates API token format "xxxx~yyyy"  .
     *
     * @param apiArray input string
     *
     * @return true when valid
     */
    private boolean validateApiToken(String[] apiArray) {
        // validate input
        if (apiArray.length != 2) {
            logDebugMessage(TAG,"Invalid Optimizely API Token");
            return false;
        }
        return true;
    }

    /**
     * Return Optimizely running mode. One of:
     * NORMAL
     * EDIT
     * PREVIEW
     *
     * @return current runtime mode
     */
    public static OptimizelyRunningMode getRunningMode() {
        return Optimizely.getInstance().runningMode;
    }

    /**
     * Under Robolectric the message is also sent to java.util.logging at INFO so it shows in test
     * output.
     */
    private static void logDebug(String message) {
        Log.d(TAG, message);
        if (isRobolectric()) {
            logger.log(Level.INFO, message);
        }
    }

    /**
     * Set an attribute on the experiment manager.
     *
     * @param attributeKey attribute key
     * @param attributeValue attribute value
     */
    public static void setAttribute(String attributeKey, String attributeValue) {
        // Has no effect if the experiment manager has been cleared.
        final Optimizely instance = Optimizely.getInstance();
        if (instance.experimentManager != null) {
            instance.experimentManager.setAttribute(attributeKey, attributeValue);
        }
    }

    public static OptimizelyStartState getStartState() {
        return Optimizely.getInstance().startState;
    }

    /**
     * Singleton used by components or test classes.
     * @return optimizely instance
     */
    static synchronized Optimizely getInstance() {
        if (instance == null) {
            instance = new com.optimizely.Optimizely();
            return instance;
        } else {
            return instance;
        }
    }

    /**
     * Get all active experiments that are not disabled.
     * @return a map of experiment key to integration experiment
     */
    public static Map<String, IntegrationExperiment> getActiveExperiments() {
        // Builds a new map on each call. Null entries, inactive experiments and experiments whose
        // data state equals DISABLED are left out, so the result can be empty even when
        // experiments are loaded.
        Map<String, IntegrationExperiment> experiments = new HashMap<String, IntegrationExperiment>();
        final ExperimentManager manager = Optimizely.getInstance().getExperimentManager();
        if (manager != null) {
            Map<String, OptimizelyExperiment> map = manager.getExperiments();
            for (String key : map.keySet()) {
                OptimizelyExperiment optlyExp = map.get(key);
                if (optlyExp != null) {
                    IntegrationExperiment integExp = IntegrationManager.createIntegrationExperiment(manager, optlyExp);
                    if (integExp.isActive && !integExp.dataState.equals(IntegrationExperiment.DISABLED)) {
                        experiments.put(key, integExp);
                    }
                }
            }
        }
        return experiments;
    }

    /**
     * Verify data file is updated and activate new settings
     */
    public static void refreshData() {
        final Optimizely instance = Optimizely.getInstance();
        if (instance.experimentManager != null) {
            instance.experimentManager.refreshData();
        }
    }

    /**
     * Checks once whether the Robolectric class is visible to the system class loader, without
     * initializing it, and caches the answer in the two static flags.
     */
    static boolean isRobolectric() {
        if (robolectricChecked) {
            return robolectricPresent;
        }

        try {
            Class.forName("org.robolectric.Robolectric", false,
                    ClassLoader.getSystemClassLoader());
            robolectricPresent = true;
        } catch (ClassNotFoundException e) {
            robolectricPresent = false;
        }

        robolectricChecked = true;
        return robolectricPresent;
    }

    public static boolean isRefreshScheduled() {
        return getInstance().refreshScheduled;
    }

    public Boolean isEditMode() {
        return runningMode == OptimizelyRunningMode.EDIT;
    }

    public boolean isTrackingDisabled() {
        // Reports tracking as disabled only when the flag is set and the device is not restricted.
        return trackingDisabled && !DeviceInfo.isDeviceRestricted(getContext());
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public Application getApplication() { return application; }

    public boolean isStarted() {
        // True for STARTING, STARTED and RESTARTING, so it already holds while the data file is
        // still being fetched.
        return startState != OptimizelyStartState.NOT_STARTED && startState != OptimizelyStartState.STOPPED;
    }

    public com.optimizely.Network.NetworkClient getNetworkManager() {
        // Returns the client that initComponents() creates, so it is null before the first
        // start().
        return networkClient;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public OptimizelyLogBuffer getLogBuffer() {
        return logBuffer;
    }

    public DataFileLoader getConfigLoader() {
        return configLoader;
    }

    public EditorModule getEditorModule() {
        return editorModule;
    }

    public void setStartState(OptimizelyStartState startState) {
        this.startState = startState;
    }

    /**
     * The mode is always updated in memory but only persisted under RUNNING_MODE once start() has
     * set the context.
     */
    public void setRunningMode(OptimizelyRunningMode mode) {
        runningMode = mode;
        if (context != null) {
            UserDataStoreFactory.create(context).putString(OptimizelyEditorModule.RUNNING_MODE, mode.name());
        }
    }

    public void setEditorModule(EditorModule editorModule) {
        this.editorModule = editorModule;
    }

    public void setViewModule(ViewModule viewModule) {
        this.viewModule = viewModule;
    }

    /**
     * The formatted text is buffered under its topic for any level, while the raw format and
     * arguments go to log(), which formats them again and prints only when verbose or in PREVIEW.
     */
    public void logMessage(String topic, String data, Object... args) {
        final String message = String.format(data, args);
        if (logBuffer != null) {
            logBuffer.append(String.format("[%s] %s", topic, message));
        }
        log(false, topic, data, args);
    }

    /**
     * The error log intent and, in NORMAL mode, the ERROR_OCCURRED metric are sent only while
     * isStarted() holds. emailSupport is passed through to the log intent. The local print at the
     * end runs in every state but is still subject to log()'s verbosity rule.
     */
    public void reportError(boolean emailSupport, String subject, String topic, String data, Object... args) {
        final String logContent = String.format("[%1$s] %2$s", subject, String.format(data, args));

        if (isStarted()) {

            if (logEventDispatcher != null) {
                Intent logIntent = logEventDispatcher.createLogIntent(topic, logContent, emailSupport);
                if (logIntent != null) {
                    context.startService(logIntent);
                }
            }

            if (runningMode == OptimizelyRunningMode.NORMAL) {
                Intent intent = timeSeriesEventsManager.createMetricIntent(OptimizelyTimeSeriesEventsManager.OptimizelyTimeSeriesMetric.ERROR_OCCURRED);
                if (intent != null) {
                    context.startService(intent);
                }
            }
        }

        log(true, subject, "(ERROR) " + data, args);
    }

    public void log(boolean error, String topic, String data, Object... args) {

        // Both printing and buffering are gated here; errors are appended to the log buffer, debug
        // messages are not.
        if (verboseLogging || getRunningMode() == OptimizelyRunningMode.PREVIEW) {
            String message = String.format("[%1$s] %2$s", topic, String.format(data, args));
            if (error) {
                logError(message );
                if (logBuffer != null) {
                    logBuffer.appendMessage(message );
                }
            } else {
                logDebug(message);
            }
        }
    }
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected boolean start(String apiToken, Application application, boolean async) {

        // cache application instance
        this.application = application;
        // set context
        this.context = application;

        if (! isApiSupported()) {
            Log.e(TAG, "Not initializing OptimizelySDK as this Android API Version is not supported.");
            return false;
        }

        //
        // setup only runs from the NOT_STARTED or RESTARTING states
        //

        if (! (startState == OptimizelyStartState.NOT_STARTED || startState == OptimizelyStartState.RESTARTING)) {
            return true;
        }


        // parse apiToken
        String[] apiArray = apiToken.split("~");
        // Example: "abc~123" sets the project id to "123".
        if (! validateApiToken(apiArray)) {
            return false;
        }

        // set token
        this.apiToken = apiToken;
        projectId = apiArray[1];

        //
        // store log setting and project id
        //
        UserDataStoreFactory.create(context).putBoolean("com.optimizely.VERBOSE_LOGGING", verboseLogging);

        UserDataStoreFactory.create(context).putString("com.optimizely.PROJECT_ID", projectId);

        // One-time setup: the view module must load before the editor module because linkModules()
        // needs both. initComponents() comes after them so it can initialize whichever modules
        // were found.
        if(startState != OptimizelyStartState.RESTARTING) {
            loadViewModule();
            loadEditorModule();

            linkModules();
            initComponents();
        }

        if(runningMode == OptimizelyRunningMode.PREVIEW && editorModule != null) {
            editorModule.replayPreviewSettings();
        }

        // A restart reuses the existing components and lifecycle registration, refreshes data and
        // goes straight to STARTED without a new download, timer or endpoint check.
        if(startState == OptimizelyStartState.RESTARTING) {
            getExperimentManager().refreshData();

            if(runningMode == OptimizelyRunningMode.EDIT && editorModule != null) {
                editorModule.setupEditMode();

            } else if(runningMode == OptimizelyRunningMode.PREVIEW && editorModule != null) {
                editorModule.setupPreviewMode();
            }

            startState = OptimizelyStartState.STARTED;
            return true;

        } else {

            startState = OptimizelyStartState.STARTING;

            // Registered before the download so that activity events are tracked while the data
            // file loads.
            lifecycleCallbacks = new ActivityLifecycleTracker(this, editorModule, viewModule);
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

            if (! DeviceInfo.isDeviceRestricted(application)) {
                DataFileDownloader.download(getProjectId(), SdkVersion.getVersion(), this);
            }

            // In EDIT mode the editor is set up and the timer, endpoint check, crash check and
            // data file fetch are all skipped; execution falls through to the service scheduling
            // at the end.
            if (runningMode == OptimizelyRunningMode.EDIT && editorModule != null) {
                editorModule.setupEditMode();

            } else {

                if (runningMode == OptimizelyRunningMode.PREVIEW && editorModule != null) {
                    editorModule.setupPreviewMode();

                } else {
                    // live here
                    new PluginLoaderTask(this).setLoadPlugins(true).executeOnExecutor(ExecutorProvider.getExecutor());
                }

                // drop the cached and stored user id when the experiment manager asks for a reset
                if (Optimizely.getInstance().experimentManager.shouldResetUserId()) {
                    // Clearing both the cached and the stored id makes the next resolveUserId()
                    // use the PPID or generate a new UUID.
                    Optimizely.getInstance().userId = null;
                    UserDataStoreFactory.create(getContext()).remove("OptimizelyUserId");
                }

                //
                // Start network timer
                //
                startNetworkTimer();

                final Long startTime = System.currentTimeMillis();
                //
                // Unless bypassed, the action endpoint check can cancel the startup.
                //
                if (!actionCheckBypassed && ! ActionEndpointChecker.isAllowed(this)) {
                    log(false, TAG, "Start was cancelled by action endpoint check");

                    stop();

                    integrationManager.notifyMessage("Optimizely start was cancelled by the kill switch");

                    return false;
                }

                if(DeviceInfo.isDisabledByCrash(this, new CrashCallback(this))) {
                    // stop() undoes the lifecycle registration and the timer. This path then resets
                    // the state to NOT_STARTED instead of STOPPED, so a later start() gets past the
                    // state check again.
                    stop();
                    startState = OptimizelyStartState.NOT_STARTED;
                    log(true, TAG, "Optimizely is disabled for this version on this device because of a crash.");
                    return false;
                }

                // Preview always fetches asynchronously, whatever the caller asked for.
                if (runningMode == OptimizelyRunningMode.PREVIEW) {
                    async = true;
                }

                // The same result holder is passed to both fetches, and onError reads its success
                // flag.
                final DataFileResult result = new DataFileResult();
                getExperimentManager().fetchDataFile(result, async);
                getExperimentManager().fetchDataFile(result, new DataFileCallback<String>() {
                    @Override
                    public void onSuccess(String configFile) {
                        if (runningMode == OptimizelyRunningMode.NORMAL) {
                            // Reports how long the fetch took, in milliseconds since startTime, as
                            // the WAIT_FOR_DATA_FILE timer metric in NORMAL mode.
                            Intent timer = getTimeSeriesEventsManager().createTimerIntent(OptimizelyTimeSeriesEventsManager.OptimizelyTimeSeriesMetric.WAIT_FOR_DATA_FILE, System.currentTimeMillis() - startTime);
                            if (timer != null) {
                                context.startService(timer);
                            }
                        }

                        onDataFileResult(true);
                    }

                    @Override
                    public void onError(int errorCode) {
                        // An error still counts as success when the shared result already
                        // succeeded, except for error code 3585.
                        onDataFileResult(result.isSuccess() && errorCode != 3585);
                    }

                }, async);
            }
        }

        // Reached after a fresh start in every mode, but not on a restart, on cancellation, or on
        // the crash path, which return earlier.
        context.startService(OptlyIoService.createScheduleIntent(context));

        log(false, TAG, "Scheduled Optly I/O service");

        return true;
    }

    /**
     * Returns the cached user id, or the stored PPID, or else a stored or newly generated random UUID.
     *
     * @param context An Android context
     * @return the user id, or null when the context is null
     */
    public String resolveUserId(Context context) {
        if (context != null) {

            if (userId != null) {
                return userId;
            }

            String ppid = getPpid(context);

            if (ppid == null) {
                ppid = getOrCreateUserId(context);
            }

            userId = ppid;

            return userId;
        } else {
            log(true, "User ID", "Context can't be null.");
            return null;
        }
    }

    public void logDebugMessage(String tag, String message, Object... args) {
        log(false, tag, message, args);
    }

    void onDataFileResult(boolean result) {

        // Loading is cleared first so that it is reset even when a restart makes the rest of this
        // method return early.
        getExperimentManager().setLoading(false);

        // A switch of running mode since the fetch began restarts the SDK, which takes over.
        if (startState == OptimizelyStartState.RESTARTING) {
            return;
        }

        // Three outcomes: success with running experiments moves to STARTED and starts the
        // session; success without any leaves the state unchanged and only reports; failure
        // reports, requests another download and stops.
        if (result) {
            if (getExperimentManager().hasRunningExperiments()) {

                startState = OptimizelyStartState.STARTED;

                logDebugMessage(TAG,"Optimizely SDK version " + SdkVersion.getVersion() + " started");

                logDebugMessage(TAG, String.format("Running in %s mode.", runningMode));

                if (!verboseLogging) {
                    logDebugMessage(TAG, "Set verboseLogging(true) to see debug output");
                }

                // Start metrics are only sent in NORMAL mode; the other modes skip them.
                if (runningMode == OptimizelyRunningMode.NORMAL) {
                    Intent intent = getTimeSeriesEventsManager().createMetricIntent(OptimizelyTimeSeriesEventsManager.OptimizelyTimeSeriesMetric.START_SUCCESS);
                    if (intent != null) {
                        context.startService(intent);
                    }
                }

                integrationManager.notifyStarted();
                // The session is started before tracking begins.
                getSessionManager().start();
                getSessionManager().beginTracking();

            } else {

                if (runningMode == OptimizelyRunningMode.NORMAL) {
                    Intent intent = getTimeSeriesEventsManager().createMetricIntent(OptimizelyTimeSeriesEventsManager.OptimizelyTimeSeriesMetric.NO_RUNNING_EXP);
                    if (intent != null) {
                        context.startService(intent);
                    }
                }

                final String message = "Optimizely is not starting because there are no running experiments.";
                logDebugMessage(TAG ,message);
                integrationManager.notifyMessage(message);
                if (! verboseLogging) {
                    logVerboseHint();
                }
            }
        } else {

            if (runningMode == OptimizelyRunningMode.NORMAL) {
                Intent intent = getTimeSeriesEventsManager().createMetricIntent(OptimizelyTimeSeriesEventsManager.OptimizelyTimeSeriesMetric.START_FAILED);
                if (intent != null) {
                    context.startService(intent);
                }
            }

            final String message = "Optimizely failed to start because it could not download the data file.";
            log(true,TAG,message);
            integrationManager.notifyMessage(message);
            if (! verboseLogging) {
                logVerboseHint();
            }

            // try the download again
            getExperimentManager().fetchDataFile((DataFileCallback) null, true);

            stop();
        }
    }

    public String getPpid(Context context) {
        if (context != null) {
            KeyValueStore kvStore = UserDataStoreFactory.create(context);
            // Returns null when no PPID is stored, which resolveUserId treats as a cue to fall
            // back to the generated id.
            return kvStore.getString("OptimizelyPPID", null);
        } else {
            log(true, "PPID", "Context can't be null.");
            return null;
        }
    }

    /**
     * Generates a random UUID only when none is stored and saves it, so the same id comes back on
     * later calls and across launches until it is removed.
     */
    public String getOrCreateUserId(Context context) {
        if (context != null) {
            KeyValueStore kvStore = UserDataStoreFactory.create(context);
            String id = kvStore.getString("OptimizelyUserId", null);

            if (id == null) {
                id = UUID.randomUUID().toString();
                kvStore.putString("OptimizelyUserId", id);
            }

            return id;
        } else {
            log(true, "User ID", "Context can't be null.");
            return null;
        }
    }

    /**
     * Created lazily, so only the first call's context is used; initComponents() later replaces
     * the store with one built from the stored context.
     */
    public PreferenceStore getPreferences(Context context) {
        if (preferenceStore == null) {
            preferenceStore = new PreferenceStore(this, UserDataStoreFactory.create(context), getDeviceIdentity());
        }

        return preferenceStore;
    }

    public com.optimizely.LogAndEvent.LogEventDispatcher getLogEventDispatcher() {
        return logEventDispatcher;
    }

    public EditorBridge getEditorBridge() {
        return editorBridge;
    }

    public com.optimizely.view.ViewBridge getViewBridge() {
        return viewBridge;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void loadViewModule() {
        // Blocks the calling thread until the plugin task finishes; an interrupt or a failure is
        // only logged, and the module then stays null unless the task already set it.
        final AsyncTask<Void, Void, Void> task = new PluginLoaderTask(this).setStartView(true).executeOnExecutor(ExecutorProvider.getExecutor());

        try {
            task.get();
        } catch (InterruptedException e) {
            log(false, TAG,"Unable to load view module");
        } catch (ExecutionException e) {
            log(false, TAG,"Unable to load view module");
        }

        // set up synchronously this time
        if (viewModule != null) {
            // The view module is wired only after the blocking wait, so the trackers see it before
            // any lifecycle callbacks are registered.
            activityTracker.setViewModule(viewModule);
            experimentManager.setViewModule(viewModule);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void loadEditorModule() {

        // Same blocking load as loadViewModule; when the editor module is found, it is handed to
        // both bridges and the activity tracker before its start() runs.
        final AsyncTask<Void, Void, Void> task = new PluginLoaderTask(this).setStartEditor(true).executeOnExecutor(ExecutorProvider.getExecutor());

        try {
            task.get();
        } catch (InterruptedException e) {
            log(false, TAG,"Unable to load editor module");
        } catch (ExecutionException e) {
            log(false, TAG,"Unable to load editor module");
        }

        // set up synchronously this time
        if (editorModule != null) {
            editorBridge.setEditorModule(editorModule);
            viewBridge.setEditorModule(editorModule);
            activityTracker.setEditorModule(editorModule);

            editorModule.start();
        }
    }

    void linkModules() {
        // Cross-linking happens only when both modules were loaded; with one of them missing,
        // neither gets a reference to the other.
        if (editorModule != null && viewModule != null) {
            viewModule.setEditorModule(editorModule);
            editorModule.setViewModule(viewModule);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void stop() {

        // The state is set first so that timer runs and onResume() see STOPPED at once. From
        // STOPPED, start() returns without setup.
        startState = OptimizelyStartState.STOPPED;

        if (application != null) {
            // Unregistering only undoes the registration made in a fresh start(); the callbacks
            // field may be null if start() never reached it.
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

    }

    void initComponents() {

        // An HTTP client set before start() is kept; otherwise one is built that offers HTTP/2 and
        // HTTP/1.1.
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder().protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1)).build();
        }

        if (networkInterceptor != null) {
            // With an interceptor set, the dump flag is persisted and the interceptor is added to
            // a copy of the client. The view module below receives that copy.
            UserDataStoreFactory.create(context).putBoolean("com.optimizely.DUMP_NETWORK", true);
            httpClient = httpClient.newBuilder().addInterceptor(networkInterceptor).build();
        }

        // One queue is shared by the time-series, events and log dispatchers, so they all feed the
        // same I/O pipeline.
        eventQueue = new EventQueue(this);

        networkClient = new NetworkClient(this);
        timeSeriesEventsManager = new OptimizelyTimeSeriesEventsManager(this, eventQueue);
        eventsManager = new OptimizelyEventsManager(this, eventQueue);
        logEventDispatcher = new LogEventDispatcher(this, eventQueue);

        if (editorModule != null) {
            editorModule.initialize(previewEnabled);
        }

        if (viewModule != null) {
            viewModule.initialize(httpClient);
        }

        // Replaces any store created earlier by getPreferences() with one built from the stored
        // context.
        preferenceStore = new PreferenceStore(this, UserDataStoreFactory.create(getContext()), getDeviceIdentity());

        configLoader = new DataFileLoader(this);

        if (sdkFeatureEnabled) {
            ModuleInstaller.install(this);
        }
    }

    public void onResume() {

        // Refreshes on resume only in NORMAL mode when no periodic refresh is scheduled and
        // auto-refresh is on, so the timer and resume refresh do not both run.
        if (serviceEnabled && !getStartState().equals(OptimizelyStartState.STOPPED)) {
            final Context context = getContext();
            context.startService(OptlyIoService.createFlushTsEventsIntent(context));
            context.startService(OptlyIoService.createFlushLogsIntent(context));

            if (getRunningMode() == OptimizelyRunningMode.NORMAL) {
                context.startService(OptlyIoService.createFlushEventsIntent(context));

                if (! refreshScheduled && autoRefreshEnabled) {
                    Optimizely.refreshData();
                }
            }
        }
    }

    public String getProjectId() {
        // Before start() has parsed a token, this logs an error and returns an empty string
        // instead of null.
        if (projectId != null) {
            return projectId;
        } else {
            log(true, TAG, "Tried to access project ID while Optimizely was not initialized. Returning dummy id");
            return "";
        }
    }

    public String getApiToken() {
        // Behaves the same way as getProjectId when no token has been parsed.
        if (apiToken != null) {
            return apiToken;
        } else {
            log(true, TAG, "Tried to access API token while Optimizely was not initialized. Returning dummy token");
            return "";
        }
    }

    public ExperimentManager getExperimentManager() {
        return experimentManager;
    }

    public OptimizelyTimeSeriesEventsManager getTimeSeriesEventsManager() {
        return timeSeriesEventsManager;
    }

    public OptimizelyEventsManager getEventsManager() {
        return eventsManager;
    }

    public IntegrationManager getIntegrationManager() {
        return integrationManager;
    }

    public EventQueue getEventQueue() {
        return eventQueue;
    }

    public DeviceIdentity getDeviceIdentity() {
        // Created lazily on first use, including from getPreferences() and initComponents().
        if (deviceIdentity == null) {
            deviceIdentity = new DeviceIdentity(this);
        }
        return deviceIdentity;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Assigned in initComponents() and returned by getNetworkManager().
     */
    com.optimizely.Network.NetworkClient networkClient;
}
