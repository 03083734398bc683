// Stand-in for Crashlytics (crash reporting, not served): the kit Fabric starts.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Empty: none of the real kit's reporting calls exist here.
 */
public class Crashlytics extends Kit {
}
