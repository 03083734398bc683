package com.optimizely;

import android.app.Activity;

/**
 * The framework activity that the SDK's own screens extend; they use its action bar.
 */
public class OptimizelyActivity extends Activity {
}
