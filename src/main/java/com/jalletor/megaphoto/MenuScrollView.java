package com.jalletor.megaphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller of the preview menu; tells its delegate when it scrolls and hands the
 * delegate on to its content child, which forwards the touches.
 */
public class MenuScrollView extends HorizontalScrollView {

    MenuScrollViewDelegate delegate;

    public MenuScrollView(Context context) {
        super(context);
    }
    public MenuScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MenuScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only a child added before this call gets the delegate.
     */
    public void setDelegate(MenuScrollViewDelegate d) {
        delegate = d;
        if (getChildAt(0) instanceof MenuScrollViewChild)
            ((MenuScrollViewChild) getChildAt(0)).delegate = d;
    }

    /** the content child is as wide as its layout params say (PreviewMenu sets the strip's width) */
    @Override
    protected void measureChildWithMargins(View child, int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
        int w = child.getLayoutParams().width;
        // Negative widths are MATCH_PARENT or WRAP_CONTENT and measure the default way; otherwise
        // the child gets exactly that width, even one wider than the scroller.
        if (w < 0) {
            super.measureChildWithMargins(child, widthSpec, widthUsed, heightSpec, heightUsed);
            return;
        }
        child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom() + heightUsed, child.getLayoutParams().height));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (delegate != null)
            delegate.scrollViewDidScroll(this);
    }
}
