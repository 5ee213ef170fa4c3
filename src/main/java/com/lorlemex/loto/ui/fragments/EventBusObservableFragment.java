/*
 * Base fragment that listens on the default EventBus while started and turns common events into
 * toasts and sounds. It registers in onStart and unregisters in onStop, so subclasses' event
 * handlers receive events only between those calls. Each resume reports a screen view named after
 * the runtime class, so each subclass reports its own name.
 */
package com.lorlemex.loto.ui.fragments;

import android.content.Intent;
import androidx.fragment.app.Fragment;
import android.widget.Toast;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.FragmentsProActivity;
import com.lorlemex.loto.util.beans.ConversationMessage;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.util.Analytics;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import de.greenrobot.event.EventBus;

public class EventBusObservableFragment extends Fragment {
    private String LOG = this.getClass().getSimpleName();

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Plain string events become short toasts; Integer events are treated as string resource ids.
     */
    public void onEventMainThread(String msg) {
        showToast(msg);
    }

    public void onEventMainThread(Integer msgId) {
        showToast(msgId);
    }

    protected void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(Integer msgId) {
        Toast.makeText(getActivity(), msgId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.sendScreenChangeEvent(LOG);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    protected void soundNotification(int id) {
        ((FragmentsProActivity) getActivity()).soundNotification(id);
    }

    protected void switchScreen(Class aClass) {
        Intent i = new Intent(getActivity(), aClass);
        startActivity(i);
    }

    /**
     * Delegates to the hosting activity's toast. Any failure, such as a different host activity or
     * a detached fragment, is ignored.
     */
    protected void showToast(int msgId) {
        try {
            ((FragmentsProActivity) getActivity()).showToast(msgId);
        } catch (Exception e) {
        }
    }

    /**
     * Plays a sound, then fills "%s" in the new-message text with the sender's stored name, or
     * with "..." when no profile is stored. Errors are only printed.
     */
    public void onEventMainThread(ConversationMessage msg) {
        soundNotification(R.raw.sound_got_it);
        try {
            BaseUserProfile userProfile = BeanStoreManager.getUser(msg.uid);
            if (userProfile != null) {
                showToast(getString(R.string.new_message_from).replace("%s", userProfile.name));
            } else {
                showToast(getString(R.string.new_message_from).replace("%s", "..."));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public FragmentsProActivity getFragmentsProActivity() {
        return (FragmentsProActivity)getActivity();
    }
}
