/*
 * Draws one bitmap through a Matrix that holds its whole placement, fitted and centred once the
 * view has a size. In edit mode it adds an outline, a delete handle on the bitmap's top-left
 * corner and a resize-rotate handle on its bottom-right, both following the matrix. A down touch
 * chooses delete, resize or drag, and moves then change the matrix until up or cancel.
 */
package com.vallenia.photomontage.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A full-size layer holding one bitmap sticker that can be moved, scaled, rotated and deleted.
 * Touches outside the sticker are not consumed, so stickers stacked below still get them.
 */
public class StickerView extends View {

    public interface OperationListener {
        void onDeleteClick();

        void onEdit(StickerView sticker);
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_RESIZE = 2;

    private Bitmap bitmap;
    private final Matrix matrix = new Matrix();
    /**
     * Whether the first fit has run for the current bitmap; once true, size changes leave the
     * user's transform alone.
     */
    private boolean placed;
    private boolean inEdit;
    private OperationListener operationListener;

    private final float cornerRadius;
    private final float minSize;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint resizePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The gesture chosen on down, kept until up or cancel. lastX and lastY serve dragging;
     * lastDistance and lastAngle serve resizing.
     */
    private int mode = MODE_NONE;
    private float lastX;
    private float lastY;
    private float lastDistance;
    private float lastAngle;

    public StickerView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        cornerRadius = 12 * density;
        minSize = 24 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.WHITE);
        deletePaint.setColor(Color.RED);
        resizePaint.setColor(Color.BLUE);
        markPaint.setColor(Color.WHITE);
        markPaint.setStrokeWidth(2 * density);
        markPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Cleared so the new bitmap is fitted afresh. Before layout the fit waits for
        // onSizeChanged.
        placed = false;
        placeBitmap(getWidth(), getHeight());
        invalidate();
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(OperationListener listener) {
        operationListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeBitmap(w, h);
    }

    private void placeBitmap(int w, int h) {
        if (placed || bitmap == null || w <= 0 || h <= 0) {
            return;
        }
        // The longest bitmap side becomes half the view's shorter side, centred. A 400x200 bitmap
        // in a 1080x1920 view scales by 1.35 to 540x270, placed at (270, 825).
        float target = Math.min(w, h) / 2f;
        float scale = target / Math.max(bitmap.getWidth(), bitmap.getHeight());
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
        placed = true;
    }

    private float[] corners() {
        // Bitmap corners in the order top-left, top-right, bottom-right, bottom-left, mapped to
        // view coordinates. Indexes 0-1 are therefore the delete handle and 4-5 the resize handle,
        // even after rotation.
        float[] points = {0, 0, bitmap.getWidth(), 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight()};
        matrix.mapPoints(points);
        return points;
    }

    private float[] centre() {
        float[] point = {bitmap.getWidth() / 2f, bitmap.getHeight() / 2f};
        matrix.mapPoints(point);
        return point;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || !placed) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        if (inEdit) {
            float[] c = corners();
            for (int i = 0; i < 4; i++) {
                int next = (i + 1) % 4;
                canvas.drawLine(c[i * 2], c[i * 2 + 1], c[next * 2], c[next * 2 + 1], borderPaint);
            }
            // Half-length of the glyph strokes: a cross on the delete handle, and a diagonal with
            // an arrowhead on the resize handle.
            float mark = cornerRadius * 0.45f;
            canvas.drawCircle(c[0], c[1], cornerRadius, deletePaint);
            canvas.drawLine(c[0] - mark, c[1] - mark, c[0] + mark, c[1] + mark, markPaint);
            canvas.drawLine(c[0] - mark, c[1] + mark, c[0] + mark, c[1] - mark, markPaint);
            canvas.drawCircle(c[4], c[5], cornerRadius, resizePaint);
            canvas.drawLine(c[4] - mark, c[5] - mark, c[4] + mark, c[5] + mark, markPaint);
            canvas.drawLine(c[4] + mark, c[5] + mark, c[4], c[5] + mark, markPaint);
            canvas.drawLine(c[4] + mark, c[5] + mark, c[4] + mark, c[5], markPaint);
        }
    }

    private boolean nearPoint(float x, float y, float px, float py) {
        // Handles respond within 1.5 radii, 36px at display density 2.
        float reach = cornerRadius * 1.5f;
        float dx = x - px;
        float dy = y - py;
        return dx * dx + dy * dy <= reach * reach;
    }

    private boolean insideSticker(float x, float y) {
        Matrix inverse = new Matrix();
        // If the matrix cannot be inverted, the touch is treated as outside.
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        // Maps the touch back into bitmap pixels, so rotation and scale need no special case.
        inverse.mapPoints(point);
        return point[0] >= 0 && point[1] >= 0 && point[0] <= bitmap.getWidth() && point[1] <= bitmap.getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !placed) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float[] c = corners();
                // Handles respond only in edit mode, and delete is checked before resize.
                if (inEdit && nearPoint(x, y, c[0], c[1])) {
                    mode = MODE_NONE;
                    if (operationListener != null) {
                        operationListener.onDeleteClick();
                    }
                    return true;
                }
                if (inEdit && nearPoint(x, y, c[4], c[5])) {
                    float[] centre = centre();
                    mode = MODE_RESIZE;
                    lastDistance = distance(centre, x, y);
                    lastAngle = angle(centre, x, y);
                    return true;
                }
                if (insideSticker(x, y)) {
                    // A sticker not in edit reports itself, then drags within the same gesture.
                    if (!inEdit && operationListener != null) {
                        operationListener.onEdit(this);
                    }
                    mode = MODE_DRAG;
                    lastX = x;
                    lastY = y;
                    return true;
                }
                mode = MODE_NONE;
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    matrix.postTranslate(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                    invalidate();
                } else if (mode == MODE_RESIZE) {
                    float[] centre = centre();
                    float distance = distance(centre, x, y);
                    float angle = angle(centre, x, y);
                    // Scaling is skipped when either distance is 0, which would divide by zero or
                    // collapse the sticker.
                    if (lastDistance > 0 && distance > 0) {
                        float scale = distance / lastDistance;
                        float[] c = corners();
                        float width = (float) Math.hypot(c[2] - c[0], c[3] - c[1]);
                        float height = (float) Math.hypot(c[6] - c[0], c[7] - c[1]);
                        // Growing always passes, but shrinking must keep the shorter edge at least
                        // minSize. With minSize 48px, a 50px side scaled by 0.9 gives 45 and is
                        // refused.
                        if (scale >= 1 || Math.min(width, height) * scale >= minSize) {
                            // Scaling and rotating about the centre keep that centre fixed on
                            // screen.
                            matrix.postScale(scale, scale, centre[0], centre[1]);
                        }
                    }
                    // Rotation still applies when scaling is refused. atan2 wraps at 180 degrees,
                    // so a move from 179 to -179 rotates by -358, which looks the same as +2.
                    matrix.postRotate(angle - lastAngle, centre[0], centre[1]);
                    // Updated even when a shrink was refused, so each move compares with the
                    // previous finger position.
                    lastDistance = distance;
                    lastAngle = angle;
                    invalidate();
                }
                return mode != MODE_NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean handled = mode != MODE_NONE;
                mode = MODE_NONE;
                return handled;
            default:
                // Other actions, such as extra pointers, are consumed only while a gesture is
                // active.
                return mode != MODE_NONE;
        }
    }

    private static float distance(float[] centre, float x, float y) {
        return (float) Math.hypot(x - centre[0], y - centre[1]);
    }

    private static float angle(float[] centre, float x, float y) {
        return (float) Math.toDegrees(Math.atan2(y - centre[1], x - centre[0]));
    }
}
