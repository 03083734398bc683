/*
 * Gives the rest of the library access to the app's views. It resolves and assigns view ids,
 * tracks the foreground activity and root view, records tap and view goals, and serves assets and
 * fonts to the editor. One shared instance is created through sharedInstance and registered with
 * the core object. The id manager exists from construction, but the view manager, asset manager
 * and fonts manager are created only by initialize, so most of the delegating methods need
 * initialize to have run with an application present. setEditorModule should come before
 * initialize, because the view manager, goal handler and asset manager receive the editor module
 * at that moment.
 */
package com.optimizely;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyGoal;
import com.optimizely.View.ActiveChangesStack;
import com.optimizely.View.GoalHandler;
import com.optimizely.View.ViewManager;
import com.optimizely.View.ViewUtils;
import com.optimizely.View.ids.ViewIdManager;
import com.optimizely.assets.AssetManager;
import com.optimizely.fonts.FontsManager;
import com.optimizely.fonts.FontsSource;
import com.optimizely.runtime.DeviceInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public class OptimizelyViewModule implements ViewModule {

    /**
     * Created by sharedInstance through the private constructor, so its context stays null. Only
     * the package constructor that takes a Context sets one.
     */
    static OptimizelyViewModule sharedInstance;
    Optimizely optimizely;

    /**
     * Created in the constructor, so it is set from the start; setOptimizelyId still checks it for
     * null.
     */
    ViewIdManager idManager;
    ViewManager views;
    Context context;
    AssetManager assets;
    FontsManager fontsManager;

    /**
     * Set by setEditorModule. initialize passes the value held at that moment to the view manager,
     * the goal handler and the asset manager.
     */
    private EditorModule editorModule;

    // Constructors
    OptimizelyViewModule(Context context, Optimizely optimizely) {
        this(optimizely);
        this.context = context;
    }


    private OptimizelyViewModule(Optimizely optimizely) {
        this.optimizely = optimizely;
        idManager = new ViewIdManager(optimizely, this);
    }

    /**
     * Synchronized, so concurrent first calls share one instance. Every call registers that
     * instance with the given core object, but the instance keeps the core reference it was built
     * with unless setOptimizely is called.
     */
    static synchronized OptimizelyViewModule sharedInstance(Optimizely optimizely) {
        if (sharedInstance == null) {
            sharedInstance = new OptimizelyViewModule(optimizely);
        }

        optimizely.setViewModule(sharedInstance);
        return sharedInstance;
    }

    @Override
    public String getAssetName(View view) {
        return getAssets().getAssetName(view);
    }

    public AssetManager getAssets() {
        return assets;
    }

    @Override
    public View getCurrentRootView() {
        return views.getCurrentRootView();
    }

    /**
     * Get a font
     * @param view type {@link TextView} representing the font being requested
     *
     * @see com.optimizely.fonts.FontsManager#getFont(TextView)
     */
    @Override
    public Map<String, Object> getFont(TextView view) {
        return getFontsManager().getFont(view);
    }

    public FontsManager getFontsManager() {
        return fontsManager;
    }

    @Override
    public Activity getForegroundActivity() {
        return getViews().getForegroundActivity();
    }

    public ViewIdManager getIdManager() {
        return idManager;
    }

    @Override
    public View.OnTouchListener getOnTouchListener(View view, Optimizely optimizely) {
        return GoalHandler.getOnTouchListener(view, optimizely);
    }

    @Override
    public String getOptimizelyId(View view) {
        return getIdManager().getOptimizelyId(view);
    }

    @Override
    public Rect getViewBoundsOnScreen(View view, boolean withStatusBar, Optimizely optimizely) {
        return ViewUtils.getViewBoundsOnScreen(view, withStatusBar, optimizely);
    }

    public ViewManager getViews() {
        return views;
    }

    @Override
    public void handleViewGoal(String goalId) {
        views.getGoalHandler().trackViewEvent(goalId);
    }

    @Override
    public void initialize(OkHttpClient client) {
        // Returns when there is no application, leaving views, assets and fontsManager null.
        if (optimizely.getApplication() == null) {
            return;
        }

        views = new ViewManager(
                optimizely.getApplication(),
                optimizely,
                this,
                editorModule,
                new GoalHandler(optimizely, this, editorModule),
                new ActiveChangesStack(this));

        assets = new AssetManager(optimizely, this, editorModule, client);
        // The fonts manager takes the editor module from the core object rather than from the
        // editorModule field, so it can get a different module if the two were set separately.
        fontsManager = new FontsManager(optimizely, optimizely.getEditorModule(), new FontsSource(optimizely));
    }

    /**
     * Determines if an asset is cached.
     * @param assetInfo the asset to check
     * @return true if the asset is cached, otherwise false
     */
    @Override
    public boolean isAssetCached(Map assetInfo) {
        return assets.isAssetCached(assetInfo);
    }

    @Override
    public boolean isNormalModeTouchHandler(View.OnTouchListener touchListener) {
        // Only the goal handler's tap-intent listener counts as the normal-mode handler. Any other
        // listener, including null, gives false.
        return touchListener instanceof GoalHandler.TapIntentListener;
    }

    @Override
    public boolean isViewOnScreen(View view, Optimizely optimizely) {
        return ViewUtils.isViewOnScreen(view, optimizely);
    }

    @Override
    public void loadGoals(List<OptimizelyGoal> goals, Map<String, OptimizelyExperiment> experimentMap, Map<String, Set<String>> goalExperiments) {
        // Rewrites each goal's element ids in place and fills goalExperiments. Each entry is keyed
        // by the goal id as a decimal string and holds the ids of the goal's experiments that
        // appear in experimentMap.
        ViewIdManager idManager = getIdManager();
        for (OptimizelyGoal goal : goals) {
            Set<String> experimentIds = new HashSet<String>();
            List<String> goalExperimentIds = goal.getExperimentIds();
            // Goals with no experiment ids or no element ids are skipped entirely: their ids are
            // not rewritten and they get no entry in goalExperiments.
            if (goalExperimentIds == null || goal.getElementIds() == null) {
                continue;
            }

            // Tap goals have their element ids resolved by the id manager, view goals have theirs
            // formatted by DeviceInfo.formatId, and goals of any other type keep their ids
            // unchanged. Each list is rebuilt in its original order and replaces the old one.
            if (GoalHandler.Goal.MOBILE_TAP.name().equals(goal.getType())) {
                List<String> view_ids = new ArrayList<String>(goal.getElementIds().size());
                for (String view_id : goal.getElementIds()) {
                    view_ids.add(idManager.resolveElementId(view_id));
                }
                goal.setElementIds(view_ids);
            } else if (GoalHandler.Goal.MOBILE_VIEW.name().equals(goal.getType())) {
                List<String> view_ids = new ArrayList<String>(goal.getElementIds().size());
                for (String view_id : goal.getElementIds()) {
                    view_ids.add(DeviceInfo.formatId(view_id));
                }
                goal.setElementIds(view_ids);
            }

            // Experiment ids missing from experimentMap are dropped, so ids [1, 2] with only 2 in
            // the map give the set {2}. Repeated ids collapse into one because the set is a
            // HashSet.
            for (String experimentId : goalExperimentIds) {
                if (experimentMap.containsKey(experimentId)) {
                    experimentIds.add(experimentId);
                }
            }

            Long goalId = goal.getId();
            // A goal without an id still has its element ids rewritten, but gets no entry. A later
            // goal with the same id replaces the earlier goal's entry.
            if (goalId != null) {
                goalExperiments.put(Long.toString(goalId), experimentIds);
            }
        }

    }

    @Override
    public void prepareAssets(Map cacheToActivate) {
        assets.prepareAssets(cacheToActivate);
    }

    @Override
    public void resetViewChangeHistory() {
        views.resetViewChangeHistory();
    }

    @Override
    public View rootView(Activity activity) {
        return ViewUtils.getRootView(activity);
    }

    @Override
    public void sendFonts() {
        fontsManager.sendFonts();
    }

    @Override
    public void sendToEditor(EditorModule editor) {
        assets.sendToEditor(editor);
    }

    @Override
    public void sendViewHierarchy(View root, Optimizely optimizely, ViewModule viewModule, EditorModule editorModule) {
        ViewUtils.sendViewHierarchy(root, optimizely, viewModule, editorModule);
    }

    @Override
    public void sendViewToSocket(String viewId, boolean includeData) {
        views.sendViewToSocket(viewId, includeData);
    }

    @Override
    public void setEditorModule(EditorModule module) {
        editorModule = module;
    }

    @Override
    public void setForegroundActivity(Activity activity) {
        views.setForegroundActivity(activity);
    }

    public void setOptimizely(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public void setOptimizelyId(String viewId, View view) {
        if (idManager != null) {
            idManager.setOptimizelyId(viewId, view);
        }
    }

    @Override
    public void setViewProperty(String viewId, String propertyName, JSONObject data) {
        // The incoming id is resolved through the id manager before lookup, the same resolution
        // that tap-goal ids receive in loadGoals.
        views.setViewProperty(getIdManager().resolveElementId(viewId), propertyName, data);
    }

    public void stopViewModule() {
    }

    /**
     * Marks a view goal as having triggered
     * @param goalId id of the goal to mark
     */
    public void trackViewGoal(String goalId) {
        // A null goal id is ignored here, while handleViewGoal passes its id to the goal handler
        // without checking.
        if (goalId == null) {
            return;
        }

        views.getGoalHandler().trackViewEvent(goalId);
    }

    @Override
    public void updateCurrentRootView(Activity activity) {
        views.updateCurrentRootView(activity);
    }

}
