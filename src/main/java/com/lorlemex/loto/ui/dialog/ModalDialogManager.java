/*
 * Creates a cancelable list dialog for the settings screen, with rows from the given strings and
 * taps sent to the caller's listener. The dialog is returned unshown and kept in a static field.
 * hideModalDialog hides it and clears the field, so it needs a create call since the last hide.
 */
package com.lorlemex.loto.ui.dialog;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.SettingsScreen;

public class ModalDialogManager {
	static AlertDialog dialog;

	public static AlertDialog createModalDialog(final SettingsScreen activity, String[] items,
												AdapterView.OnItemClickListener itemClickListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		ArrayAdapter<String> listAdapter = new ArrayAdapter<>(activity,
				R.layout.listitem_dialog_locales, items);
		View dialogView = inflater.inflate(R.layout.dialog_locales, null);
		alertDialogBuilder.setView(dialogView);
		alertDialogBuilder.setInverseBackgroundForced(true);
		alertDialogBuilder.setCancelable(true);

		ListView localesListView = (ListView) dialogView.findViewById(R.id.localesdialog_listview);
		localesListView.setAdapter(listAdapter);
		localesListView.setOnItemClickListener(itemClickListener);

		return dialog = alertDialogBuilder.create();
	}

	public static void hideModalDialog() {
		dialog.hide();
		dialog = null;
	}

}
