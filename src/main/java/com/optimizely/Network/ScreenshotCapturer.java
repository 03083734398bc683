/*
 * Captures what the current root view shows and sends it to the editor. sendToEditor defers the
 * capture through ViewUtils.whenLaidOut. send then draws the view into a full-size bitmap, encodes
 * it as PNG and then Base64, and hands a "screenshot" map with its size to the editor module.
 */
package com.optimizely.Network;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import com.optimizely.Optimizely;
import com.optimizely.OptimizelyEditorModule;
import com.optimizely.View.ViewUtils;
import com.optimizely.ViewModule;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Draws the screen the app shows and sends it to the editor as a PNG.
 */
public class ScreenshotCapturer {

    private final Optimizely optimizely;
    private final OptimizelyEditorModule editorModule;
    private final ViewModule viewModule;

    public ScreenshotCapturer(Optimizely optimizely, OptimizelyEditorModule editorModule, ViewModule viewModule) {
        this.optimizely = optimizely;
        this.editorModule = editorModule;
        this.viewModule = viewModule;
    }

    public void sendToEditor() {
        final View root = viewModule.getCurrentRootView();
        if (root != null) {
            ViewUtils.whenLaidOut(root, new Runnable() {
                @Override
                public void run() {
                    send(root);
                }
            });
        }
    }

    private void send(View root) {
        // Bitmap.createBitmap throws on a zero dimension, so an unmeasured view sends nothing.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        // ARGB_8888 costs 4 bytes a pixel, so 1080 by 1920 needs 8,294,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("action", "screenshot");
        message.put("width", root.getWidth());
        message.put("height", root.getHeight());
        // NO_WRAP keeps the Base64 text on one line, with no newlines.
        message.put("image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
        editorModule.sendMap(message);
    }
}
