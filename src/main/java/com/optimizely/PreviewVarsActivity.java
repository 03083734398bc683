/*
 * Lets the user pick one variation of a single experiment. The experiment id and the current
 * variation id arrive as intent extras; the matching experiment from the experiment manager
 * supplies the rows and the title, and the current variation's row is checked. Tapping a row
 * returns the experiment id and the tapped variation's id with RESULT_OK, then finishes. If no
 * list view is found, nothing is shown and no result is set.
 */
package com.optimizely;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyVariation;
import com.optimizely.preview.ResourceIds;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreviewVarsActivity extends OptimizelyActivity {
    ListView varList;
    ListAdapter adapter;

    List<OptimizelyVariation> variations;

    Optimizely optimizely = Optimizely.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_preview_vars);

        varList = findViewById(ResourceIds.ViewIds.list);

        // The experiment id must not be null whenever the experiment map has entries, because
        // equals is called on it.
        String expId = getIntent().getStringExtra("com.optimizely.EXTRA_EXP_ID");
        String varId = getIntent().getStringExtra("com.optimizely.EXTRA_VAR_ID");
        // The experiment manager must already exist, because it is used without a null check.
        Map<String, OptimizelyExperiment> experiments = optimizely.getExperimentManager().getExperiments();
        variations = new ArrayList<>();
        // The scan stops at the first matching key. With no match the list stays empty and the
        // title is left unchanged.
        for (Map.Entry<String, OptimizelyExperiment> entry : experiments.entrySet()) {
            if (expId.equals(entry.getKey())) {
                variations.addAll(entry.getValue().getVariations());
                setTitle(entry.getValue().getDescription());
                break;
            }
        }

        if (varList != null) {
            adapter = new VariationAdapter(this, variations);
            varList.setAdapter(adapter);

            // Starting at 0 means that with no chosen variation, the first row is the one checked.
            int i = 0;
            if (varId != null) {
                // After the loop, i is either the index of the match or variations.size() when
                // nothing matched.
                for (i = 0; i < variations.size(); ++i) {
                    if (varId.equals(variations.get(i).getVariationId())) {
                        break;
                    }
                }
            }
            // an unknown variation id leaves the list unchecked
            if (varId == null || i < variations.size()) {
                varList.setItemChecked(i, true);
            }

            varList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // getItemAtPosition returns VariationAdapter.getItem, so the cast receives the
                    // variation at that row.
                    OptimizelyVariation variation = (OptimizelyVariation) adapterView.getItemAtPosition(i);
                    Intent intent = new Intent();
                    // The experiment id is sent back so the caller can tell which experiment this
                    // choice is for.
                    intent.putExtra("com.optimizely.EXTRA_EXP_ID", expId);
                    intent.putExtra("com.optimizely.EXTRA_VAR_ID", variation.getVariationId());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    static class VariationAdapter extends BaseAdapter {
        private PreviewVarsActivity activity;
        private List<OptimizelyVariation> variations;

        VariationAdapter(PreviewVarsActivity activity, List<OptimizelyVariation> variations) {
            this.activity = activity;
            this.variations = variations;
        }

        public OptimizelyVariation getVariation(int position) {
            return variations.get(position);
        }

        @Override
        public int getCount() {
            return variations.size();
        }

        @Override
        public Object getItem(int i) {
            return getVariation(i);
        }

        @Override
        public long getItemId(int i) {
            // Variation ids must parse as long; any other id throws NumberFormatException.
            return Long.parseLong(getVariation(i).getVariationId());
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View view;
            if (convertView != null) {
                view = convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(activity);
                // The row_var layout must contain a view with android.R.id.text1, because getView
                // sets its text without a null check.
                view = inflater.inflate(ResourceIds.LayoutIds.row_var, parent, false);
            }

            TextView tv = view.findViewById(android.R.id.text1);
            OptimizelyVariation variation = getVariation(i);
            tv.setText(variation.getDescription());

            return view;
        }
    }
}
