/*
 * Copies one APK asset from the current Unity activity to a staging path on a low-priority
 * background thread. Callers poll getState and getError to follow the progress. The data is
 * streamed into a ".tmp" file next to the target, which is renamed onto the target only after a
 * complete write, so a failed run never leaves a half-written target. The state and error fields
 * are volatile, so the polling threads see the worker's writes.
 */
package com.renvevia.fix;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class StaticDataBaselineStager {
    private static final String TAG = "StaticDataBaselineStager";

    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;

    private static volatile int state = STATE_IDLE;
    private static volatile String error = "";

    private StaticDataBaselineStager() {
    }

    /**
     * Returns false and records FAILED only for a missing activity or an empty path. A call made
     * while a copy is running returns true without starting a second thread.
     */
    public static boolean start(final String assetPath, final String stagedPath) {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null || assetPath == null || stagedPath == null
                || assetPath.length() == 0 || stagedPath.length() == 0) {
            error = "invalid activity or path";
            state = STATE_FAILED;
            return false;
        }

        synchronized (StaticDataBaselineStager.class) {
            if (state == STATE_RUNNING) return true;
            state = STATE_RUNNING;
            error = "";
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                stage(activity.getAssets(), assetPath, stagedPath);
            }
        }, "TSJJ-StaticDataBaselineStager");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        return true;
    }

    public static int getState() {
        return state;
    }

    public static String getError() {
        return error;
    }

    private static void stage(AssetManager assets, String assetPath, String stagedPath) {
        long start = System.currentTimeMillis();
        InputStream input = null;
        FileOutputStream output = null;
        File target = new File(stagedPath);
        File temp = new File(stagedPath + ".tmp");

        try {
            File parentFile = target.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            if (temp.exists()) {
                temp.delete();
            }

            input = assets.open(assetPath, AssetManager.ACCESS_STREAMING);
            output = new FileOutputStream(temp, false);
            byte[] buffer = new byte[65536];
            int read;
            // read returns -1 at the end of the stream, so the loop ends there, and a zero-length
            // read writes nothing.
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    output.write(buffer, 0, read);
                }
            }
            output.flush();
            // The output is closed before the rename so all bytes are on disk first. It is set to
            // null so the finally block does not close it again.
            output.close();
            output = null;

            input.close();
            input = null;

            // The old target is deleted first so the rename does not have to overwrite it. Either
            // failure goes to the catch, which removes the temp file and records FAILED with the
            // exception text.
            if (target.exists() && !target.delete()) {
                throw new IllegalStateException("cannot replace staged file");
            }
            if (!temp.renameTo(target)) {
                throw new IllegalStateException("cannot commit staged file");
            }

            state = STATE_SUCCESS;
            Log.d(TAG, "APK baseline staged, bytes=" + target.length() + ", cost=" + (System.currentTimeMillis() - start) + "ms");
        } catch (Throwable t) {
            error = t.toString();
            state = STATE_FAILED;
            temp.delete();
            Log.w(TAG, "APK baseline staging failed, cost=" + (System.currentTimeMillis() - start) + "ms", t);
        } finally {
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
