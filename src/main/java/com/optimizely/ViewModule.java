/*
 * Declares what a view component provides: tracking the foreground activity and its root view,
 * sending view hierarchies, fonts, bounds and single views to an editor, setting view properties
 * by id, preparing and checking cached assets, and loading goals along with experiments and active
 * experiments. An OkHttpClient is supplied through initialize, and an EditorModule through a
 * setter or as a call argument.
 */
package com.optimizely;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyGoal;

import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public interface ViewModule {

    void resetViewChangeHistory();

    void sendToEditor(EditorModule editorModule);

    View getCurrentRootView();

    Activity getForegroundActivity();

    void handleViewGoal(String aid);

    void sendViewHierarchy(View rootView, Optimizely optimizely, ViewModule viewModule, EditorModule editorModule);

    void sendFonts();

    View rootView(Activity activity);

    void initialize(OkHttpClient httpClient);

    String getOptimizelyId(View view);

    void setViewProperty(String aid, String property, JSONObject value);

    String getAssetName(View view);

    Rect getViewBoundsOnScreen(View v, boolean fast, Optimizely optimizely);

    Map<String, Object> getFont(TextView view);

    View.OnTouchListener getOnTouchListener(View v, Optimizely optimizely);

    void setForegroundActivity(Activity activity);

    boolean isAssetCached(Map entry);

    void setEditorModule(EditorModule editorModule);

    void prepareAssets(Map entry);

    void updateCurrentRootView(Activity activity);

    boolean isViewOnScreen(View v, Optimizely optimizely);

    void loadGoals(List<OptimizelyGoal> goals, Map<String, OptimizelyExperiment> experiments, Map<String, Set<String>> activeExperiments);

    boolean isNormalModeTouchHandler(View.OnTouchListener handler);

    void sendViewToSocket(String aid, boolean shouldOverlay);
}
