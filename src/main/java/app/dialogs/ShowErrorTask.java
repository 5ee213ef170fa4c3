/*
 * Main-thread step after the banned-list request fails: the list area shows the load-failed text.
 */
package app.dialogs;

import com.lorlemex.loto.R;

class ShowErrorTask implements Runnable {

    final BannedListCallback callback;

    ShowErrorTask(BannedListCallback callback)
    {
        this.callback=callback;
    }

    @Override
    public void run() {
        callback.dialog.listItems.setTextResource(R.string.failet_to_load_list_of_banned);
    }
}
