/*
 * Callbacks a menu scroll view uses to report touches and scrolling.
 */
package com.jalletor.megaphoto;

import android.view.MotionEvent;

public interface MenuScrollViewDelegate {
    public boolean scrollViewGotTouch(MotionEvent ev);
    public void    scrollViewDidScroll(MenuScrollView view);
}
