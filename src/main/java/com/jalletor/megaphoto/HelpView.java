package com.jalletor.megaphoto;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Full-screen overlay that dims the screen and points an arrow and label at toolbar buttons one at
 * a time; children are positioned by hand in moveArrow, not by onLayout.
 */
public class HelpView extends ViewGroup {

	private static final int FONT_SIZE = 25;
	private static final int LABEL_HEIGHT_DP = 20; // Height in DP for text labels
	private static final int ARROW_HEIGHT_DP = 15; // Height in DP for arrow
	private static final int ARROW_WIDTH_DP = 75; // Width in DP for arrow

	public HelpView(Context context) {
		super(context);
		init(null);
	}

	public HelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private Runnable timerRunnable; // Runnable for the timer
	private Handler handler = new Handler(Looper.getMainLooper());

	private int mCurTag = 1;
	private int mTopCurTag = 11;
	private boolean mTutorialFlag = false;
	
	/**
	 * Assumes the background is a ColorDrawable; stopTutorial only reaches this after updateView
	 * or updateTwoView has set a background color.
	 */
	private int getBackgroundColor() {
		ColorDrawable backgroundDrawable = (ColorDrawable) getBackground();
		return backgroundDrawable.getColor();
	}

	// Method to initialize the view
	private void init(AttributeSet attrs) {
		// Starts hidden; the first timer tick makes it visible and fades it in.
		setVisibility(GONE);
		// Initialize arrow and text views
		arrowView = new ImageView(getContext());
		arrowView.setImageResource(AppResources.drawable.arrow_left);
		addView(arrowView);
		labelText = new TextView(getContext());
		labelText.setTextSize(FONT_SIZE);
		labelText.setTextColor(Color.WHITE);
		addView(labelText);

		arrowView1 = new ImageView(getContext());
		arrowView1.setImageResource(AppResources.drawable.arrow_left);
		addView(arrowView1);
		labelText1 = new TextView(getContext());
		labelText1.setTextSize(FONT_SIZE);
		labelText1.setTextColor(Color.WHITE);
		addView(labelText1);

		arrowView.setVisibility(GONE);
		labelText.setVisibility(GONE);
		arrowView1.setVisibility(GONE);
		labelText1.setVisibility(GONE);
		// Plain ViewGroup params asking to fill the parent; initSubviews re-adds the view with
		// RelativeLayout params.
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	// Interface for controlling photo booth view behavior
	public interface PhotoBoothViewController {
		public CGRect getButtonRect(int buttonId);

		public String getHelpText(int buttonId);

		public void scrollTopBar(int topCurTag);
	}

	// Method to check if the device is in portrait orientation
	private boolean isPortrait() {
		Configuration config = getResources().getConfiguration();
		return config.orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	// Method to move the arrow and label
	private void moveArrow(int id, ImageView arrowView, TextView labelText,
			boolean isRightToLeft) {
		// Screen width in pixels, used to keep the label inside the screen margins.
		float width = getResources().getDisplayMetrics().widthPixels;
		labelText.setText(parentCtrl.getHelpText(id));
		CGRect buttonRect = parentCtrl.getButtonRect(id);
		// No rectangle for this id means nothing to point at; the label text is already set but
		// the views keep their old position.
		if (buttonRect == null) {
			return;
		}
		// Calculate the center coordinates of the rectangle
		float centerX = buttonRect.origin.x + buttonRect.width() / 2f;
		float centerY = buttonRect.origin.y + buttonRect.height() / 2f;

		// Calculate the width of the labelText based on its text length
		String text = labelText.getText().toString();
		float textWidth = labelText.getPaint().measureText(text);
		// Calculate the height of the labelText from its font metrics
		float density = getResources().getDisplayMetrics().density;
		// Ascent is negative in font metrics, hence abs; 4dp of padding is added so descenders are
		// not clipped.
		float textHeight = Math.abs(labelText.getPaint().getFontMetrics().ascent)
				+ Math.abs(labelText.getPaint().getFontMetrics().descent) + 4 * density;
		// The arrow image is drawn rotated, so its "height" is the short side across the pointing
		// direction and its "width" is the length along it.
		float arrowHeight = ARROW_HEIGHT_DP * density;
		float arrowWidth = ARROW_WIDTH_DP * density;
		if (isPortrait()) {
			// Ids up to 10 belong to the bottom bar and get an arrow above the button; larger ids
			// belong to the top bar and get one below.
			if (id <= 10) {
				arrowView.setImageResource(AppResources.drawable.arrow_down);
				// Place the arrow and label above the button
				arrowView.layout((int) (centerX - arrowHeight / 2),
						(int) (buttonRect.origin.y - arrowWidth),
						(int) (centerX + arrowHeight / 2),
						(int) buttonRect.origin.y);
				labelText.layout((int) (centerX - textWidth / 2),
						(int) (buttonRect.origin.y - arrowWidth - textHeight),
						(int) (centerX + textWidth / 2),
						(int) (buttonRect.origin.y - arrowWidth));
			} else {
				arrowView.setImageResource(AppResources.drawable.arrow_up);
				// Place the arrow and label below the button
				arrowView.layout((int) (centerX - arrowHeight / 2),
						(int) buttonRect.bottom(),
						(int) (centerX + arrowHeight / 2),
						(int) (buttonRect.bottom() + arrowWidth));
				labelText.layout((int) (centerX - textWidth / 2),
						(int) (buttonRect.bottom() + arrowWidth),
						(int) (centerX + textWidth / 2),
						(int) (buttonRect.bottom() + arrowWidth + textHeight));
			}
			// Keep the label inside the screen margins
			if (labelText.getLeft() < 10 * density) {
				labelText.setGravity(Gravity.START);
				labelText.layout((int) (10 * density),
						labelText.getTop(),
						(int) (10 * density + textWidth),
						labelText.getBottom());
			} else if (labelText.getRight() > width - 10 * density) {
				labelText.setGravity(Gravity.END);
				labelText.layout(
						(int) (width - 10 * density - textWidth),
						labelText.getTop(),
						(int) (width - 10 * density),
						labelText.getBottom());
			} else {
				labelText.setGravity(Gravity.CENTER);
			}
		} else {
			// Width available for the label beside the buttons and arrows
			float labelText2Width = ((width - buttonRect.width() * 3 - arrowWidth * 2) - 30 * density) / 2f;
			if (id <= 10) {
				arrowView.setImageResource(AppResources.drawable.arrow_right);
				// Place the arrow and label left of the button
				arrowView.layout(
						(int) (buttonRect.origin.x - arrowWidth),
						(int) (centerY - arrowHeight / 2),
						(int) buttonRect.origin.x,
						(int) (centerY + arrowHeight / 2));
				labelText.layout(
						(int) (buttonRect.origin.x - arrowWidth - labelText2Width),
						(int) (centerY - textHeight / 2),
						(int) (buttonRect.origin.x - arrowWidth),
						(int) (centerY + textHeight / 2));
			} else {
				arrowView.setImageResource(AppResources.drawable.arrow_left);
				// Place the arrow and label right of the button
				arrowView.layout(
						(int) buttonRect.right(),
						(int) (centerY - arrowHeight / 2),
						(int) (buttonRect.right() + arrowWidth),
						(int) (centerY + arrowHeight / 2));

				labelText.layout(
						(int) (buttonRect.right() + arrowWidth),
						(int) (centerY - textHeight / 2),
						(int) (buttonRect.right() + arrowWidth + labelText2Width),
						(int) (centerY + textHeight / 2));
			}
			// The top-bar label (isRightToLeft true) sits right of its button and aligns toward it
			// with START; the bottom-bar label sits left and aligns with END.
			labelText.setGravity(isRightToLeft ? Gravity.START : Gravity.END);
		}
	}

	/**
	 * Cycles mCurTag through 1..5 for the contracted tutorial; 5 wraps to 1.
	 */
	private void nextTag() {
		mCurTag++;
		if (mCurTag >= 6) { // tags range 1-5
			mCurTag = 1;
		}
	}

	// Method to start the timer for updates
	private void startTwoUpdate(float seconds) {
		// If there is an existing runnable, stop it
		if (timerRunnable != null) {
			handler.removeCallbacks(timerRunnable);
		}
		// Create a new runnable
		timerRunnable = new Runnable() {
			@Override
			public void run() {
				updateTwoView();
			}
		};

		// Schedule the runnable after the specified delay
		handler.postDelayed(timerRunnable, (long) (seconds * 1000));
	}
	private void startUpdate(float seconds) {
		// If there is an existing runnable, stop it
		if (timerRunnable != null) {
			handler.removeCallbacks(timerRunnable);
		}
		// Create a new runnable
		timerRunnable = new Runnable() {
			@Override
			public void run() {
				updateView();
			}
		};

		// Schedule the runnable after the specified delay
		handler.postDelayed(timerRunnable, (long) (seconds * 1000));
	}
	
	/*
	 * Method to update the view every time interval
	 */
	private void updateTwoView() {
		arrowView.setVisibility(VISIBLE);
		labelText.setVisibility(VISIBLE);
		arrowView1.setVisibility(VISIBLE);
		labelText1.setVisibility(VISIBLE);
		// Hide arrows and labels before fading them in
		 arrowView.setAlpha(0f);
		 labelText.setAlpha(0f);
		 arrowView1.setAlpha(0f);
		 labelText1.setAlpha(0f);
		
				// Scroll tab bar
				parentCtrl.scrollTopBar(mTopCurTag, () -> {
					// Animate arrow2 fade in
					ObjectAnimator.ofFloat(arrowView1, "alpha", 0f, 1f).setDuration(500).start();
					ObjectAnimator.ofFloat(labelText1, "alpha", 0f, 1f).setDuration(500).start();
					// The bottom arrow is shown only while the top tag is 11..15; for 16..19 it
					// stays transparent and mCurTag does not advance.
					if (mTopCurTag <= 15) {
						// Move arrow1 to next position
						// Set arrow1 and label1 text, position, visibility
						moveArrow(mCurTag, arrowView, labelText, false);
						mCurTag++;
						// mCurTag cycles 6..10 in this mode.
						if (mCurTag >= 11) {
							mCurTag = 6;
						}
						ObjectAnimator.ofFloat(arrowView, "alpha", 0f, 1f).setDuration(500).start();
						ObjectAnimator.ofFloat(labelText, "alpha", 0f, 1f).setDuration(500).start();
					} else {
						arrowView.setAlpha(0f);
						labelText.setAlpha(0f);
					}
					// Set arrow2 and label2 text, position, visibility
					moveArrow(mTopCurTag, arrowView1, labelText1, true);
					mTopCurTag++;
					// mTopCurTag cycles 11..19.
					if(mTopCurTag >= 20) {
						mTopCurTag = 11;
					}
					
					mTutorialFlag = true;
					// The first tick fades the overlay in to alpha 0.75 on top of a 191/255 black
					// background.
					if (getVisibility() != VISIBLE) {
						setVisibility(VISIBLE);
						setBackgroundColor(Color.argb(191, 0, 0, 0));
						// Use ObjectAnimator to create an animation to transition the alpha value
						ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 0.75f);

						// Set a duration for the animation
						alphaAnimator.setDuration(300);

						// Start the animation
						alphaAnimator.start();
					}
					
					// Call startTwoUpdate() again
					startTwoUpdate(1.5f);
				});
	}

	/**
	 * One tick of the contracted tutorial: only the bottom arrow, tags 1..5, repeating every 1.5
	 * seconds.
	 */
	private void updateView() {
		arrowView.setVisibility(VISIBLE);
		labelText.setVisibility(VISIBLE);
		// Animate arrow1 fade in
		arrowView.setAlpha(0f);
		labelText.setAlpha(0f);
		ObjectAnimator.ofFloat(arrowView, "alpha", 0f, 1f).setDuration(500).start();
		ObjectAnimator.ofFloat(labelText, "alpha", 0f, 1f).setDuration(500).start();
		moveArrow(mCurTag, arrowView, labelText, false);
		nextTag();
		mTutorialFlag = true;
		if (getVisibility() != VISIBLE) {
			setVisibility(VISIBLE);
			setBackgroundColor(Color.argb(191, 0, 0, 0));
			// Use ObjectAnimator to create an animation to transition the alpha value
			ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 0.75f);

			// Set a duration for the animation
			alphaAnimator.setDuration(300);

			// Start the animation
			alphaAnimator.start();
		}
		startUpdate(1.5f);
	}

	private EffectScene parentCtrl;
	private ImageView arrowView;  // Image view for arrow
	// Text view for label
	private TextView labelText;
	private ImageView arrowView1;  // Image view for arrow
	// Text view for label
	private TextView labelText1;
	/**
	 * Must be called before any timer fires, since the update methods call parentCtrl without a
	 * null check.
	 */
	public void initSubviews(EffectScene parentCtrl) {
		this.parentCtrl = parentCtrl;
		// Add this view to the main relative layout, filling it
		RelativeLayout layout = (RelativeLayout)MainActivity.mainActivity.findViewById(AppResources.id.rlayout);

		RelativeLayout.LayoutParams positionsParams = new RelativeLayout.LayoutParams
				(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
		positionsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP); // Align to top
		positionsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT); // Align to left
		positionsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // Align to right
		positionsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // Align to bottom
		layout.addView(this, positionsParams);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Re-applies each child's own bounds, so positions set in moveArrow survive a relayout
		// pass.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Any touch on the overlay ends the tutorial and consumes the event, so views underneath
		// do not receive it.
		if (e.getAction() == MotionEvent.ACTION_DOWN ) {
			stopTutorial();
			return true;
		}
		return super.onTouchEvent(e);
	}

	/**
	 * The first step comes after 3 seconds; later steps come every 1.5 seconds.
	 */
	public void setTimerForContractedTutorial() {
		mTopCurTag = 11;
		mCurTag = 1;
		startUpdate(3);
	}

	public void setTimerForExpandedTutorial() {
		mTopCurTag = 11;
		mCurTag = 6;
		startTwoUpdate(3);
	}

	public void stopTutorial() {
		// If there is an existing runnable, stop it
		if (timerRunnable != null) {
			handler.removeCallbacks(timerRunnable);
			timerRunnable = null;
		}
		// Already hidden: nothing to fade, and the background may never have been set.
		if (getVisibility() == View.GONE) {
			return;
		}
		ValueAnimator fadeAnim = ValueAnimator.ofFloat(0, 1);
		fadeAnim.setDuration(300);
		final int startColor = getBackgroundColor();
		fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Background alpha falls linearly from its current value to 0 over 300 ms, in step
				// with the view alpha fade.
				float mul = animation.getAnimatedFraction();
				int alpha = (int) (Color.alpha(startColor) * (1 - mul));
				setBackgroundColor(Color.argb(alpha, 0, 0, 0));
			}
		});
		fadeAnim.start();

		ObjectAnimator fadeBitmapAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
		fadeBitmapAnimator.setDuration(300);
		// Set an AnimatorListener to perform an action when the animation is done
		fadeBitmapAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Children are hidden only after the fade ends so they do not vanish abruptly.
				setVisibility(GONE);
				arrowView.setVisibility(GONE);
				arrowView1.setVisibility(GONE);
				labelText.setVisibility(GONE);
				labelText1.setVisibility(GONE);
			}
		});
		fadeAnim.start();
		fadeBitmapAnimator.start();
	}

}
