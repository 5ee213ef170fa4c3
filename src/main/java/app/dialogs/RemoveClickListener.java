/*
 * Remove-button handler for one banned-user row. It sends the removal request with the entry's "i"
 * value, and keeps the adapter and entry so RemoveCallback and RemoveResultTask can reach that row
 * later.
 */
package app.dialogs;

import org.json.simple.JSONObject;

import android.view.View;

import net.garrobex.RequestBuilder;

class RemoveClickListener implements View.OnClickListener {

    final ChatSettingsDialog.BannedUserAdapter adapter;
    final JSONObject item;

    RemoveClickListener( ChatSettingsDialog.BannedUserAdapter adapter,JSONObject item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        adapter.connection.send(RequestBuilder.buildMap("cmd","c_rb","i",item.get("i")),new RemoveCallback(this));
    }
}
