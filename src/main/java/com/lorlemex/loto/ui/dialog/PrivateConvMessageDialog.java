/*
 * Announces a new private message with a short preview and a button that opens the conversation
 * with its sender.
 */
package com.lorlemex.loto.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.social.MessagesActivity;
import com.lorlemex.loto.util.beans.ConversationMessage;
import com.lorlemex.loto.util.storage.ConversationsManager;

public class PrivateConvMessageDialog extends AlertDialog {
	public PrivateConvMessageDialog(final Activity activity, final ConversationMessage message) {
		super(activity);
		View view = getLayoutInflater().inflate(R.layout.dialog_conv_message, null);
		setView(view);

		TextView headerTextView = (TextView) view.findViewById(R.id.headerTextView);
		// With a sender name, that name replaces %s in new_message_from; without one, a generic
		// text is used.
		headerTextView.setText( (message.userName != null) ?
			activity.getString(R.string.new_message_from).replace("%s", message.userName)	:
				activity.getString(R.string.you_have_new_message));

		TextView contentTextView = (TextView) view.findViewById(R.id.textViewContent);
		// Messages over 100 characters are cut to the first 90 plus "...". A 150-character message
		// shows 93 characters, while one of exactly 100 shows whole.
		contentTextView.setText(message.content.length() > 100 ? message.content.substring(0, 90) + "..."	:	message.content);

		view.findViewById(R.id.buttonOpenConversation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens MessagesActivity with the conversation looked up by the sender's uid under
				// the "conversation" extra, then closes this dialog.
				Intent i = new Intent(activity, MessagesActivity.class);
				i.putExtra("conversation",
						ConversationsManager.getConversationWithUser(message.uid));
				activity.startActivity(i);
				dismiss();
			}
		});
		setCancelable(true);
	}
}
