/*
 * A full-screen overlay with a progress spinner and a message, shown over the current screen. It
 * is neither focusable nor touchable, so it takes neither input focus nor touches. Callers set the
 * text, show or hide the spinner with controlProgressBar, and may call autoHide to close the
 * overlay after a delay.
 */
package com.lorlemex.loto.ui.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import androidx.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorlemex.loto.R;

public class InfoPopupWithContentAndSpinner extends PopupWindow {
    public InfoPopupWithContentAndSpinner(Context context) {
        super(context);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        setFocusable(false);
        setTouchable(false);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_spinner_and_textview, null);
        // The dim colour is set on the content view, because the window background itself is
        // transparent.
        popupView.setBackgroundResource(R.color.popupDrop);
        setContentView(popupView);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        textView = (TextView) popupView.findViewById(R.id.animatedpopup_textView);
    }

    TextView textView;

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        setAnimationStyle(R.style.WindowAnimation);
        super.showAtLocation(parent, gravity, x, y);
    }

    public void setContentText(@StringRes int resId) {
        textView.setText(resId);
    }

    public void setContentText(String text) {
        textView.setText(text);
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void controlProgressBar(int visible) {
        getContentView().findViewById(R.id.progress_view).setVisibility(visible);
    }

    public void autoHide() {
        getContentView().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
                // The spinner is made visible again after closing, so a reused popup shows it next
                // time even if it was hidden before autoHide.
                controlProgressBar(View.VISIBLE);
            }
        }, 1500);
    }
}
