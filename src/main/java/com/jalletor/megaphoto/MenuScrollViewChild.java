/*
 * A plain view that passes every touch event to its delegate's scrollViewGotTouch and returns that
 * answer as whether the event was handled. With no delegate set it returns false, leaving the
 * touch unhandled.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MenuScrollViewChild extends View {

    public MenuScrollViewDelegate delegate;
    
    final String TAG = "ScrollChildView";

    public MenuScrollViewChild(Context context) {
        super(context);
    }
    public MenuScrollViewChild(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public MenuScrollViewChild(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
	if (delegate != null)
	    return delegate.scrollViewGotTouch(ev);
	else 
	    return false;
    }
}
