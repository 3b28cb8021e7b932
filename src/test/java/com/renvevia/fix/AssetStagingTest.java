/*
 * Exercises the two asset stagers against the app's packed assets. BackgroundAssetCopier copies a
 * scheduled list of bundles on its own thread, keeps a progress file and writes an ok file when
 * done, and can be paused, resumed and stopped. StaticDataBaselineStager copies one asset and
 * exposes a running, success or failed state plus an error text.
 */
package com.renvevia.fix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.renvevia.TestHost;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetStagingTest {

    private static String read(File file) throws Exception {
        // ISO-8859-1 maps each byte to exactly one char, so binary headers such as UnityRaw
        // followed by zero bytes compare byte for byte.
        return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
    }

    @Test
    public void copierKeepsOnlyUnityBundlesAndWritesOk() throws Exception {
        Activity game = TestHost.startGame(false);
        File dir = new File(game.getFilesDir(), "res");
        File progress = new File(dir, "progress.txt");
        File ok = new File(dir, "ok.txt");
        BackgroundAssetCopier.startSession(progress.getPath(), ok.getPath(), 5);
        // The first asset is missing and the second, a.unity3d, exists, so file a is expected to
        // hold the UnityFS bundle from the second name.
        BackgroundAssetCopier.addTask("bundles/missing", "bundles/a.unity3d", dir + "/a", null, false, "a");
        // A gzipped source with a temporary .gz path: the output must be decompressed to the
        // UnityRaw header, and the temporary file must be gone afterwards.
        BackgroundAssetCopier.addTask("bundles/b.unity3d.z", "bundles/missing", dir + "/b", dir + "/b.gz", true, "b");
        // A plain text asset is not a Unity bundle, so nothing may be written for it and it counts
        // as the one failure.
        BackgroundAssetCopier.addTask("bundles/notes.txt", null, dir + "/notes", null, false, "notes");
        // finishSchedule declares 3 tasks; the ok file appears only after all of them have been
        // handled.
        BackgroundAssetCopier.finishSchedule(3, 0, 0);

        assertTrue(TestHost.waitFor(() -> ok.exists(), 10000));
        assertTrue(read(new File(dir, "a")).startsWith("UnityFS"));
        assertTrue(read(new File(dir, "b")).startsWith("UnityRaw\0\0\0\3bundle b"));
        assertFalse(new File(dir, "notes").exists());
        assertFalse(new File(dir, "b.gz").exists());
        // For example, 3/3 handled, failed=1 for notes.txt, paused=0, and version=5 taken from
        // startSession.
        assertTrue(read(progress).startsWith("3/3, failed=1, paused=0, native=1, version=5"));
        assertTrue(read(ok).startsWith("version=5"));
    }

    @Test
    public void copierPausesResumesAndStops() throws Exception {
        Activity game = TestHost.startGame(false);
        File dir = new File(game.getFilesDir(), "res2");
        File progress = new File(dir, "progress.txt");
        File ok = new File(dir, "ok.txt");
        BackgroundAssetCopier.startSession(progress.getPath(), ok.getPath(), 6);
        BackgroundAssetCopier.addTask("bundles/a.unity3d", null, dir + "/a", null, false, "a");
        // The copier is paused before the schedule closes, so nothing may be copied yet and the
        // progress file must show paused=1.
        BackgroundAssetCopier.pause();
        BackgroundAssetCopier.finishSchedule(1, 0, 0);
        // A fixed sleep is used because there is no event that signals that nothing happened.
        Thread.sleep(400);
        assertFalse(new File(dir, "a").exists());
        assertTrue(read(progress).startsWith("0/1, failed=0, paused=1"));
        BackgroundAssetCopier.resume();
        assertTrue(TestHost.waitFor(() -> ok.exists(), 10000));

        File ok2 = new File(dir, "ok2.txt");
        // A second session reuses the progress file but has a new ok file and version 7.
        BackgroundAssetCopier.startSession(progress.getPath(), ok2.getPath(), 7);
        BackgroundAssetCopier.addTask("bundles/a.unity3d", null, dir + "/a2", null, false, "a2");
        BackgroundAssetCopier.pause();
        BackgroundAssetCopier.finishSchedule(1, 0, 0);
        // stop comes before resume, so the resumed copier must do nothing and neither a2 nor ok2
        // may appear.
        BackgroundAssetCopier.stop();
        BackgroundAssetCopier.resume();
        Thread.sleep(500);
        assertFalse(new File(dir, "a2").exists());
        assertFalse(ok2.exists());
    }

    @Test
    public void stagerCopiesTheBaselineOrNamesTheError() throws Exception {
        Activity game = TestHost.startGame(false);
        File staged = new File(game.getFilesDir(), "staged/baseline.dat");
        // start returns true once the copy is launched, and the state leaves STATE_RUNNING when
        // the copy ends either way.
        assertTrue(StaticDataBaselineStager.start("baseline.dat", staged.getPath()));
        assertTrue(TestHost.waitFor(() -> StaticDataBaselineStager.getState() != StaticDataBaselineStager.STATE_RUNNING, 5000));
        assertEquals(StaticDataBaselineStager.STATE_SUCCESS, StaticDataBaselineStager.getState());
        try (InputStream in = game.getAssets().open("baseline.dat")) {
            // The staged file must equal the asset's full byte content.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(staged.toPath()));
        }

        assertTrue(StaticDataBaselineStager.start("no_such.dat", staged.getPath() + "2"));
        assertTrue(TestHost.waitFor(() -> StaticDataBaselineStager.getState() != StaticDataBaselineStager.STATE_RUNNING, 5000));
        assertEquals(StaticDataBaselineStager.STATE_FAILED, StaticDataBaselineStager.getState());
        // A missing asset ends in STATE_FAILED with an error text that names it; that text is also
        // the failure message if the check fails.
        assertTrue(StaticDataBaselineStager.getError(), StaticDataBaselineStager.getError().contains("no_such.dat"));

        // An empty asset name is refused at once: start returns false and the state is already
        // STATE_FAILED without waiting.
        assertFalse(StaticDataBaselineStager.start("", staged.getPath()));
        assertEquals(StaticDataBaselineStager.STATE_FAILED, StaticDataBaselineStager.getState());
    }
}
