/*
 * Shows a plain message in a full-width, focusable popup that closes on an outside tap; setContent
 * returns the popup itself, so it can be chained into the show call.
 */
package com.lorlemex.loto.ui.controls;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorlemex.loto.R;

public class InfoPopupWindow extends PopupWindow {
    public InfoPopupWindow(Context context) {
        super(context);
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        setFocusable(true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(R.layout.dialog_content_only, null);
        setContentView(popupView);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Looked up once here, so setContent can change the message without searching the view
        // tree again.
        contentTextView = (TextView) popupView.findViewById(R.id.animatedpopup_textView);
    }

    public InfoPopupWindow setContent(String msg) {
        contentTextView.setText(msg);
        return this;
    }

    TextView contentTextView;
}
