/*
 * Shows the directions text on the view and fades it out once for good. dismiss runs only the
 * first time: it animates alpha from 1 to 0 over 500 ms, and when the fade ends, onAnimationEnd
 * hides the view and puts alpha back to 1. After that, setUIHidden keeps the label hidden.
 * createUIInView must come first, because every other method uses view.
 */
package com.jalletor.megaphoto;

import android.animation.Animator;
import android.animation.ObjectAnimator;

public class DirectionsLabel implements Animator.AnimatorListener {
    PhotoBoothView view;
    String text;
    boolean isHidden;
    boolean directionsDone;
    
    void createUIInView(PhotoBoothView _view) {
        view = _view;
    }
    
    void dismiss() {
        if (directionsDone)
            return;
        // The flag is set before the fade starts, so a second dismiss during the fade returns at
        // once.
        directionsDone = true;
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(view.directionsView, "alpha",
                1, 0);
        alphaAnim.setDuration(500);
        alphaAnim.addListener(this);
        alphaAnim.start();
    }
    
    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setHidden(view.directionsView, true);
        // Alpha is reset because the view stays hidden through setHidden, and a faded-out alpha
        // would otherwise remain.
        view.directionsView.setAlpha(1);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }
    
    void setHidden() {
        setUIHidden(isHidden);
        setText(text);
    }
    
    void setText(String s) {
        text = s;
        view.directionsView.setText(s);
    }
    
    void positionUIInRect(CGRect r, boolean animated) {
        
    }
    
    void setUIHidden(boolean hidden) {
        isHidden = hidden;
        if (!hidden)
            view.directionsView.setAlpha(1);
        // Once dismissed, the label stays hidden even when hidden is false.
        view.setHidden(view.directionsView, hidden || directionsDone);
    }
}
