/*
 * PopupWindow base that lets subclasses show short toasts from any thread and forward sound
 * notifications to the hosting activity; every helper goes through the content view, so one must
 * be set before they are called.
 */
package com.lorlemex.ui;

import android.content.Context;
import androidx.annotation.RawRes;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lorlemex.loto.ui.FragmentsProActivity;
import com.lorlemex.loto.ui.ProActivity;

public class ToastablePopupWindow extends PopupWindow {
    protected String LOG = getClass().getSimpleName();

    public ToastablePopupWindow(Context context) {
        super(context);
    }

    protected void showToastNonUI(final String msg){
        // Posting to the view runs the toast on the UI thread even when called from a background
        // thread.
        getContentView().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContentView().getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void showToastNonUI(final int msg){
        getContentView().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContentView().getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void soundNotification(@RawRes int resId){
        Context ctx = getContentView().getContext();
        // Only these two activity types are handled, FragmentsProActivity checked first; any other
        // context plays nothing.
        if( ctx instanceof  FragmentsProActivity )
            ((FragmentsProActivity)ctx).soundNotification( resId );
        else
        if( ctx instanceof ProActivity )
            ((ProActivity)ctx).soundNotification( resId );
    }
}
