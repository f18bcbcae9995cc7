/*
 * Subclass of BaseBarView whose three constructors each forward to the matching superclass
 * constructor and then call one shared init method, so setup placed there runs however the view is
 * created.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.util.AttributeSet;

public class AttachedView extends BaseBarView {
    public AttachedView(Context context) {
        super(context);
        init(context);
    }

    public AttachedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AttachedView(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    // Currently does nothing.
    private void init(Context context) {
    }
}
