/*
 * Asks whether to file a chat complaint against a user and, for moderators, how long a ban to
 * request. Pressing send switches the dialog into a progress state and sends the complaint through
 * LotoGameConnector. show registers a "chat_complaint" listener that, once a reply arrives,
 * updates the text after 1.5 s and closes the dialog after 3.5 s. dismiss removes that listener,
 * so replies only reach the dialog while it is shown.
 */
package com.lorlemex.loto.ui.dialog;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.net.websocket.JsonCommandListener;
import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import java.util.ArrayList;

import org.json.simple.JSONObject;

public class ChatBanDialog extends AlertDialog {
    /**
     * The progress spinner and status text stay in fields because the send handler and the reply
     * callbacks change them after construction.
     */
    CircularProgressView progressView;
    TextView result;

    public ChatBanDialog(Context context, final long targetId, String targetName, final boolean moderator) {
        super(context);
        View v = getLayoutInflater().inflate(R.layout.dialog_chat_ban, null);
        setView(v);

        result = (TextView) v.findViewById(R.id.textViewResult);
        progressView = (CircularProgressView) v.findViewById(R.id.progress_view);
        v.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        v.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final Spinner spinner = (Spinner) v.findViewById(R.id.banTimeSpinner);

        // Only moderators see the ban-length spinner. Each label starts with a minute count that
        // the send handler parses.
        if (moderator) {
            v.findViewById(R.id.banTimeLL).setVisibility(View.VISIBLE);
            ArrayList<String> data = new ArrayList<>();
            data.add("5 мин");
            data.add("15 мин");
            data.add("30 мин");
            data.add("60 мин");

            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context, R.layout.speed_spinner_item, data);

            spinner.setSelection(0);
            adapter.setNotifyOnChange(false);

            spinner.setAdapter(adapter);

        } else {
            v.findViewById(R.id.banTimeLL).setVisibility(View.GONE);
        }
        v.findViewById(R.id.buttonSendBan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress state replaces the action row and hides the close button until a
                // reply restores it.
                progressView.setVisibility(View.VISIBLE);
                result.setVisibility(View.VISIBLE);
                progressView.startAnimation();
                result.setText(R.string.processing);
                findViewById(R.id.buttonClose).setVisibility(View.INVISIBLE);
                findViewById(R.id.buttonsLL).setVisibility(View.GONE);
                // The duration is the selected label's text before the first space, times 60; for
                // example "15 мин" gives 15 * 60 = 900. Non-moderators send 0.
                LotoGameConnector.getDefault().sendChatComplaint(targetId,
                    (moderator ? Integer.parseInt( ((String)(spinner.getSelectedItem())).split( " ")[0] ) * 60 : 0)
                );
            }
        });
        setCancelable(true);

        final TextView questionTextView = (TextView) v.findViewById(R.id.questionTextView);
        // Here the placeholder replaced is a bare %, unlike the %s used by the other dialogs.
        questionTextView.setText(context.getString(R.string.chat_complain_against_user_question)
                .replace("%", targetName));
    }

    @Override
    public void show() {
        // The listener is registered after super.show and replaces any earlier chat_complaint
        // listener on the shared connector.
        super.show();
        LotoGameConnector.getDefault().setGUICommandListener("chat_complaint", new JsonCommandListener() {
            @Override
            public void onCommand(final JSONObject json) {
                // Both delays are counted from when the reply arrives, and they are posted on the
                // result view so they run on the UI thread.
                result.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateResultText((String)json.get("status"));
                    }
                }, 1500);

                result.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                }, 3500);
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the listener keeps late replies from posting updates to a closed dialog.
        LotoGameConnector.getDefault().setGUICommandListener("chat_complaint", null);
    }

    /**
     * Every status, listed or not, shows the same success text, stops the progress animation and
     * brings back the close button.
     */
    private void updateResultText(String status) {
        switch(status) {
            case "err_self":
            case "blocked":
            case "accepted":
            default:
                result.post(new Runnable() {
                    @Override
                    public void run() {
                        progressView.stopAnimation();
                        result.setVisibility(View.VISIBLE);
                        findViewById(R.id.buttonClose).setVisibility(View.VISIBLE);
                        result.setText(R.string.successfully_completed);
                    }
                });
                break;

        }
    }
}
