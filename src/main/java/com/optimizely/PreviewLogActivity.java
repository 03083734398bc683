/*
 * Shows a single list of event logs and error logs taken from the SDK's log buffer, ordered newest
 * first. onCreate merges and sorts the two lists once, so logs added while the screen is open do
 * not show up. LogAdapter draws each row with a type label, an icon only for event rows, the
 * message, and a rough age in minutes worked out at draw time. When the buffer is null the list is
 * simply empty.
 */
package com.optimizely;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.optimizely.preview.ResourceIds;
import com.optimizely.utils.OptimizelyLogBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PreviewLogActivity extends OptimizelyActivity {
    ListView logList;
    LogAdapter logAdapter;

    Optimizely optimizely = Optimizely.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_preview_logs);

        logList = findViewById(ResourceIds.ViewIds.list);
        OptimizelyLogBuffer logBuffer = optimizely.getLogBuffer();
        List<OptimizelyLogBuffer.OptlyLog> combined = new ArrayList<>();
        if (logBuffer != null) {
            List<OptimizelyLogBuffer.OptlyLog> eventLogs = logBuffer.getEventLogs();
            List<OptimizelyLogBuffer.OptlyLog> errLogs = logBuffer.getErrorLogs();
            // Event logs go in before error logs. Collections.sort is stable, so when an event and
            // an error share a timestamp the event stays first.
            combined.addAll(eventLogs);
            combined.addAll(errLogs);
            // newest first
            Collections.sort(combined, new Comparator<OptimizelyLogBuffer.OptlyLog>() {
                // Returns 1 when rhs is newer, which sorts larger timestamps first: times 5000 and
                // 9000 give 1, so the 9000 log comes before the 5000 one. Comparing instead of
                // subtracting keeps the sign right even for widely separated timestamps.
                private int compareLogs(OptimizelyLogBuffer.OptlyLog lhs, OptimizelyLogBuffer.OptlyLog rhs) {
                    long lTime = lhs.getTimestamp();
                    long rTime = rhs.getTimestamp();
                    if (rTime > lTime) {
                        return 1;
                    } else if (lTime > rTime) {
                        return -1;
                    } else {
                        return 0;
                    }
                }

                @Override
                public int compare(OptimizelyLogBuffer.OptlyLog lhs, OptimizelyLogBuffer.OptlyLog rhs) {
                    return compareLogs(lhs, rhs);
                }
            });
        }

        // The adapter is created even when the list view is missing, though it is attached only if
        // the view exists.
        logAdapter = new LogAdapter(this, combined);
        if (logList != null) {
            logList.setAdapter(logAdapter);
        }
    }

    /**
     * Only the number of constants is used, as the view type count; adding one here raises that
     * count.
     */
    private enum LogType {
        GOAL, ERROR
    }
    static class LogAdapter extends BaseAdapter {
        private PreviewLogActivity activity;
        private List<OptimizelyLogBuffer.OptlyLog> logs;

        LogAdapter(PreviewLogActivity activity, List<OptimizelyLogBuffer.OptlyLog> logs) {
            this.activity = activity;
            this.logs = logs;
        }

        public OptimizelyLogBuffer.OptlyLog getLog(int position) {
            return logs.get(position);
        }

        @Override
        public int getCount() {
            return logs.size();
        }

        @Override
        public Object getItem(int i) {
            return getLog(i);
        }

        @Override
        public long getItemId(int i) {
            return getLog(i).hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            // The returned values must stay below getViewTypeCount, which is 2. ERROR maps to 0
            // and GOAL to 1, and any other type falls back to BaseAdapter's default of 0.
            switch (getLog(position).getType()) {
                case ERROR:
                    return 0;
                case GOAL:
                    return 1;
                default:
                    return super.getItemViewType(position);
            }
        }

        @Override
        public int getViewTypeCount() {
            return LogType.values().length;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is fully rewritten below, since every text and the icon state are set
            // again for each position.
            if (convertView != null) {
                view = convertView;
            } else {
                LayoutInflater inflater = LayoutInflater.from(activity);
                view = inflater.inflate(ResourceIds.LayoutIds.row_log, parent, false);
            }

            TextView typeTextView = view.findViewById(ResourceIds.ViewIds.type);
            TextView descTextView = view.findViewById(ResourceIds.ViewIds.desc);
            TextView timestampTextView = view.findViewById(ResourceIds.ViewIds.timeStamp);
            ImageView iconImageView = view.findViewById(ResourceIds.ViewIds.icon);

            switch (getItemViewType(i)) {
                case 0:
                    typeTextView.setText(ResourceIds.StringIds.row_title_error);
                    // INVISIBLE hides the icon but keeps its space, so error and event rows stay
                    // aligned.
                    iconImageView.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    typeTextView.setText(ResourceIds.StringIds.row_title_event);
                    iconImageView.setVisibility(View.VISIBLE);
                    iconImageView.setImageResource(ResourceIds.DrawableIds.ic_info_black_18dp);
                default:
                    break;
            }

            OptimizelyLogBuffer.OptlyLog log = getLog(i);
            descTextView.setText(log.getMessage());
            long now = System.currentTimeMillis();
            // A timestamp in the future gives a negative diff, which also counts as just now.
            long diff = now - log.getTimestamp();
            if (diff < 60 * 1000) {
                timestampTextView.setText(ResourceIds.StringIds.timestamp_just_now_label);
            } else {
                // Integer division rounds down. A diff of 90,000 ms gives 1 and takes the singular
                // form; 185,000 ms gives 3 and takes the plural.
                long minutes = diff / 1000 / 60;
                if (diff < 2 * 60 * 1000) {
                    timestampTextView.setText(String.format("%d minute ago", minutes));
                } else {
                    timestampTextView.setText(String.format("%d minutes ago", minutes));
                }
            }

            return view;
        }
    }
}
