package screens;

import android.view.Gravity;

import androidx.fragment.app.Fragment;

import app.ui.FragmentsGameActivity;
import app.ui.popup.ProfileDialog;

/**
 * A screen shown as a fragment of a FragmentsGameActivity: shows messages through its host and a user's
 * public profile in its own profile dialog.
 */
public class BaseFragment extends Fragment {
    protected ProfileDialog profileDialog;

    /**
     * Needs the fragment attached to a FragmentsGameActivity; any other host fails the cast.
     */
    public void showMessage(int stringResourceId) {
        ((FragmentsGameActivity) getActivity()).showMessage(stringResourceId);
    }

    public void openProfile(long userId) {
        // profileDialog must be set before this runs; the dialog is shown first, then filled.
        profileDialog.showAtLocation(getView(), Gravity.CENTER, 0, 0);
        profileDialog.loadProfile(userId);
    }
}
