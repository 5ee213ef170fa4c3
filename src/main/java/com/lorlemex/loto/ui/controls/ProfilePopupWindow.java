/*
 * Shows a focusable popup with another user's public profile (name, currency, game counts, avatar
 * and achievement icons) and lets the viewer send a friend request or complain. The constructor
 * inflates the layout and wires the buttons once. setProfile then fills the views and stores the
 * target id and name that the button handlers read later, so it should run before the popup is
 * shown. Every show overload registers a "complaint" command listener with the shared
 * LotoGameConnector, and dismiss clears it, so the complaint confirmation toast can only appear
 * while the popup is open.
 */
package com.lorlemex.loto.ui.controls;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.loto.R;
import com.lorlemex.loto.net.http.UserRelations;
import com.lorlemex.loto.net.websocket.JsonCommandListener;
import com.lorlemex.loto.net.websocket.LotoGameConnector;
import app.ui.ToastWrapper;
import com.lorlemex.loto.ui.UiTools;
import com.lorlemex.loto.ui.dialog.ChatBanDialog;
import com.lorlemex.loto.util.beans.user.UserProfile;
import com.lorlemex.loto.util.beans.user.UserProfilePublic;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.net.http.HttpBaseCommand;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.simple.JSONObject;

public class ProfilePopupWindow extends PopupWindow {

    /**
     * The signed-in user's profile, read once at construction. Its id hides the buttons on one's
     * own profile and blocks complaints against oneself, and its moderator flag is passed to
     * ChatBanDialog.
     */
    UserProfile selfProfile;
    ImageView avatarImageView;
    TextView nameTextView, currency1TextView, games_allTextView, games_last2WeekTextView;
    /**
     * Localized label prefixes loaded once; setProfile joins each with a space before the matching
     * count.
     */
    String games_all, games_last2week;
    GridLayout achievementsGridLayout;
    TextView achievementsSummaryTextView;
    Button friendAddButton, complainButton;
    /**
     * Set by setProfile and read by every button handler; until setProfile runs, targetUserId is 0
     * and targetUserName is null.
     */
    long targetUserId;
    String targetUserName;

    public ProfilePopupWindow(final Context context, boolean forChat) {
        super(context);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View popupView = inflater.inflate(R.layout.popup_profile_public, null);
        popupView.setBackgroundResource(R.drawable.popup_background);
        setContentView(popupView);

        // Outside touches close the popup, and a non-null background drawable is set with them;
        // the transparent color leaves the content view's own popup_background visible.
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        selfProfile = BeanStoreManager.getUserProfile();

        nameTextView = (TextView) popupView.findViewById(R.id.usernameTextView);
        games_allTextView = (TextView) popupView.findViewById(R.id.games_allTextView);
        games_last2WeekTextView = (TextView) popupView.findViewById(R.id.games_last2WeekTextView);
        currency1TextView = (TextView) popupView.findViewById(R.id.currency1TextView);
        avatarImageView = (ImageView) popupView.findViewById(R.id.userAvatarImageView);
        games_all = context.getString(R.string.games_overall);
        games_last2week = context.getString(R.string.games_profit);
        friendAddButton = (Button) popupView.findViewById(R.id.button);
        complainButton = (Button) popupView.findViewById(R.id.button2);


        // forChat decides what a complaint means: in chat it opens ChatBanDialog, which offers a
        // ban length to moderators; elsewhere it opens the avatar/name complaint dialog.
        if (forChat) {
        complainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Complaints are ignored for user id 1 and for the viewer's own id.
                    if (targetUserId != 1
                            && targetUserId != selfProfile.id)
                        new ChatBanDialog(context, targetUserId, targetUserName, selfProfile.moderator).show();
                }
            });
        } else {
            complainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (targetUserId != 1
                            && targetUserId != selfProfile.id)
                        onComplaintButtonClicked();
                }
            });
        }
        friendAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The response code picks the toast: 3 shows the already-sent message, and any
                // other value shows the sent message with the target name put in for %s. In both
                // cases the button is hidden and onFriendRequestAccepted is called.
                UserRelations.add(targetUserId, new HttpBaseCommand.AsyncResponse<Integer>() {
                    public void processFinish(Integer responseCode) {
                        Log.i("profilePopup", "UserRelations.add: reqId= "+targetUserId+" responseCode=" + responseCode);
                        if (responseCode == 3) {
                            LotoGameConnector.getDefault().handleToastCommand(
                                    R.string.friend_req_already_sendt
                            );
                        } else {

                            LotoGameConnector.getDefault().handleToastCommand(
                                    context.getString(R.string.friend_req_sendt).replace("%s", targetUserName)
                            );
                        }
                        friendAddButton.setVisibility(View.INVISIBLE);
                        onFriendRequestAccepted(targetUserId, responseCode);
                    }

                    // On failure the friend button stays visible, so the request can be tried
                    // again.
                    public void processError(int code) {
                        Log.i("profilePopup", "error "+code);
                        LotoGameConnector.getDefault().handleToastCommand(R.string.an_error_occured_try_again);
                    }
                });
            }
        });

        popupView.findViewById(R.id.buttonPopupClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        popupView.findViewById(R.id.buttonPopupClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });



        achievementsGridLayout = (GridLayout) popupView.findViewById(R.id.achievementsGridView);
        achievementsSummaryTextView = (TextView) popupView.findViewById(R.id.achievementsTextView);
    }

    /**
     * Refreshes every view for a new profile, so one popup can be reused. Example: if profile.id
     * is among the stored relation ids or equals the viewer's id, the friend button becomes
     * INVISIBLE and keeps its space. The complain button is GONE only for the viewer's own
     * profile.
     */
    public void setProfile(UserProfilePublic profile) {
        nameTextView.setText(profile.name);
        currency1TextView.setText(UiTools.formatNumber(profile.currency1));
        games_allTextView.setText(games_all + " " + profile.games_all);
        games_last2WeekTextView.setText(games_last2week + " " + profile.games_profit);
        targetUserId = profile.id;
        targetUserName = profile.name;
        ArrayList<Long> friendIds = BeanStoreManager.getUserRelationIds();
        boolean profileIdEqSelfId = profile.id.equals(selfProfile.id);
        if (friendIds.indexOf(profile.id) >=0
                || profileIdEqSelfId) {
            friendAddButton.setVisibility(View.INVISIBLE);
        } else {
            friendAddButton.setVisibility(View.VISIBLE);
        }
        int complainButtonVisibility;
        if (profileIdEqSelfId) complainButtonVisibility = View.GONE;
        else complainButtonVisibility = View.VISIBLE;
        complainButton.setVisibility(complainButtonVisibility);
        ImageLoader.getInstance().displayImage(profile.avatar, avatarImageView);

        // The inflater and strings come from the content view's context because the constructor's
        // context is not kept in a field.
        LayoutInflater inflater = (LayoutInflater) getContentView().getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        achievementsSummaryTextView.setText(getContentView().getContext().getString(R.string.achievements)+" " +profile.achievements.size());

        // Old icons are removed first, so repeated calls don't stack achievements from earlier
        // profiles. Each id then becomes one icon whose click toasts its label.
        achievementsGridLayout.removeAllViews();
        for (final Integer	achievementId : profile.achievements ) {
            // Inflating with the grid as parent but not attaching gives the icon the grid's layout
            // params; addView below attaches it.
            ImageView v = (ImageView) inflater.inflate(R.layout.item_achievement, achievementsGridLayout, false);
            v.setBackgroundResource(UiTools.achievementId2Drawable(achievementId));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastWrapper.makeTextResourceWithDuration(v.getContext(), UiTools.achievementId2Label(achievementId), Toast.LENGTH_SHORT).show();
                }
            });

            achievementsGridLayout.addView(v);
        }
    }

    /**
     * Each show variant runs onShowCalled before displaying, so the animation style and complaint
     * listener are set however the popup is opened.
     */
    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        onShowCalled();
        super.showAsDropDown(anchor, xoff, yoff, gravity);
    }

    @Override
    public void showAsDropDown(@NonNull View anchor, int xoff, int yoff) {
        onShowCalled();
        super.showAsDropDown(anchor, xoff, yoff);
    }

    @Override
    public void showAsDropDown(@NonNull View anchor) {
        onShowCalled();
        super.showAsDropDown(anchor);
    }

    @Override
    public void dismiss() {
        // Clearing the listener stops complaint replies from toasting after close, and resetting
        // the avatar keeps the previous image from showing when the popup is next filled.
        LotoGameConnector.getDefault().setGUICommandListener("complaint", null);
        avatarImageView.setImageResource(R.color.transparent);
        super.dismiss();
    }

    @Override
    public void showAtLocation(@NonNull View parent, int gravity, int x, int y) {
        onShowCalled();
        super.showAtLocation(parent, gravity, x, y);
    }

    private void onShowCalled() {
        Log.i("ProfilePopup", "onShowCalled");
        setAnimationStyle(R.style.WindowAnimation);
        // Replaces any earlier "complaint" listener on the shared connector. The reply's content
        // is only logged, and every reply shows the same confirmation toast.
        LotoGameConnector.getDefault().setGUICommandListener("complaint", new JsonCommandListener() {
            @Override
            public void onCommand(JSONObject msg) {
                Log.i("ProfilePopup",msg.toJSONString());
                Toast.makeText(getContentView().getContext(),
                        R.string.complain_sendt,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a themed alert with three choices: the avatar button sends complaint code 1, the name
     * button sends code 2, and the positive button, labeled cancel, sends nothing. Every choice
     * also closes the popup.
     */
    public void onComplaintButtonClicked() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(getContentView().getContext(), R.style.AlertDialogStyle));
        dialogBuilder.setMessage( R.string.complain_question)
                .setNeutralButton(R.string.complain_avatar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LotoGameConnector.getDefault().sendComplaint(
                                targetUserId, 1);
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.complain_name, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LotoGameConnector.getDefault().sendComplaint(
                                targetUserId, 2);
                        dismiss();
                    }
                })
                .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert);

        dialogBuilder.show();
    }

    /**
     * Empty hook called after each successful friend request response with the target id and
     * response code; subclasses can override it to react.
     */
    public void onFriendRequestAccepted(long confirmedUserId, Integer responseCode) {

    }
}
