/*
 * Replies with an "editorInfo" message describing the device, the app's package name, the project
 * id and the SDK version, whatever the incoming message says.
 */
package com.optimizely.Network.websocket.handlers;

import com.google.gson.JsonObject;
import com.optimizely.Network.EditorSocket;
import com.optimizely.Network.websocket.SocketHandler;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.SdkVersion;
import com.optimizely.runtime.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * getAll: the app, the device and the SDK the editor talks to.
 */
public class EditorInfoHandler implements SocketHandler {

    private final Optimizely optimizely;
    private final OptimizelyEditorModule editorModule;

    public EditorInfoHandler(Optimizely optimizely, OptimizelyEditorModule editorModule) {
        this.optimizely = optimizely;
        this.editorModule = editorModule;
    }

    @Override
    public void handle(JsonObject message, EditorSocket socket) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("action", "editorInfo");
        // Each request builds a new map, so the project id sent is the one the instance holds at
        // that moment.
        info.put("device", DeviceInfo.getDeviceInfo());
        info.put("app", DeviceInfo.getPackageName(optimizely.getContext()));
        info.put("projectId", optimizely.getProjectId());
        info.put("sdkVersion", SdkVersion.getVersion());
        editorModule.sendMap(info);
    }
}
