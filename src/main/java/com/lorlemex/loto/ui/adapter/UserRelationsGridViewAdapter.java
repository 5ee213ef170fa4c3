/*
 * Lists the user's relations with name, status line and avatar, plus a button that opens a message
 * screen for that user. An unconfirmed relation hides the button and shows who started the
 * request, found by comparing its initiator with the auth id read at construction.
 * setCanWriteToUnconfirmed(true) makes every row show the button instead. A click opens
 * MessagesActivity with the existing conversation with that user, or with a new one holding only
 * its uid.
 */
package com.lorlemex.loto.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.social.MessagesActivity;
import com.lorlemex.loto.util.beans.Conversation;
import com.lorlemex.loto.util.beans.user.UserRelation;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.loto.util.storage.ConversationsManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class UserRelationsGridViewAdapter extends ArrayAdapter<UserRelation> {
	
	Activity activity;
	LayoutInflater	inflater;
	private final ArrayList<UserRelation> values;
	/**
	 * This is read once when the adapter is built, so a later change of auth id is not seen.
	 */
	long currentUid = BeanStoreManager.getAuthId();
	/**
	 * While false, unconfirmed relations hide the messages button; changing it only affects rows
	 * bound afterwards.
	 */
	private boolean canWriteToUnconfirmed = false;

	public UserRelationsGridViewAdapter(Activity context, ArrayList<UserRelation> values) {
		super(context, R.layout.listitem_userrelation, values);
		this.values = values;
		this.activity = context;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Declared final so the click listener below can capture it.
		final UserRelation playerInfo = values.get(position);

		ViewHolder holder;
		View rowView = convertView;
		if(rowView == null) {
			rowView = inflater.inflate(R.layout.listitem_userrelation, null, true);
			holder = new ViewHolder();
			holder.nameView = (TextView)rowView.findViewById(R.id.name);
			holder.statusView = (TextView)rowView.findViewById(R.id.status);
			holder.avatarView = (ImageView)rowView.findViewById(R.id.avatar);
			holder.gotoMessages = (Button)rowView.findViewById(R.id.buttonGoToMessages);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder)rowView.getTag();
		}
		holder.nameView.setText(playerInfo.name);
		// If state is false and the flag is false, the row shows status text and no button. If
		// either is true, it shows the button and an empty status.
		if (!playerInfo.state && !canWriteToUnconfirmed) {
			// A request started by someone else shows the waiting text in yellow; one started by
			// the current user shows the my_request text in white.
			if (playerInfo.initiator != currentUid) { // waiting for approve
				holder.statusView.setText(R.string.waiting_for_approve);
				holder.statusView.setTextColor(Color.YELLOW);
			}
			else { // your own request
				holder.statusView.setText(R.string.my_request);
				holder.statusView.setTextColor(Color.WHITE);
			}
			
			holder.gotoMessages.setVisibility(View.GONE);
		}
		else { // show messages
			holder.gotoMessages.setVisibility(View.VISIBLE);
			// A new listener is set on each bind and replaces the one from the row's previous
			// relation, so the captured playerInfo matches the row shown.
			holder.gotoMessages.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The conversation is looked up when the button is clicked, not when the row
					// is bound, so one created after the row was drawn is still found.
					Conversation conv = ConversationsManager.getConversationWithUser(playerInfo.id);
					
					if (conv==null) {
						// A fresh Conversation carries only the uid; its other fields keep their
						// default values.
						conv = new Conversation();
						conv.uid = playerInfo.id;
					}
					
					Intent i = new Intent(activity, MessagesActivity.class);
					// putExtra with an object requires Conversation to be Serializable or
					// Parcelable.
					i.putExtra("conversation", conv);
					activity.startActivity(i);
					Log.i("RelationsAdapter", "click "+playerInfo.id+" "+conv.id);
				}
			});
			
			// Clears any status text left on a recycled row.
			holder.statusView.setText(null);
		}
		ImageLoader.getInstance().displayImage(playerInfo.avatar, holder.avatarView);

		return rowView;
	}
	
	static class ViewHolder {
		public TextView nameView;
		public TextView statusView;
		public ImageView avatarView;
		public Button gotoMessages;
	}

	public void setCanWriteToUnconfirmed(boolean canWriteToUnconfirmed) {
		this.canWriteToUnconfirmed = canWriteToUnconfirmed;
	}
}
