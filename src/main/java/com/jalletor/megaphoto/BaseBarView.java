/*
 * Hosts a strip of buttons that scrolls horizontally when the view is at least as wide as it is
 * tall, and vertically when it is taller, by moving one inner container between two scroll views
 * as the shape changes. Children inflated into this view are moved into that container. The first
 * layout pass records them in sortedButtons, the order that both the outer and inner layout code
 * read. The outer onLayout sizes the container to spacing times the slot count, which runs the
 * inner onLayout that centres each button in its slot. Selection tints the chosen button pale
 * yellow and returns the previous one to light gray.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BaseBarView extends FrameLayout {
	private HorizontalScrollView horizontalScrollView;
    private ScrollView verticalScrollView;
	/**
	 * Holds every button and is the only child of whichever scroll view is attached.
	 */
	protected ViewGroup container; // subview
    /**
     * Button order used for layout and indexing; it stays null until the first layout pass or
     * setSortedButtons, so methods that read it directly need one of those first.
     */
    protected List<View> sortedButtons;
    View selectedButton;
    /**
     * Length of one button slot along the bar's axis, in pixels; both layout passes write it.
     */
    float spacing;
    /**
     * Number of slots laid out, which counts GONE buttons only when makeSpaceForHiddenButtons is
     * true.
     */
    int visibleButtonCount;
    private boolean makeSpaceForHiddenButtons; // used to keep location for buttons that might be hidden later
    String resourceName;
    static final String TAG = "BaseBarView";
    
	public BaseBarView(Context context) {
		super(context);
        init(context);
	}

    public BaseBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Starts in horizontal mode; onLayout switches to the vertical scroll view on its first pass
     * if the view is taller than it is wide.
     */
    private void init(Context context) {
    	horizontalScrollView = new HorizontalScrollView(context);
    	horizontalScrollView.setHorizontalScrollBarEnabled(false);
        verticalScrollView = new ScrollView(context);
        verticalScrollView.setVerticalScrollBarEnabled(false);
        container = new InnerBaseBarView(context);
		horizontalScrollView.addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
    	addView(horizontalScrollView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	makeSpaceForHiddenButtons = false;        
    }
	/**
	 * Resets every ImageButton in sortedButtons to light gray, the tint setButtonHighlight uses
	 * for an unselected button.
	 */
	void adjustButtonSettings() {
        for (View button : sortedButtons) {
            if (button instanceof ImageButton) {
                ((ImageButton) button).setColorFilter(Color.LTGRAY);
            }
        }
	}
    void defaultAction(View v) {
         setSelectedButton(v);
    }
    /**
     * Throws IndexOutOfBoundsException for a bad index, unlike getSortedButtonAtIndex, which
     * returns null.
     */
    View getButtonByIndex(int i) {
        return sortedButtons.get(i);
    }
    /**
     * Builds a new list in the container's current child order, which can differ from
     * sortedButtons.
     */
    public List<View> getButtonViews() {
        List<View> list = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            list.add(container.getChildAt(i));
        }
        return list;
    }
    CGRect getFrame() {
        return PhotoBoothView.theView.getFrame(this);
    }
    ViewGroup getScrollView() {
        // Returns whichever scroll view is currently attached as this view's child.
        return (getChildAt(0) != verticalScrollView) ? horizontalScrollView : verticalScrollView;
    }
    View getSortedButtonAtIndex(int i) {
        if (sortedButtons == null || i < 0 || i >= sortedButtons.size()) {
            return null;
        }
        return sortedButtons.get(i);
    }
    List<View> getSortedButtons() {
    	return sortedButtons;
    }
    int indexOfButton(View view) {
        return sortedButtons.indexOf(view);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int i;
        /* add all the children of the baseView to my container
         * from the end (so we don't have to readjust our index) to the start (so that the
         * later-added viewgroups come to the front and draw over it) */
        for (i = getChildCount()-1; i >= 0; i--) {
            View v = getChildAt(i);
            if (v != horizontalScrollView && v != verticalScrollView) {
                // A view can have only one parent, so it is detached here before being added to
                // the container.
                removeViewAt(i);
                container.addView(v, 0);
            }
        }
    }
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = getWidth(), h = getHeight();
        boolean isTooSkinny = (h > w);
        resourceName = getResources().getResourceEntryName(getId());
        /* if we're changing layouts move stuff around */
        if (isTooSkinny && getChildAt(0) != verticalScrollView) {
            removeAllViews();
            horizontalScrollView.removeAllViews();
            verticalScrollView.removeAllViews();
            verticalScrollView.addView(container, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            addView(verticalScrollView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        } else if (!isTooSkinny && getChildAt(0) != horizontalScrollView) {
            removeAllViews();
            verticalScrollView.removeAllViews();
            horizontalScrollView.removeAllViews();
            horizontalScrollView.addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
            addView(horizontalScrollView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        }        
        int vbc = container.getChildCount();
        int i;
        // The order is captured once from the container; children added to the container later are
        // left out unless setSortedButtons is called.
        if (sortedButtons == null) {
            sortedButtons = new ArrayList<>();
            for (i = 0; i != vbc; i++) {
                sortedButtons.add(container.getChildAt(i));
            }
        }
        if (makeSpaceForHiddenButtons) {
            vbc = sortedButtons.size();
        } else {
            vbc = 0;
            for (View vt : sortedButtons) {
                if (vt.getVisibility() != View.GONE) {
                    vbc++;
                }
            }
        }
        
        View hscroll = getChildAt(0);
        hscroll.layout(0, 0, w, h);
        float mh = (isTooSkinny) ? h : w;
        // At most 6.5 slots fit in the visible length, so extra buttons make the container longer
        // than the bar and it scrolls. Example: a 1300-pixel-wide bar with 10 buttons gives
        // spacing 200 and a 2000-pixel container, while 4 buttons on a 1200-pixel bar give spacing
        // 300 and exactly fill it.
        spacing = mh/Math.min(6.5f, vbc);
        visibleButtonCount = vbc;
        if (isTooSkinny) {
            container.layout(0, 0, w, (int) (spacing*vbc));
        } else {
            container.layout(0, 0, (int) (spacing*vbc), h);
        }
	}
    /**
     * Button is tested before TextView because Button is a TextView subclass; ImageButton is not,
     * so it has its own branch. The highlight colour is opaque pale yellow and the unhighlighted
     * colour is light gray.
     */
    public void setButtonHighlight(View abutton, boolean value) {
    	int cc = value ? Color.argb(255, 255, 255, 191) : Color.LTGRAY;
        if (abutton instanceof Button) {
        	Button button = (Button) abutton;
            button.setTextColor(cc);
	        if (button.getBackground() != null) {
	        	// SRC_IN keeps the drawable's alpha shape and replaces its colours with the tint.
	        	button.getBackground().setColorFilter(cc, PorterDuff.Mode.SRC_IN);
	        }
        } else if (abutton instanceof ImageButton) {
        	ImageButton button = (ImageButton) abutton;
	       	if (value) {
	        	button.setColorFilter(cc);
	        } else {
	        	button.setColorFilter(Color.LTGRAY);
	        }
        } else if (abutton instanceof TextView) {
        	TextView textV = (TextView) abutton;
            if (value) {
                textV.setTextColor(cc);
            } else {
            	textV.setTextColor(Color.LTGRAY);
            }
        }
    }
    /**
     * Works like setButtonHighlight with a pink highlight, but leaves a Button's background
     * untinted and doesn't change plain TextViews.
     */
    public void setFavoriteButtonHighlight(View abutton, boolean value) {
    	int cc = value ? Color.argb(255, 255, 191, 191) : Color.LTGRAY;
        if (abutton instanceof Button) {
        	Button button = (Button) abutton;
            button.setTextColor(cc);
        } else if (abutton instanceof ImageButton) {
        	ImageButton button = (ImageButton) abutton;
	       	if (value) {
	        	button.setColorFilter(cc);
	        } else {
	        	button.setColorFilter(Color.LTGRAY);
	        }
        }
    }
    /* this selects the button, turns it white, and unselects the previous selected button */
    void setSelectedButton(View v) {
        // Passing the view that is already selected leaves it highlighted; passing null clears the
        // selection, since no branch of setButtonHighlight matches null.
        if (selectedButton != null) {
            setButtonHighlight(selectedButton, false);
        }
        selectedButton = v;
        setButtonHighlight(v, true);
    }
    /**
     * Re-adds the views in the new order, so afterwards the container's order and sortedButtons
     * agree.
     */
    void setSortedButtons(List <View> newList) {
        sortedButtons = newList;
        container.removeAllViews();        
		for (View vx : sortedButtons) {
			container.addView(vx);
		}
    }
    /**
     * Positions the buttons inside the container; it reads the outer view's sortedButtons and
     * makeSpaceForHiddenButtons and overwrites its spacing and visibleButtonCount.
     */
    class InnerBaseBarView extends FrameLayout  {
        public InnerBaseBarView(Context context) {
            super(context);
        }
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
        	int w = getWidth(), h = getHeight();
    		// Here the flag is true when the container is wider than tall, meaning a horizontal
    		// row, which is the reverse of its sense in the outer onLayout.
    		boolean isTooSkinny = (w > h);
            int vbc = 0;
            /* set up spacing based on horizontal/vertical and number of buttons */
            float mh = (isTooSkinny) ? w : h;
            if (makeSpaceForHiddenButtons) {
                vbc = sortedButtons.size();
            } else {
                for (View vt : sortedButtons) {
                    if (vt.getVisibility() != View.GONE) {
                        vbc++;
                    }
                }
            }
            // The outer pass made the container spacing times the slot count long, so this
            // recomputes about the same spacing.
            spacing = mh/vbc;
            visibleButtonCount = vbc;
            int vcount = 0;
            for (View vtemp : sortedButtons) {
                if (vtemp.getVisibility() == View.GONE && !makeSpaceForHiddenButtons) {
                    continue;
                }
                float bufferspace = 6*getResources().getDisplayMetrics().density;
                float cx = bufferspace;
                if ("shutter".equals(vtemp.getTag())) cx = 0;
                float concavex = 0;
                
                // Slot centres sit at half-slot offsets; a vertical bar counts from the far end,
                // so its first button goes at the bottom. Example: 4 slots in an 800-pixel column
                // give spacing 200, and the first button's m goes from 0.5 to 3.5, so it is
                // centred at 700.
                float m = vcount+.5f;
                vcount++;
                if (!isTooSkinny) {
                    m = visibleButtonCount-m;
                }
                float d = m*spacing;
                // Each button is a square the bar's thickness minus a 6 dp margin on each side; a
                // button tagged "shutter" gets no margin and extends a further 13 dp each way
                // along the bar.
                float f1 = ((isTooSkinny) ? h : w)-2*cx;
                
                if ("shutter".equals(vtemp.getTag())) concavex = 13*getResources().getDisplayMetrics().density;

                if (isTooSkinny) {
                    vtemp.layout((int) (d-f1/2-concavex), (int) cx, (int) (d+f1/2+concavex), (int) (cx+f1));                        
                } else {
                    vtemp.layout((int) cx, (int) (d-f1/2-concavex), (int) (cx+f1), (int) (d+f1/2+concavex));
                }
            }      
        }
    }
}
