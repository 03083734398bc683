/*
 * Keeps variation assets as files in a folder under the app cache, named by each asset's name.
 * prepareAssets downloads a missing asset on a background executor, writes it to disk, then
 * re-applies the view changes on the main thread so that waiting image changes show it. getBitmap
 * reads those files back, and the view-to-name map lets the asset a view shows be reported.
 */
package com.optimizely.assets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.View;

import com.optimizely.EditorModule;
import com.optimizely.Network.Downloader;
import com.optimizely.Optimizely;
import com.optimizely.OptimizelyViewModule;
import com.optimizely.utils.ExecutorProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.OkHttpClient;

/**
 * Downloads the assets of a variation ({"name": ..., "url": ...}) once, into the app's cache, and
 * serves them from there.
 */
public class AssetManager {

    /**
     * Timeout in milliseconds given to the downloader for each asset.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final Optimizely optimizely;
    private final OptimizelyViewModule viewModule;
    private final EditorModule editorModule;
    private final OkHttpClient client;
    /**
     * Records which asset name each view is showing; its keys are weak, so it never keeps a view
     * alive.
     */
    private final Map<View, String> shown = new WeakHashMap<View, String>();

    public AssetManager(Optimizely optimizely, OptimizelyViewModule viewModule, EditorModule editorModule, OkHttpClient client) {
        this.optimizely = optimizely;
        this.viewModule = viewModule;
        this.editorModule = editorModule;
        this.client = client;
    }

    private File dir() {
        File dir = new File(optimizely.getContext().getCacheDir(), "optimizely_assets");
        // The folder is created on every call; when it already exists, mkdirs just returns false.
        dir.mkdirs();
        return dir;
    }

    private File file(String name) {
        // Only the last path segment of the name is kept, so "images/logo.png" becomes "logo.png"
        // inside the asset folder, and names sharing that segment share one file.
        return new File(dir(), new File(name).getName());
    }

    /**
     * An asset counts as cached when a file of that name exists; an entry without a name checks
     * for a file called "null".
     */
    public boolean isAssetCached(Map entry) {
        return file(String.valueOf(entry.get("name"))).exists();
    }

    /**
     * Downloads the asset in the background unless it is cached; the views then show it.
     */
    public void prepareAssets(final Map entry) {
        if (isAssetCached(entry)) {
            return;
        }
        ExecutorProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Pair<byte[], Integer> asset = new Downloader<byte[]>(optimizely, TIMEOUT_MILLIS, Downloader.bytesParser)
                        .download(client, String.valueOf(entry.get("url")));
                // A null body means the download failed; the second value is logged as a number,
                // and nothing is written.
                if (asset.first == null) {
                    optimizely.log(true, "AssetManager", "Asset %s not downloaded: %d", entry.get("name"), asset.second);
                    return;
                }
                try (FileOutputStream out = new FileOutputStream(file(String.valueOf(entry.get("name"))))) {
                    out.write(asset.first);
                } catch (IOException e) {
                    optimizely.log(true, "AssetManager", "Asset %s not kept: %s", entry.get("name"), e.getMessage());
                    return;
                }
                // Re-applying on the main thread lets image changes that found no cached bitmap
                // earlier pick up the new file.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        viewModule.getViews().applyChanges();
                    }
                });
            }
        });
    }

    /** The cached asset as an image, or null. */
    public Bitmap getBitmap(String name) {
        File file = file(name);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public void setAssetName(View view, String name) {
        shown.put(view, name);
    }

    public String getAssetName(View view) {
        return shown.get(view);
    }

    public void sendToEditor(EditorModule editor) {
        List<String> names = new ArrayList<String>();
        File[] files = dir().listFiles();
        // listFiles returns null when the folder cannot be read, which is treated as no assets.
        for (File cached : files == null ? new File[0] : files) {
            names.add(cached.getName());
        }
        Map<String, Object> message = new HashMap<String, Object>();
        message.put("action", "assets");
        message.put("assets", names);
        editor.sendMap(message);
    }
}
