/*
 * Small cancelable AlertDialog with one message and a close button, built from a string resource
 * or from an HTML string. Both constructors use buildContentView, which inflates the layout, wires
 * the close button, sets the dialog's view and returns it so the text can be filled.
 */
package app.dialogs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.lorlemex.loto.R;

public class MessageDialog extends AlertDialog {

    public MessageDialog(Context context, int message){
        super(context);
        View view = buildContentView();
        TextView textView = (TextView) view.findViewById(R.id.animatedpopup_textView);
        textView.setText(message);
    }

    /**
     * Needs the dialog to be constructed first, since it uses the dialog's inflater and sets its
     * view.
     */
    private View buildContentView()
    {
        View view = getLayoutInflater().inflate(R.layout.dialog_content_only, null);
        setCancelable(true);
        view.findViewById(R.id.buttonClose).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        dismiss();
                    }
                });
        setView(view);
        return view;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * The string is parsed as HTML: from Android N on with the legacy-mode flag, on older versions
     * with the one-argument form.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public MessageDialog(Context context, String message){

        super(context);
        TextView textView = (TextView) buildContentView().findViewById(R.id.animatedpopup_textView);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            textView.setText(Html.fromHtml(message,Html.FROM_HTML_MODE_LEGACY));
        }else
         textView.setText(Html.fromHtml(message));
    }
}
