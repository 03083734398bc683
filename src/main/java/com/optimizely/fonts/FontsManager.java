/*
 * Builds the editor's font messages. getFont reads a text view's size and style, and sendFonts
 * sends the asset font files found by FontsSource through the editor module.
 */
package com.optimizely.fonts;

import android.graphics.Typeface;
import android.widget.TextView;

import com.optimizely.EditorModule;
import com.optimizely.Optimizely;

import java.util.HashMap;
import java.util.Map;

/**
 * Describes the app's fonts to the editor: a text view's font, and the font files it ships.
 */
public class FontsManager {

    private final Optimizely optimizely;
    private final EditorModule editorModule;
    private final FontsSource source;

    public FontsManager(Optimizely optimizely, EditorModule editorModule, FontsSource source) {
        this.optimizely = optimizely;
        this.editorModule = editorModule;
        this.source = source;
    }

    public Map<String, Object> getFont(TextView view) {
        Map<String, Object> font = new HashMap<String, Object>();
        Typeface typeface = view.getTypeface();
        // TextView.getTextSize gives the size in pixels, not scaled points.
        font.put("size", view.getTextSize());
        // A view with no typeface is reported as neither bold nor italic.
        font.put("bold", typeface != null && typeface.isBold());
        font.put("italic", typeface != null && typeface.isItalic());
        return font;
    }

    public void sendFonts() {
        // Without an editor module the font files are not even listed.
        if (editorModule == null) {
            return;
        }
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("action", "fonts");
        message.put("fonts", source.getFontFiles());
        editorModule.sendMap(message);
    }
}
