package base;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.lorlemex.ui.SoundManager;

/**
 * Base of the app's own dialogs: an AppCompat alert dialog that plays the app's sounds.
 */
public class BaseDialog extends AlertDialog {

    public BaseDialog(Context context) {
        super(context);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    public void playSound(int sound) {
        SoundManager.getInstance().play(sound);
    }
}
