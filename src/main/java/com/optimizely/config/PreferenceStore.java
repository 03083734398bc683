/*
 * Bundles the SDK instance, a key-value store and the device identity into one object; the
 * constructor keeps the three references and no method here reads them.
 */
package com.optimizely.config;

import com.optimizely.Optimizely;
import com.optimizely.runtime.DeviceIdentity;
import com.optimizely.runtime.KeyValueStore;

/**
 * The SDK's preferences on this device.
 */
public class PreferenceStore {

    private final Optimizely optimizely;
    private final KeyValueStore store;
    private final DeviceIdentity deviceIdentity;

    public PreferenceStore(Optimizely optimizely, KeyValueStore store, DeviceIdentity deviceIdentity) {
        this.optimizely = optimizely;
        this.store = store;
        this.deviceIdentity = deviceIdentity;
    }
}
