package app.dialogs;

import android.app.Activity;

import com.lorlemex.loto.R;

/**
 * Tells the user that the connection to the game server is lost.
 */
public class DisconnectedDialog extends MessageDialog {

    /**
     * FragmentsGameActivity tells this dialog apart by its type to avoid stacking copies.
     */
    public DisconnectedDialog(Activity activity) {
        super(activity, R.string.gameserver_connection_lost);
    }
}
