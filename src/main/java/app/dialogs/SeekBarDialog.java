/*
 * Lets the user choose an integer from 0 to max on a seek bar, with a text view that mirrors the
 * current value. The chosen value goes to onValueChosen from the cancel listener, so it is
 * reported when the dialog is cancelled and not on each change.
 */
package app.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlemex.loto.R;
import com.lorlemex.ui.SoundManager;

public class SeekBarDialog extends AlertDialog {

    private SeekBar seekBar;
    private TextView valueText;

    public SeekBarDialog(Context context, int max, int progressValue) {
        super(context);

        View view = getLayoutInflater().inflate(R.layout.dialog_seekbar, null);

        setView(view);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        valueText = (TextView) view.findViewById(R.id.textView);
        seekBar.incrementProgressBy(1);
        // setMax must run before setProgress, because the progress is clamped to the current
        // maximum. With the default maximum of 100, a progressValue of 150 with max 200 would
        // otherwise end up at 100.
        seekBar.setMax(max);
        seekBar.setProgress(progressValue);
        // The text is set by hand because the change listener is attached only after the initial
        // progress is applied.
        valueText.setText(""+progressValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueText.setText(""+progress);
                // The sound plays only for changes the user drags, not for programmatic ones.
                if (fromUser)
                    SoundManager.getInstance().play(R.raw.sound_button);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // This listener fires on a cancel (back or an outside touch) and not on a plain dismiss(),
        // so any other closing path skips onValueChosen.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onValueChosen(seekBar.getProgress());
            }
        });
    }

    /**
     * Receives the final progress. Throws a NullPointerException unless overridden.
     */
    public void onValueChosen(int progress) {
        throw null;
    }
}
