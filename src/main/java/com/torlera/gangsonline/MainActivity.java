package com.torlera.gangsonline;

import android.app.Activity;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the app: sets up PlatformSupport for the game's engine, which runs on the GL thread of the
 * view shown here, and queues each touch for it as a TouchItem.
 */
public class MainActivity extends Activity {
    public PlatformSupport mPlatformSupport;
    /** Filled on the UI thread, read by the engine on the GL thread. */
    public ConcurrentLinkedQueue<TouchItem> mTouches = new ConcurrentLinkedQueue<TouchItem>();
    private GLSurfaceView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPlatformSupport = new PlatformSupport();
        mPlatformSupport.mContext = this;
        PlatformSupport.initFonts(getAssets());
        PlatformSupport.loadConfig(this);

        mView = new GLSurfaceView(this);
        mView.setEGLContextClientVersion(2);
        mView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                GLES20.glViewport(0, 0, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        });
        setContentView(mView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mView.onResume();
    }

    /**
     * Points are x,y pairs: of every pointer for move and cancel, of the acting pointer alone for
     * down and up.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TouthAction phase = TouthAction.phaseUndefinded;
        boolean actingPointerOnly = true;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                phase = TouthAction.phaseBegan;
                break;
            case MotionEvent.ACTION_MOVE:
                phase = TouthAction.phaseMoved;
                actingPointerOnly = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                phase = TouthAction.phaseEnded;
                break;
            case MotionEvent.ACTION_CANCEL:
                phase = TouthAction.phaseCanceled;
                actingPointerOnly = false;
                break;
        }
        int first = actingPointerOnly ? event.getActionIndex() : 0;
        int count = actingPointerOnly ? 1 : event.getPointerCount();
        int[] points = new int[count * 2];
        for (int i = 0; i < count; i++) {
            points[i * 2] = (int) event.getX(first + i);
            points[i * 2 + 1] = (int) event.getY(first + i);
        }
        mTouches.add(new TouchItem(phase.ordinal(), points));
        return true;
    }
}
