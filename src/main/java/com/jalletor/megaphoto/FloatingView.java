/*
 * A bar view whose hide request only toggles visibility. INVISIBLE keeps its layout space, and the
 * animated flag is ignored.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FloatingView extends BaseBarView {
    public FloatingView(Context context) {
        super(context);
    }
    
    void setHidden(boolean h, boolean animated) {
	setVisibility((h) ? View.INVISIBLE : View.VISIBLE);
    }

    public FloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
