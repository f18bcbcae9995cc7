// Replacement for TouchGallery's GalleryViewPager: a ViewPager that tells its gesture listener about single taps.
package ru.truba.touchgallery.GalleryWidget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class GalleryViewPager extends ViewPager {

	public interface a_2 {
		void a();
	}

	private a_2 gestureListener;
	private final GestureDetector tapDetector;

	public GalleryViewPager(Context context) {
		this(context, null);
	}

	public GalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (gestureListener != null)
					gestureListener.a();
				return true;
			}
		});
	}

	public void setGestureInterface(a_2 listener) {
		gestureListener = listener;
	}

	/**
	 * Unlike TouchGallery's pager, this stub never holds back page swipes while a zoomed image is
	 * panned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		tapDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
}
