/*
 * A menu of actions about one user, with the user's name rendered as HTML in the header. The
 * profile, reply and invite buttons each dismiss the dialog and then call the matching listener
 * from the caller. An optional complaint button dismisses the dialog and calls onReport with the
 * user's id and name. buildView runs first because it inflates the layout and sets it as the
 * dialog's content, and the header and complaint button are looked up in that view.
 */
package app.dialogs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.UiUtils;
import com.lorlemex.loto.R;

public class ProfileOrInviteDialog extends AlertDialog {

    @TargetApi(Build.VERSION_CODES.N)
    public ProfileOrInviteDialog(Context context, View.OnClickListener profileListener,
                                 View.OnClickListener inviteListener,
                                 View.OnClickListener replyListener, final long userId, final String userName, boolean canSendComplaint) {
        super(context);
        View view = buildView(profileListener, inviteListener, replyListener);
        UiUtils.setHtmlText(userName, (TextView) view.findViewById(R.id.headerTextView));
        View buttonComplaint = view.findViewById(R.id.buttonComplaint);

        // The complaint button is shown and wired only when canSendComplaint is true, and is
        // hidden from the layout otherwise.
        if (canSendComplaint) {
            buttonComplaint.setVisibility(View.VISIBLE);
            buttonComplaint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    onReport(userId, userName);
                }
            });
        } else
            buttonComplaint.setVisibility(View.GONE);
    }

    /**
     * Throws a NullPointerException unless overridden. It is reached only through the complaint
     * button.
     */
    public void onReport(long userId, String userName) {
        throw null;
    }

    /**
     * Each button dismisses the dialog before calling its listener and passes the clicked button
     * view to it. A null listener makes its button throw when clicked.
     */
    private View buildView(View.OnClickListener onProfile, View.OnClickListener onInvite, View.OnClickListener onReply) {
        View view = getLayoutInflater().inflate(R.layout.dialog_profile_or_invite, null);
        setView(view);
        view.findViewById(R.id.buttonProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onProfile.onClick(v);
            }
        });

        view.findViewById(R.id.buttonReply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onReply.onClick(v);
            }
        });

        view.findViewById(R.id.buttonInvite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                onInvite.onClick(v);
            }
        });

        setCancelable(true);
        return view;
    }
}
