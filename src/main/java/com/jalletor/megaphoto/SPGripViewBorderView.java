/*
 * A transparent view that draws a thin gray rectangle outline inset 5 pixels from each edge, and
 * measures to 48 by 48 pixels when the parent leaves the size open.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SPGripViewBorderView extends View {

    private static final float DEFAULT_MIN_WIDTH  = 48;
    private static final float DEFAULT_MIN_HEIGHT = 48;

    private static final float GLOBAL_INSET = 5.0f;
    private static final float INTERACTIVE_BORDER_SIZE = 10.0f;

    /**
     * Field initializers run after the View constructor, so getContext() is already set when
     * initPaint reads the display density.
     */
    private final Paint borderPaint = initPaint();

    public SPGripViewBorderView(final Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public SPGripViewBorderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public SPGripViewBorderView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.TRANSPARENT);
    }

    private Paint initPaint() {
        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // A stroke width equal to the density is one density-independent pixel wide; on a
        // density-3 screen, for example, it is 3 pixels.
        paint.setStrokeWidth(getContext().getResources().getDisplayMetrics().density);
        paint.setColor(Color.GRAY);
        paint.setAntiAlias(true);
        return paint;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The inset is in raw pixels and is not scaled by density.
        final RectF boundingBox = new RectF(GLOBAL_INSET + 0, GLOBAL_INSET + 0, getWidth() - GLOBAL_INSET, getHeight() - GLOBAL_INSET);
        canvas.drawRect(boundingBox, borderPaint);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int minWidth = (int) DEFAULT_MIN_WIDTH;
        final int minHeight = (int) DEFAULT_MIN_HEIGHT;
        // resolveSize gives 48 for an unspecified spec, the smaller of 48 and the limit for
        // at-most, and the exact size for exactly; taking the max with the suggested minimum can
        // still exceed an exact spec.
        final int measuredWidth = resolveSize(minWidth, widthMeasureSpec);
        final int measuredHeight = resolveSize(minHeight, heightMeasureSpec);

        final int width = Math.max(measuredWidth, getSuggestedMinimumWidth());
        final int height = Math.max(measuredHeight, getSuggestedMinimumHeight());
        setMeasuredDimension(width, height);
    }
}
