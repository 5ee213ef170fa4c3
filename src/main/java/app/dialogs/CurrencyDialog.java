/*
 * Narrow, cancelable dialog that tells the player they received an amount of a currency. It shows
 * the number under a fixed header, uses the given drawable resource as the currency icon, and has
 * an OK button that only closes it.
 */
package app.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import base.BaseDialog;
import com.lorlemex.loto.R;

public class CurrencyDialog extends BaseDialog {

    public CurrencyDialog(Context context, final long amount, int icon){
        super(context, R.style.NarrowDialog);
        View view = getLayoutInflater().inflate(R.layout.dialog_currency, null);
        setCancelable(true);
        setView(view);
        ((TextView) view.findViewById(R.id.headerTextView)).setText(R.string.you_become);
        ((TextView) view.findViewById(R.id.descriptionTextView)).setText(amount + "");
        ImageView iconView = (ImageView) view.findViewById(R.id.currencyImageView);
        iconView.setImageResource(icon);

        view.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
