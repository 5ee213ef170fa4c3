/*
 * Builds a dialog that lists the given locale names and passes item clicks to the caller's
 * listener. The most recently built dialog is held in a static field, so the static dismiss() can
 * close it without a reference.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.setup.SettingsScreen;

public class LocalesDialog {


    /**
     * Holds only the most recently created dialog, because each createDialog call overwrites it.
     */
    static AlertDialog dialog = null;

    public static AlertDialog createDialog(SettingsScreen activity, String[] localeNames,
                                           AdapterView.OnItemClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.listitem_dialog_locales, localeNames);
        View view = inflater.inflate(R.layout.dialog_locales, null);

        builder.setView(view);
        builder.setInverseBackgroundForced(true);
        builder.setCancelable(true);
        ListView listview = (ListView) view.findViewById(R.id.localesdialog_listview);
        listview.setAdapter(adapter);
        // A click on an item does not close the dialog in this class. The listener can call
        // dismiss() to do that.
        listview.setOnItemClickListener(listener);
        dialog = builder.create();
        return dialog;
    }

    public static void dismiss() {
        if (dialog != null) {
            // Dismisses, then clears the field so a second call does nothing.
            dialog.dismiss();
            dialog = null;
        }
    }


}
