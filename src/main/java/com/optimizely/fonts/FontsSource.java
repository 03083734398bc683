/*
 * Lists the font files at the top level of the app's assets, matched by the .ttf or .otf file
 * extension.
 */
package com.optimizely.fonts;

import com.optimizely.Optimizely;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The font files that the app ships in its assets.
 */
public class FontsSource {

    private final Optimizely optimizely;

    public FontsSource(Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public List<String> getFontFiles() {
        List<String> fonts = new ArrayList<String>();
        try {
            // An empty path lists the root of the assets only; fonts in subfolders are not found.
            String[] files = optimizely.getContext().getAssets().list("");
            // A null listing is treated as no files.
            for (String file : files == null ? new String[0] : files) {
                if (file.endsWith(".ttf") || file.endsWith(".otf")) {
                    fonts.add(file);
                }
            }
        } catch (IOException e) {
            // A listing failure is logged and an empty list is returned.
            optimizely.log(true, "FontsSource", "Unable to list fonts: %s", e.getMessage());
        }
        return fonts;
    }
}
