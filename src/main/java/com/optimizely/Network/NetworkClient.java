/*
 * Holds the Optimizely instance for network work and defines no methods of its own.
 */
package com.optimizely.Network;

import com.optimizely.Optimizely;

/**
 * The SDK's network facade over its OkHttp client.
 */
public class NetworkClient {

    private final Optimizely optimizely;

    public NetworkClient(Optimizely optimizely) {
        this.optimizely = optimizely;
    }
}
