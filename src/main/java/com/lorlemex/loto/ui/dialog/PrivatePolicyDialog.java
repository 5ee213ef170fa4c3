/*
 * Shows the policy layout with Decline and Accept buttons. Each plays the button sound, dismisses,
 * then calls its hook, onDeclined or onAccepted, which subclasses override. Closing with the back
 * key calls neither hook.
 */
package com.lorlemex.loto.ui.dialog;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.view.View;

import com.lorlemex.loto.R;
import com.lorlemex.ui.SoundManager;

public class PrivatePolicyDialog extends AlertDialog {

	public void onDeclined() {
	}

	public void onAccepted() {
	}

	public PrivatePolicyDialog(Context context) {
		super(context);
		View view = getLayoutInflater().inflate(R.layout.dialog_policy, null);
		setCancelable(true);
		view.findViewById(R.id.buttonDecline).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.getInstance().play(R.raw.sound_button);
				dismiss();
				onDeclined();
			}
		});

		view.findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SoundManager.getInstance().play(R.raw.sound_button);
				dismiss();
				onAccepted();
			}
		});

		setView(view);
	}
}
