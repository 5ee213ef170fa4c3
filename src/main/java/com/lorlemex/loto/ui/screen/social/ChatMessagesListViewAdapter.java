/*
 * Shows chat messages as one TextView row each, with the sender's name in italics before the text.
 * Rows whose message id equals the stored auth id get a highlighted background. Row views are
 * recycled, with the TextView cached in a ViewHolder tag.
 */
package com.lorlemex.loto.ui.screen.social;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.ChatMessage;
import com.lorlemex.loto.util.storage.BeanStoreManager;

import java.util.ArrayList;

class ChatMessagesListViewAdapter extends ArrayAdapter<ChatMessage> {
	private final Context context;
	private final ArrayList<ChatMessage> values;
	/**
	 * Read once when the adapter is built, so a later change of auth id is not reflected.
	 */
	private long myId = BeanStoreManager.getAuthId();

	public ChatMessagesListViewAdapter(Context context, ArrayList<ChatMessage> values) {
        super(context, R.layout.listview_chatmessage_item, values);
		this.context = context;
		this.values = values;
	}

	static class ViewHolder {
		public TextView textView;
		public ViewHolder(TextView textView) {
			this.textView = textView;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		ChatMessage item = values.get(position);
		// A row is inflated only when no recycled view is offered; the inflated root itself is the
		// TextView.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listview_chatmessage_item, parent, false);
			textView = (TextView) convertView;
			convertView.setTag(new ViewHolder(textView));
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// The background is reset for other senders, so a recycled row that held the user's own
		// message drops that background.
		if(myId == item.id){
			holder.textView.setBackgroundResource(R.drawable.chat_message_item_my);
		} else {
			holder.textView.setBackgroundResource(0);
		}

		// Name and content are HTML-escaped before being wrapped, so markup typed by users shows
		// as literal text and only the italic tag is interpreted.
		holder.textView.setText(Html.fromHtml("<i>"+escape(item.name)+"</i>: "+escape(item.content)));
		return convertView;
	}

	private static String escape(String text) {
		// String.valueOf turns a null name or content into the text "null", so htmlEncode never
		// receives null.
		return TextUtils.htmlEncode(String.valueOf(text));
	}





}
