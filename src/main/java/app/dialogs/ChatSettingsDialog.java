/*
 * Shows chat settings: a button that asks the server to clear the chat room, and a list of banned
 * users that can be unbanned one by one. The constructor sends the banned-list request at once and
 * shows a loading label. BannedListCallback then posts ShowListTask or ShowErrorTask, which fill
 * listItems through BannedUserAdapter. Each row's remove button sends a request through
 * RemoveClickListener, and RemoveResultTask drops the row and shows the empty label once none
 * remain. Clicking a name opens a shared ProfileDialog.
 */
package app.dialogs;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.BaseGameActivity;
import app.ui.UiUtils;
import app.ui.popup.ProfileDialog;
import app.user.UserSession;
import base.BaseDialog;
import com.lorlemex.ui.ToastableAdapter;
import com.lorlemex.loto.R;
import com.lorlemex.ui.ListViewWithEmptyLabel;
import net.garrobex.GameClient;
import net.garrobex.RequestBuilder;
import net.garrobex.ResponseCallback;

public class ChatSettingsDialog extends BaseDialog {

    /**
     * Created on the first name click and reused after that, so repeated clicks show one popup
     * instead of stacking new ones.
     */
    private ProfileDialog bannedPopup = null;



    /**
     * Shared with the helper tasks in this package, which switch it between the loading, list,
     * empty and error states.
     */
    ListViewWithEmptyLabel listItems;



    public ChatSettingsDialog(final BaseGameActivity context, final GameClient connection)
    {
        super(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_chat_settings, null);
        setCancelable(true);
        setView(view);
        view.findViewById(R.id.chatSettings_ButtonClose).setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.textViewClearChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.send(RequestBuilder.buildMap("cmd","c_cl"), new ResponseCallback() {
                    @Override
                    public void onError(int errorType) {
                        showMessage(R.string.failed_to_remove_ban);
                    }

                    @Override
                    public void onResult(final JSONObject result) {
                        // The result is handled inside a post to the main looper, because it
                        // dismisses the dialog and shows errors.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // A reply carrying an "e" key counts as failure. Otherwise the
                                // chat is reloaded for the stored locale so the cleared room
                                // shows, and the dialog closes.
                                if(result.containsKey("e"))
                                    showError(R.string.error_chatroom_clear);
                                else {
                                    connection.loadChat(UserSession.readChatLocale());
                                    dismiss();
                                }
                            }
                        });
                    }
                });
            }
        });
        listItems = view.findViewById(R.id.chatSettings_listItems);
        // The loading state is set before the request goes out, so it is in place however fast the
        // reply comes; ShowListTask turns the progress view off.
        listItems.setProgressViewState(true);
        listItems.setTextResource(R.string.loading);
        // The callback keeps the activity and client so ShowListTask can later build the adapter
        // with them.
        connection.send(RequestBuilder.buildMap("cmd", "c_bl"), new BannedListCallback(this,context,connection));
    }

    /**
     * Centres the popup over the dialog's content view, then asks it to load the given id.
     */
    private void showProfile(long id) {
        if (bannedPopup == null) {
            bannedPopup = new ProfileDialog(getContext());
            bannedPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        bannedPopup.showAtLocation((View) findViewById(android.R.id.content),Gravity.CENTER, 0, 0);
        bannedPopup.loadProfile(id);
    }

    /**
     * Binds each banned-user JSON entry to a row with a name, info text and remove button. It
     * keeps its own items reference so RemoveResultTask can count the entries that remain.
     */
    class BannedUserAdapter extends ToastableAdapter<JSONObject>
    {
        // Lets the helper callbacks reach the owning dialog.
        final ChatSettingsDialog dialog = ChatSettingsDialog.this;
        final JSONArray items;
        GameClient connection;

        public BannedUserAdapter(Context context,JSONArray items, GameClient connection) {
            super(context, R.layout.listitem_banned_entry, items);
            this.connection = connection;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BannedUserViewHolder viewHolder;
            // Read by position from the same array that was handed to the superclass.
            final JSONObject item = (JSONObject) items.get(position);
            // Rows are recycled: a new row is inflated and its views cached in a holder tag only
            // when no old view is offered.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listitem_banned_entry, parent, false);
                viewHolder = new BannedUserViewHolder();
                viewHolder.nameView = convertView.findViewById(R.id.textView1);
                viewHolder.infoView = convertView.findViewById(R.id.textView2);
                viewHolder.removeButton = convertView.findViewById(R.id.button);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (BannedUserViewHolder) convertView.getTag();
            }

            // "c" is shown as plain info text. "n" is rendered as HTML, falling back to the raw
            // text if that rendering throws.
            viewHolder.infoView.setText(item.get("c").toString());
            try {
                UiUtils.setHtmlText(item.get("n").toString(),viewHolder.nameView);
            } catch (Exception e){
                viewHolder.nameView.setText(item.get("n").toString());
            }

            // Listeners are set again on every bind, since a recycled row would otherwise still
            // act on the entry it showed before.
            viewHolder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast needs "i" to hold a Long; the same value is sent by the remove
                    // request.
                    showProfile((long)item.get("i"));
                }
            });

            viewHolder.removeButton.setOnClickListener(new RemoveClickListener(this,item));

            return convertView;
        }

    }

    /**
     * Caches the row's looked-up views so that rebinding a recycled row skips findViewById.
     */
    static class BannedUserViewHolder {
        public TextView nameView;
        public TextView infoView;
        public View removeButton;
    }

}
