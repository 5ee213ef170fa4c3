/*
 * Builds each chat row, with one text view and one image view, from the ChatMessage at that
 * position. Rows are reused through a ViewHolder kept in the view tag. The row background depends
 * on whether the message id equals the user id read once when the adapter is built. The italic
 * sender name and the content are rendered as HTML. The image size from setImageSize is applied
 * only when a row is first inflated, so it must be set before the list creates its rows.
 */
package com.lorlemex.loto.ui.screen.social;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import com.lorlemex.loto.R;

import chat.AttachmentMessage;
import com.lorlemex.loto.util.beans.ChatMessage;

import settings.DeviceSettings;

import java.util.ArrayList;

class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {

	/**
	 * Same list handed to the ArrayAdapter superclass, so getView reads by the position the
	 * adapter counts in.
	 */
	private final ArrayList<ChatMessage> messages;
	private final Context context;
	/**
	 * Read once at construction, so a later change in DeviceSettings does not change which rows
	 * get the own-message background.
	 */
	private long currentUserId = DeviceSettings.currentUserId();
	
	private int width, height;
	
	public ChatMessageAdapter(Context context, ArrayList<ChatMessage> items) {
	    super(context, R.layout.listview_chatmessage_item, items);
	    this.context = context;
	    this.messages = items;
	}
	
	/**
	 * Only rows inflated after this call get the size; until it is called both values are 0.
	 */
	public void setImageSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		ChatMessage message = messages.get(position);
		
	    // Only new rows get here: the image is sized and both child views are cached in the tag,
	    // so recycled rows skip findViewById.
	    if(convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.listview_chatmessage_item, parent, false);
	        TextView text = (TextView) convertView.findViewById(R.id.text);
	        ImageView image = (ImageView) convertView.findViewById(R.id.image);
	        ViewGroup.LayoutParams p = image.getLayoutParams();
	        p.height = height;
	        p.width = width;
			image.setLayoutParams(p);
	        holder = new ViewHolder(text, image);
	        convertView.setTag(holder);
	    } else {
	        holder = (ViewHolder)convertView.getTag();
	    }
	
	    if(currentUserId == message.id) {
	    	convertView.setBackgroundResource(R.drawable.chat_message_item_my);
	    } else {
	    	convertView.setBackgroundResource(R.drawable.chat_message_item_other);
	    }
	    
	    Spanned spanned;
	    try {
		    // The name is HTML-escaped so that markup in it shows as text, while content is parsed
		    // as HTML; a null name becomes the literal text null in italics.
		    String userName = message.name == null ? null : TextUtils.htmlEncode(message.name);
		    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    	spanned = (Spanned)TextUtils.concat(Html.fromHtml("<i>" + userName + "</i>: ", Html.FROM_HTML_MODE_LEGACY), Html.fromHtml(message.content, Html.FROM_HTML_MODE_LEGACY));
		    } else {
		        //noinspection deprecation
		    	spanned = (Spanned)TextUtils.concat(Html.fromHtml("<i>" + userName + "</i>: "), Html.fromHtml(message.content));
		    }
		    holder.text.setText(spanned);
	    } catch (Resources.NotFoundException nfe) {
	    	holder.text.setText(message.name + ": " + message.content);
	    }
	    
	    // Visibility is set in both branches because a recycled row may still hold the image of an
	    // earlier attachment row.
	    if(message instanceof AttachmentMessage) {
	    	holder.image.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(((AttachmentMessage)message).imageUrl, holder.image);
	    } else {
	    	holder.image.setVisibility(View.GONE);
	    }

	    return convertView;
	}
	
	static class ViewHolder {
	    public TextView text;
	    public ImageView image;
	
	    public ViewHolder(TextView text, ImageView image) {
	        this.text = text;
	        this.image = image;
	    }
	}
}
