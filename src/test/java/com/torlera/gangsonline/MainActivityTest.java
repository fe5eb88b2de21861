/*
 * Runs MainActivity under Robolectric and checks three things: it hands itself to PlatformSupport,
 * sprite loading works, and each touch phase reaches mTouches in dispatch order with the right
 * points. The touch helper builds events with one pointer per x,y pair, with pointer ids counting
 * up from 0.
 */
package com.torlera.gangsonline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** A touch event with one pointer for each x,y pair. */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        // The pointer count and the per-pointer arrays come from the pairs. Any pointer index the
        // caller shifted into action is kept, and the pointer-up case relies on that.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static void assertTouch(TouthAction phase, int[] points, TouchItem item) {
        assertEquals(phase.ordinal(), item.type);
        assertArrayEquals(points, item.points);
    }

    @Test
    public void startsPlatformSupportAndQueuesTouches() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(activity, activity.mPlatformSupport.mContext);
        int[] sprite = activity.mPlatformSupport.loadSprite(0, "sprite.png");
        // sprite.png is 16 by 8 pixels, so the last two entries are the image size and the first
        // must be a positive handle.
        assertTrue(sprite[0] > 0);
        assertEquals(16, sprite[1]);
        assertEquals(8, sprite[2]);

        // The int cast truncates, so 5.7 is queued as 5.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5.7f, 6f));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10f, 20f, 30f, 40f));
        // Index 1 in the action bits makes getActionIndex return 1, so only the second pointer,
        // 31,41, is queued.
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP
                | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10f, 20f, 31f, 41f));
        activity.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 10f, 20f));

        assertTouch(TouthAction.phaseBegan, new int[] {5, 6}, activity.mTouches.poll());
        assertTouch(TouthAction.phaseMoved, new int[] {10, 20, 30, 40}, activity.mTouches.poll());
        assertTouch(TouthAction.phaseEnded, new int[] {31, 41}, activity.mTouches.poll());
        assertTouch(TouthAction.phaseCanceled, new int[] {10, 20}, activity.mTouches.poll());
        // Exactly four items, one per event.
        assertNull(activity.mTouches.poll());
    }
}
