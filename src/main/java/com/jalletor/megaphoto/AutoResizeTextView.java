/*
 * Shrinks the view's text one pixel at a time from maxTextSize until a StaticLayout of it, wrapped
 * to the inner width, is no taller than the inner height, or until MIN_TEXT_SIZE is reached. Any
 * change of text or view size runs the fit again. maxTextSize is captured from whatever text size
 * is set when a constructor finishes.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text, from maxTextSize (pixels) down, until the wrapped text fits its
 * bounds.
 */
public class AutoResizeTextView extends TextView {

    static final float MIN_TEXT_SIZE = 8;
    /**
     * Start size in pixels for every fit. While it is zero or less, resizeText does nothing.
     */
    public float maxTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }
    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }
    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText();
    }

    void resizeText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Called from the TextView constructor too, before this class is set up or laid out.
        if (width <= 0 || height <= 0 || maxTextSize <= 0)
            return;
        CharSequence text = getText();
        // A copy, so trial sizes never touch the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        // With maxTextSize 20 and a text that first fits at 15, sizes 20 down to 15 are tried and
        // the loop stops at 15. A start of 20.5 that never fits steps down to 7.5 and leaves the
        // loop, and the Math.max below then gives 8.
        while (size > MIN_TEXT_SIZE) {
            paint.setTextSize(size);
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                    .build();
            if (layout.getHeight() <= height)
                break;
            size -= 1;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, MIN_TEXT_SIZE));
    }
}
