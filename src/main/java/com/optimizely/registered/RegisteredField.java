package com.optimizely.registered;

/**
 * The type of an app's static live-variable field; reading the field registers it.
 */
public class RegisteredField<T> {
}
