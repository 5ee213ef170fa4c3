/*
 * Builds a tooltip from a Builder that only records settings. make builds the bubble views and a
 * non-focusable PopupWindow at once, show places that window below the anchor and fades it in, and
 * hide closes it. Closing is triggered by a tap on the bubble, by a touch outside, or by a timer
 * when a show time was given. The text, color, arrow and fit settings are read when make runs,
 * while the anchor and both durations are read only when show runs.
 */
package com.lorlemex.android.tooltip;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text bubble below an anchor view, in a popup window that closes on a touch anywhere (the touch
 * still reaches the screen below) or when its show time is over. The part of the tooltip library
 * that the app uses.
 */
public class Tooltip {
    static boolean dbg = false;

    private static final String TAG = "Tooltip";
    private static final int BUBBLE_COLOR = 0xFFFFF3B0;

    public enum Gravity {
        BOTTOM
    }

    public enum ClosePolicy {
        TOUCH_ANYWHERE_NO_CONSUME
    }

    /**
     * This is a fluent holder of settings. build returns the same instance, so the anchor or
     * durations changed after make still take effect at show.
     */
    public static class Builder {
        final int id;
        CharSequence text;
        int textColor = Color.BLACK;
        /**
         * This is the time in milliseconds until the tooltip hides itself. The default of 0 keeps
         * it open until it is touched.
         */
        long showDuration;
        /**
         * This is the length of the fade-in in milliseconds.
         */
        long fadeDuration;
        boolean fitToScreen;
        boolean arrow;
        View anchor;

        public Builder(int id) {
            this.id = id;
        }

        public Builder closePolicy(ClosePolicy policy, long showDuration) {
            this.showDuration = showDuration;
            return this;
        }

        public Builder text(Resources resources, int resId) {
            return text(resources.getString(resId));
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder fadeDuration(long duration) {
            fadeDuration = duration;
            return this;
        }

        public Builder fitToScreen(boolean fit) {
            fitToScreen = fit;
            return this;
        }

        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private final Context context;
    private final Builder builder;
    private final PopupWindow popup;

    /**
     * The views are built once here, so the text and its colors are fixed when make is called.
     */
    private Tooltip(Context context, Builder builder) {
        this.context = context;
        this.builder = builder;
        LinearLayout bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        // With an arrow, a character in the bubble's color sits above the text. The vertical
        // layout centers it horizontally over the bubble.
        if (builder.arrow) {
            TextView arrow = new TextView(context);
            arrow.setText("\u25B2");
            arrow.setTextColor(BUBBLE_COLOR);
            bubble.addView(arrow);
        }
        TextView textView = new TextView(context);
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        textView.setBackgroundColor(BUBBLE_COLOR);
        // The padding is 8 dp converted to pixels; for example, a density of 2.0 gives 16 px on
        // each side.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        bubble.addView(textView);
        // A tap on the bubble itself closes it.
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // The window is not focusable (false), so focus and keys stay with the screen. Being
        // touchable outside with a background set lets an outside touch dismiss it while the touch
        // still reaches the window below.
        popup = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With clipping on, the window is kept within the screen when fitToScreen is set; with
        // clipping off, it may extend past the edge.
        popup.setClippingEnabled(builder.fitToScreen);
    }

    public static Tooltip make(Context context, Builder builder) {
        return new Tooltip(context, builder);
    }

    /**
     * Fades in below the anchor; nothing is shown on a finishing screen.
     */
    public void show() {
        Activity activity = Utils.getActivity(context);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Utils.log(TAG, Log.INFO, "show %d", builder.id);
        final View bubble = popup.getContentView();
        // Alpha is reset to 0 before showing, so every show fades in from transparent, including a
        // show after an earlier one.
        bubble.setAlpha(0f);
        popup.showAsDropDown(builder.anchor);
        bubble.animate().alpha(1f).setDuration(builder.fadeDuration);
        // The timer is posted on the bubble view. Because hide checks isShowing, a timer that
        // fires after a manual close does nothing.
        if (builder.showDuration > 0) {
            bubble.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hide();
                }
            }, builder.showDuration);
        }
    }

    /**
     * The window is dismissed only while it is showing, so the tap, the timer and an outside touch
     * can each call this without effect once it is closed.
     */
    public void hide() {
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }
}
