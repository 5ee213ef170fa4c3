/*
 * Shows anchored tooltips and records in a DeviceSettings store which hints have already appeared.
 * init must run before showOnce or showOnceAfter, which read and write the store. Both showTooltip
 * variants share one style, and the public show methods catch NullPointerException, so a null
 * activity only prints a stack trace.
 */
package com.lorlemex.loto.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.lorlemex.android.tooltip.Tooltip;
import settings.DeviceSettings;

public class HowTosUtility {

    /**
     * Null until init is called.
     */
    static DeviceSettings manager = null;

    static int textColor = Color.BLACK;

    public static void init(DeviceSettings _manager) {
        manager = _manager;
    }

    protected static void showTooltip(Activity activity, int message, int resourceId) {
        // Every tooltip uses builder id 101, closes on a touch anywhere without consuming it, has
        // a 3000 ms timeout and a 300 ms fade, and is anchored below the view found by id.
        final Tooltip tooltip = Tooltip.make(activity,
                new Tooltip.Builder(101)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, 3000)
                        .text(activity.getResources(), message)
                        .textColor(textColor)
                        .fadeDuration(300)
                        .fitToScreen(true)
                        .anchor(activity.findViewById(resourceId), Tooltip.Gravity.BOTTOM)
                        .withArrow(true)
                        .build()
        );
        tooltip.show();
    }

    protected static void showTooltip(Activity activity, String message, View anchorView, Tooltip.Gravity gravity) {
        final Tooltip tooltip = Tooltip.make(activity,
                new Tooltip.Builder(101)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_NO_CONSUME, 3000)
                        .text(message)
                        .textColor(textColor)
                        .fadeDuration(300)
                        .fitToScreen(true)
                        .anchor(anchorView, gravity)
                        .withArrow(true)
                        .build()
        );
        tooltip.show();
    }

    public static boolean showOnce(Activity activity, int message, int resourceId) {
        boolean flag = false;
        // A null activity returns false without touching the store.
        if (activity != null) {
            // The key uses the resource entry name, not the numeric id. For example, a string
            // named hint_x gives "ttp:hint_x".
            String tag = "ttp:" + activity.getResources().getResourceEntryName(message);
            if (!manager.getBoolean(tag)) {
                showTooltip(activity, message, resourceId);
                // The flag is written only after showTooltip returns, so a throw while showing
                // leaves it unset and the hint is tried again next time.
                manager.putBoolean(tag, true);
                flag = true;
            }
        }
        return flag;
    }

    /**
     * As showOnce, from the given call on: the calls before are only counted, under the flag's key
     * with ":n" added.
     */
    public static boolean showOnceAfter(Activity activity, int message, int resourceId, int calls) {
        String tag = "ttp:" + activity.getResources().getResourceEntryName(message) + ":n";
        // The counter grows on every call, even after the hint has been shown. With calls = 3, the
        // first two calls store 1 and 2 and return false; the third stores 3 and reaches showOnce.
        int count = manager.getInt(tag) + 1;
        manager.putInt(tag, count);
        return count >= calls && showOnce(activity, message, resourceId);
    }

    public static void show(Activity activity, int message, int resourceId, Tooltip.Gravity gravity) {
        try {
            // The string and the anchor view are resolved here, so a null activity throws inside
            // the try.
            showTooltip(activity, activity.getString(message), activity.findViewById(resourceId), gravity);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /** Below its anchor. */
    public static void show(Activity activity, int message, int resourceId) {
        show(activity, message, resourceId, Tooltip.Gravity.BOTTOM);
    }

    public static void show(Activity activity, String message, View anchorView, Tooltip.Gravity gravity) {
        try {
            showTooltip(activity, message, anchorView, gravity);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void show(Activity activity, int message, View anchorView, Tooltip.Gravity gravity) {
        try {
            showTooltip(activity, activity.getString(message), anchorView, gravity);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
