/*
 * Wraps the SDK instance given at construction; it holds no other state and has no methods.
 */
package com.optimizely.runtime;

import com.optimizely.Optimizely;

/**
 * The identity of this device for the SDK's preferences.
 */
public class DeviceIdentity {

    private final Optimizely optimizely;

    public DeviceIdentity(Optimizely optimizely) {
        this.optimizely = optimizely;
    }
}
