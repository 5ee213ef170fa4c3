/*
 * An AlertDialog whose content is the dialog_gameexit layout rather than builder-set buttons. A
 * subclass only fills in onConfirm, and because the dialog is cancelable, back also closes it
 * without calling onConfirm.
 */
package dialogs;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.lorlemex.loto.R;

/**
 * Asks whether to leave the game: yes closes the dialog and runs onConfirm, no only closes it.
 */
public abstract class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(Activity activity) {
        super(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_gameexit, null);
        setView(view);
        setCancelable(true);
        view.findViewById(R.id.buttonPositive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before onConfirm runs, so onConfirm always sees it
                // already closed.
                dismiss();
                onConfirm();
            }
        });
        view.findViewById(R.id.buttonNegative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public abstract void onConfirm();
}
