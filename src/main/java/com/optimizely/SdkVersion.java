/*
 * Reports the SDK version as a fixed string, identical on every call.
 */
package com.optimizely;

/**
 * The version of this SDK, sent with the data file download and the metrics.
 */
public class SdkVersion {

    public static String getVersion() {
        return "1.7.0";
    }
}
