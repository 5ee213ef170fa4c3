/*
 * Receives the server's reply to the banned-list request that ChatSettingsDialog sends, and posts
 * the next step to the main looper: ShowListTask on success or ShowErrorTask on failure. The
 * dialog's list view is then only updated from that thread.
 */
package app.dialogs;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import android.os.Handler;
import android.os.Looper;

import app.ui.BaseGameActivity;
import net.garrobex.GameClient;
import net.garrobex.ResponseCallback;

class BannedListCallback implements ResponseCallback {

    final ChatSettingsDialog dialog;
    final BaseGameActivity activity;
    final GameClient client;

    BannedListCallback(ChatSettingsDialog dialog, BaseGameActivity activity, GameClient client)
    {
        this.dialog = dialog;
        this.activity=activity;
        this.client=client;
    }

    @Override
    public void onError(int errorType) {
        new Handler(Looper.getMainLooper()).post(new ShowErrorTask(this));
    }

    @Override
    public void onResult(JSONObject result) {
        // The array under "d" may be null; ShowListTask treats null the same as an empty list.
        JSONArray items = (JSONArray) result.get("d");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new ShowListTask(this,items));

    }
}
