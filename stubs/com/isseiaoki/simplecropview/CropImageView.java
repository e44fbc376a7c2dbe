// Stand-in written for this project; replaces the outside library com.isseiaoki.simplecropview.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.LoadCallback;

import java.io.InputStream;

/**
 * Shows a picture fitted in the view with a free-form crop frame that can be resized by its
 * corner handles or moved, and returns the framed part in picture pixels.
 * The frame is kept in picture coordinates.
 */
public class CropImageView extends ImageView {

    /**
     * Only FREE exists here, while the library also has fixed-ratio, square and circle modes. The
     * mode passed to setCropMode is stored but never read, so the frame stays free.
     */
    public enum CropMode { FREE }

    /**
     * The library's ShowMode also has NOT_SHOW, which this stub lacks.
     */
    public enum ShowMode { SHOW_ALWAYS, SHOW_ON_TOUCH }

    public enum RotateDegrees {
        /**
         * Only quarter turns either way; the library also has 180 and 270 degree values in both
         * directions.
         */
        ROTATE_90D(90), ROTATE_M90D(-90);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final int NONE = 0, LEFT_TOP = 1, RIGHT_TOP = 2, LEFT_BOTTOM = 3, RIGHT_BOTTOM = 4, MOVE = 5;
    private static final float MIN_FRAME_PX = 16f;

    private volatile Bitmap bitmap;
    private final RectF frame = new RectF();
    private final RectF startFrame = new RectF();
    private CropMode cropMode = CropMode.FREE;
    private ShowMode handleShowMode = ShowMode.SHOW_ALWAYS;
    private ShowMode guideShowMode = ShowMode.SHOW_ON_TOUCH;

    private float scale = 1f, offsetX, offsetY;
    private final Matrix drawMatrix = new Matrix();
    private int touchArea = NONE;
    private float downX, downY;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint overlayPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        overlayPaint.setColor(0xAA000000);
        overlayPaint.setStyle(Paint.Style.FILL);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        guidePaint.setColor(0xAAFFFFFF);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(1 * density);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        invalidate();
    }

    public void setHandleShowMode(ShowMode mode) {
        handleShowMode = mode;
        invalidate();
    }

    public void setGuideShowMode(ShowMode mode) {
        guideShowMode = mode;
        invalidate();
    }

    /** Decodes the picture on the calling thread and reports the result to the callback. */
    public void startLoad(Uri uri, LoadCallback callback) {
        // onSuccess or onError therefore runs before startLoad returns, whereas the library loads
        // in the background and calls back later.
        Bitmap decoded = null;
        InputStream in = null;
        try {
            in = getContext().getContentResolver().openInputStream(uri);
            decoded = BitmapFactory.decodeStream(in);
        } catch (Exception | OutOfMemoryError e) {
            decoded = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        if (decoded == null) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        setBitmap(decoded);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void rotateImage(RotateDegrees degrees) {
        Bitmap current = bitmap;
        if (current == null) {
            return;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees.getValue());
        setBitmap(Bitmap.createBitmap(current, 0, 0, current.getWidth(), current.getHeight(), m, true));
    }

    /** The part of the picture inside the frame, in picture pixels; null when nothing is loaded. */
    public Bitmap getCroppedBitmap() {
        Bitmap current;
        RectF f;
        synchronized (frame) {
            current = bitmap;
            f = new RectF(frame);
        }
        if (current == null) {
            return null;
        }
        int bw = current.getWidth();
        int bh = current.getHeight();
        int left = clamp(Math.round(f.left), 0, bw - 1);
        int top = clamp(Math.round(f.top), 0, bh - 1);
        int right = clamp(Math.round(f.right), left + 1, bw);
        int bottom = clamp(Math.round(f.bottom), top + 1, bh);
        return Bitmap.createBitmap(current, left, top, right - left, bottom - top);
    }

    private void setBitmap(Bitmap b) {
        synchronized (frame) {
            bitmap = b;
            frame.set(0, 0, b.getWidth(), b.getHeight());
        }
        touchArea = NONE;
        invalidate();
    }

    private void updateLayout() {
        Bitmap b = bitmap;
        if (b == null) {
            return;
        }
        float availW = getWidth() - getPaddingLeft() - getPaddingRight();
        float availH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (availW <= 0 || availH <= 0) {
            scale = 1f;
            offsetX = getPaddingLeft();
            offsetY = getPaddingTop();
        } else {
            scale = Math.min(availW / b.getWidth(), availH / b.getHeight());
            offsetX = getPaddingLeft() + (availW - b.getWidth() * scale) / 2f;
            offsetY = getPaddingTop() + (availH - b.getHeight() * scale) / 2f;
        }
        drawMatrix.setScale(scale, scale);
        drawMatrix.postTranslate(offsetX, offsetY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap b = bitmap;
        if (b == null) {
            return;
        }
        updateLayout();
        canvas.drawBitmap(b, drawMatrix, bitmapPaint);

        float imgLeft = offsetX, imgTop = offsetY;
        float imgRight = offsetX + b.getWidth() * scale, imgBottom = offsetY + b.getHeight() * scale;
        float l = toViewX(frame.left), t = toViewY(frame.top), r = toViewX(frame.right), btm = toViewY(frame.bottom);

        canvas.drawRect(imgLeft, imgTop, imgRight, t, overlayPaint);
        canvas.drawRect(imgLeft, btm, imgRight, imgBottom, overlayPaint);
        canvas.drawRect(imgLeft, t, l, btm, overlayPaint);
        canvas.drawRect(r, t, imgRight, btm, overlayPaint);
        canvas.drawRect(l, t, r, btm, framePaint);

        boolean touching = touchArea != NONE;
        if (guideShowMode == ShowMode.SHOW_ALWAYS || touching) {
            float w3 = (r - l) / 3f, h3 = (btm - t) / 3f;
            for (int i = 1; i <= 2; i++) {
                canvas.drawLine(l + w3 * i, t, l + w3 * i, btm, guidePaint);
                canvas.drawLine(l, t + h3 * i, r, t + h3 * i, guidePaint);
            }
        }
        if (handleShowMode == ShowMode.SHOW_ALWAYS || touching) {
            float radius = 7 * density;
            canvas.drawCircle(l, t, radius, handlePaint);
            canvas.drawCircle(r, t, radius, handlePaint);
            canvas.drawCircle(l, btm, radius, handlePaint);
            canvas.drawCircle(r, btm, radius, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !isEnabled()) {
            return false;
        }
        updateLayout();
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchArea = findTouchArea(x, y);
                if (touchArea == NONE) {
                    return false;
                }
                downX = toPictureX(x);
                downY = toPictureY(y);
                startFrame.set(frame);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (touchArea != NONE) {
                    moveFrame(toPictureX(x) - downX, toPictureY(y) - downY);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchArea = NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private int findTouchArea(float x, float y) {
        float reach = 24 * density;
        float l = toViewX(frame.left), t = toViewY(frame.top), r = toViewX(frame.right), b = toViewY(frame.bottom);
        if (near(x, y, l, t, reach)) {
            return LEFT_TOP;
        }
        if (near(x, y, r, t, reach)) {
            return RIGHT_TOP;
        }
        if (near(x, y, l, b, reach)) {
            return LEFT_BOTTOM;
        }
        if (near(x, y, r, b, reach)) {
            return RIGHT_BOTTOM;
        }
        if (x >= l && x <= r && y >= t && y <= b) {
            return MOVE;
        }
        return NONE;
    }

    private void moveFrame(float dx, float dy) {
        Bitmap b = bitmap;
        float bw = b.getWidth(), bh = b.getHeight();
        float minW = Math.min(MIN_FRAME_PX / scale, bw);
        float minH = Math.min(MIN_FRAME_PX / scale, bh);
        RectF s = startFrame;
        float left = s.left, top = s.top, right = s.right, bottom = s.bottom;
        switch (touchArea) {
            case MOVE:
                dx = clamp(dx, -s.left, bw - s.right);
                dy = clamp(dy, -s.top, bh - s.bottom);
                left += dx;
                right += dx;
                top += dy;
                bottom += dy;
                break;
            case LEFT_TOP:
                left = clamp(s.left + dx, 0, s.right - minW);
                top = clamp(s.top + dy, 0, s.bottom - minH);
                break;
            case RIGHT_TOP:
                right = clamp(s.right + dx, s.left + minW, bw);
                top = clamp(s.top + dy, 0, s.bottom - minH);
                break;
            case LEFT_BOTTOM:
                left = clamp(s.left + dx, 0, s.right - minW);
                bottom = clamp(s.bottom + dy, s.top + minH, bh);
                break;
            case RIGHT_BOTTOM:
                right = clamp(s.right + dx, s.left + minW, bw);
                bottom = clamp(s.bottom + dy, s.top + minH, bh);
                break;
            default:
                return;
        }
        synchronized (frame) {
            frame.set(left, top, right, bottom);
        }
    }

    private static boolean near(float x, float y, float px, float py, float reach) {
        float dx = x - px, dy = y - py;
        return dx * dx + dy * dy <= reach * reach;
    }

    private float toViewX(float px) {
        return offsetX + px * scale;
    }

    private float toViewY(float py) {
        return offsetY + py * scale;
    }

    private float toPictureX(float vx) {
        return (vx - offsetX) / scale;
    }

    private float toPictureY(float vy) {
        return (vy - offsetY) / scale;
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
