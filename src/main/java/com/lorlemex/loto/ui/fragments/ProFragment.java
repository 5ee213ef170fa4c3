/*
 * Base for the pro-screen fragments: it takes a connector from LotoGameConnector.getDefault(),
 * reports each resume to Analytics under the runtime class's simple name, and offers toast, sound
 * and activity-switch helpers that all act through the hosting activity.
 */
package com.lorlemex.loto.ui.fragments;

import android.content.Intent;
import androidx.fragment.app.Fragment;
import android.widget.Toast;

import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.ui.FragmentsProActivity;
import com.lorlemex.util.Analytics;

public class ProFragment extends Fragment {
    /**
     * getClass() yields the runtime subclass, so each subclass's screen event carries its own name
     * rather than ProFragment.
     */
    private String LOG = this.getClass().getSimpleName();
    protected LotoGameConnector connector = LotoGameConnector.getDefault();


    @Override
    public void onStart() {
        super.onStart();
    }

    protected void showToast(String message){
        Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int message){
        Toast.makeText(getActivity(),message,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.sendScreenChangeEvent(LOG);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The cast requires the host to be a FragmentsProActivity; under any other activity it throws
     * ClassCastException.
     */
    protected void soundNotification(int id){
        ((FragmentsProActivity)(getActivity())).soundNotification(id);
    }

    protected void switchScreen(Class aClass) {
        Intent i = new Intent(getActivity(), aClass);

        startActivity(i);
    }

    public FragmentsProActivity getFragmentsProActivity() {
        return (FragmentsProActivity)getActivity();
    }
}
