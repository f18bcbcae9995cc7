/*
 * Styles the text children of a floating button row and turns the chosen button into a timer
 * value. After inflation, each TextView child gets white 22dp text with a black drop shadow and is
 * made clickable. Clicks and selectButtonWithNumber both go through setSelectedButton, which finds
 * the button's index and passes the matching timerValues entry to the main activity.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class TimerView extends FloatingView {
	
	private static final float TEXT_SIZE_DP = 22f;
	private static final float SHADOW_RADIUS = 2f;
	private static final float SHADOW_DX = 1f;
	private static final float SHADOW_DY = 1f;

	public TimerView(Context context) {
		super(context);
		init(context);
	}

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

    private void init(Context context) {
    }

	/**
	 * Timer values by button index; sortedButtons and indexOfButton must follow this order, and
	 * selectButtonWithNumber loops over exactly six entries.
	 */
	final int timerValues[] = {
			0, 2, 5, 10, 15, 30
	};
	
	public int dpToPx(float dps) {
		// The cast truncates; e.g. 1dp at density 2.75 gives 2px.
		return (int) (dps * getResources().getDisplayMetrics().density);
	}
	
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i != container.getChildCount(); i++) {
        	View v = container.getChildAt(i);
        	if (v instanceof TextView) {
        		TextView b = (TextView) v;
        		b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DP);
        		b.setTextColor(0xFFFFFFFF);
        		b.setShadowLayer(SHADOW_RADIUS,
        				dpToPx(SHADOW_DX), dpToPx(SHADOW_DY), 0xFF000000);
        		b.setClickable(true);
        		b.setOnClickListener(this::setSelectedButton);
        	}
        }
    }

    /**
     * A value not found in timerValues leaves the selection unchanged.
     */
    void selectButtonWithNumber(int num) {
    	for (int i = 0; i != 6; i++) {
    		if (timerValues[i] == num) {
    			setSelectedButton(sortedButtons.get(i));
    			return;
    		}
    	}
    }
    
    @Override
    void setSelectedButton(View b) {
    	super.setSelectedButton(b);
    	int i = indexOfButton(b);
    	// A negative index is skipped, so timerValues is only read inside its range.
    	if (i >= 0) {
    		MainActivity.mainActivity.timerButtonSelected(timerValues[i]);
    	}
    }
}
