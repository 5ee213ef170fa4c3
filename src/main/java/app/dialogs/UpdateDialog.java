package app.dialogs;

import android.app.Activity;

import com.lorlemex.loto.R;

/**
 * Tells the user that a newer version of the app is out.
 */
public class UpdateDialog extends MessageDialog {

    /**
     * Shown on the updateDialog event, after the current dialog is dismissed.
     */
    public UpdateDialog(Activity activity) {
        super(activity, R.string.update_app);
    }
}
