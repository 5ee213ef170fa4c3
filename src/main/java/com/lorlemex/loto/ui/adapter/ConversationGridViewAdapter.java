/*
 * Shows conversation messages as chat bubbles. Each row gets the message text and its server
 * timestamp converted to local time. The bubble goes on the right with the own-message background
 * when the message uid equals selfId, and on the left otherwise. Rows are recycled through a
 * ViewHolder kept in the view tag, so every field is set again on each call to overwrite the
 * previous message. setSelfId should be called before rows are drawn, because selfId is 0 until
 * then.
 */
package com.lorlemex.loto.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.ConversationMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ConversationGridViewAdapter extends ArrayAdapter<ConversationMessage> {
	
	long selfId = 0;
	
	Activity activity;
	LayoutInflater	inflater;
	private final ArrayList<ConversationMessage> values;

	/**
	 * Incoming timestamps are read as GMT, as set in the constructor, and shown in the device zone
	 * as hour:minute, day.month.two-digit year.
	 */
	SimpleDateFormat formatterFrom = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	SimpleDateFormat formatterTo = new SimpleDateFormat("HH:mm, dd.MM.yy");
	
	public ConversationGridViewAdapter(Activity context, ArrayList<ConversationMessage> values) {
		super(context, R.layout.listitem_conversation, values);
		this.values = values;
		this.activity = context;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		formatterFrom.setTimeZone(TimeZone.getTimeZone("GMT"));
		formatterTo.setTimeZone(TimeZone.getDefault());
	}
	
	public void setSelfId(long id) {
		selfId = id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ConversationMessage message = values.get(position);

		ViewHolder holder;
		View rowView = convertView;
		if(rowView == null) {
			// With a null parent the root's XML layout params are not applied, and the attach flag
			// has no effect.
			rowView = inflater.inflate(R.layout.listitem_conversation, null, true);
			holder = new ViewHolder();
			holder.dateView = (TextView)rowView.findViewById(R.id.dateTextView);
			holder.contentView = (TextView)rowView.findViewById(R.id.contentTextView);
			holder.rlContent = (RelativeLayout)rowView.findViewById(R.id.rlContent);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder)rowView.getTag();
		}
		holder.contentView.setText(message.content);
		// When dt does not parse, the date view keeps whatever text the recycled row showed
		// before.
		try {
			Date date = formatterFrom.parse(message.dt);
			holder.dateView.setText(formatterTo.format(date));
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.rlContent.getLayoutParams();
		if (selfId==message.uid) { // my message
			holder.rlContent.setBackgroundResource(R.drawable.conv_message_item_my);
			// Each branch sets one alignment and clears the opposite one with 0, so a recycled row
			// never keeps both rules, which would stretch the bubble across the row.
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		}
		else { // message from another user
			holder.rlContent.setBackgroundResource(R.drawable.conv_message_item_other);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		}
		// The params are reassigned so the view lays out again with the changed rules.
		holder.rlContent.setLayoutParams(params);
		
		return rowView;
	}

	static class ViewHolder {
		public TextView dateView;
		public TextView contentView;
		public RelativeLayout rlContent;
	}
	
}
