package com.dorleRel.AndroidShim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as Android does and plays the host's part that Robolectric leaves out:
 * handing the TextureView its surface. Reads what the CppTestLib stand-in logged.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TextureView view;
    private final SurfaceTexture surface = new SurfaceTexture(0);
    private boolean surfaceShown;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = (TextureView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void stopRenderLoop() {
        if (surfaceShown) {
            view.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface);
        }
    }

    private void showSurface(int width, int height) {
        surfaceShown = true;
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, width, height);
    }

    /** Waits for a line of the stand-in's log, from line {@code from} on, that holds {@code part}. */
    private int await(int from, String part) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            List<String> lines = logLines();
            for (int i = from; i < lines.size(); i++) {
                if (lines.get(i).contains(part)) {
                    return i;
                }
            }
            if (System.nanoTime() > deadline) {
                fail("no line with \"" + part + "\" from line " + from + " of " + lines);
            }
            Thread.sleep(10);
        }
    }

    private List<String> logLines() throws Exception {
        File log = new File(activity.getFilesDir(), "CppTestLib.log");
        return log.exists() ? Files.readAllLines(log.toPath()) : List.of();
    }

    @Test
    public void launchShowsTheTextureViewWithoutActionBarAndHandsOverAssets() throws Exception {
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof TextureView);
        assertFalse(activity.getActionBar().isShowing());
        await(0, "setAssetManager: assetManager present, filesDir " + activity.getFilesDir().getAbsolutePath());
    }

    @Test
    public void gameLoopStartsTheGameThenSendsPacketsOfTheSurfaceSize() throws Exception {
        showSurface(640, 480);
        int started = await(0, "mainFunction: game started");
        await(started + 1, "updateFunction: 20 bytes, width 640 height 480 ");
    }
}
