package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Receives every touch event handled by a {@link MultiTouchListener}.
 */
public interface OnTouchCallback {
    /**
     * Called before the listener moves, scales or rotates the view.
     */
    void onTouchEvent(View v, MotionEvent event);
}
