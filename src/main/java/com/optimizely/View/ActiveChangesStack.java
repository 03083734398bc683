/*
 * Records, per scope and key, a short history of property values written through putValue, with
 * the view's value at the first write kept aside as a fixed base. putValue reads that base from
 * the view module on the first write to a pair. It then either overwrites the newest record, when
 * the previous write is still inside the time window, or pushes a new one and drops the oldest.
 * getLatestValues reads back the newest value per key, falling back to the base, and clearHistory
 * empties one pair's records and returns its base so the caller can restore it.
 */
package com.optimizely.View;

import android.util.Pair;

import com.optimizely.OptimizelyViewModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ActiveChangesStack {

    /**
     * One recorded value; value and timestamp stay mutable so that a write inside the merge window
     * can update the newest record in place.
     */
    public static class ChangeRecord {
        public final String scope;
        public final String key;
        public Object value;
        public final int id;

        public ChangeRecord(String scope, String key, Object value) {
            this.scope = scope;
            this.key = key;
            this.value = value;
            // Ids come from a static counter shared by every stack, so they rise across all stacks
            // and keys, not per key.
            this.id = nextId++;
            this.timestamp = System.currentTimeMillis();
        }

        private long timestamp;
    }

    /**
     * The newest record is at the head, since putValue pushes and peeks there; base sits outside
     * the list, so trimming and clearing never remove it.
     */
    public static class HistoryDequeue extends LinkedList<ChangeRecord> {
        public HistoryDequeue(final ChangeRecord base) {
            this.base = base;
        }

        private final ChangeRecord base;
    }

    private static int nextId = 0;
    private final int historyLimit;
    private final long windowMillis;

    // Maps from scope to key to the history of changes, most recent first; each history
    // keeps the original value of the view as its base.
    private final Map<String, Map<String, HistoryDequeue>> histories =
        new HashMap<String, Map<String, HistoryDequeue>>();

    public ActiveChangesStack(final int historyLimit, final long windowMillis, final OptimizelyViewModule viewModule) {
        // One slot is added to the configured limit; putValue trims while size >= historyLimit
        // before pushing, so a limit of 1 keeps at most 2 records per key.
        this.historyLimit = historyLimit + 1;
        this.windowMillis = windowMillis;
        this.viewModule = viewModule;
    }

    public ActiveChangesStack(final OptimizelyViewModule viewModule) {
        // Default: limit 1 (two records) and a 200 ms window in which repeated writes merge into
        // one record.
        this(1, 200, viewModule); // Keep two changes in the stack.
    }

    /**
     * Returns null when the pair was never written. A cleared pair stays in the map, so listKeys
     * still reports it and later writes reuse the same base instead of reading the view again.
     */
    public ChangeRecord clearHistory(final String scope, final String key) {
        final Map<String, HistoryDequeue> scopeHistory = histories.get(scope);
        if (scopeHistory != null) {
            final HistoryDequeue keyHistory = scopeHistory.get(key);
            if (keyHistory != null) {
                keyHistory.clear();
                return keyHistory.base;
            }
        }

        return null;
    }

    /**
     * Pairs come out in HashMap order, and pairs whose history was cleared are included.
     */
    public List<Pair<String, String>> listKeys() {
        final List<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();
        for (final String scope : histories.keySet()) {
            final Map<String, HistoryDequeue> scopeHistory = histories.get(scope);
            for (final String key : scopeHistory.keySet()) {
                ret.add(new Pair<String, String>(scope, key));
            }
        }

        return ret;
    }

    public Map<String, Object> getLatestValues(final String scope) {
        final Map<String, Object> ret = new HashMap<String, Object>();

        final Map<String, HistoryDequeue> scopeHistory = histories.get(scope);
        if (scopeHistory != null) {
            for (final String keyCandidate : scopeHistory.keySet()) {
                final HistoryDequeue keyHistory = scopeHistory.get(keyCandidate);
                if (keyHistory != null) {
                    assert keyHistory.base != null;
                    // An empty history means every write was cleared, so the base, the value read
                    // from the view at the first write, is reported.
                    final ChangeRecord changeRecord = keyHistory.isEmpty() ? keyHistory.base : keyHistory.peek();
                    ret.put(keyCandidate, changeRecord.value);
                }
            }
        }

        return ret;
    }

    public void putValue(final String scope, final String key, final Object value) {
        if (histories.get(scope) == null) {
            histories.put(scope, new HashMap<String, HistoryDequeue>());
        }

        final Map<String, HistoryDequeue> scopeHistory = histories.get(scope);
        assert scopeHistory != null;

        // The base is read from the view only on the first write to this pair, and before the new
        // value is recorded.
        if (!scopeHistory.containsKey(key)) {
            final ChangeRecord originalValue = new ChangeRecord(scope, key,
                    viewModule.getViews().getPropertyValue(scope, key));
            final HistoryDequeue newHistory = new HistoryDequeue(originalValue);

            scopeHistory.put(key, newHistory);
        }

        final HistoryDequeue keyHistory = scopeHistory.get(key);
        assert keyHistory != null;

        // Example with a 200 ms window: a write at t=1000 pushes a record. A write at t=1150 is
        // 150 ms later, so it replaces that record's value and moves its timestamp to 1150. A
        // write at t=1400 is 250 ms after that and pushes a new record. Writes less than 200 ms
        // apart therefore keep extending one record.
        if (!keyHistory.isEmpty()) {
            final long peekTimeOffset = System.currentTimeMillis() - keyHistory.peek().timestamp;
            if (peekTimeOffset < windowMillis) {
                final ChangeRecord peekChangeRecord = keyHistory.peek();
                assert peekChangeRecord != null;
                peekChangeRecord.value = value;
                peekChangeRecord.timestamp = System.currentTimeMillis();

                return;
            }
        }

        // Example with historyLimit 2: the records [B, A] have size 2 >= 2, so A is dropped, and
        // pushing C gives [C, B].
        if (historyLimit > 0) {
            while (keyHistory.size() >= historyLimit) {
                keyHistory.removeLast();
            }

            keyHistory.push(new ChangeRecord(scope, key, value));
        }
    }

    private final OptimizelyViewModule viewModule;
}
