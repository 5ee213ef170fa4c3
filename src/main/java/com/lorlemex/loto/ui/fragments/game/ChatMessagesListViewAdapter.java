/*
 * Renders chat messages as list rows of "name: content", with the name in italics and both parts
 * HTML-escaped before Html.fromHtml parses them. Rows whose message id equals the signed-in user's
 * id get a distinct background. A ViewHolder remembers each row's original background so recycled
 * rows can be restored.
 */
package com.lorlemex.loto.ui.fragments.game;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
     * Read once when the adapter is constructed, then compared with each message's id.
     */
    private long myId = BeanStoreManager.getAuthId();

    public ChatMessagesListViewAdapter(Context context, ArrayList<ChatMessage> values) {
        super(context, R.layout.listview_chatmessage_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChatMessage item = values.get(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_chatmessage_item, parent, false);
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(new ViewHolder(textView));
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (myId == item.id) {
            holder.textView.setBackgroundResource(R.drawable.chat_message_item_my);
        } else {
            // recycled views may still carry the own-message background
            holder.textView.setBackgroundDrawable(holder.defaultBackground);
        }
        // Escaping keeps user text literal: a name like a<b> is encoded to a&lt;b&gt; and shown as
        // typed instead of being read as markup.
        holder.textView.setText(Html.fromHtml("<i>" + htmlEncode(item.name) + "</i>: " + htmlEncode(item.content)));
        return convertView;
    }

    private static String htmlEncode(String text) {
        // A null name or content is shown as the text "null" rather than failing.
        return text == null ? "null" : TextUtils.htmlEncode(text);
    }

    static class ViewHolder {
        public TextView textView;
        public Drawable defaultBackground;

        public ViewHolder(TextView textView) {
            this.textView = textView;
            // Captured when the row is first inflated, before any own-message background is
            // applied.
            this.defaultBackground = textView.getBackground();
        }
    }
}
