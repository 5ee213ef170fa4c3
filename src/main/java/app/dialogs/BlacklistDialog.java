/*
 * Shows the entries of a JSONObject blacklist as rows in a dialog and lets the user remove them
 * one by one. Each row renders its value as HTML. Its button removes the row, deletes the key from
 * the very map passed in, and saves that map under "chat_blst" through UserSession. An empty map
 * shows a placeholder text instead of rows.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.UiUtils;
import app.user.UserSession;
import com.lorlemex.loto.R;
import org.json.simple.JSONObject;

public class BlacklistDialog extends AlertDialog {

    public BlacklistDialog(Context context, final JSONObject blacklist) {
        super(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_blacklist, null);
        setCancelable(true);
        setView(view);
        final LinearLayout itemsContainer = (LinearLayout) view.findViewById(R.id.blacklist_Items);

        view.findViewById(R.id.blacklist_ButtonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlacklistDialog.this.dismiss();
            }
        });
        // The placeholder is shown for an empty map when the dialog is built, and again when the
        // last row is removed.
        if (blacklist.size() == 0) {
            view.findViewById(R.id.blacklist_emptyListTextView).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.blacklist_emptyListTextView).setVisibility(View.GONE);
            final LayoutInflater inflater = getLayoutInflater();

            for (final Object key : blacklist.keySet()) {
                final RelativeLayout li = (RelativeLayout)inflater.inflate(R.layout.listitem_blacklist, null);
                TextView tv = (TextView) li.findViewById(R.id.textView);
                // The holder is stored as the row's tag and read straight back below, pairing the
                // label with its key.
                li.setTag(new ItemHolder(tv, key));

                        ItemHolder ih = (ItemHolder) li.getTag();
                        // Each value is cast to String, so a non-string value throws
                        // ClassCastException while the dialog is built.
                        UiUtils.setHtmlText((String)blacklist.get(key), ih.label);
                        itemsContainer.addView(li);

                        li.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                itemsContainer.removeView(li);
                                // The map is changed before it is saved, so the stored document no
                                // longer contains the removed key.
                                blacklist.remove(key);
                                if(blacklist.size() == 0)
                                    findViewById(R.id.blacklist_emptyListTextView).setVisibility(View.VISIBLE);
                                UserSession.saveDocument("chat_blst", blacklist);

                            }
                        });
            }
        }

    }




    static class ItemHolder {
        public TextView label;
        public Object key;

        public ItemHolder(TextView label, Object key) {
            this.label = label;
            this.key = key;
        }
    }


}
