/*
 * For each request, one of these is called: onData or onMessage. The type names the call, or is
 * AUTH_REFRESH after a silent re-login.
 */
package com.vellalor.mobilelocationapp.apis_connections.callbacks;

import com.vellalor.mobilelocationapp.apis_connections.CommandTypes;

/**
 * Hears the reply of one API call, on the main thread: its data, or its error message.
 */
public interface CommandDataCallback {
    void onData(CommandTypes commandType, Object data);

    void onMessage(CommandTypes commandType, String message);
}
