/*
 * Connects the app to a remote editor over a websocket and drives edit and preview modes. One
 * shared instance is created through sharedInstance and registered with the core object.
 * initialize should run after setViewModule, because the screenshot capturer and the preview
 * manager are built from whatever view module is set at that moment. setupEditMode maps each
 * editor message name to its handlers, opens the socket, then blocks until plugin loading
 * finishes; setupPreviewMode does the same loading without opening a socket. Activity callbacks
 * pass launch links to the intent handler, and the send methods stop the core and fall back to
 * normal mode when the socket reports it has closed.
 */
package com.optimizely;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.ScreenshotCapturer;
import com.optimizely.Network.websocket.handlers.ChangeHandler;
import com.optimizely.Network.websocket.handlers.CodeTestHandler;
import com.optimizely.Network.websocket.handlers.DisconnectHandler;
import com.optimizely.Network.websocket.handlers.EditorInfoHandler;
import com.optimizely.Network.websocket.handlers.ExperimentHandler;
import com.optimizely.Network.websocket.handlers.GetViewHandler;
import com.optimizely.Network.websocket.handlers.GoalsHandler;
import com.optimizely.Network.websocket.handlers.HighlightViewHandler;
import com.optimizely.Network.websocket.handlers.PreviewHandler;
import com.optimizely.Network.websocket.handlers.ScreenshotHandler;
import com.optimizely.Network.websocket.handlers.SetViewPropertyHandler;
import com.optimizely.Network.websocket.handlers.ActiveViewHandler;
import com.optimizely.Network.websocket.handlers.ViewHierarchyHandler;
import com.optimizely.Network.websocket.handlers.ViewSettingsHandler;
import com.optimizely.Network.websocket.handlers.VariableHandler;
import com.optimizely.Network.websocket.handlers.VariationHandler;
import com.optimizely.View.GestureTouchListener;
import com.optimizely.integration.PluginLoaderTask;
import com.optimizely.preview.ActivityEditHelper;
import com.optimizely.preview.IntentHandler;
import com.optimizely.preview.PreviewManager;
import com.optimizely.runtime.DeviceInfo;
import com.optimizely.runtime.UserDataStoreFactory;
import com.optimizely.utils.ExecutorProvider;
import com.optimizely.utils.OptimizelyLogBuffer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class OptimizelyEditorModule implements EditorModule {

    /**
     * Holds the instance returned by sharedInstance. The first call decides which core object the
     * constructor captures; later calls leave that reference as it is unless setOptimizely is
     * called.
     */
    static OptimizelyEditorModule sharedInstance;

    /** Where the running mode is kept across a restart of the app. */
    static final String RUNNING_MODE = "com.optimizely.RUNNING_MODE";

    /** Socket used to communicate between the Optimizely Editor and Optimizely core. */
    EditorSocket socket;

    /** Screenshot module used to take screenshots of app and communicate with editor. */
    ScreenshotCapturer screenshot;

    /**
     * Set through setViewModule and read by initialize, enableGesture and setupEditMode. While it
     * is null, initialize builds no screenshot capturer and enableGesture attaches nothing.
     */
    private ViewModule viewModule;

    /**
     * Built by initialize and null until then, or for good if no application was available.
     * getPreviewSettings and launchPreviewActivity therefore depend on initialize having succeeded
     * first.
     */
    PreviewManager previewManager;

    Optimizely optimizely;

    /**
     * The link of the screen created last, until a screen resumes: the launcher may route on and
     * finish before it resumes.
     */
    private Intent launchLink;

    OptimizelyEditorModule(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    /**
     * Sets the host for the editor socket.
     * @param host The host name or IP address where the socket server lives ex. localhost
     */
    private static void setSocketHost(String host){
        // The host is a static field of EditorSocket, so it is shared by every socket instance
        // rather than set on one socket.
        EditorSocket.host = host;
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance. Each call registers
     * the existing instance with the given core object, even if a different one is passed, but
     * does not change the instance's own core reference.
     */
    static synchronized OptimizelyEditorModule sharedInstance(Optimizely optimizely) {
        if (sharedInstance == null) {
            sharedInstance = new OptimizelyEditorModule(optimizely);
        }

        optimizely.setEditorModule(sharedInstance);
        return sharedInstance;
    }

    @Override
    public void enableGesture(View view) {
        // Before a view module has been set, this call does nothing, so gestures are enabled only
        // on views seen after setViewModule.
        if (viewModule != null) {
            GestureTouchListener.attach(view, optimizely, this, viewModule);
        }
    }

    public PreviewManager getPreviewManager() {
        return previewManager;
    }

    public Map<String, String> getPreviewSettings() {
        return getPreviewManager().loadSettings();
    }

    public ScreenshotCapturer getScreenshot() {
        return screenshot;
    }

    public EditorSocket getSocket() {
        return socket;
    }

    public ViewModule getViewModule() {
        return viewModule;
    }

    @Override
    public void initialize(boolean previewEnabled) {
        // Returns early when there is no application, leaving screenshot and previewManager as
        // they were, which is null on the first call.
        if (optimizely.getApplication() == null) {
            return;
        }

        if (viewModule != null) {
            // With no view module set, screenshot stays null. setupEditMode checks for that before
            // it adds the getAll screenshot handler.
            screenshot = new ScreenshotCapturer(optimizely, this, viewModule);
        }
        // The preview manager is built even when viewModule is null, and it receives the
        // previewEnabled flag given here.
        previewManager = new PreviewManager(optimizely, this, viewModule, previewEnabled);
    }

    /**
     * Hands the PendingIntent to the preview manager and opens the preview experiments on the main thread.
     * @param pendingIntent The PendingIntent to launch the preview with.
     */
    public void launchPreviewActivity(final PendingIntent pendingIntent) {
        // The pending intent is stored at once on the calling thread. Opening the preview
        // experiments is posted to the main looper, so it runs on the main thread after the work
        // already queued there, whichever thread called this method.
        previewManager.setPendingIntent(pendingIntent);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
              getPreviewManager().openPreviewExps();
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity) {
        // Only intents whose scheme equals the intent handler's scheme are remembered. Other
        // launches keep whatever link was stored earlier.
        if (activity.getIntent() != null && IntentHandler.SCHEME.equals(activity.getIntent().getScheme())) {
            launchLink = activity.getIntent();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ActivityEditHelper.onActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityEditHelper.onActivityResumed(activity);
        // A remembered link takes precedence over the resumed activity's own intent. Clearing it
        // right after the call means each link is handled on one resume only.
        IntentHandler.handle(launchLink != null ? launchLink : activity.getIntent(), optimizely, this);
        launchLink = null;
    }

    @Override
    public void replayPreviewSettings() {
        // The experiment manager is reset before the stored settings are replayed. Each stored
        // entry is passed to trackEvent with its value first and its key second, so a stored pair
        // with key a and value b becomes trackEvent(b, a).
        optimizely.getExperimentManager().reset();

        Map<String, String> previewSettings = getPreviewSettings();
        for (Map.Entry<String, String> entry : previewSettings.entrySet()) {
            Optimizely.trackEvent(entry.getValue(), entry.getKey());
        }
    }

    @Override
    public boolean sendMap(Map<String, Object> map) {
        // Returns true when the map was handed to the socket, and also after an
        // IllegalStateException has stopped the core and set normal mode. It returns false when
        // the socket is null or the send throws a NullPointerException; that catch is empty, so
        // control falls through to the not-ready log below.
        if (socket != null) {
            try {
                socket.send(map);
                return true;
            } catch (NullPointerException e) {
            } catch (IllegalStateException e) {
                optimizely.log(true, "Optimizely Logging", "Socket closed due to inactivity. Restart your app and" +
                        "re-enter edit mode when you're ready to continue editing.");
                optimizely.runningMode = OptimizelyRunningMode.NORMAL;
                optimizely.stop();
                return true;
            }
        }

        optimizely.log(true, "Optimizely Logging", "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
        return false;
    }

    /**
     * Synchronously sends a json object to the editor using the EditorSocket.
     *
     * @return false if the socket is not ready, true otherwise
     */
    public boolean sendObjectImmediate(JsonObject jsonObject) {
        // Has the same outcomes as sendMap, but for a single JSON object: true on success or after
        // a closed socket has stopped the core, and false for a null socket or a
        // NullPointerException from the send.
        if (socket != null) {
            try {
                socket.sendObject(jsonObject);
                return true;
            } catch (NullPointerException e) {
            } catch (IllegalStateException e) {
                optimizely.log(true, "Optimizely Logging", "Socket closed due to inactivity. Restart your app and" +
                        "re-enter edit mode when you're ready to continue editing.");
                optimizely.runningMode = OptimizelyRunningMode.NORMAL;
                optimizely.stop();
                return true;
            }
        }

        optimizely.log(true, "Optimizely Logging", "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
        return false;
    }

    @Override
    public void sendScreenShotToEditor() {
        // Requires screenshot to have been built by initialize while a view module was set.
        screenshot.sendToEditor();
    }

    public void setOptimizely(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    @Override
    public void setViewModule(ViewModule viewModule) {
        this.viewModule = viewModule;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setupEditMode() {
        ActivityEditHelper.install(optimizely, viewModule, this);

        // Connect to the Optimizely editor via websocket
        socket = new EditorSocket(optimizely.apiToken, DeviceInfo.getDeviceInfo(), optimizely);
        // Handlers are registered under a message name before connecting, and several share
        // getAll, so one getAll message reaches each handler added under it.
        socket.addHandler("getAll", new EditorInfoHandler(optimizely, this));

        // When logging is disabled, only the editor-info handler above and the handlers registered
        // after this block are added, so the view, hierarchy, screenshot and highlight messages
        // have no handlers.
        if (optimizely.isLoggingEnabled()) {
            socket.addHandler("getAll", new ChangeHandler(optimizely, this, viewModule));
            socket.addHandler("getAll", new ViewHierarchyHandler(optimizely, viewModule, this));

            if (screenshot != null) {
                socket.addHandler("getAll", new ScreenshotHandler(screenshot));
            }

            socket.addHandler("getView", new GetViewHandler(optimizely, viewModule, this));
            socket.addHandler("setViewProperty", new SetViewPropertyHandler(optimizely, viewModule));
            socket.addHandler("getScreenshot", new ScreenshotHandler(screenshot));
            socket.addHandler("highlightView", new HighlightViewHandler());
            socket.addHandler("getAll", new ActiveViewHandler(this, viewModule));
            socket.addHandler("getAll", new ViewSettingsHandler(viewModule));
        }

        socket.addHandler("clearChanges", new ChangeHandler(optimizely, this, viewModule));
        socket.addHandler("changeVariation", new VariationHandler(optimizely, viewModule, optimizely.editorBridge, optimizely.viewBridge));
        socket.addHandler("getAll", new ExperimentHandler(optimizely.editorBridge));
        socket.addHandler("getAll", new GoalsHandler(optimizely.viewBridge));
        socket.addHandler("setCodeTest", new CodeTestHandler(optimizely.editorBridge, optimizely));
        socket.addHandler("setVariable", new VariableHandler(optimizely.viewBridge, optimizely));
        socket.addHandler("startPreview", new PreviewHandler(optimizely, this));
        socket.addHandler("editorDisconnected", new DisconnectHandler(this));
        socket.connect();

        // App plugins
        AsyncTask<Void, Void, Void> loaderTask = new PluginLoaderTask(optimizely)
                .setScanFields(true).setLoadPlugins(true)
                .executeOnExecutor(ExecutorProvider.getExecutor());

        // get blocks the calling thread until field scanning and plugin loading finish, so
        // onEditModeStarted runs only after they are done or have failed. An interruption or a
        // task failure is reported as a non-fatal error, and setup carries on.
        try {
            loaderTask.get();
        } catch (InterruptedException | ExecutionException e) {
            optimizely.reportError(false, PluginLoaderTask.class.getSimpleName(), e.getClass().getSimpleName(), "Unable to finish class loader task when starting edit mode");
        }

        optimizely.integrationManager.onEditModeStarted();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setupPreviewMode() {
        // Replace the log buffer
        optimizely.logBuffer = new OptimizelyLogBuffer();
        // Loads plugins and scans fields as edit mode does, but opens no socket. The loader starts
        // before activities are instrumented and is waited on afterwards, so the two steps
        // overlap.
        AsyncTask<Void, Void, Void> loaderTask = new PluginLoaderTask(optimizely)
                .setLoadPlugins(true).setScanFields(true)
                .executeOnExecutor(ExecutorProvider.getExecutor());
        ActivityEditHelper.install(optimizely, viewModule, this);

        try {
            // A failed or interrupted loader is reported, and preview setup continues anyway.
            loaderTask.get();
        } catch (InterruptedException | ExecutionException e) {
            optimizely.reportError(false, PluginLoaderTask.class.getSimpleName(), e.getClass().getSimpleName(), "Unable to finish class loader task when starting preview");
        }
    }

    @Override
    public void socketBatchBegin() {
        // Without a socket, the call only logs. socketBatchEnd makes the same check, so a begin
        // and end pair on a null socket sends nothing.
        if (socket == null) {
            optimizely.log(true, "Optimizely Logging", "Tried to send message on null socket");
            return;
        }
        socket.beginBatch();
    }

    @Override
    public void socketBatchEnd() {
        if (socket == null) {
            optimizely.log(true, "Optimizely Logging", "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
            return;
        }
        // endBatch can fail in three ways. An IOException is only logged, and a
        // NullPointerException is logged as socket not ready. An IllegalStateException is treated
        // as a socket closed for inactivity: it stops the core and sets normal mode, as the send
        // methods do.
        try {
            socket.endBatch();
        } catch (IOException e) {
            optimizely.log(true, "Optimizely Logging", "Error sending messages " + e.getLocalizedMessage());
        } catch (NullPointerException e) {
            optimizely.log(true, "Optimizely Logging", "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
        } catch (IllegalStateException e) {
            optimizely.log(true, "Optimizely Logging", "Socket closed due to inactivity. Restart your app and" +
                    "re-enter edit mode when you're ready to continue editing.");
            optimizely.runningMode = OptimizelyRunningMode.NORMAL;
            optimizely.stop();
        }
    }

    /**
     * Takes up the running mode that a restart left, and instruments the app's activities.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void start() {
        // A stored mode must be spelled exactly like an enum constant (NORMAL, EDIT or PREVIEW),
        // since valueOf throws IllegalArgumentException for anything else; the toString labels
        // such as Edit would not parse. With no stored value, the current running mode is kept.
        String mode = UserDataStoreFactory.create(optimizely.getContext()).getStringOrNull(RUNNING_MODE);
        if (mode != null) {
            optimizely.runningMode = OptimizelyRunningMode.valueOf(mode);
        }
        ActivityEditHelper.install(optimizely, viewModule, this);
    }

    public void tearDownEditMode() {
        if (socket != null) {
            // Does nothing when setupEditMode never created a socket.
            socket.close();
        }
    }

}
