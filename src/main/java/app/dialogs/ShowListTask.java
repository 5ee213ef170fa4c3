/*
 * Main-thread step after the banned list arrives. It stops the progress view, then either attaches
 * a BannedUserAdapter over the entries and hides the label, or shows the empty-list text when the
 * array is null or empty.
 */
package app.dialogs;

import org.json.simple.JSONArray;

import com.lorlemex.loto.R;

class ShowListTask implements Runnable {

    final BannedListCallback callback;
    final JSONArray items;

    ShowListTask(BannedListCallback callback, JSONArray items)
    {
        this.callback=callback;
        this.items=items;
    }

    @Override
    public void run() {
        callback.dialog.listItems.setProgressViewState(false);
        if(items!= null && items.size() > 0)
        {
            // BannedUserAdapter is an inner class, so it must be created through the dialog
            // instance with callback.dialog.new.
            ChatSettingsDialog.BannedUserAdapter adapter = callback.dialog.new BannedUserAdapter(callback.activity,items,callback.client);
            callback.dialog.listItems.getListView().setAdapter(adapter);
            callback.dialog.listItems.hideText();
        }
        else callback.dialog.listItems.setTextResource(R.string.list_empty);
    }
}
