/*
 * Builds the leave-game confirmation dialog from a custom layout whose two buttons run the
 * caller's listeners. The built dialog is kept in a static field shared by all instances, so
 * hideModalDialog closes whichever dialog was created last. createModalDialog must run before
 * hideModalDialog.
 */
package com.lorlemex.loto.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.lorlemex.loto.R;

public class GameExitDialog {
    static AlertDialog dialog;


    public AlertDialog createModalDialog(Activity context, View.OnClickListener okClick, View.OnClickListener cancelClick) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        final View dialogView = context.getLayoutInflater().inflate(R.layout.dialog_gameexit, null);

        alertDialogBuilder.setView(dialogView);
        alertDialogBuilder.setInverseBackgroundForced(true);
        alertDialogBuilder.setCancelable(true);
        // The listeners go on layout buttons, not builder buttons, so a click does not close the
        // dialog by itself; callers close it with hideModalDialog.
        dialogView.findViewById(R.id.buttonPositive).setOnClickListener(okClick);
        dialogView.findViewById(R.id.buttonNegative).setOnClickListener(cancelClick);

        dialog = alertDialogBuilder.create();
        return dialog;
    }

    /**
     * The field is nulled after dismissing, so a second call without a new createModalDialog
     * throws NullPointerException.
     */
    public void hideModalDialog() {
        dialog.dismiss();
        dialog = null;
    }
}
