/*
 * Runs a chat complaint against one user. The dialog offers an optional ban length and a reason,
 * sends them through GameClient, and reports the server's reply. show() registers a handler for
 * "chat_complaint" messages and dismiss() sets it to null. After sending, the buttons are hidden
 * and a progress spinner runs until the reply handler calls showResult, which restores the close
 * button. A second delayed task then closes the dialog.
 */
package app.dialogs;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import app.ui.UiUtils;
import com.lorlemex.loto.R;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import org.json.simple.JSONObject;
import chat.LabeledPair;
import net.garrobex.GameClient;
import net.garrobex.CommandHandler;

import java.util.ArrayList;

public class ChatBanDialog extends AlertDialog {
    /**
     * Progress and result views are fields because both the send handler and showResult, which
     * runs later from the reply handler, update them.
     */
    CircularProgressView progressView;
    TextView resultView;

    public ChatBanDialog(Context context, final long userId, String userName, final int maxBanTime, final ArrayList<LabeledPair<String>> reasons) {
        super(context);
        final View view = getLayoutInflater().inflate(R.layout.dialog_chat_ban, null);
        setView(view);

        resultView = (TextView) view.findViewById(R.id.textViewResult);
        progressView = (CircularProgressView) view.findViewById(R.id.progress_view);

        // cancel button
        view.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatBanDialog.this.dismiss();
            }
        });
        // close button
        view.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatBanDialog.this.dismiss();
            }
        });

        // ban time
        final AppCompatSpinner banTimeDropdown = (AppCompatSpinner) view.findViewById(R.id.banTimeSpinner);
        // The ban length row appears only for a positive maxBanTime; otherwise it is hidden and a
        // ban time of 0 is sent.
        if(maxBanTime > 0) {
            view.findViewById(R.id.banTimeLL).setVisibility(View.VISIBLE);

            ArrayList<LabeledPair<Integer>> items = new ArrayList<>();
            // Values are ascending, so the loop can stop at the first one above the cap. With
            // maxBanTime 12 the choices are 1, 3, 5, 7 and 10, and any positive cap yields at
            // least 1.
            int[] timeline = new int[] {1, 3, 5, 7, 10, 15, 20, 30, 40, 50, 60, 80, 100};
            for(int i = 0; i < timeline.length; i++) {
                if(timeline[i] > maxBanTime) break;
                items.add(new LabeledPair<>(timeline[i], ""+timeline[i]));
            }

            ArrayAdapter<LabeledPair<Integer>> adapter = new LocaleAdapter<>(context, items);
            banTimeDropdown.setSelection(0);
            adapter.setNotifyOnChange(false);
            banTimeDropdown.setAdapter(adapter);
        } else {
            view.findViewById(R.id.banTimeLL).setVisibility(View.GONE);
        }

        // ban reason
        final AppCompatSpinner banReasonDropdown = (AppCompatSpinner) view.findViewById(R.id.banReasonSpinner);
        ArrayAdapter<LabeledPair<String>> adapter = new LocaleAdapter<>(context, reasons);
        adapter.setNotifyOnChange(false);
        banReasonDropdown.setAdapter(adapter);

        // send complaint
        view.findViewById(R.id.buttonSendBan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When reasons exist but none is selected, the spinner background flashes for 300
                // ms and nothing is sent.
                if(banReasonDropdown.getSelectedItem() == null && reasons.size() > 0) {
                    ObjectAnimator anim = ObjectAnimator.ofObject(banReasonDropdown, "backgroundColor", new ArgbEvaluator(), 0x00ffffff, 0xf36a0000, 0x00ffffff);
                    anim.setDuration(300);
                    anim.start();
                    return;
                }
                // Runs when a reason is selected or the list is empty; with an empty list no
                // reason is sent.
                Pair reason = (Pair) banReasonDropdown.getSelectedItem();
                // The first element of the pair is the reason id and must be a String.
                String reasonId = reason == null ? null : (String) reason.first;

                // display progress
                progressView.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.VISIBLE);
                progressView.startAnimation();
                resultView.setText(R.string.processing);
                // The close button and the button row are hidden while waiting; showResult makes
                // the close button visible again.
                findViewById(R.id.buttonClose).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttonsLL).setVisibility(View.GONE);
                // send message
                int banTime = 0;
                if(maxBanTime > 0) {
                    // The selected value is multiplied by 60, so choosing 5 sends 300.
                    banTime = 60 * ((LabeledPair<Integer>)banTimeDropdown.getSelectedItem()).first;
                }
                GameClient.getInstance().sendChatComplaint(userId, banTime, reasonId);
            }
        });

        this.setCancelable(true);

        String questionString = context.getString(R.string.chat_complain_against_user_question);
        // String.replace swaps every "%" in the template for the user name with its tags stripped.
        questionString = questionString.replace("%", UiUtils.stripTags(userName));
        ((TextView)view.findViewById(R.id.questionTextView)).setText(questionString);
    }

    /**
     * Updates the views through resultView.post: it stops the spinner and shows the result text
     * and the close button. A null code throws NullPointerException at the switch, before anything
     * is posted.
     */
    private void showResult(String code) {
        switch(code) {
            case "accepted":
                break;
            case "err_self":
                break;
            case "blocked":
                break;
        }
        resultView.post(new Runnable() {
            @Override
            public void run() {
                progressView.stopAnimation();

                resultView.setVisibility(View.VISIBLE);
                findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);

                resultView.setText(R.string.successfully_completed);
            }
        });

    }

    @Override
    public void dismiss() {
        // The chat_complaint handler is set to null on every dismissal, including the one made by
        // the delayed task in show().
        super.dismiss();
        GameClient.getInstance().setMessageHandler("chat_complaint", null);
    }

    @Override
    public void show() {
        super.show();

        // The reply's status is shown 1500 ms after the reply arrives, and the dialog dismisses
        // itself 2000 ms after that, at 3500 ms.
        GameClient.getInstance().setMessageHandler("chat_complaint", new CommandHandler() {
            @Override
            public void handle(final JSONObject params) {
                resultView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showResult((String)params.get("status"));
                    }

                }, 1500);
                resultView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ChatBanDialog.this.dismiss();
                    }

                }, 3500);
            }
        });
    }

    /**
     * Spinner adapter for LabeledPair items that inflates listitem_dialog_locales and labels each
     * row with the pair's second element.
     */
    class LocaleAdapter<T> extends ArrayAdapter<LabeledPair<T>> {
        private final Context context;
        private final ArrayList<LabeledPair<T>> items;

        public LocaleAdapter(Context context, ArrayList<LabeledPair<T>> items) {
            super(context, R.layout.listitem_dialog_locales, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = convertView == null? null : (TextView) convertView;
            // reuse views
            if (textView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                textView = (TextView) inflater.inflate(R.layout.listitem_dialog_locales, parent, false);

                textView.setText(items.get(position).second);
            }
            return textView;
        }
    }

}
