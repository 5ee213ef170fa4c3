/*
 * Full-screen overlay that shows a progress view and a message over the popupDrop colour; the
 * message is set from a string resource, a Spanned or a plain String. The popup is neither
 * focusable nor touchable, so input goes to the window beneath it while it is up.
 * dismissAfterDelay closes it later and then sets the progress view back to visible, so the next
 * showing starts with it on.
 */
package app.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorlemex.loto.R;

public class MessagePopup extends PopupWindow {

    TextView messageView;

    public MessagePopup(Context context) {
        super(context);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(false);
        setTouchable(false);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layoutView = inflater.inflate(R.layout.popup_spinner_and_textview, null);
        layoutView.setBackgroundResource(R.color.popupDrop);
        setContentView(layoutView);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageView = (TextView) layoutView.findViewById(R.id.animatedpopup_textView);

    }

    public void dismissAfterDelay() {

        // The runnable runs 1500 ms later through the content view's handler, so a caller that hid
        // the progress view gets it back visible after the dismiss.
        getContentView().postDelayed(new Runnable() {
            @Override
            public void run() {
                MessagePopup.this.dismiss();
                setProgressVisibility(View.VISIBLE);
            }
        }, 1500);
    }

    public void setProgressVisibility(int  progressVisibility) {
        // Looks the progress view up again on each call instead of keeping a field for it.
        getContentView().findViewById(R.id.progress_view).setVisibility(progressVisibility);
    }

    public void setMessageResource(int id) {

        messageView.setText(id);
    }

    public void setMessageSpanned(Spanned str) {

        messageView.setText(str);
    }

    public void setMessage(String str) {

        messageView.setText(str);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        setAnimationStyle(R.style.WindowAnimation);
        super.showAtLocation(parent, gravity, x, y);
    }
}
