/*
 * Main-thread step after a ban-removal reply. A non-null error shows the failure toast. Otherwise
 * the entry is removed from the adapter, and the empty-list label appears once the adapter's array
 * has no entries left.
 */
package app.dialogs;

import com.lorlemex.loto.R;

class RemoveResultTask implements Runnable {

    final RemoveCallback callback;
    final Object error;

    RemoveResultTask(RemoveCallback callback,Object error)
    {
        this.callback=callback;
        this.error = error;
    }

    @Override
    public void run() {
        if(error != null)
            callback.listener.adapter.showToast(R.string.failed_to_remove_ban);
        else {
            callback.listener.adapter.remove(callback.listener.item);
            if(callback.listener.adapter.items.size() == 0)
                callback.listener.adapter.dialog.listItems.setTextResource(R.string.list_empty);
        }
    }
}
