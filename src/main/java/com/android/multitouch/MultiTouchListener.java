/*
 * Moves, scales and rotates the view it is attached to. Every event goes first to the optional
 * callback, then through a small state machine. The state machine switches between dragging with
 * one finger and pinching with two. At the start of a pinch it captures the starting spacing,
 * scale, angle and rotation, so each move is applied relative to that snapshot.
 */
package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves a view with one finger and scales and rotates it with two, reporting each event to a
 * callback.
 */
public class MultiTouchListener implements View.OnTouchListener {

    /**
     * Scale limits for a pinch. For example, a pinch that would reach 10x stops at 5x, and one
     * that would reach 0.1x stops at 0.3x.
     */
    private static final float MIN_SCALE = 0.3f;
    private static final float MAX_SCALE = 5f;

    private final OnTouchCallback callback;

    /**
     * True while one finger is moving the view. lastRawX and lastRawY hold that finger's previous
     * screen position.
     */
    private boolean dragging;
    private float lastRawX;
    private float lastRawY;
    private boolean pinching;
    private float startSpacing;
    private float startScale;
    private float startAngle;
    private float startRotation;

    public MultiTouchListener(OnTouchCallback callback) {
        this.callback = callback;
    }

    /**
     * Always returns true, so the view consumes the whole gesture and keeps receiving MOVE and UP
     * events.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (callback != null) {
            callback.onTouchEvent(v, event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                pinching = false;
                // Raw coordinates are screen positions, so they do not shift as the view's own
                // translation changes during the drag.
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    dragging = false;
                    pinching = true;
                    // The pinch starts from the view's current scale and rotation, so it continues
                    // from any earlier pinch instead of jumping back.
                    startSpacing = spacing(v, event);
                    startScale = v.getScaleX();
                    startAngle = angle(v, event);
                    startRotation = v.getRotation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinching && event.getPointerCount() >= 2) {
                    float spacing = spacing(v, event);
                    if (startSpacing > 0 && spacing > 0) {
                        // The new scale is the starting scale times the spacing ratio, clamped.
                        // For example, startScale 1, startSpacing 200 and spacing 300 give a scale
                        // of 1.5.
                        float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, startScale * spacing / startSpacing));
                        v.setScaleX(scale);
                        v.setScaleY(scale);
                    }
                    // Rotation changes by how far the finger line has turned since the pinch
                    // began.
                    v.setRotation(startRotation + angle(v, event) - startAngle);
                } else if (event.getPointerCount() == 1) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    // The first single-finger move after a pinch only records the position without
                    // moving the view, because POINTER_UP cleared dragging; this avoids a jump.
                    if (dragging) {
                        v.setTranslationX(v.getTranslationX() + rawX - lastRawX);
                        v.setTranslationY(v.getTranslationY() + rawY - lastRawY);
                    }
                    dragging = true;
                    lastRawX = rawX;
                    lastRawY = rawY;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The count still includes the finger being lifted. A value of at most 2 means at
                // most one finger remains, so the pinch ends here.
                if (event.getPointerCount() <= 2) {
                    pinching = false;
                    dragging = false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                pinching = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** Distance between the first two fingers on screen. */
    private static float spacing(View v, MotionEvent event) {
        // getX and getY are in the view's own coordinates, which undo its scale. Multiplying by
        // scaleX turns the distance back into screen pixels, so it stays comparable as the scale
        // changes.
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.hypot(dx, dy) * v.getScaleX();
    }

    /** Screen angle of the line through the first two fingers, in degrees. */
    private static float angle(View v, MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        // Adding the view's rotation converts the angle from the rotated local frame to a screen
        // angle.
        return (float) Math.toDegrees(Math.atan2(dy, dx)) + v.getRotation();
    }
}
