/*
 * Builds the edit-mode info screen from shared SDK state: the last screen name kept by the
 * editor's view module, and one line for each active experiment with its bucketed variation.
 * Nothing is wired unless an editor module exists; without one the activity closes at once. The
 * primary button asks the preview manager for preview mode and the second button asks it for
 * normal mode. Each click then closes the screen.
 */
package com.optimizely;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.preview.ResourceIds;

/**
 * The edit-mode info screen: where the app is (navigation) and which variations it shows, with
 * the way into preview (or, in preview, to apply the chosen variations again) and out of it.
 */
public class EditInfoActivity extends OptimizelyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_edit_info);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(ResourceIds.StringIds.edit_info_ab_title);
        }
        final Optimizely optimizely = Optimizely.getInstance();
        final OptimizelyEditorModule editorModule = (OptimizelyEditorModule) optimizely.getEditorModule();
        // Without an editor module neither button has a preview manager to call, so the screen
        // closes before any view is wired.
        if (editorModule == null) {
            finish();
            return;
        }
        ViewModule viewModule = editorModule.getViewModule();
        if (viewModule instanceof OptimizelyViewModule && ((OptimizelyViewModule) viewModule).getViews().getLastScreen() != null) {
            ((TextView) findViewById(ResourceIds.ViewIds.textView3)).setText(((OptimizelyViewModule) viewModule).getViews().getLastScreen());
        }
        StringBuilder variations = new StringBuilder();
        for (OptimizelyExperiment experiment : optimizely.getExperimentManager().getExperiments().values()) {
            // isActive already requires an active variation, so getActiveVariation below is
            // non-null. With two active experiments A and B, the builder ends as "A: X\nB: Y\n".
            if (experiment.isActive()) {
                variations.append(experiment.getDescription()).append(": ")
                        .append(experiment.getActiveVariation().getDescription()).append('\n');
            }
        }
        // With no active experiment, textView5 keeps whatever the layout gives it. trim removes
        // the final newline.
        if (variations.length() > 0) {
            ((TextView) findViewById(ResourceIds.ViewIds.textView5)).setText(variations.toString().trim());
        }
        final boolean previewing = Optimizely.getRunningMode() == OptimizelyRunningMode.PREVIEW;
        Button start = findViewById(ResourceIds.ViewIds.button);
        start.setText(previewing ? ResourceIds.StringIds.apply_button_title : ResourceIds.StringIds.start_preview_button);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorModule.getPreviewManager().startPreviewMode();
                finish();
            }
        });
        findViewById(ResourceIds.ViewIds.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editorModule.getPreviewManager().startNormalMode();
                finish();
            }
        });
    }
}
