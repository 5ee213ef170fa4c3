/*
 * Offers three actions about another user, profile, reply and invite, under a header given by the
 * caller. Each button dismisses the dialog first and then forwards the click to its listener, so
 * all three listeners must be non-null.
 */
package com.lorlemex.loto.ui.dialog;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.lorlemex.loto.R;

public class ViewProfileOrInviteDialog extends AlertDialog {
	public ViewProfileOrInviteDialog(Context context, final View.OnClickListener onProfileButtonClickListener,
									 final View.OnClickListener onInviteButtonClickListener,
									 final View.OnClickListener onReplyButtonClickListener,
									 String headerText)
	{
		super(context);
		// setupView inflates and installs the layout, so the header view can only be looked up
		// after it returns.
		View view = setupView(onProfileButtonClickListener, onInviteButtonClickListener, onReplyButtonClickListener);
		TextView headerTextView = (TextView)view.findViewById(R.id.headerTextView);
		headerTextView.setText(headerText);
	}

	private View setupView(final View.OnClickListener onProfileButtonClickListener,
						   final View.OnClickListener onInviteButtonClickListener,
						   final View.OnClickListener onReplyButtonClickListener)
	{
		View view = getLayoutInflater().inflate(R.layout.dialog_profile_or_invite, null);

		setView(view);
		view.findViewById(R.id.buttonProfile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onProfileButtonClickListener.onClick(v);
			}
		});

		view.findViewById(R.id.buttonReply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onReplyButtonClickListener.onClick(v);
			}
		});

		view.findViewById(R.id.buttonInvite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onInviteButtonClickListener.onClick(v);
			}
		});
		setCancelable(true);
		return view;
	}
}
