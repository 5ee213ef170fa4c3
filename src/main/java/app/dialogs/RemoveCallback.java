/*
 * Handles the server's reply to a ban-removal request. The reply's "e" value, null when absent,
 * goes to RemoveResultTask on the main looper, which either shows a toast or removes the row. A
 * network error shows the failure toast directly.
 */
package app.dialogs;

import org.json.simple.JSONObject;

import android.os.Handler;
import android.os.Looper;

import com.lorlemex.loto.R;

import net.garrobex.ResponseCallback;

class RemoveCallback implements ResponseCallback {

    final RemoveClickListener listener;

    RemoveCallback(RemoveClickListener listener){
        this.listener=listener;
    }

    @Override
    public void onError(int errorType) {
        listener.adapter.showToast(R.string.failed_to_remove_ban);
    }

    @Override
    public void onResult(JSONObject result) {
        Object error = result.get("e");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new RemoveResultTask(this,error));
    }
}
