/*
 * Lets the user send an amount of currency1 to another player and shows the result. The
 * constructor shows the user's two balances, the target's name and avatar, and a prefilled amount.
 * The gift button checks the typed number and sends it through LotoGameConnector. The reply
 * arrives through a "send_gift" listener that showAtLocation registers and dismiss clears, so a
 * reply is handled only while the popup is shown. The val field links these two steps: the click
 * stores the parsed amount, and the success branch subtracts that same value from the stored
 * profile.
 */
package com.lorlemex.loto.ui.controls;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.loto.R;
import com.lorlemex.loto.net.websocket.JsonCommandListener;
import com.lorlemex.loto.net.websocket.LotoGameConnector;
import com.lorlemex.loto.ui.UiTools;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.ui.ToastablePopupWindow;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.simple.JSONObject;

public class GiftPopupWindow extends ToastablePopupWindow {

    UserProfile userProfile;
    /**
     * Holds the last amount the gift button parsed, and the reply handler reads it again. If a
     * later parse throws, this keeps its earlier value, because the assignment never happens.
     */
    long val = 0;
    Context context;
    View popupView;
    EditText amount;

    public GiftPopupWindow(final Context context, final BaseUserProfile targetProfile) {
        super(context);
        this.context = context;
        setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.popup_sending_gift, null);
        setContentView(popupView);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(R.color.popupDrop));
        userProfile = BeanStoreManager.getUserProfile();

        Button button = (Button) popupView.findViewById(R.id.buttonGift);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Amounts above 500000000, and amounts of zero or below, are rejected with a
                // toast. Text that Long.parseLong rejects, such as empty text, decimals, letters
                // or numbers beyond the long range, reaches the catch. For example, "1000" sends
                // 1000, while "0", "-5" and "12.5" each show invalid_gift_amount.
                String text = amount.getText().toString();
                try {
                    val = Long.parseLong(text);
                    if (val > 500000000) {
                        showToastNonUI(R.string.max_gift_exceeded);
                    } else if (val > 0) {
                        LotoGameConnector.getDefault().sendGift(targetProfile.id, val, 1);
                    } else {
                        showToastNonUI(R.string.invalid_gift_amount);
                    }
                } catch (NumberFormatException e) {
                    showToastNonUI(R.string.invalid_gift_amount);
                }

            }
        });

        long curr1 = userProfile.currency1;
        long curr2 = userProfile.currency2;

        Log.i(LOG, "profile " + targetProfile.name);

        ((TextView) popupView.findViewById(R.id.currency1TextView)).setText(UiTools.formatNumber(curr1));
        ((TextView) popupView.findViewById(R.id.currency2TextView)).setText(UiTools.formatNumber(curr2));

        TextView mName = ((TextView) popupView.findViewById(R.id.usernameTextView));
        mName.setText(targetProfile.name);
        ImageLoader.getInstance().displayImage(targetProfile.avatar, (ImageView) popupView.findViewById(R.id.userAvatarImageView));

        // The field is assigned after the click listener is created; this works because the
        // listener reads it only when the button is clicked.
        amount = (EditText) popupView.findViewById(R.id.giftAmountEditText);
        // Prefilled so that one tap on the gift button sends 1000.
        amount.setText("1000");

        View close = popupView.findViewById(R.id.buttonPopupClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        setAnimationStyle(R.style.WindowAnimation);

        // Registered when the popup is shown and cleared in dismiss, so replies are handled only
        // while the popup is on screen.
        LotoGameConnector.getDefault().setGUICommandListener("send_gift", new JsonCommandListener() {
            @Override
            public void onCommand(JSONObject jsonObject) {
                Log.i(LOG, jsonObject.toJSONString());
                String err = (String) jsonObject.get("err");
                // Only the two listed error codes produce a toast; any other err value is ignored
                // and the popup stays open.
                if (err != null) {
                    switch (err) {
                        case "EBNEC":
                            Toast.makeText(context, R.string.not_enough_points, Toast.LENGTH_SHORT).show();
                            break;
                        case "net":
                            Toast.makeText(context, R.string.an_error_occured_try_again, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                } else {
                    Log.i(LOG, "onSuccess " + val);
                    // Subtracts the amount parsed at the last click, shows the new balance, and
                    // saves the profile through BeanStoreManager.
                    userProfile.currency1 -= val;
                    ((TextView) popupView.findViewById(R.id.currency1TextView)).setText(UiTools.formatNumber(userProfile.currency1));
                    BeanStoreManager.putUserProfile(userProfile);
                    TextView info = (TextView) popupView.findViewById(R.id.textViewInfo);
                    // The "%s" placeholder is replaced as plain text, so a gift of 1000 puts 1000
                    // where %s stood.
                    info.setText(context.getString(R.string.you_gave).replace("%s", "" + val));
                    final Button button = (Button) popupView.findViewById(R.id.buttonGift);

                    // The popup closes by itself after 1200 ms; until then, the gift button
                    // becomes an OK button that closes it at once.
                    popupView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 1200);

                    button.setText(R.string.ok);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    });
                }

            }
        });
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The reply listener is cleared after closing, so a late reply no longer touches this
        // popup's views or the stored profile.
        LotoGameConnector.getDefault().setGUICommandListener("send_gift", null);
    }
}
