/*
 * Shows a popup about one new conversation message: a header naming the sender, a short preview of
 * the text, and a button that opens MessagesActivity for that conversation. The message's cid, uid
 * and userName go to the activity as intent extras, and the popup closes once the activity is
 * started.
 */
package app.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.screen.social.MessagesActivity;
import com.lorlemex.loto.util.beans.internal.ConversationMessage;

public class ConversationMessageDialog extends AlertDialog {

    @TargetApi(Build.VERSION_CODES.N)
    public ConversationMessageDialog(final Activity activity, final ConversationMessage msg) {
        super(activity);

        View view = getLayoutInflater().inflate(R.layout.dialog_conv_message, null);
        setView(view);

        TextView headText = (TextView) view.findViewById(R.id.headerTextView);

        // With no user name, the header falls back to the you_have_new_message string. On API N
        // and later, the name replaces "%s" in new_message_from and the result is rendered as
        // HTML. Below N, only the name itself is rendered, without the surrounding text.
        if (msg.userName != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                headText.setText(Html.fromHtml(activity.getString(R.string.new_message_from).replace("%s", msg.userName), Html.FROM_HTML_MODE_LEGACY));
            } else
                headText.setText(Html.fromHtml(msg.userName));
        } else
            headText.setText(R.string.you_have_new_message);


        if (msg.content != null) {
            // Texts longer than 100 characters are cut to 90 characters plus "...". A
            // 150-character text shows 93 characters, while one of exactly 100 is shown whole. A
            // null content leaves the view as the layout set it.
            String truncMsg = msg.content.length() > 100 ? msg.content.substring(0, 90) + "..." : msg.content;
            ((TextView) view.findViewById(R.id.textViewContent)).setText(truncMsg);
        }

        View moreButton = view.findViewById(R.id.buttonOpenConversation);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent dialogIntent = new Intent(activity, MessagesActivity.class);
                dialogIntent.putExtra("cidL", msg.cid);
                dialogIntent.putExtra("uid", msg.uid);
                dialogIntent.putExtra("name", msg.userName);
                activity.startActivity(dialogIntent);
                dismiss();
            }
        });
        setCancelable(true);
    }
}
