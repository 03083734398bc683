package com.optimizely.tracked;

/**
 * The type of an app's static code-block field; reading the field registers it.
 */
public class TrackedField<T> {
}
