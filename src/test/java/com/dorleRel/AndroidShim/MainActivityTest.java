/*
 * Drives MainActivity under Robolectric and checks it through two channels: the CppTestLib.log
 * file in the activity's files directory, which await polls until a matching line appears, and two
 * shadows that record which thread holds an EGL context and the last viewport set on such a
 * thread. A test that shows a surface sets surfaceShown, so the @After step destroys it. Tests
 * chain await calls, passing the previous match's index, so each expected line must come after the
 * one before.
 */
package com.dorleRel.AndroidShim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

/**
 * Starts MainActivity as Android does and plays the host's part that Robolectric leaves out:
 * handing the TextureView its surface. Reads what the CppTestLib stand-in logged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.ShadowCurrentEGL14.class, MainActivityTest.ShadowViewportGLES20.class})
public class MainActivityTest {

    /** Robolectric's EGL14 with EGL's rule that a context is current per thread. */
    @Implements(EGL14.class)
    public static class ShadowCurrentEGL14 extends ShadowEGL14 {
        /**
         * Keyed by thread, so a context made current on the render thread counts only there; no
         * entry means no context is current on that thread.
         */
        static final Map<Thread, EGLContext> current = new ConcurrentHashMap<>();

        @Implementation
        protected static boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            if (context == EGL14.EGL_NO_CONTEXT) {
                // Releasing with EGL_NO_CONTEXT drops the thread's entry, so an empty map means
                // every thread has let go.
                current.remove(Thread.currentThread());
            } else {
                current.put(Thread.currentThread(), context);
            }
            // Always reports success, so no EGL call made through this shadow fails here.
            return true;
        }
    }

    /** Keeps the viewport set on a thread with a current context; GL ignores it on any other. */
    @Implements(GLES20.class)
    public static class ShadowViewportGLES20 {
        /**
         * Volatile because it is written by whichever thread calls glViewport and polled from the
         * test thread.
         */
        static volatile String viewport;

        @Implementation
        protected static void glViewport(int x, int y, int width, int height) {
            if (ShadowCurrentEGL14.current.containsKey(Thread.currentThread())) {
                // Stored as "x y width height", for example "0 0 800 600", the form the
                // size-change test compares against.
                viewport = x + " " + y + " " + width + " " + height;
            }
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private TextureView view;
    // One texture serves every listener call in a test, so the destroy callback gets the same
    // surface that was made available.
    private final SurfaceTexture surface = new SurfaceTexture(0);
    // Set only once a surface is handed over, so teardown destroys only a surface that was shown;
    // the destroy test clears it after destroying the surface itself.
    private boolean surfaceShown;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so the view tree exists
        // before any test reads it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The TextureView is expected to be the first child of the content frame.
        view = (TextureView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @After
    public void stopRenderLoop() {
        if (surfaceShown) {
            // Ends the render loop so no thread keeps writing the log or holding a context after
            // the test.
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
            // Lines before from are skipped so a caller can demand a match after an earlier one;
            // the file is reread each pass because new lines keep being appended.
            for (int i = from; i < lines.size(); i++) {
                if (lines.get(i).contains(part)) {
                    return i;
                }
            }
            if (System.nanoTime() > deadline) {
                // fail throws, which ends the loop; the message lists every line read so far.
                fail("no line with \"" + part + "\" from line " + from + " of " + lines);
            }
            Thread.sleep(10);
        }
    }

    private void touch(int action, float x, float y) {
        // The view must report every touch as consumed, including a second pointer's down.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)));
    }

    private List<String> logLines() throws Exception {
        File log = new File(activity.getFilesDir(), "CppTestLib.log");
        // A missing log reads as no lines, so await keeps waiting until the file appears.
        return log.exists() ? Files.readAllLines(log.toPath()) : List.of();
    }

    @Test
    public void launchShowsTheTextureViewWithoutActionBarAndHandsOverAssets() throws Exception {
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof TextureView);
        assertFalse(activity.getActionBar().isShowing());
        // The assets are handed over at launch, before any surface exists.
        await(0, "setAssetManager: assetManager present, filesDir " + activity.getFilesDir().getAbsolutePath());
    }

    @Test
    public void gameLoopStartsTheGameThenSendsPacketsOfTheSurfaceSize() throws Exception {
        showSurface(640, 480);
        int started = await(0, "mainFunction: game started");
        // The search starts after the start line, so the packet must follow game start; the
        // trailing space stops 480 from matching a longer number.
        await(started + 1, "updateFunction: 20 bytes, width 640 height 480 ");
    }

    @Test
    public void touchMovesThePositionAndSendsDownAndUpInOnePacketEach() throws Exception {
        showSurface(640, 480);
        int line = await(0, "width 640 height 480");
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        line = await(line, "touch 10 20 down 1 up 0");
        // A down shows up in one packet only; the next line has the same position with down 0.
        line = await(line + 1, "touch 10 20 down 0 up 0");
        touch(MotionEvent.ACTION_MOVE, 30, 40);
        line = await(line, "touch 30 40 down 0 up 0");
        touch(MotionEvent.ACTION_UP, 50, 60);
        line = await(line, "touch 50 60 down 0 up 1");
        line = await(line + 1, "touch 50 60 down 0 up 0");
        touch(MotionEvent.ACTION_CANCEL, 70, 80);
        // Cancel is reported the same way as up.
        line = await(line, "touch 70 80 down 0 up 1");
        line = await(line + 1, "touch 70 80 down 0 up 0");

        // A second pointer's down is consumed but changes nothing; the size change marks a later
        // packet.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 90, 100);
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(surface, 641, 480);
        // Requiring line + 1 means the line right after the cleared cancel already has the new
        // width, with the position untouched by the second pointer.
        assertEquals(line + 1, await(line, "width 641 height 480 touch 70 80 down 0 up 0"));
    }

    @Test
    public void pauseAndResumeEachSendOneFocusFlag() throws Exception {
        showSurface(640, 480);
        // Both flags are 0 once the loop is sending packets.
        int line = await(0, "lostFocus 0 gainedFocus 0");
        controller.pause();
        line = await(line, "lostFocus 1 gainedFocus 0");
        // Pausing raises lostFocus for one packet; the following line clears it.
        line = await(line + 1, "lostFocus 0 gainedFocus 0");
        controller.resume();
        line = await(line, "lostFocus 0 gainedFocus 1");
        await(line + 1, "lostFocus 0 gainedFocus 0");
    }

    @Test
    public void sizeChangeSendsTheNewSizeAndSetsTheViewport() throws Exception {
        showSurface(640, 480);
        int line = await(0, "width 640 height 480");
        view.getSurfaceTextureListener().onSurfaceTextureSizeChanged(surface, 800, 600);
        await(line, "updateFunction: 20 bytes, width 800 height 600 ");
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // The viewport is polled apart from the log, and the shadow records it only on a thread
        // with a current context.
        while (!"0 0 800 600".equals(ShadowViewportGLES20.viewport)) {
            assertTrue("viewport " + ShadowViewportGLES20.viewport, System.nanoTime() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void destroyedSurfaceStopsThePacketsAndReleasesTheContext() throws Exception {
        showSurface(640, 480);
        await(0, "width 640 height 480");
        surfaceShown = false;
        assertTrue(view.getSurfaceTextureListener().onSurfaceTextureDestroyed(surface));
        // Checked right after destroy returns, so the context must be released by then on every
        // thread.
        assertTrue("context still current on " + ShadowCurrentEGL14.current.keySet(), ShadowCurrentEGL14.current.isEmpty());
        // The line count taken now must not grow, since a touch reaching a running loop would add
        // a line.
        int lines = logLines().size();
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        // Fifteen frames' time, in which a running loop would report the touch.
        Thread.sleep(250);
        assertEquals(lines, logLines().size());
    }
}
