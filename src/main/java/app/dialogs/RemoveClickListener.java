package app.dialogs;

import android.view.View;

import net.garrobex.RequestBuilder;

/**
 * Sends an unban request ("c_rb") for the row's user id when the remove button is pressed.
 */
class RemoveClickListener implements View.OnClickListener {

    final ChatSettingsDialog.BannedUserAdapter adapter;
    final d5.c_2 item;

    RemoveClickListener( ChatSettingsDialog.BannedUserAdapter adapter,d5.c_2 item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        adapter.connection.send(RequestBuilder.build("cmd","c_rb","i",item.get("i")),new RemoveCallback(this));
    }
}
