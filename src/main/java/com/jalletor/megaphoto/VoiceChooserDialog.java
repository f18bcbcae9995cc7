/*
 * Builds a popup with a vertical list of seven voice names and shows it beside an anchor view.
 * Tapping an entry passes its list index and name to the registered listener, then closes the
 * popup. show creates a new PopupWindow on each call and stores it in popupWindow so a click can
 * dismiss it. The listener may be set before or after show, because each click reads the field
 * when it happens.
 */
package com.jalletor.megaphoto;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class VoiceChooserDialog {

    private final Context context;
    private OnVoiceSelectedListener listener;
    private PopupWindow popupWindow;

    public static final int ASPECT_MATCH_SCREEN = 0;
    public static final int ASPECT_MATCH_SOURCE = 1;
    public static final int ASPECT_SQUARE = 2;
    public static final int ASPECT_4_3 = 3;
    public static final int ASPECT_16_9 = 4;
    public static final int ASPECT_4_6 = 5;
    public static final int ASPECT_5_7 = 6;
    public static final int ASPECT_8_10 = 7;
    public static final int ASPECT_FILL_VIEW = 8;
    public static final int ASPECT_FIT_IN_VIEW = 9;


    public VoiceChooserDialog(Context ct) {
        context = ct;
    }

    /**
     * type is the option's position in the list; the listener, if set, runs before the popup
     * closes.
     */
    private View createTextOption(String text, int type) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(0xff000000);
        textView.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(params);

        textView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onVoiceSelected(type, text);
            }
            dismiss();
        });
        return textView;
    }

    /**
     * Checks for null because no popup exists until show runs.
     */
    private void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Converts density-independent pixels to pixels, e.g. 5 dp at density 2.0 gives 10.
     */
    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    public void setOnVoiceSelectedListener(OnVoiceSelectedListener lis) {
        listener = lis;
    }

    public void show(View anchorView) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));

        // These indices become the selected values: 0 is None and 6 is Robot.
        String[] types = { "None", "High", "Low", "Chipmunk", "Evil", "Monster", "Robot" };

        for (int i = 0; i < types.length; i++) {
            View option = createTextOption(types[i], i);
            layout.addView(option);
        }

        // The final true makes the popup focusable.
        popupWindow = new PopupWindow(layout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);

        // Translucent white 80%
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xccffffff));

        // Measure to calculate proper position
        layout.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measuring with UNSPECIFIED specs gives the list's natural size before it is shown, which
        // the centering below needs.
        int w = layout.getMeasuredWidth();
        int h = layout.getMeasuredHeight();

        int[] loc = new int[2];
        anchorView.getLocationInWindow(loc);
        int x = loc[0];
        int y = loc[1];
        int ancW = anchorView.getWidth();
        int ancH = anchorView.getHeight();

        int posX, posY;
        boolean isLandscape = context.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape places the popup 10 pixels right of the anchor, centered vertically: with y
        // 100, anchor height 80 and popup height 200, posY is 100 + (80 - 200) / 2 = 40. Portrait
        // places it 10 pixels below, centered horizontally.
        if (isLandscape) {
            posX = x + ancW + 10;
            posY = y + (ancH - h) / 2;
        } else {
            posX = x + (ancW - w) / 2;
            posY = y + ancH + 10;
        }
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, posX, posY);
    }

    /**
     * selected is the index of the chosen entry in the list built by show.
     */
    public interface OnVoiceSelectedListener {
        void onVoiceSelected(int selected, String name);
    }
}
