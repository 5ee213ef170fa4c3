/*
 * Renders chat messages as rows whose bubble is aligned right with the own-message background when
 * the message uid equals currentUserId, and aligned left with the other background otherwise.
 * Timestamps arrive as text in GMT and are shown in the device's time zone. Rows are reused
 * through a holder kept in the view's tag. setCurrentUserId should be called before rows are
 * bound, because until then only messages with uid 0 count as the user's own.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.internal.ConversationMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ConversationAdapter extends ArrayAdapter<ConversationMessage> {
  private final ArrayList<ConversationMessage> messages;

  static class ConversationViewHolder {
    public TextView dateView;
    public TextView contentView;
    public RelativeLayout contentLayout;
  }

  long currentUserId = 0;
  LayoutInflater inflater;
  /**
   * The pattern has no zone or fraction. DateFormat.parse ignores any text after the seconds, and
   * fails only when the start does not match.
   */
  SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm, dd.MM.yy");

  public void setCurrentUserId(long currentUserId) {
    this.currentUserId = currentUserId;
  }

  public ConversationAdapter(Activity activity, ArrayList<ConversationMessage> messages) {
    super(activity, R.layout.listitem_conversation, messages);

    this.messages = messages;
    inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Parsing in GMT and formatting in the default zone shifts the time, e.g. 10:00:00 in the
    // string shows as 13:00 on a device set to GMT+3.
    isoFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    displayFormat.setTimeZone(TimeZone.getDefault());
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = convertView;

    ConversationMessage message = messages.get(position);

    // reuse views
    if (rowView == null) {
      // With a null parent, the layout_ attributes of the row's root are not applied, and
      // attachToRoot has no effect.
      rowView = inflater.inflate(R.layout.listitem_conversation, null, true);
      // configure view holder
      ConversationViewHolder viewHolder = new ConversationViewHolder();
      viewHolder.dateView = (TextView) rowView.findViewById(R.id.dateTextView);
      viewHolder.contentView = (TextView) rowView.findViewById(R.id.contentTextView);
      viewHolder.contentLayout = (RelativeLayout) rowView.findViewById(R.id.rlContent);
      rowView.setTag(viewHolder);
    }

    // fill data
    ConversationViewHolder holder = (ConversationViewHolder) rowView.getTag();

    holder.contentView.setText(message.content);
    // If parsing fails, the trace is printed and dateView keeps its old text, which on a recycled
    // row is the previous message's time.
    try {
      Date parsedTime = isoFormat.parse(message.dt);
      holder.dateView.setText(displayFormat.format(parsedTime));
    } catch (Exception e) {
      e.printStackTrace();
    }


    // set layout params (align left / right)
    // remove previous rules to avoid view recycling problems
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();
    // addRule with the value 0 removes that rule, so each branch sets one side and clears the
    // other.
    if (currentUserId == message.uid) {
      holder.contentLayout.setBackgroundResource(R.drawable.conv_message_item_my);
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
    } else {
      holder.contentLayout.setBackgroundResource(R.drawable.conv_message_item_other);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    }
    // Setting the params again makes the changed rules and background take effect in the next
    // layout pass.
    holder.contentLayout.setLayoutParams(lp);

    return rowView;
  }
}
