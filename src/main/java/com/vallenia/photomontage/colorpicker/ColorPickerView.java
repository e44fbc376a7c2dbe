/*
 * Draws a square colour wheel of dots: a white centre dot plus rings whose dots step through hue
 * around the circle and gain saturation outward. Positions, radii and colours live in parallel
 * arrays that are rebuilt whenever the size or density changes, and each rebuild reselects the dot
 * nearest the current colour. A touch picks the nearest dot within reach, stores its colour and
 * notifies the listener.
 */
package com.vallenia.photomontage.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Colour wheel in "flower" style: rings of dots with hue around the circle and saturation growing
 * outward from a white centre. Tapping a dot selects its colour.
 */
public class ColorPickerView extends View {

    public enum PickerStyle {
        FLOWER
    }

    private static final int DEFAULT_SIZE_DP = 260;

    /**
     * Number of rings, counting the centre as ring 0; setDensity keeps it at 2 or more.
     */
    private int density = 12;
    private PickerStyle style = PickerStyle.FLOWER;
    private int selectedColor = Color.WHITE;
    private int selectedIndex = -1;
    private ColorChangeListener colorChangeListener;

    private float[] dotX = new float[0];
    private float[] dotY = new float[0];
    private float[] dotRadius = new float[0];
    private int[] dotColor = new int[0];

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context) {
        super(context);
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        selectionPaint.setColor(Color.DKGRAY);
    }

    public void setInitialColor(int color) {
        // The exact colour is stored, not snapped to a dot, so getSelectedColor returns it
        // unchanged until a dot is tapped.
        selectedColor = color;
        selectNearestDot();
        invalidate();
    }

    public void setDensity(int density) {
        // A floor of 2 keeps density - 1 above zero in the saturation fraction. Before layout the
        // width is 0 and buildDots returns early, leaving the rebuild to onSizeChanged.
        this.density = Math.max(2, density);
        buildDots(getWidth(), getHeight());
        invalidate();
    }

    public void setStyle(PickerStyle style) {
        this.style = style;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setOnColorChangeListener(ColorChangeListener listener) {
        colorChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view asks for 260dp, fitted to the specs and then squared to the smaller side. At
        // display density 3.0 that is 780px, so a 700px width limit gives a 700x700 view.
        int defaultSize = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        buildDots(w, h);
    }

    private void buildDots(int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        float cx = w / 2f;
        float cy = h / 2f;
        // Ring spacing splits the half-side into density bands; for example, a 600px view at
        // density 12 gives 25px.
        float step = Math.min(w, h) / 2f / density;
        // Counts the centre plus rings 1 to density - 1 to size the arrays; density 12 gives 1 +
        // 449 = 450 dots.
        int total = 1;
        for (int ring = 1; ring < density; ring++) {
            total += dotsInRing(ring);
        }
        dotX = new float[total];
        dotY = new float[total];
        dotRadius = new float[total];
        dotColor = new int[total];

        dotX[0] = cx;
        dotY[0] = cy;
        dotRadius[0] = step * 0.25f;
        dotColor[0] = Color.WHITE;
        int index = 1;
        float[] hsv = new float[3];
        for (int ring = 1; ring < density; ring++) {
            // Saturation runs from just above 0 next to the centre to exactly 1 on the outer ring;
            // for example, ring 1 of 11 gives about 0.09.
            float fraction = ring / (float) (density - 1);
            // Each ring sits in the middle of its band. At step 25 the outer ring 11 lies at
            // 287.5px with dot radius 11.25px, so it ends inside the 300px half-side.
            float ringRadius = (ring + 0.5f) * step;
            int count = dotsInRing(ring);
            for (int i = 0; i < count; i++) {
                double angle = 2 * Math.PI * i / count;
                dotX[index] = cx + (float) (Math.cos(angle) * ringRadius);
                dotY[index] = cy + (float) (Math.sin(angle) * ringRadius);
                dotRadius[index] = step * (0.25f + 0.2f * fraction);
                // Hue is the dot's angle in degrees: 0 at the right, increasing clockwise on
                // screen because y grows downward.
                hsv[0] = (float) Math.toDegrees(angle);
                hsv[1] = fraction;
                hsv[2] = 1f;
                dotColor[index] = Color.HSVToColor(hsv);
                index++;
            }
        }
        selectNearestDot();
    }

    private int dotsInRing(int ring) {
        // Roughly one dot per step-length of circumference; ring 1 gives round(9.42) = 9 and ring
        // 2 gives 16.
        return Math.max(6, (int) Math.round(2 * Math.PI * (ring + 0.5f)));
    }

    private void selectNearestDot() {
        int best = -1;
        // Nearest dot by squared RGB distance. Ties keep the lower index, so pure white picks the
        // centre dot at distance 0.
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < dotColor.length; i++) {
            long dr = Color.red(dotColor[i]) - Color.red(selectedColor);
            long dg = Color.green(dotColor[i]) - Color.green(selectedColor);
            long db = Color.blue(dotColor[i]) - Color.blue(selectedColor);
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        selectedIndex = best;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < dotColor.length; i++) {
            dotPaint.setColor(dotColor[i]);
            canvas.drawCircle(dotX[i], dotY[i], dotRadius[i], dotPaint);
        }
        if (selectedIndex >= 0 && selectedIndex < dotColor.length) {
            // The outline sits one stroke width outside the dot so it does not cover the dot.
            canvas.drawCircle(dotX[selectedIndex], dotY[selectedIndex],
                    dotRadius[selectedIndex] + selectionPaint.getStrokeWidth(), selectionPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            int index = dotAt(event.getX(), event.getY());
            // Only a change of dot redraws and notifies, so dragging within one dot reports it
            // once.
            if (index >= 0 && index != selectedIndex) {
                selectedIndex = index;
                selectedColor = dotColor[index];
                invalidate();
                if (colorChangeListener != null) {
                    colorChangeListener.onColorChanged(selectedColor);
                }
            }
            // Down, move and up are consumed even when they miss the dots, so the whole gesture
            // stays with this view.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private int dotAt(float x, float y) {
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < dotColor.length; i++) {
            float dx = dotX[i] - x;
            float dy = dotY[i] - y;
            float distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        if (best >= 0) {
            // A touch counts only within 2.5 radii of the nearest centre; for example, a 10px dot
            // reaches 25px, and anything farther returns -1.
            float reach = dotRadius[best] * 2.5f;
            if (bestDistance > reach * reach) {
                return -1;
            }
        }
        return best;
    }
}
