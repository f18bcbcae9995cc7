/*
 * Builds a pop-up menu: a title over a scrollable column of rows, each a text button paired with
 * an icon, placed by a dp rectangle in its parent. On build, the view fades to a translucent gray
 * while icons slide in from the left, labels from the right and the title drops down. Tapping a
 * row sends its index to the listener once and then runs dismiss, which animates everything out
 * and removes the view from its parent on a posted runnable. A touch down that reaches the menu
 * itself reports -1 instead. buildMenuWithTitle must run before dismiss, which reads the title and
 * button lists it creates.
 */
package com.jalletor.megaphoto;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MenuView extends LinearLayout {
    private TextView titleLabel;
    private List<Button> tbuttons;
    private List<ImageButton> ibuttons;
    private Button backgroundButton;
    private SelectionListener selectionListener;

    public interface SelectionListener {
        public void onItemSelected(int index);
    }

    public MenuView(Context context) {
        super(context);
        init();
    }

    public MenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
    }

    /**
     * pos is in dp and goes into RelativeLayout margins and size. images is read with the same
     * index as items, so it needs at least as many entries or get(i) throws
     * IndexOutOfBoundsException.
     */
    public void buildMenuWithTitle(String title, List<String> items, List<String> images, CGRect pos) {
        CGSize menuSize = CGSize.Make(dpToPx(pos.size.width), dpToPx(pos.size.height));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)menuSize.width, (int)menuSize.height);
        layoutParams.leftMargin = (int)dpToPx(pos.origin.x);
        layoutParams.topMargin = (int)dpToPx(pos.origin.y);
        setLayoutParams(layoutParams);

        float titleHeight = dpToPx(70);
        int itemHeight = dpToPx(40);

        float itemListHeight = items.size() * itemHeight;
        // Leftover height is split evenly above and below the item list: at density 1, a 400dp
        // menu with 5 items gives (400 - 200 - 70) / 2 = 65, so the scroller starts at 135 and is
        // 265 tall. With many items the gap goes negative and the scroller starts higher.
        float titleMenuGap = (menuSize.height - itemListHeight - titleHeight) / 2;

        // add title
        titleLabel = new TextView(getContext());
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        titleLabel.setText(title);
        titleLabel.setTextColor(Color.WHITE);
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The title starts 50dp above its slot, and the build animation moves it down to
        // titleMenuGap plus 50dp.
        titleLabel.setY(dpToPx(-50));
        addView(titleLabel);

        // scroll container
        float scrollerStart = titleHeight + titleMenuGap;
        ScrollView scroller = new ScrollView(getContext());
        FrameLayout container = new FrameLayout(getContext());
        scroller.addView(container, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LayoutParams scrollParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, (int)(menuSize.height-scrollerStart));
        scrollParams.topMargin = (int)scrollerStart;
        addView(scroller, scrollParams);

        tbuttons = new ArrayList<Button>();
        ibuttons = new ArrayList<ImageButton>();

        // ypos stacks each row one itemHeight below the previous one. tag is the row's index in
        // items, and that index is what the listener receives.
        int ypos = 0;
        int tag = 0;
        int imageSize = dpToPx(30);
        float maxw = 0;
        for (int i = 0; i != items.size(); i++) {
            String label = items.get(i);
            String image = images.get(i);

            Button b = new Button(getContext());
            b.setText(label);
            b.setTextColor(Color.WHITE);
            b.setGravity(Gravity.START);
            b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            b.setBackgroundColor(Color.TRANSPARENT);
            // The widest label, measured in pixels with the button's own paint, sets the width of
            // the icon-plus-label block that is centred further down.
            maxw = Math.max(b.getPaint().measureText(label), maxw);

            // image button
            ImageButton ib = new ImageButton(getContext());
            // getIdentifier returns 0 when no resource has that name, so the lookup tries
            // drawable, then raw, then falls back to the system gallery icon.
            int resourceId = getResources().getIdentifier(image, "drawable", getContext().getPackageName());
            if (resourceId != 0)
                ib.setImageResource(resourceId);
            else {
                resourceId = getResources().getIdentifier(image, "raw", getContext().getPackageName());
                if (resourceId != 0)
                    ib.setImageDrawable(ResourcesCompat.getDrawable(getResources(), resourceId, null));
                else // default image id
                    ib.setImageResource(android.R.drawable.ic_menu_gallery);
            }

            ib.setImageResource(resourceId != 0 ? resourceId : android.R.drawable.ic_menu_gallery);
            ib.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ib.setBackgroundColor(Color.TRANSPARENT);

            // Labels start at the view's width and icons at -imageSize, so both begin outside the
            // row and slide into place.
            b.setX(getWidth());
            b.setY(ypos);
            b.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, itemHeight));
            ib.setX(-imageSize);
            // Centres the icon in its row: with itemHeight 40 and imageSize 30 at density 1, the
            // icon sits 5 pixels below the row top.
            ib.setY(ypos + (itemHeight-imageSize)/2);
            ib.setPadding(0, 0, 0, 0);
            ib.setLayoutParams(new FrameLayout.LayoutParams(
                    imageSize, imageSize));

            b.setTag(tag);
            ib.setTag(tag);
            tag++;

            // The label and the icon share one tag, so tapping either selects the same index.
            b.setOnClickListener(v -> buttonPressed((Integer)v.getTag()));
            ib.setOnClickListener(v -> buttonPressed((Integer)v.getTag()));

            container.addView(b);
            container.addView(ib);

            tbuttons.add(b);
            ibuttons.add(ib);
            ypos += itemHeight;
        }
        container.setMinimumHeight((int)Math.max(scroller.getHeight(), ypos));

        setBackgroundColor(Color.TRANSPARENT);

        // calculate width for animating text and images at correct x position
        int imageOffset = dpToPx(20);
        float extraOffset = maxw + imageSize + imageOffset;
        // Centres the block horizontally: a 300px menu with a 120px widest label, a 30px icon and
        // a 20px gap gives extraOffset 170 and leftXOffset 65, so icons go to x 65 and labels to
        // 115.
        float leftXOffset = (menuSize.width - extraOffset) / 2;

        // animate
        animate().setDuration(300).alpha(0.75f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setBackgroundColor(Color.argb(191, 64, 64, 64)); // semi-transparent gray
            }
        });

        titleLabel.animate().y(titleMenuGap+dpToPx(50)).setDuration(300);
        for (ImageButton ib : ibuttons) {
            ib.animate().x(leftXOffset).setDuration(300);
        }
        for (Button b : tbuttons) {
            b.animate().x(leftXOffset + imageOffset + imageSize).setDuration(300);
        }

    }

    /**
     * The listener is cleared after its first call, so a second tap during the fade-out reports
     * nothing, but dismiss still runs.
     */
    private void buttonPressed(int id) {
        if (selectionListener != null) {
            selectionListener.onItemSelected(id);
            selectionListener = null;
        }
        dismiss();
    }

    /**
     * Returns at once when the view has no parent. Otherwise the view fades to 0, and after that
     * removal is posted to the parent. The posted runnable checks the parent again because the
     * view may already have been detached by then.
     */
    public void dismiss() {
        // don't dismiss if already dismissed
        if (getParent() == null)
            return;

        animate().setDuration(300).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setBackgroundColor(Color.TRANSPARENT); // transparent
                clearFocus();
                View parent = (ViewGroup) getParent();
                if (parent != null)
                    parent.post(() -> {
                        ViewGroup p = (ViewGroup) getParent();
                        if (p != null)
                            p.removeView(MenuView.this);
                    });
            }
        });

        titleLabel.animate().y(-50-titleLabel.getY()-getY()).setDuration(300);
        for (Button b : tbuttons) {
            b.animate().x(getWidth()).setDuration(300);
        }
        for (ImageButton tb : ibuttons) {
            tb.animate().x(-tb.getWidth()-tb.getX()).setDuration(300);
        }

    }


    /**
     * The cast truncates toward zero: 40dp at density 2.625 gives 105.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (selectionListener != null) {
                selectionListener.onItemSelected(-1);
                selectionListener = null;
            }
            dismiss();
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setSelectionListener(SelectionListener listener) {
        this.selectionListener = listener;
    }
}
