package app.dialogs;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.a_2;

import com.lorlemex.loto.R;
import sound.SoundPlayer;

public class PolicyDialog extends a_2 {
    public PolicyDialog(final Context context) {
        super(context);
        View inflatedView = getLayoutInflater().inflate(R.layout.dialog_policy, null);
        setCancelable(true);

        inflatedView.findViewById(R.id.buttonDecline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss before running the callback, so the callback sees a closed
                // dialog.
                SoundPlayer.getInstance().play(R.raw.sound_button);
                dismiss();
                onDecline();
                return;
            }
        });
        inflatedView.findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundPlayer.getInstance().play(R.raw.sound_button);
                dismiss();
                onAccept();
                return;
            }
        });
        i(inflatedView);
    }

    /**
     * Callers must override this; the base body throws.
     */
    public void onAccept() {
        throw null;
    }

    /**
     * Decline does nothing beyond dismissing unless overridden.
     */
    public void onDecline() {
    }

}
