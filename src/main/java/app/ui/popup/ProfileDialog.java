/*
 * Shows another user's public profile in a popup that is filled asynchronously: loadProfile
 * registers a handler for the "user_profile" message on the game client and then asks for the
 * profile, and the handler passes the parsed answer to setProfile, which fills the views and
 * decides which buttons appear. targetUserId is the state the two action buttons share: the friend
 * request posts it over HTTP and the complaint sends it through the game client. dismiss removes
 * the handler that loadProfile set and clears the avatar image. onRelationChanged is an empty hook
 * that subclasses can override to learn the server's code for a friend request.
 */
package app.ui.popup;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.internal.UserProfilePublic;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import app.http.ApiCaller;
import app.ui.ToastWrapper;
import app.ui.UiUtils;
import app.user.UserSession;
import net.garrobex.CommandHandler;
import net.garrobex.GameClient;

/**
 * Popup with a user's public profile, asked from the game server by id: name, avatar, coins,
 * games and achievements, with a friend request and a complaint.
 */
public class ProfileDialog extends PopupWindow {

    /**
     * The instance from GameClient.getInstance serves both the profile request and the HTTP base
     * URL of the friend request.
     */
    private final GameClient client = GameClient.getInstance();
    private final ImageView avatarImageView;
    private final TextView nameTextView, currency1TextView, gamesAllTextView, gamesProfitTextView, achievementsTextView;
    private final GridLayout achievementsGridLayout;
    private final Button friendAddButton, complainButton;
    /**
     * Holds the user that the buttons act on. loadProfile sets it first, and setProfile sets it
     * again from the returned profile, so it matches what is on screen.
     */
    private long targetUserId;

    public ProfileDialog(Context context) {
        super(context);
        // The popup fills the width and is as tall as its content. Being focusable and touchable
        // outside lets a tap outside close it, and the transparent drawable lets the inflated
        // popup_background show as the visible shape.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setAnimationStyle(R.style.WindowAnimation);

        // The view is inflated without a parent, so only the width and height set on the popup
        // govern its size.
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_profile_public, null);
        popupView.setBackgroundResource(R.drawable.popup_background);
        setContentView(popupView);

        avatarImageView = popupView.findViewById(R.id.userAvatarImageView);
        nameTextView = popupView.findViewById(R.id.usernameTextView);
        currency1TextView = popupView.findViewById(R.id.currency1TextView);
        gamesAllTextView = popupView.findViewById(R.id.games_allTextView);
        gamesProfitTextView = popupView.findViewById(R.id.games_last2WeekTextView);
        achievementsTextView = popupView.findViewById(R.id.achievementsTextView);
        achievementsGridLayout = popupView.findViewById(R.id.achievementsGridView);
        // The id "button" is the friend request and "button2" is the complaint, as the listeners
        // below show.
        friendAddButton = popupView.findViewById(R.id.button);
        complainButton = popupView.findViewById(R.id.button2);

        friendAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestFriendship();
            }
        });
        complainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askComplaint();
            }
        });
        popupView.findViewById(R.id.buttonPopupClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Asks the server for the user's public profile; the popup is filled when the answer comes.
     */
    public void loadProfile(long userId) {
        // The id is stored before the answer arrives, so a click in the meantime already acts on
        // the requested user.
        targetUserId = userId;
        // Each call registers a handler under this name that is bound to this popup. The message's
        // "data" object is parsed into the public profile.
        client.setMessageHandler("user_profile", new CommandHandler() {
            @Override
            public void handle(JSONObject msg) {
                setProfile(new UserProfilePublic((JSONObject) msg.get("data")));
            }
        });
        // The request is sent last, so the handler is already in place when the answer comes.
        client.requestUserProfile(userId);
    }

    /**
     * Friend requests and the complaint are offered for other users only.
     */
    private void setProfile(UserProfilePublic profile) {
        // The context comes from the content view because the popup keeps no context field of its
        // own.
        Context context = getContentView().getContext();
        targetUserId = profile.id;
        UiUtils.setHtmlText(profile.name, nameTextView);
        currency1TextView.setText(UiUtils.formatScaled(profile.currency1));
        gamesAllTextView.setText(context.getString(R.string.games_overall) + " " + profile.games_all);
        gamesProfitTextView.setText(context.getString(R.string.games_profit) + " " + profile.games_profit);
        ImageLoader.getInstance().displayImage(profile.avatar, avatarImageView);

        // The signed-in user's id is a boxed Long, so it is unboxed to compare with the long
        // profile id.
        boolean self = profile.id == UserSession.readProfile().id.longValue();
        // INVISIBLE keeps the button's space, so the layout does not shift. The button hides for
        // the user's own profile and for anyone already in the stored relations.
        friendAddButton.setVisibility(self || UserSession.readRelationIds().contains(profile.id) ? View.INVISIBLE : View.VISIBLE);
        // GONE removes the complaint button from the layout entirely on the user's own profile.
        complainButton.setVisibility(self ? View.GONE : View.VISIBLE);

        achievementsTextView.setText(context.getString(R.string.achievements) + " " + profile.achievements.size());
        // The grid is cleared first because loadProfile can fill the same popup again, and icons
        // from an earlier profile would otherwise remain.
        achievementsGridLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (final Integer achievement : profile.achievements) {
            // The icon is inflated against the grid to get its layout params but is not attached
            // yet (false), because addView attaches it below.
            ImageView icon = (ImageView) inflater.inflate(R.layout.item_achievement, achievementsGridLayout, false);
            icon.setBackgroundResource(UiUtils.achievementIcon(achievement));
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastWrapper.makeTextResource(v.getContext(), UiUtils.achievementTitle(achievement)).show();
                }
            });
            achievementsGridLayout.addView(icon);
        }
    }

    /**
     * The server answers [{code}]: 3 when the request was sent before, no code counts as 2.
     */
    private void requestFriendship() {
        final Context context = getContentView().getContext();
        new ApiCaller<JSONArray>(client.getHttpUrl() + "/api/friends/add", new ApiCaller.ResponseCallback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray response) {
                // Only the first element of the reply is read. json-simple gives whole numbers as
                // Long, hence the cast. For example, [{"code":3}] shows the already-sent toast,
                // while [{}] becomes 2 and shows the sent toast.
                Object code = ((JSONObject) response.get(0)).get("code");
                int result = code == null ? 2 : ((Long) code).intValue();
                if (result == 3) {
                    ToastWrapper.makeTextResource(context, R.string.friend_req_already_sendt).show();
                } else {
                    // The "%s" in the string resource is replaced by the name as it is shown in
                    // the name view.
                    ToastWrapper.makeText(context, context.getString(R.string.friend_req_sendt).replace("%s", nameTextView.getText())).show();
                }
                // The button is hidden whichever code came back, so the same request is not sent
                // twice from this popup.
                friendAddButton.setVisibility(View.INVISIBLE);
                // The hook receives the id and the code, for example 2 or 3.
                onRelationChanged(targetUserId, result);
            }

            @Override
            public void onFailure(int key) {
                // On failure the button stays visible, so the user can try again.
                ToastWrapper.makeTextResource(context, R.string.an_error_occured_try_again).show();
            }
        }, ApiCaller.Method.POST, "id", "" + targetUserId);
    }

    /**
     * Reason 1 is the avatar, 2 the name; every choice closes the popup.
     */
    private void askComplaint() {
        // Neutral sends reason 1, negative sends reason 2, and positive cancels. The alert closes
        // itself on a click, and dismiss closes the profile popup as well.
        new AlertDialog.Builder(getContentView().getContext())
                .setMessage(R.string.complain_question)
                .setNeutralButton(R.string.complain_avatar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        client.sendComplaint(targetUserId, 1);
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.complain_name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        client.sendComplaint(targetUserId, 2);
                        dismiss();
                    }
                })
                .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                })
                .show();
    }

    /**
     * Called after the server took a friend request, with its code.
     */
    public void onRelationChanged(long userId, Integer errorCode) {
    }

    @Override
    public void dismiss() {
        // The handler is removed and the avatar cleared, so a reopened popup does not show the
        // previous user's image while the next answer is pending.
        client.setMessageHandler("user_profile", null);
        avatarImageView.setImageResource(R.color.transparent);
        super.dismiss();
    }
}
