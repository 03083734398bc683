package com.optimizely;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyVariation;
import com.optimizely.preview.ResourceIds;
import com.optimizely.runtime.KeyValueStore;
import com.optimizely.runtime.UserDataStoreFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists each experiment with the variation chosen for preview. Tapping a row opens
 * PreviewVarsActivity, Done saves the choices and reloads, and Reset clears them and reloads.
 */
public class PreviewExpsActivity extends OptimizelyActivity {
    ListView expList;
    ExperimentAdapter expAdapter;
    Button resetButton;
    Button doneButton;

    Optimizely optimizely = Optimizely.getInstance();
    OptimizelyEditorModule editorModule;

    /**
     * Both maps start empty, so the adapter still works when the SDK is not started and these are
     * never replaced.
     */
    Map<String, OptimizelyExperiment> experiments = new HashMap<>();
    Map<String, String> selectedVariations = new HashMap<>();

    KeyValueStore prefs;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_preview);

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setTitle(ResourceIds.StringIds.act_exp_title);
        }

        // finish() does not end onCreate. The rest of the method still runs, using the empty
        // default maps, so the list shows no rows.
        if (optimizely.isStarted()) {
            experiments = optimizely.getExperimentManager().getExperiments();
            prefs = UserDataStoreFactory.create(this);
            editorModule = (OptimizelyEditorModule) optimizely.getEditorModule();
            if (editorModule != null) {
                selectedVariations = editorModule.getPreviewSettings();
            }
        } else {
            finish();
        }

        expList = findViewById(ResourceIds.ViewIds.expList);
        resetButton = findViewById(ResourceIds.ViewIds.reset);
        doneButton = findViewById(ResourceIds.ViewIds.done);

        expAdapter = new ExperimentAdapter(this, experiments);
        if (expList != null) {
            expList.setAdapter(expAdapter);
        }

        expList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(PreviewExpsActivity.this, PreviewVarsActivity.class);
                // l is the experiment id that ExperimentAdapter.getItemId parsed to a long.
                // Turning it back into a string gives the key used in selectedVariations. The
                // variation extra is null when nothing is chosen yet.
                intent.putExtra("com.optimizely.EXTRA_EXP_ID", Long.toString(l));
                intent.putExtra("com.optimizely.EXTRA_VAR_ID", selectedVariations.get(Long.toString(l)));
                // Request code 100 must match the check in onActivityResult.
                startActivityForResult(intent, 100);
            }
        });

        if (resetButton != null) {
            resetButton.setOnClickListener(resetClickListener);
        }

        if (doneButton != null) {
            doneButton.setOnClickListener(doneClickListener);
        }
    }

    /**
     * Lets ExperimentAdapter label each row with the current choice.
     */
    String getSelectedVariation(String experimentId) {
        return selectedVariations.get(experimentId);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Only an OK result from the variation picker counts. Backing out leaves the earlier
        // choice in place.
        if (resultCode == RESULT_OK && requestCode == 100) {
            String expId = data.getStringExtra("com.optimizely.EXTRA_EXP_ID");
            String varId = data.getStringExtra("com.optimizely.EXTRA_VAR_ID");
            // Replaces any earlier choice for the same experiment.
            selectedVariations.put(expId, varId);
            if (expAdapter != null) {
                expAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(ResourceIds.MenuIds.menu_preview_exps, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ResourceIds.ViewIds.activity_log) {
            Intent intent = new Intent(this, PreviewLogActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == ResourceIds.ViewIds.quit) {
            if (editorModule != null) {
                editorModule.getPreviewManager().startNormalMode();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the length of this object is used. Settings are saved only when at least one
            // pair was put without error.
            JSONObject settings = new JSONObject();
            for (Map.Entry<String, String> entry : selectedVariations.entrySet()) {
                try {
                    settings.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    optimizely.log(true, PreviewExpsActivity.class.getSimpleName(),
                            "Unable to preview exp: %s var: %s", entry.getKey(), entry.getValue());
                }
            }

            if (editorModule != null && settings.length() > 0) {
                editorModule.getPreviewManager().saveSettings(selectedVariations);
            }
            // The reload runs whenever the module exists, even if nothing was saved.
            if (prefs != null && editorModule != null) {
                editorModule.getPreviewManager().startPreviewMode();
            }
        }
    };
    View.OnClickListener resetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing before the refresh makes rows fall back to their default label.
            selectedVariations.clear();
            if (expAdapter != null) {
                expAdapter.notifyDataSetChanged();
                // Stored settings are cleared only when both prefs and editorModule are set, which
                // happens only when the SDK was started.
                if (prefs != null && editorModule != null) {
                    editorModule.getPreviewManager().clearSettings();
                    editorModule.getPreviewManager().startPreviewMode();
                }
            }
        }
    };

    /**
     * Rows are ordered by experiment description, because the TreeMap keeps its keys sorted. The
     * id after each description keeps experiments that share one apart.
     */
    static class ExperimentAdapter extends BaseAdapter {
        Map<String, String> idByDescription = new TreeMap<>();

        private PreviewExpsActivity activity;
        private Map<String, OptimizelyExperiment> experiments;
        ExperimentAdapter(PreviewExpsActivity activity, Map<String, OptimizelyExperiment> experiments) {
            this.activity = activity;
            this.experiments = experiments;

            for (Map.Entry<String, OptimizelyExperiment> entry : experiments.entrySet()) {
                idByDescription.put(entry.getValue().getDescription() + '\u0000' + entry.getKey(), entry.getKey());
            }
        }

        public OptimizelyExperiment getExperiment(int position) {
            // Position i maps to the id of the i-th description in sorted order. A new array is
            // built on every call.
            String experimentId = idByDescription.values().toArray(new String[idByDescription.size()])[position];
            return experiments.get(experimentId);
        }

        @Override
        public int getCount() {
            return experiments.size();
        }

        @Override
        public Object getItem(int i) {
            return getExperiment(i);
        }

        @Override
        public long getItemId(int i) {
            // Experiment ids must parse as long. The row click turns this value back into the map
            // key.
            return Long.parseLong(idByDescription.values().toArray(new String[idByDescription.size()])[i]);
        }

        @Override
        public View getView(int i, View reusableView, ViewGroup viewGroup) {
            if (reusableView == null) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                reusableView = inflater.inflate(android.R.layout.simple_list_item_2, viewGroup, false);
            }
            OptimizelyExperiment experiment = getExperiment(i);

            TextView descTextView = reusableView.findViewById(android.R.id.text1);
            descTextView.setText(experiment.getDescription());

            TextView detailsTextView = reusableView.findViewById(android.R.id.text2);
            // Label rules: a chosen id that matches shows that variation's description. A chosen
            // id that matches nothing keeps the original label. With no choice, the first
            // variation's description is shown, or the original label if there are no variations.
            String varId = activity.getSelectedVariation(experiment.getExperimentId());
            String description = activity.getString(ResourceIds.StringIds.original_var_label);
            if (varId != null) {
                for (int j = 0; j < experiment.getVariations().size(); ++j) {
                    OptimizelyVariation variation = experiment.getVariations().get(j);
                    if (varId.equals(variation.getVariationId())) {
                        description = variation.getDescription();
                        break;
                    }
                }
            } else if (experiment.getVariations().size() > 0) {
                description = experiment.getVariations().get(0).getDescription();
            }
            detailsTextView.setText(description);

            return reusableView;
        }
    }
}
