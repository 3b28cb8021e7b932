/*
 * Copies one packed asset to a file path, optionally gunzipping it as it streams, using the assets
 * of Unity's current activity and reporting the outcome as a boolean instead of throwing.
 */
package com.renvevia.android.commons;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Helpers for the assets packed in the game's APK.
 */
public final class AssetsUtils {

    private static final String TAG = "AssetsUtils";

    private AssetsUtils() {
    }

    /**
     * Copies an asset of the Unity activity to targetPath, making its parent folders, and
     * gunzips it when decompress is true. Returns false on any failure.
     */
    public static boolean copyAssetAs(String assetPath, String targetPath, boolean decompress) {
        InputStream input = null;
        OutputStream output = null;
        try {
            File target = new File(targetPath);
            File parentFile = target.getParentFile();
            // The result of mkdirs is ignored; if the folders can't be made, opening the output
            // throws and the method returns false.
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }

            // This needs UnityPlayer.currentActivity to be set; if it is null, the
            // NullPointerException is caught like any other failure.
            input = UnityPlayer.currentActivity.getAssets().open(assetPath);
            if (decompress) {
                input = new GZIPInputStream(input);
            }
            // Passing false truncates an existing file instead of appending to it.
            output = new FileOutputStream(target, false);
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "copyAssetAs failed: " + assetPath + " -> " + targetPath, t);
            return false;
        } finally {
            // Each close has its own try, so a failure closing the output still lets the input
            // close; when the GZIP wrapper is used, closing it also closes the asset stream.
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Throwable ignored) {
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
