/*
 * Downloads the data file on the SDK's executor or on the calling thread, and posts the result
 * back to the main thread when the call was async. Under the object's lock it parses the file into
 * experiments, goals and dimensions, buckets the user and pushes the chosen variations' view
 * changes to the view module. New activations are sent as service intents in normal mode.
 * trackEvent either forces a variation, as preview and code tests do, or sends a goal intent. The
 * kept data file, the reset-user flag and the attributes live in the key-value store. The view
 * module must be set before a data file is applied for its goals and changes to load.
 */
package com.optimizely.runtime;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.optimizely.JSON.OptimizelyCustomDimension;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyGoal;
import com.optimizely.JSON.OptimizelyVariation;
import com.optimizely.LogAndEvent.DataFileResult;
import com.optimizely.LogAndEvent.OptimizelyEventsManager;
import com.optimizely.Network.DataFileCallback;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyRunningMode;
import com.optimizely.OptimizelyViewModule;
import com.optimizely.SdkVersion;
import com.optimizely.ViewModule;
import com.optimizely.utils.DataFileDownloader;
import com.optimizely.utils.ExecutorProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches, keeps and parses the data file, buckets the user into its running experiments, and
 * tracks custom events against its goals. The last data file is kept in the SDK's store, so a
 * later start can use it before a fresh one arrives.
 */
public class ExperimentManager {

    private static final String TAG = "OptimizelyExperimentManager";
    /**
     * Store keys for the kept data file, the pending reset-user flag and the attributes as JSON.
     */
    private static final String DATA_FILE = "com.optimizely.DATA_FILE";
    private static final String RESET_USER_ID = "com.optimizely.RESET_USER_ID";
    private static final String ATTRIBUTES = "com.optimizely.ATTRIBUTES";
    /**
     * Salt passed to Bucketer with the experiment id and user id, so the same user gets the same
     * bucket for an experiment on every run.
     */
    private static final int VARIATION_SALT = 1;
    // Downloader's code for a reply that is not 2xx; an unreadable data file fails the same way.
    private static final int BAD_DATA_FILE = 3587;

    private final Optimizely optimizely;
    private final ActivityTracker activityTracker;
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Keyed by experiment id and kept in data file order, so bucketing and the editor's list
     * follow the file.
     */
    private Map<String, OptimizelyExperiment> experiments = new LinkedHashMap<>();
    private List<OptimizelyGoal> goals = new ArrayList<>();
    private List<OptimizelyCustomDimension> dimensions = new ArrayList<>();
    private Integer codeRevision;
    /**
     * Once true, the kept data file is no longer applied; fresh downloads still are.
     */
    private boolean loaded;
    private boolean loading;
    private final Map<String, String> attributes = new HashMap<>();
    /**
     * Experiment id to the variation id that trackEvent forced; it outlives new data files and is
     * emptied by reset.
     */
    private final Map<String, String> forcedVariations = new HashMap<>();
    /**
     * Keys of the form experimentId:variationId already reported as activations; a pair is
     * reported at most once for the life of this object.
     */
    private final Set<String> activated = new HashSet<>();
    /**
     * The same key form for the variations whose changes the views last received.
     */
    private Set<String> shownVariations = new HashSet<>();
    private ViewModule viewModule;

    /**
     * The data file's shape.
     */
    static class DataFile {
        /**
         * Each field maps one top-level key of the JSON. A missing key leaves it null, or false
         * for resetUserId, and apply turns null lists into empty ones.
         */
        @Expose
        @SerializedName("code_revision")
        Integer codeRevision;
        @Expose
        @SerializedName("reset_user_id")
        boolean resetUserId;
        @Expose
        @SerializedName("experiments")
        List<OptimizelyExperiment> experiments;
        @Expose
        @SerializedName("goals")
        List<OptimizelyGoal> goals;
        @Expose
        @SerializedName("dimensions")
        List<OptimizelyCustomDimension> dimensions;
    }

    public ExperimentManager(Optimizely optimizely, ActivityTracker activityTracker) {
        this.optimizely = optimizely;
        this.activityTracker = activityTracker;
    }

    private KeyValueStore store() {
        // The store is looked up through the factory with the SDK's context on every call.
        return UserDataStoreFactory.create(optimizely.getContext());
    }

    /**
     * Downloads the data file and applies it; the callback, if any, hears the result. With async
     * the download runs on the SDK's background thread and the result comes on the main thread.
     */
    public void fetchDataFile(final DataFileCallback<String> callback, final boolean async) {
        fetchDataFile(null, callback, async);
    }

    /**
     * Loads the data file kept from an earlier download; result records whether there was one.
     */
    public void fetchDataFile(final DataFileResult result, boolean async) {
        // The config loader does the work; the flag passed is the inverse of async. result must
        // not be null, because the callback writes to it.
        optimizely.getConfigLoader().loadData(new LoadCallback() {
            @Override
            public void onDataLoaded(boolean success) {
                result.setSuccess(success);
            }
        }, !async);
    }

    /**
     * Downloads the data file, applies it and, when it parses, keeps it in the store. result is
     * set to true on success and left as it was on failure; the callback hears the body or an
     * error code.
     */
    public void fetchDataFile(final DataFileResult result, final DataFileCallback<String> callback, final boolean async) {
        final String projectId = optimizely.getProjectId();
        Runnable download = new Runnable() {
            @Override
            public void run() {
                // first is the body, null when the download failed, and second is the downloader's
                // code.
                final Pair<String, Integer> file = DataFileDownloader.fetch(projectId, SdkVersion.getVersion(), optimizely);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        // A body is kept only after apply accepts it, so an unreadable download
                        // never replaces the kept file.
                        if (file.first != null && apply(file.first, true)) {
                            cacheDataFile(file.first);
                            if (result != null) {
                                result.setSuccess(true);
                            }
                            if (callback != null) {
                                callback.onSuccess(file.first);
                            }
                        } else if (callback != null) {
                            // A failed download passes the downloader's own code on; a body that
                            // apply rejects reports BAD_DATA_FILE.
                            callback.onError(file.first == null ? file.second : BAD_DATA_FILE);
                        }
                    }
                }, async);
            }
        };
        // With async false, both the download and the delivery run on the calling thread before
        // this returns.
        if (async) {
            ExecutorProvider.getExecutor().execute(download);
        } else {
            download.run();
        }
    }

    private void deliver(Runnable runnable, boolean async) {
        if (async) {
            // The runnable is posted to the main thread's queue and runs after the current work
            // there.
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public void cacheDataFile(String dataFile) {
        // The whole JSON text is stored and replaces the earlier file.
        store().putString(DATA_FILE, dataFile);
    }

    /**
     * Applies the kept data file unless a fresher one was applied already.
     */
    public boolean loadDataFile() {
        // No kept file gives false. Once any file has been applied, apply returns true without
        // parsing.
        String dataFile = store().getStringOrNull(DATA_FILE);
        return dataFile != null && apply(dataFile, false);
    }

    public void refreshData() {
        // The cast selects the overload that takes a callback, because a bare null would match the
        // DataFileResult overload as well.
        fetchDataFile((DataFileCallback<String>) null, true);
    }

    /**
     * Parses and installs a data file. A fresh download always replaces the current state; a kept
     * file is used only while nothing has been applied. Returns false when the JSON is unreadable.
     */
    private synchronized boolean apply(String json, boolean fresh) {
        if (!fresh && loaded) {
            return true;
        }
        DataFile dataFile;
        try {
            dataFile = gson.fromJson(json, DataFile.class);
        } catch (JsonParseException e) {
            optimizely.log(true, TAG, "Unreadable data file: %s", e.getMessage());
            return false;
        }
        // Gson returns null for empty input, which is rejected the same way as an unreadable file.
        if (dataFile == null) {
            return false;
        }
        Map<String, OptimizelyExperiment> byId = new LinkedHashMap<>();
        if (dataFile.experiments != null) {
            for (OptimizelyExperiment experiment : dataFile.experiments) {
                // With duplicate ids the later experiment wins, and it keeps the first one's place
                // in the order.
                byId.put(experiment.getExperimentId(), experiment);
            }
        }
        // The map is replaced, not changed in place, so views that getExperiments returned earlier
        // keep showing the old experiments.
        experiments = byId;
        goals = dataFile.goals != null ? dataFile.goals : new ArrayList<OptimizelyGoal>();
        dimensions = dataFile.dimensions != null ? dataFile.dimensions : new ArrayList<OptimizelyCustomDimension>();
        codeRevision = dataFile.codeRevision;
        if (dataFile.resetUserId) {
            // The flag is only ever set here; shouldResetUserId reads it and clears it.
            store().putBoolean(RESET_USER_ID, true);
        }
        // Set before bucketing so trackEvent stops treating every pair as forced in preview once a
        // file exists.
        loaded = true;
        bucketUser();
        if (viewModule != null) {
            // Goals load only when a view module was set before this file arrived; the last
            // argument is always an empty map.
            viewModule.loadGoals(goals, experiments, new HashMap<String, Set<String>>());
            // Posted to the main thread to touch views; it does nothing when no root view or
            // foreground activity exists when it runs.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // the screen in front gets the tap goals that have just arrived
                    if (viewModule.getCurrentRootView() != null && viewModule.getForegroundActivity() != null) {
                        viewModule.updateCurrentRootView(viewModule.getForegroundActivity());
                    }
                }
            });
        }
        return true;
    }

    /**
     * Puts the user into one variation of each running experiment, by the variations' traffic,
     * unless preview chose one; a user whose bucket lies past the traffic stays out.
     */
    private synchronized void bucketUser() {
        // Without a user id no experiment gets a variation.
        String userId = optimizely.resolveUserId(optimizely.getContext());
        final List<OptimizelyExperiment> activations = new ArrayList<>();
        for (OptimizelyExperiment experiment : experiments.values()) {
            OptimizelyVariation chosen = null;
            if (experiment.isRunning() && userId != null) {
                String forced = forcedVariations.get(experiment.getExperimentId());
                // Traffic adds up as variations are walked. For example, with traffic 30 and 40
                // and bucket 50, the first check fails at 30 and the second passes at 70, so the
                // second variation is chosen; bucket 80 passes neither and leaves the user out.
                int bucket = Bucketer.bucket(experiment.getExperimentId(), VARIATION_SALT, userId);
                int upTo = 0;
                for (OptimizelyVariation variation : experiment.getVariations()) {
                    upTo += variation.getTraffic();
                    // A forced variation ignores traffic; a forced id that matches no variation
                    // leaves the experiment with none, even when the bucket would match.
                    if (forced != null ? forced.equals(variation.getVariationId()) : bucket < upTo) {
                        chosen = variation;
                        break;
                    }
                }
            }
            // Set even when null, which clears the choice from an earlier bucketing.
            experiment.setActiveVariation(chosen);
            // The set's add returns false for a pair seen before, so bucketing again into the same
            // variation reports nothing.
            if (chosen != null && activated.add(experiment.getExperimentId() + ":" + chosen.getVariationId())) {
                activations.add(experiment);
            }
        }
        // Runs on every bucketing; it returns early when the views already show this set.
        showVariations();
        // Outside normal mode nothing is sent, yet the pairs are already marked as activated, so
        // they are not sent after a later switch to normal mode.
        if (!activations.isEmpty() && Optimizely.getRunningMode() == OptimizelyRunningMode.NORMAL) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OptimizelyEventsManager eventsManager = optimizely.getEventsManager();
                    for (OptimizelyExperiment experiment : activations) {
                        // A missing events manager or a null intent skips that experiment without
                        // an error.
                        Intent intent = eventsManager == null ? null : eventsManager.createExperimentIntent(experiment);
                        if (intent != null) {
                            optimizely.getContext().startService(intent);
                        }
                    }
                }
            });
        }
    }

    /**
     * When the variations the user is in change, the views drop the changes of the earlier ones
     * and take those of the new ones.
     */
    private void showVariations() {
        List<OptimizelyVariation> active = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (OptimizelyExperiment experiment : experiments.values()) {
            if (experiment.getActiveVariation() != null) {
                active.add(experiment.getActiveVariation());
                ids.add(experiment.getExperimentId() + ":" + experiment.getActiveVariation().getVariationId());
            }
        }
        // Without a view module shownVariations is not updated, so the first bucketing after
        // setViewModule shows every variation.
        if (viewModule == null || ids.equals(shownVariations)) {
            return;
        }
        // Earlier changes are cleared only when something was shown before and the module is an
        // OptimizelyViewModule.
        if (!shownVariations.isEmpty() && viewModule instanceof OptimizelyViewModule) {
            ((OptimizelyViewModule) viewModule).getViews().clearChanges();
        }
        shownVariations = ids;
        // Every active variation is applied again, not just the ones that changed.
        for (OptimizelyVariation variation : active) {
            showVariation(variation);
        }
    }

    /**
     * Prepares the variation's assets and hands its view changes to the view module.
     */
    private void showVariation(OptimizelyVariation variation) {
        for (Map<String, Object> asset : variation.getAssets()) {
            if (!viewModule.isAssetCached(asset)) {
                // Only assets that are not yet cached are prepared.
                viewModule.prepareAssets(asset);
            }
        }
        for (Map<String, Object> change : variation.getChanges()) {
            try {
                // Missing view_id or property keys become the text null; the value is wrapped as
                // the value key of a JSON object.
                viewModule.setViewProperty(String.valueOf(change.get("view_id")), String.valueOf(change.get("property")),
                        new JSONObject().put("value", change.get("value")));
            } catch (JSONException e) {
                // A change that JSONObject.put rejects is logged and skipped; the other changes
                // still apply.
                optimizely.log(true, TAG, "Unreadable view change %s", change);
            }
        }
    }

    /**
     * A pair of a variation and its experiment, as preview replays it, chooses that variation;
     * any other name is a custom event, converted when a goal of the data file waits for it.
     */
    public void trackEvent(String name, String value) {
        // Only the forcing step holds the lock; the goal path below runs without it.
        synchronized (this) {
            // value is looked up as an experiment id and name as one of its variation ids.
            OptimizelyExperiment experiment = experiments.get(value);
            boolean isVariation = false;
            if (experiment != null) {
                for (OptimizelyVariation variation : experiment.getVariations()) {
                    isVariation |= name.equals(variation.getVariationId());
                }
            }
            // Before any data file is loaded, preview mode forces any pair because it cannot check
            // it yet. Bucketing then finds no experiments, but the forced choice waits for the
            // file.
            if (isVariation || (!loaded && Optimizely.getRunningMode() == OptimizelyRunningMode.PREVIEW)) {
                forcedVariations.put(value, name);
                bucketUser();
                return;
            }
        }
        OptimizelyEventsManager eventsManager = optimizely.getEventsManager();
        if (eventsManager == null) {
            return;
        }
        // Any name that is not a forced pair is looked up as a custom-event goal.
        OptimizelyGoal goal = eventsManager.findGoal(name, OptimizelyEventsManager.OptimizelyEventType.CUSTOM_EVENT);
        Intent intent = eventsManager.createGoalIntent(goal);
        // No intent means no service is started.
        if (intent != null) {
            optimizely.getContext().startService(intent);
        }
    }

    public synchronized void setAttribute(String key, String value) {
        attributes.put(key, value);
        // The whole map is stored each time, and it holds only attributes set since this object
        // was created.
        store().putString(ATTRIBUTES, gson.toJson(attributes));
    }

    /**
     * The attributes the app set for the data file's dimensions, by dimension id.
     */
    public synchronized Map<String, String> getDimensionValues() {
        // Only attributes whose key matches a dimension are kept. For example, a dimension with
        // key plan and id d1 plus the attribute plan=pro gives d1 → pro.
        Map<String, String> values = new HashMap<>();
        for (OptimizelyCustomDimension dimension : dimensions) {
            if (attributes.containsKey(dimension.getKey())) {
                values.put(dimension.getId(), attributes.get(dimension.getKey()));
            }
        }
        return values;
    }

    /**
     * The attributes the app set, as the SDK stores them, so that the I/O service's own manager
     * knows them too.
     */
    public synchronized Map<String, String> getCustomTags() {
        // Read back from the store, not from memory; with nothing stored the default {} gives an
        // empty map.
        return gson.fromJson(store().getString(ATTRIBUTES, "{}"), new TypeToken<Map<String, String>>() { }.getType());
    }

    /**
     * The code revision of the data file applied, or else of the one the SDK keeps.
     */
    public synchronized Integer getCodeRevision() {
        // Before any file is applied, the kept file is parsed just to read its revision; a parse
        // failure gives null.
        if (codeRevision == null && store().getStringOrNull(DATA_FILE) != null) {
            try {
                DataFile kept = gson.fromJson(store().getStringOrNull(DATA_FILE), DataFile.class);
                return kept == null ? null : kept.codeRevision;
            } catch (JsonParseException e) {
                return null;
            }
        }
        return codeRevision;
    }

    public synchronized Map<String, OptimizelyExperiment> getExperiments() {
        // A read-only view of the current map, not a copy.
        return Collections.unmodifiableMap(experiments);
    }

    public synchronized Map<String, OptimizelyExperiment> getExperimentsById() {
        return getExperiments();
    }

    public synchronized List<OptimizelyGoal> getGoals() {
        // The list itself is returned, not a copy.
        return goals;
    }

    public synchronized boolean hasRunningExperiments() {
        // True as soon as one experiment is running; false for no experiments.
        for (OptimizelyExperiment experiment : experiments.values()) {
            if (experiment.isRunning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets the variations that preview chose.
     */
    public synchronized void reset() {
        // Bucketing again falls back to traffic; activated pairs are not forgotten, so they are
        // not reported again.
        forcedVariations.clear();
        bucketUser();
    }

    /**
     * True once after a data file asked for new user ids.
     */
    public boolean shouldResetUserId() {
        KeyValueStore store = store();
        // Reading and removing make the flag come back true once per request.
        boolean reset = store.getFlag(RESET_USER_ID);
        if (reset) {
            store.remove(RESET_USER_ID);
        }
        return reset;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setViewModule(ViewModule viewModule) {
        // Must be set before a data file is applied for that file's goals to load and its changes
        // to be shown.
        this.viewModule = viewModule;
    }
}
