/*
 * Shows a bitmap scaled to fit the view and centred. updateFit computes the scale and offsets
 * whenever the bitmap or the view size changes. Touches are mapped back through the same scale and
 * offsets into bitmap pixels. There a round 40-pixel stroke with the CLEAR mode makes them
 * transparent. The changes are written into the caller's bitmap itself.
 */
package com.vallenia.photomontage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a bitmap fitted and centred; touch strokes clear the pixels they pass over to transparent.
 */
public class EraseView extends View {

    private static final float STROKE_WIDTH = 40f;

    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float scale = 1f;
    private float offsetX = 0f;
    private float offsetY = 0f;
    private float lastX;
    private float lastY;

    public EraseView(Context context) {
        this(context, null);
    }

    public EraseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeWidth(STROKE_WIDTH);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        // CLEAR sets every pixel the stroke covers to fully transparent, instead of painting a
        // colour.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /** The bitmap must be mutable; strokes are drawn straight onto it. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        bitmapCanvas = bitmap != null ? new Canvas(bitmap) : null;
        updateFit();
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateFit();
    }

    private void updateFit() {
        // Waits until both the bitmap and a non-zero view size exist. onSizeChanged repeats the
        // calculation once layout gives the view a size.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Fits the whole bitmap inside the view. For example, a 1000x1000 view and a 500x250
        // bitmap give scale min(2, 4) = 2, offsetX 0 and offsetY 250.
        scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        offsetX = (getWidth() - bitmap.getWidth() * scale) / 2f;
        offsetY = (getHeight() - bitmap.getHeight() * scale) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap the touch is not consumed, so it can pass to views beneath.
        if (bitmapCanvas == null) {
            return false;
        }
        // Inverts the fit: subtract the offset, then divide by the scale. For example, a touch at
        // view point (500, 300) with offsetY 250 and scale 2 erases bitmap point (250, 25).
        float x = (event.getX() - offsetX) / scale;
        float y = (event.getY() - offsetY) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                // Erases a dot on the first touch, so a tap with no movement still clears
                // something.
                bitmapCanvas.drawPoint(x, y, erasePaint);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Replays the batched intermediate points, so fast strokes stay continuous instead
                // of becoming straight chords.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    eraseTo((event.getHistoricalX(i) - offsetX) / scale, (event.getHistoricalY(i) - offsetY) / scale);
                }
                eraseTo(x, y);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * Draws a segment from the previous point and makes the new point the start of the next
     * segment.
     */
    private void eraseTo(float x, float y) {
        Path path = new Path();
        path.moveTo(lastX, lastY);
        path.lineTo(x, y);
        bitmapCanvas.drawPath(path, erasePaint);
        lastX = x;
        lastY = y;
    }
}
