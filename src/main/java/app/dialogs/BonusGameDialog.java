/*
 * Builds a dialog that presents a bonus game from a GameSummary: its prize, player count, speed,
 * mode and currency icon. Decline only dismisses the dialog. Accept logs the game's url and id and
 * passes them to the GameClient singleton to connect.
 */
package app.dialogs;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.UiUtils;
import com.lorlemex.loto.R;
import game.GameSummary;
import net.garrobex.GameClient;

public class BonusGameDialog extends AlertDialog {
    /**
     * Log tag used when accepting, taken from the class's simple name.
     */
    protected String tag = BonusGameDialog.class.getSimpleName();

    public BonusGameDialog(Context context, final GameSummary summary) {
        super(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_bonus_game, null);
        this.setCancelable(true);
        View currencyIcon = view.findViewById(R.id.currencyImageView);
        TextView amountTV = (TextView) view.findViewById(R.id.betTextView);
        TextView playersTV = (TextView) view.findViewById(R.id.optionsTextView);
        TextView speedTV = (TextView) view.findViewById(R.id.gameSpeedTextView);
        TextView typeTV = (TextView) view.findViewById(R.id.gameModeTextView);
        // The amount shown is taken from summary.prize, scaled for display.
        amountTV.setText(UiUtils.formatScaled(summary.prize));
        playersTV.setText(context.getString(R.string.dialog_bonus_game_players)+" "+summary.options.users);
        // The speed option is cast to int before UiUtils maps it to a localized name.
        speedTV.setText(context.getString(R.string.dialog_bonus_game_speed)+" "+UiUtils.getSpeedName((int)summary.options.speed, context));
        // Only the mode "short" sets a label; for any other mode the text view keeps whatever the
        // layout gives it.
        if("short".equals(summary.options.mode)) typeTV.setText(context.getString(R.string.short_game));
        // A currency of 1 shows a coin icon; any other value shows the crystal icon.
        currencyIcon.setBackgroundResource(summary.currency == 1? R.drawable.icon_coin : R.drawable.icon_crystal_magenta);
        // cancel button
        view.findViewById(R.id.buttonDecline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BonusGameDialog.this.dismiss();
            }
        });
        // accept button
        view.findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logging happens before the connect call, so the url and id reach the log even if
                // connecting throws.
                Log.i(tag, "accepting " + summary.url+" "+summary.id);
                GameClient.getInstance().connectToGame(summary.url, summary.id);
            }
        });
        setView(view);
    }

}
