package com.dorleRel.AndroidShim;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public class MainActivity extends Activity {

    private static native void mainFunction();

    private static native void updateFunction(byte[] data);

    private static native void setAssetManager(AssetManager assetManager, String filesDir);

    /**
     * The static fields are written by UI-thread callbacks and read on the render thread each
     * frame. A one-shot flag is cleared only if it was packed set, so an event that arrives
     * between the pack and the clear goes in the next packet.
     */
    class GameRenderer {
        private static final String TAG = "GameTiming";
        private static int frameCount = 0;

        // Static variables for touch and window data
        static volatile float touchX = 0.0f;
        static volatile float touchY = 0.0f;
        static volatile boolean touchJustDown = false;
        static volatile boolean touchJustUp = false;
        static volatile boolean justLostFocus = false;
        static volatile boolean justGainedFocus = false;
        static volatile int width = 0;
        static volatile int height = 0;

        // Timing variables
        private long lastFrameStart = 0;

        public void renderFrame() {
            long calcStart = System.nanoTime();
            long calcEnd = System.nanoTime();

            // The packet is 20 bytes: width and height as ints, touchX and touchY as floats, then
            // four flag bytes that are each 0 or 1. The first flag push outgrows the 16-byte start
            // and triggers a resize.
            ByteArrayBuilder packet = new ByteArrayBuilder(16);
            packet.pushInt(width);
            packet.pushInt(height);
            packet.pushFloat(touchX);
            packet.pushFloat(touchY);
            boolean down = touchJustDown, up = touchJustUp, lost = justLostFocus, gained = justGainedFocus;
            packet.pushByte((byte) (down ? 1 : 0));
            packet.pushByte((byte) (up ? 1 : 0));
            packet.pushByte((byte) (lost ? 1 : 0));
            packet.pushByte((byte) (gained ? 1 : 0));
            // Reset the packed one-shot flags so each event is reported only once
            if (down) touchJustDown = false;
            if (up) touchJustUp = false;
            if (lost) justLostFocus = false;
            if (gained) justGainedFocus = false;

            updateFunction(packet.toByteArray());
        }
    }

    private ViewImpl view;

    @Override
    protected void onPause() {
        // Reported to native code in the next frame's packet.
        GameRenderer.justLostFocus = true;

        super.onPause();
    }

    @Override
    protected void onResume() {
        GameRenderer.justGainedFocus = true;

        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must load before any native method runs, including setAssetManager below and
        // mainFunction on the render thread.
        System.loadLibrary("CppTestLib");

        // Create the custom view
        view = new ViewImpl(this);
        setContentView(view);

        // Hide the Action Bar and the System UI
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }


        // Use WindowInsetsController for modern devices (Android 11+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController insetsController = view.getWindowInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.systemBars());
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }

        } else {
            // Use deprecated APIs for older devices
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        // Pass the asset manager and files directory to native code
        setAssetManager(getAssets(), getFilesDir().getAbsolutePath());
    }


    class ViewImpl extends TextureView implements TextureView.SurfaceTextureListener {

        private EGLDisplay eglDisplay;
        private EGLContext eglContext;
        private EGLSurface eglSurface;

        private Thread renderThread;
        private volatile boolean isRunning = false;
        private volatile boolean sizeChanged = false;
        private final GameRenderer renderer;

        // Timing variables
        private int swapFrameCount = 0;
        private int swapSkipCount = 0;
        private long lastFrameTime = 0;

        public ViewImpl(Context context) {
            super(context);
            renderer = new GameRenderer();
            setSurfaceTextureListener(this);
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Set before the render thread starts so its viewport and first packet see the real
            // size.
            GameRenderer.width = width;
            GameRenderer.height = height;
            setupEGL(surface, width, height);
            startRenderThread();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            GameRenderer.width = width;
            GameRenderer.height = height;
            // The render thread holds the GL context, so it sets the viewport before its next frame.
            sizeChanged = true;
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            stopRenderThread();
            cleanupEGL();
            // Returning true lets TextureView release the SurfaceTexture; the render loop has
            // already been asked to stop.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // Called when surface is updated
        }

        private void setupEGL(SurfaceTexture surface, int width, int height) {
            // Get EGL display
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // Major version goes to version[0] and minor version to version[1].
            EGL14.eglInitialize(eglDisplay, version, 0, version, 1);

            // Configure EGL
            int[] attribList = {
                    EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_DEPTH_SIZE, 24,
                    EGL14.EGL_STENCIL_SIZE, 8,
                    EGL14.EGL_NONE
            };

            // Choose EGL config
            EGLConfig[] eglConfigs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            // Asks for at most one matching config; eglConfigs[0] is used for both the context and
            // the surface.
            EGL14.eglChooseConfig(eglDisplay, attribList, 0,
                    eglConfigs, 0, 1, numConfigs, 0);

            // Create context
            int[] contextAttribs = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                    EGL14.EGL_NONE
            };
            eglContext = EGL14.eglCreateContext(eglDisplay, eglConfigs[0],
                    EGL14.EGL_NO_CONTEXT, contextAttribs, 0);

            // Create window surface
            int[] surfaceAttribs = {EGL14.EGL_NONE};
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfigs[0],
                    surface, surfaceAttribs, 0);
        }

        private void startRenderThread() {
            // Set before start; volatile so stopRenderThread's write on the UI thread reaches the
            // loop.
            isRunning = true;
            renderThread = new Thread(() -> {

                // Raise thread priority for display work
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

                // Make the EGL context current in this thread
                EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);

                // Disable VSync for precise timing control
                EGL14.eglSwapInterval(eglDisplay, 0);

                // Set viewport
                GLES30.glViewport(0, 0, GameRenderer.width, GameRenderer.height);

                mainFunction();

                // Frame pacing: sleep, then spin-wait until the next frame time
                final long frameTimeNanos = 1000000000L / 60; // 60 FPS
                // A 2 ms margin left for spin-waiting after the coarse sleep.
                final long frameTimeJit = 2000000L;

                while (isRunning) {
                    // Wait for next frame time
                    long now = System.nanoTime();
                    // The first frame runs without waiting.
                    if (lastFrameTime != 0) {
                        long timeSinceLast = now - lastFrameTime;
                        if (timeSinceLast < frameTimeNanos) {
                            long sleepTime = frameTimeNanos - timeSinceLast;
                            if (sleepTime > frameTimeJit) { // Leave 2ms for the spin-wait
                                try {
                                    // For example, 4 ms since the last frame gives sleepTime
                                    // 12,666,666 ns. Sleep 10 ms, because integer division
                                    // truncates 10.67, then spin the rest.
                                    Thread.sleep((sleepTime - frameTimeJit) / 1_000_000);
                                } catch (InterruptedException e) {
                                    break;
                                }
                            }
                            // Spin-wait for remaining time for precision
                            long targetTime = lastFrameTime + frameTimeNanos;
                            while (System.nanoTime() < targetTime) {
                                // Busy wait
                            }
                        }
                    }

                    // Stamped at frame start, so render and swap time count against the 16.67 ms
                    // budget.
                    lastFrameTime = System.nanoTime();

                    if (sizeChanged) {
                        sizeChanged = false;
                        GLES30.glViewport(0, 0, GameRenderer.width, GameRenderer.height);
                    }

                    // Render frame
                    int error = GLES30.glGetError();
                    if (error != GLES30.GL_NO_ERROR) {
                        Log.e("OpenGL", "GL Error before renderFrame: " + error);
                    }

                    long beforeRender = System.nanoTime();
                    renderer.renderFrame();
                    long afterRender = System.nanoTime();

                    error = GLES30.glGetError();
                    if (error != GLES30.GL_NO_ERROR) {
                        Log.e("OpenGL", "GL Error after renderFrame: " + error);
                    }

                    // Swap buffers
                    long beforeSwap = System.nanoTime();
                    EGL14.eglSwapBuffers(eglDisplay, eglSurface);
                    long afterSwap = System.nanoTime();
                }

                // Release the context on the thread that holds it, so that cleanupEGL can destroy
                // it and the surface at once.
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            });
            renderThread.start();
        }

        private void stopRenderThread() {
            // The loop checks the flag only at the top of each iteration. join waits at most one
            // second.
            isRunning = false;
            if (renderThread != null) {
                try {
                    renderThread.join(1000);
                } catch (InterruptedException e) {
                    // Restores the interrupt status swallowed by the catch.
                    Thread.currentThread().interrupt();
                }
            }
        }

        private void cleanupEGL() {
            if (eglDisplay != null) {
                // The render thread has unbound them as it stopped; EGL defers destroying a
                // surface or context while it is still current.
                if (eglSurface != null) EGL14.eglDestroySurface(eglDisplay, eglSurface);
                if (eglContext != null) EGL14.eglDestroyContext(eglDisplay, eglContext);
                EGL14.eglTerminate(eglDisplay);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // The action is compared unmasked, so only these single-pointer actions update state.
            // Every event is still consumed.
            int action = event.getAction();

            if (action == MotionEvent.ACTION_MOVE) {
                GameRenderer.touchX = x;
                GameRenderer.touchY = y;
            } else if (action == MotionEvent.ACTION_DOWN) {
                GameRenderer.touchX = x;
                GameRenderer.touchY = y;
                GameRenderer.touchJustDown = true;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                GameRenderer.touchX = x;
                GameRenderer.touchY = y;
                GameRenderer.touchJustUp = true;
            }
            // Returning true keeps the following MOVE and UP events coming to this view.
            return true;
        }

    }
}
