/*
 * Copies a queue of packaged assets to files on disk on one low-priority background thread, and
 * reports progress to files. A caller first calls startSession to reset the queue, counters and
 * output paths, then calls addTask for each asset, then calls finishSchedule to seed the counters
 * and start the worker. Each copy goes to a temporary file, is checked for one of three header
 * prefixes, and is then renamed over the final path. All shared state sits behind LOCK, and pause,
 * resume and stop take effect between copies. A progress file is rewritten after each change, and
 * an OK file is written once every counted task has finished.
 */
package com.renvevia.fix;

import com.renvevia.android.commons.AssetsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;

public class BackgroundAssetCopier {
    private static final Object LOCK = new Object();
    private static final LinkedList<Task> TASKS = new LinkedList<Task>();

    /**
     * An empty path turns off the matching file output, and startSession stores "" in place of
     * null.
     */
    private static String progressPath = "";
    private static String okPath = "";
    private static long resourceVersion = -1;

    private static int totalCount = 0;
    private static int finishedCount = 0;
    private static int failedCount = 0;

    private static boolean scheduleReady = false;
    private static boolean running = false;
    private static boolean stopRequested = false;
    private static boolean paused = false;

    private static final String TEMP_EXT = ".bgcopy";

    /**
     * Does nothing while a worker is running, so a running session can't have its queue or
     * counters reset under it.
     */
    public static void startSession(String aProgressPath, String aOkPath, long aResourceVersion) {
        synchronized (LOCK) {
            if (running) return;

            TASKS.clear();
            progressPath = aProgressPath == null ? "" : aProgressPath;
            okPath = aOkPath == null ? "" : aOkPath;
            resourceVersion = aResourceVersion;

            totalCount = 0;
            finishedCount = 0;
            failedCount = 0;

            scheduleReady = false;
            stopRequested = false;
            paused = false;
        }
    }

    /**
     * Ignored once finishSchedule has run, until the next startSession clears scheduleReady.
     */
    public static void addTask(String aSource, String aLowSource, String aFinalPath,
                               String aTempPath, boolean aDecompresses, String aURL) {
        synchronized (LOCK) {
            if (scheduleReady) return;

            Task task = new Task();
            task.source = aSource;
            task.lowerSource = aLowSource;
            task.finalPath = aFinalPath;
            task.tempPath = aTempPath;
            task.decompresses = aDecompresses;
            task.name = aURL;
            TASKS.add(task);
        }
    }

    /**
     * The counts come from the caller, so tasks already done elsewhere can be counted before the
     * queue runs. For example, finishSchedule(10, 4, 0) with six queued tasks ends at 10/10. The
     * running flag is tested and set under the lock, so at most one worker thread is started.
     */
    public static void finishSchedule(int aTotalCount, int aFinishedCount, int aFailedCount) {
        synchronized (LOCK) {
            totalCount = aTotalCount;
            finishedCount = aFinishedCount;
            failedCount = aFailedCount;
            scheduleReady = true;

            writeProgressLocked();

            // With nothing queued there is no worker, so the OK file is written here, but only
            // when finishedCount already reaches a positive totalCount.
            if (TASKS.isEmpty()) {
                writeOkLocked();
                return;
            }

            if (!running) {
                running = true;
            } else {
                return;
            }
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runWorker();
            }
        }, "TSJJ-BackgroundAssetCopier");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /**
     * The worker reads this flag only at the top of its loop, so a copy in progress still
     * completes. notifyAll wakes a worker waiting in the pause loop.
     */
    public static void stop() {
        synchronized (LOCK) {
            stopRequested = true;
            LOCK.notifyAll();
        }
    }

    /**
     * Like stop, this takes effect only before the next task is taken from the queue.
     */
    public static void pause() {
        synchronized (LOCK) {
            paused = true;
            writeProgressLocked();
        }
    }

    public static void resume() {
        synchronized (LOCK) {
            paused = false;
            writeProgressLocked();
            LOCK.notifyAll();
        }
    }

    private static void runWorker() {
        while (true) {
            Task task;

            synchronized (LOCK) {
                // The timed wait rechecks the flags every 250 ms even if no notify arrives. An
                // interrupt is handled as a stop request.
                while (paused && !stopRequested) {
                    try {
                        LOCK.wait(250);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        stopRequested = true;
                    }
                }

                if (stopRequested) {
                    running = false;
                    writeProgressLocked();
                    return;
                }

                if (TASKS.isEmpty()) {
                    running = false;
                    writeProgressLocked();
                    if (finishedCount >= totalCount) {
                        writeOkLocked();
                    }
                    return;
                }

                // The task is taken under the lock, and the copy below runs outside it, so pause,
                // stop and progress writes are not blocked during slow I/O.
                task = TASKS.removeFirst();
            }

            long copyStart = System.currentTimeMillis();
            boolean ok = copyOne(task);

            synchronized (LOCK) {
                // Failed copies also count as finished, so a session with failures can still reach
                // finishedCount >= totalCount and write the OK file.
                finishedCount++;
                if (!ok) {
                    failedCount++;
                }
                writeProgressLocked();
            }

            sleepAfterCopy(copyStart);
        }
    }

    /**
     * Returns false instead of throwing for any problem, so the worker loop keeps going. If no
     * temp path is given, it uses finalPath plus ".bgcopy".
     */
    private static boolean copyOne(Task aTask) {
        try {
            if (aTask == null || aTask.finalPath == null || aTask.finalPath.length() == 0) {
                return false;
            }

            File finalFile = new File(aTask.finalPath);
            File parentFile = finalFile.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }

            String tempPathStr = (aTask.tempPath == null || aTask.tempPath.length() == 0)
                    ? (aTask.finalPath + TEMP_EXT) : aTask.tempPath;
            File tempFile = new File(tempPathStr);
            if (tempFile.exists()) {
                tempFile.delete();
            }

            boolean copied = false;
            // lowerSource is tried first. source is tried only when that copy fails and source is
            // a different, non-empty name.
            if (aTask.lowerSource != null && aTask.lowerSource.length() > 0) {
                copied = AssetsUtils.copyAssetAs(aTask.lowerSource, tempFile.getAbsolutePath(), aTask.decompresses);
            }
            if (!copied && aTask.source != null && aTask.source.length() > 0
                    && !aTask.source.equals(aTask.lowerSource)) {
                copied = AssetsUtils.copyAssetAs(aTask.source, tempFile.getAbsolutePath(), aTask.decompresses);
            }
            // An existing final file is replaced only after the new copy passes the header check,
            // so a bad copy leaves the old file in place.
            if (!copied || !isValidAssetBundle(tempFile)) {
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                return false;
            }

            if (finalFile.exists()) {
                finalFile.delete();
            }
            return tempFile.renameTo(finalFile);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Reads up to 8 bytes, which may be fewer than 8. It decodes only the bytes actually read as
     * ASCII and compares their start with the three prefixes.
     */
    private static boolean isValidAssetBundle(File aFile) {
        if (aFile == null || !aFile.exists() || aFile.length() < 7) {
            return false;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(aFile);
            byte[] head = new byte[8];
            int read = fis.read(head);
            if (read <= 0) {
                return false;
            }
            String magic = new String(head, 0, read, "US-ASCII");
            return magic.startsWith("UnityFS")
                    || magic.startsWith("UnityRaw")
                    || magic.startsWith("UnityWeb");
        } catch (Throwable t) {
            return false;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sleeps for 30/70 of the copy time, kept between 25 and 250 ms, so the copy work takes about
     * 70% of the time. For example, a 350 ms copy gives a 150 ms sleep, 1000 ms gives 428 ms
     * capped to 250, and 20 ms gives 8 ms raised to 25. A cost of 0 keeps the 25 ms default.
     */
    private static void sleepAfterCopy(long aCopyStart) {
        long aCopyCost = System.currentTimeMillis() - aCopyStart;
        long sleep = 25;
        if (aCopyCost > 0) {
            sleep = aCopyCost * 30 / 70;
            sleep = Math.max(25, Math.min(250, sleep));
        }

        try {
            Thread.sleep(sleep);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Must be called while holding LOCK, and every caller does so. It overwrites the file with one
     * line such as "4/10, failed=1, paused=0, native=1, version=…, time=…", and it ignores write
     * errors.
     */
    private static void writeProgressLocked() {
        if (progressPath == null || progressPath.length() == 0) return;

        FileWriter writer = null;
        try {
            File file = new File(progressPath);
            File parentFile = file.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }

            writer = new FileWriter(file, false);
            writer.write(finishedCount + "/" + totalCount
                    + ", failed=" + failedCount
                    + ", paused=" + (paused ? 1 : 0)
                    + ", native=1, version=" + resourceVersion + ", time=" + System.currentTimeMillis());
        } catch (Throwable t) {
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static void writeOkLocked() {
        if (okPath == null || okPath.length() == 0) return;
        // A session with a total of zero or less never gets an OK file.
        if (totalCount <= 0 || finishedCount < totalCount) return;

        FileWriter writer = null;
        try {
            File file = new File(okPath);
            File parentFile = file.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }

            writer = new FileWriter(file, false);
            writer.write("version=" + resourceVersion + ", time=" + System.currentTimeMillis());
        } catch (Throwable t) {
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }

    private static class Task {
        String source;
        String lowerSource;
        String finalPath;
        String tempPath;
        boolean decompresses;
        String name;
    }
}
