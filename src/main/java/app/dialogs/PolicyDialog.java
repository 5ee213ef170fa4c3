/*
 * Shows the policy text with Accept and Decline buttons. Each button plays the button sound,
 * dismisses the dialog and then calls onAccept or onDecline.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.lorlemex.loto.R;
import com.lorlemex.ui.SoundManager;

public class PolicyDialog extends AlertDialog {
    public PolicyDialog(final Context context) {
        super(context);
        View inflatedView = getLayoutInflater().inflate(R.layout.dialog_policy, null);
        setCancelable(true);

        inflatedView.findViewById(R.id.buttonDecline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance().play(R.raw.sound_button);
                dismiss();
                onDecline();
            }
        });
        inflatedView.findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundManager.getInstance().play(R.raw.sound_button);
                dismiss();
                onAccept();
            }
        });
        setView(inflatedView);
    }

    /**
     * Throws a NullPointerException unless overridden, so a subclass supplies the accept action.
     */
    public void onAccept() {
        throw null;
    }

    /**
     * Does nothing by default. Cancelling with back or an outside touch calls neither hook, since
     * the buttons are the only path to them.
     */
    public void onDecline() {
    }

}
