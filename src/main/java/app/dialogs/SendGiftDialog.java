/*
 * Dialog for gifting the player's first currency to another profile. The Gift button parses the
 * typed amount and rejects non-numeric or non-positive input, amounts above the 500000000 cap, and
 * amounts above the current balance. Otherwise it asks GameClient to send the gift and disables
 * the button. The server's answer arrives through a "send_gift" handler that is set in onShown and
 * cleared in onHidden. On success the shown balance drops by the amount, a confirmation appears
 * and the dialog closes itself.
 */
package app.dialogs;

import org.json.simple.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.UiUtils;
import app.user.UserSession;
import base.BaseDialog;
import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.internal.UserProfile;
import net.garrobex.GameClient;
import net.garrobex.CommandHandler;

public class SendGiftDialog extends BaseDialog {

	private String tag = SendGiftDialog.class.getSimpleName();
	private TextView currency1View;
	private EditText giftAmountEdit;
	private Button giftButton;
	/**
	 * The amount parsed on the last click; the success handler reads it to update the balance and
	 * message.
	 */
	private long giftAmount = 0;
	/**
	 * Profile snapshot taken when the view is built; it fills the balance labels and is reduced
	 * locally after a successful gift.
	 */
	private UserProfile userProfile;
	private long profileId;
	private TextView usernameView;
	
	public SendGiftDialog(Context context, long profileId, String userName)
	{
		super(context);
		buildView();
		Log.i(tag, "profile id=" + profileId + ", name=" + userName);
		setProfileName(userName);
		this.profileId = profileId;
	}

	private void showMaxGiftError(long amount){
		String text = getContext().getString(R.string.max_gift_exceeded);
		// "$1" in the template is replaced with the limit, e.g. the fixed cap or the player's
		// balance.
		text = text.replace("$1", amount + "");
		showText(text);
	}
	
	private void buildView()
	{
		View giftConfirmView = getLayoutInflater().inflate(R.layout.popup_sending_gift, null);

		setView(giftConfirmView);
		setCancelable(true);

		userProfile = UserSession.readProfile();
		giftButton = (Button) giftConfirmView.findViewById(R.id.buttonGift);
		giftButton.setEnabled(true);
		giftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				String amount = giftAmountEdit.getText().toString();
				try{
					// parseLong throws NumberFormatException for empty text, decimals or values
					// beyond long range, which the catch below reports as invalid.
					giftAmount = Long.parseLong(amount);
					if (giftAmount > 0) {
                        // The fixed cap is checked before the balance, so 600000000 reports the
                        // cap whatever the balance is.
                        if(giftAmount > 500000000L) {
                            showMaxGiftError(500000000L);
                            return;
                        }

						// The comparison reads the balance fresh from the session, while the
						// message shows the snapshot's figure.
						if(giftAmount > UserSession.readProfile().currency1){
							showMaxGiftError(userProfile.currency1);
						}
						else {
							GameClient.getInstance().sendGift(profileId, giftAmount, 1);
							// Disabling the button blocks another send while the reply is pending;
							// on success it is re-wired as a close button.
							Handler mainHandler = new Handler(Looper.getMainLooper());
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									giftButton.setEnabled(false);
								}
							});
						}

					} else {
						showMessage(R.string.invalid_gift_amount);
					}
				} catch (NumberFormatException e){
					showMessage(R.string.invalid_gift_amount);
				}
			}
		});

		currency1View = (TextView) giftConfirmView.findViewById(R.id.currency1TextView);
		TextView currency2View = (TextView) giftConfirmView.findViewById(R.id.currency2TextView);
		usernameView = (TextView) giftConfirmView.findViewById(R.id.usernameTextView);
		giftAmountEdit = (EditText) giftConfirmView.findViewById(R.id.giftAmountEditText);
		// Pre-filled default amount.
		giftAmountEdit.setText("1000");

		giftConfirmView.findViewById(R.id.buttonClose).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playSound(R.raw.sound_button);
				dismiss();
			}
		});

		long currency1 = userProfile.currency1;
		long currency2 = userProfile.currency2;

		currency1View.setText(UiUtils.formatScaled(currency1));
		currency2View.setText(UiUtils.formatScaled(currency2));
	}

	private void setProfileName(String name) {
		if (name == null) {
			usernameView.setVisibility(View.GONE);
		} else {
			usernameView.setVisibility(View.VISIBLE);
			UiUtils.setHtmlText(name, usernameView);
		}
	}

	@Override
	protected void onShown()
	{
		super.onShown();
		// Replaces any existing handler for this command for as long as the dialog is shown.
		GameClient.getInstance().setMessageHandler("send_gift", new CommandHandler() {
				@Override
				public void handle(JSONObject data) {
					Log.i(tag, data.toJSONString());
					final String err = (String) data.get("err");
					// A present "err" string marks failure. Each known code shows its own message,
					// and unknown codes fall back to the generic one.
					if (err != null)
					{
						switch (err)
						{
							case "net":
								showMessage(R.string.an_error_occurred_try_again);
								break;
							case "EBLIM":
								// A limit error may carry the limit as a Long in "data", shown
								// through the max-gift text; without it a general message appears.
								if(data.get("data") != null)
									showMaxGiftError((long)data.get("data"));
								else showMessage(R.string.gift_amount_exceeded);
								break;
							case "EBNEC":
								showMessage(R.string.not_enough_points);
								break;
							case "EBTMR":
								showMessage(R.string.gift_too_often_exceeded);
								break;
							default:
								showMessage(R.string.an_error_occurred_try_again);
								break;
						}
						
					} else {
						Log.i(tag, "onSuccess " + giftAmount);
						// Example: a balance of 5000 and a gift of 1000 show 4000, without reading
						// the session again.
						userProfile.currency1 -= giftAmount;
						currency1View.setText(UiUtils.formatScaled(userProfile.currency1));
						
						((TextView)findViewById(R.id.textViewInfo)).setText(getContext().getString(R.string.you_gave).replace("%1", "" + giftAmount));
						
						// The dialog closes itself 1200 ms after success; until then the button
						// reads OK and closes it at once.
						giftButton.postDelayed(new Runnable() {
							@Override
							public void run() {
								dismiss();
							}
				    	}, 1200);
						
						giftButton.setText(R.string.ok);
						giftButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								playSound(R.raw.sound_button);
								dismiss();
							}
						});
					}
				}
			}
		);
    }
	
	@Override
	protected void onHidden()
	{
		super.onHidden();
		// With the handler cleared, later replies no longer reach this dialog's views once it is
		// hidden.
		GameClient.getInstance().setMessageHandler("send_gift", null);
    }
}
