package com.jalletor.megaphoto;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Creates and manages an aspect ratio dialog.
 */
public class AspectRatioChooserDialog {
    /**
     * Interface for the aspect ratio callback.
     */
    public interface OnAspectRatioSelectedListener {
        void onAspectRatioSelected(int aspectRatio);
    }

    private PopupWindow popupWindow;
    private final Context context;
    private OnAspectRatioSelectedListener listener;
    private final boolean showFillAndFit;
    private boolean disableFillAndFit;

    public AspectRatioChooserDialog(Context context, boolean showFillAndFit) {
        this.context = context;
        this.showFillAndFit = showFillAndFit;
    }

    // Create a view for one aspect ratio option with a bounding box.
    private View createAspectBoxOption(String label,
                                       final float[] ratio, final int code) {
        LinearLayout option = new LinearLayout(context);
        option.setGravity(Gravity.CENTER);
        option.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));

        TextView textView = new TextView(context);
        textView.setText(label);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setStroke(dpToPx(2), Color.BLACK);
        textView.setBackground(background);

        // Set a fixed bounding box based on aspect ratio.
        int boxHeight = dpToPx(40);
        // Width keeps the ratio at a fixed 40dp height, so "4x6" with {6, 4} gives 60dp by 40dp. A
        // zero in ratio[1] would divide by zero, so only the fixed ratios may reach this method.
        int boxWidth = (int) (boxHeight * ratio[0] / ratio[1]);
        textView.setLayoutParams(
                new LinearLayout.LayoutParams(boxWidth, boxHeight));
        option.addView(textView);
        // Selecting any option reports its code and then closes the popup, so a listener is told
        // of at most one choice per show.
        option.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAspectRatioSelected(code);
            }
            dismiss();
        });
        return option;
    }

    // Create a view for one aspect ratio option as plain text. Grayed out and
    // not clickable if disableOption is set.
    private View createTextOption(String label, final int code,
                                  boolean disableOption) {
        TextView textView = new TextView(context);
        textView.setText(label);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        textView.setPadding(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        if (disableOption) {
            textView.setAlpha(0.25f);
            textView.setEnabled(false);
        } else {
            textView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAspectRatioSelected(code);
                }
                dismiss();
            });
        }

        return textView;
    }

    private void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // For example, 5dp at a density of 2.0 rounds to 10 pixels.
        return Math.round(dp * density);
    }

    /**
     * Set to gray out fill and fit options.
     * @param disableFillAndFitOption set to disable fill and fit option.
     */
    public void setDisableFillAndFit(boolean disableFillAndFitOption) {
        disableFillAndFit = disableFillAndFitOption;
    }

    /**
     * Set the ratio callback.
     * @param listener handles the ratio selection.
     */
    public void setOnAspectRatioSelectedListener(
            OnAspectRatioSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Creates and show the popup window.
     * @param anchor the view to anchor to.
     */
    public void show(View anchor) {
        // Main vertical container.
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mainLayout.setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));

        // Labels for each aspect ratio option.
        String[] labels;
        if (showFillAndFit) {
            labels = new String[]{"Match screen", "Original", "1:1",
                            "4x6", "4:3", "5x7", "16:9", "8x10",
                            "Fill View", "Fit in View"};
        } else
            labels = new String[]{"Match screen", "Original", "1:1",
                            "4x6", "4:3", "5x7", "16:9", "8x10"};

        // Aspect ratio values for each option.
        float[][] ratios;
        if (showFillAndFit) {
            // Entries of {0, 0} belong to the text options and are never used to size a box.
            ratios = new float[][]{{0, 0}, {0, 0}, {1, 1}, {6, 4},
                            {4, 3}, {7, 5}, {16, 9}, {10, 8}, {0, 0}, {0, 0}};
        } else
            ratios = new float[][]{{0, 0}, {0, 0}, {1, 1}, {6, 4},
                            {4, 3}, {7, 5}, {16, 9}, {10, 8}};

        // Option codes in the same order as the options
        int[] ratioInt;
        if (showFillAndFit) {
            // Codes are not in display order: "4x6" sends 5 and "4:3" sends 3. Listeners depend on
            // the codes, so reordering labels must keep each code with its label.
            ratioInt = new int[]{0, 1, 2, 5, 3, 6, 4, 7, 8, 9};
        } else
            ratioInt = new int[]{0, 1, 2, 5, 3, 6, 4, 7};

        // Setup the layout. The fixed ratios ("1:1" through "8x10") are shown
        // as boxes of their aspect ratio, two per line. The other options are
        // plain text, one per line.
        for (int i = 0; i < labels.length; i++) {
            // Indices 2, 4 and 6 each start a row of two boxes, and the loop skips the partner at
            // i+1. This only works while the fixed ratios sit at indices 2 through 7.
            if (i != 2 && i != 4 && i != 6) {
                // If disableFillAndFit option is set, then disable the fill
                // and fit options.
                boolean disableOption = false;
                if (disableFillAndFit) {
                    // Codes 8 and 9 are "Fill View" and "Fit in View". They exist only when
                    // showFillAndFit is set, so disabling has no effect otherwise.
                    if (ratioInt[i] == 8 || ratioInt[i] == 9) {
                        disableOption = true;
                    }
                }
                mainLayout.addView(createTextOption(labels[i], ratioInt[i],
                        disableOption));
            } else {
                // Use a row of two boxes for the fixed format aspect ratios
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                row.addView(createAspectBoxOption(labels[i], ratios[i],
                        ratioInt[i]));
                i++;
                row.addView(createAspectBoxOption(labels[i], ratios[i],
                        ratioInt[i]));
                mainLayout.addView(row);
            }
        }

        // Create the popup window.
        popupWindow = new PopupWindow(mainLayout,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popupWindow.setBackgroundDrawable(
                new ColorDrawable(0xCCFFFFFF)); // white with alpha

        // Measure view to get dimensions.
        mainLayout.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int popupWidth = mainLayout.getMeasuredWidth();
        int popupHeight = mainLayout.getMeasuredHeight();

        // Determine position relative to the anchor.
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int anchorX = location[0];
        int anchorY = location[1];
        int anchorWidth = anchor.getWidth();
        int anchorHeight = anchor.getHeight();
        int xOffset;
        int yOffset;

        if (context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            // Position to the left of the anchor.
            xOffset = anchorX - popupWidth - 10;  // 10 pixels of margin
            yOffset = anchorY + (anchorHeight - popupHeight) / 2;
        } else {
            // Position above the anchor.
            xOffset = anchorX + (anchorWidth - popupWidth) / 2;
            yOffset = anchorY - popupHeight - 10;  // 10 pixels of margin
        }
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xOffset,
                yOffset);
    }
}
