/*
 * Lets the user pick up to maxPick users, either from a supplied profile list or from the
 * session's stored relations, and keeps the picks as a set of ids. Both adapters share one backing
 * list. showProfiles and showRelations refill that list and switch which ListView is visible, and
 * the toggle button moves between the two. The header shows "picked of max" and is rewritten on
 * every switch and every pick. OK dismisses the dialog and passes a non-empty set to onPicked.
 */
package app.dialogs;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.nostra13.universalimageloader.core.ImageLoader;
import app.ui.ToastWrapper;
import app.ui.UiUtils;
import app.user.UserSession;
import com.lorlemex.lemon.android.ToggleButton;
import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;
import com.lorlemex.loto.util.beans.internal.UserRelation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class InvitePickDialog extends AlertDialog {
    /**
     * Caches a row's views and the profile bound to that row now, so a recycled row's click
     * listener acts on its current item.
     */
    static class ViewHolder {
        public CheckBox checkBox;
        public TextView name;
        public ImageView avatar;
        public BaseUserProfile profile;
    }

    private TextView headerText;

    /**
     * When the caller supplies a set, that same set is stored and changed in place, so picks and
     * trims show up in the caller's set.
     */
    private Set<Long> pickedIds;
    /**
     * The single backing list for both adapters, cleared and refilled by showProfiles and
     * showRelations.
     */
    private ArrayList<BaseUserProfile> profiles = new ArrayList<>();
    private PickAdapter profilesAdapter;
    private PickAdapter relationsAdapter;

    private ListView relationsList;
    private ListView profilesList;

    private int maxPicked;

    protected InvitePickDialog(Context ctx, final ArrayList<BaseUserProfile> profs,
                               int maxPick, Set<Long> pickedUsers) {
        super(ctx);
        Log.i("InvitePickDialog", "maxPicked=" + maxPick);
        this.maxPicked = maxPick;
        View view = getLayoutInflater().inflate(R.layout.dialog_invite_pick, null);
        setCancelable(true);

        if (pickedUsers != null) {
            pickedIds = pickedUsers;
        } else
            pickedIds = new HashSet<>();
        // Both adapters wrap the same profiles list, which is still empty here and is filled later
        // by showProfiles or showRelations.
        relationsAdapter = new PickAdapter(ctx, profiles, maxPick);
        profilesAdapter = new PickAdapter(ctx, profiles, maxPick);

        relationsList = (ListView) view.findViewById(R.id.listView);
        relationsList.setAdapter(relationsAdapter);

        profilesList = (ListView) view.findViewById(R.id.listView2);
        profilesList.setAdapter(profilesAdapter);
        headerText = (TextView) view.findViewById(R.id.dialogInvitePick_headerTextView);
        setView(view);

        view.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Closing with nothing picked just dismisses and does not call onPicked.
                if (pickedIds.size() > 0)
                    onPicked(pickedIds);
            }
        });

        final ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.dialogInvitePick_listsToggle);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the relations, read again from the session on each toggle.
                // Unchecked shows the profs list given to the constructor.
                if (isChecked)
                    showRelations(UserSession.readRelations());
                else
                    showProfiles(profs);
            }
        });
        ArrayList<UserRelation> rels = UserSession.readRelations();

        View emptyText = view.findViewById(R.id.dialogInvitePick_emptyListTextView);
        // With a non-empty profs list, profiles are shown and the toggle appears only if relations
        // exist. Without profs, relations are shown if there are any. Otherwise the empty text
        // appears and only the header is filled in.
        if (profs != null && profs.size() > 0) {
            emptyText.setVisibility(View.GONE);
            showProfiles(profs);
            if (rels.size() > 0) {
                toggleButton.setVisibility(View.VISIBLE);
                toggleButton.setChecked(false);
            } else {
                toggleButton.setVisibility(View.GONE);
            }
        } else {
            toggleButton.setVisibility(View.GONE);
            if (rels.size() > 0) {
                emptyText.setVisibility(View.GONE);
                showRelations(rels);
            } else {
                emptyText.setVisibility(View.VISIBLE);
                // "$1" becomes the picked count and "$2" the maximum. With 2 ids preset and
                // maxPick 5, the two placeholders read 2 and 5.
                headerText.setText(getContext().getString(R.string.players_invite_pick_dialog_header)
                        .replace("$1", ""+pickedIds.size()).replace("$2", ""+maxPick));
            }
        }
    }

    /**
     * Refills the shared list and refreshes only the profiles adapter, then makes the profiles
     * ListView the visible one.
     */
    private void showProfiles(ArrayList<BaseUserProfile> profs) {
        profiles.clear();
        profiles.addAll(profs);
        profilesAdapter.notifyDataSetChanged();
        relationsList.setVisibility(View.GONE);
        profilesList.setVisibility(View.VISIBLE);
        headerText.setText(getContext().getString(R.string.players_invite_pick_dialog_header).replace("$1", ""+pickedIds.size()).replace("$2", ""+maxPicked));
    }

    private void showRelations(ArrayList<UserRelation> rels) {
        profiles.clear();
        // For this addAll to compile, UserRelation must be a subtype of BaseUserProfile, so
        // relations display through the same row layout.
        profiles.addAll(rels);
        relationsList.setVisibility(View.VISIBLE);
        profilesList.setVisibility(View.GONE);
        relationsAdapter.notifyDataSetChanged();
        headerText.setText(getContext().getString(R.string.players_invite_pick_dialog_header).replace("$1", ""+pickedIds.size()).replace("$2", ""+maxPicked));
    }

    /**
     * Receives the live pickedIds set. The base version throws a NullPointerException, so a caller
     * overrides it to act on the picks.
     */
    public void onPicked(Set<Long> pickedIds) {
        throw null;
    }

    /**
     * Rows show a name, an optional avatar and a checkbox, and a click on a row toggles that
     * user's id in the shared pickedIds set.
     */
    class PickAdapter extends ArrayAdapter<BaseUserProfile> {
        private final Context context;
        public final ArrayList<BaseUserProfile> profiles;

        int maxPick;

        PickAdapter(Context context, ArrayList<BaseUserProfile> users, int maxPick) {
            super(context, R.layout.listitem_userprofile_pick, users);
            this.maxPick = maxPick;
            // validate selection, remove too many
            this.context = context;
            this.profiles = users;
            // Counts the already-picked ids in list order and removes every one past maxPick. With
            // maxPick 2 and picked users A, B, C in that order, C is removed.
            int maxed = 0;
            for (BaseUserProfile r : users) {
                if (pickedIds.contains(r.id)) {
                    if (++maxed > maxPick)
                        pickedIds.remove(r.id);
                }
            }
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {
            final BaseUserProfile profile = profiles.get(position);
            final ViewHolder holder;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.listitem_userprofile_pick, null, true);
                holder = new ViewHolder();
                holder.name = (TextView) rowView.findViewById(R.id.name);
                holder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
                holder.checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
                rowView.setTag(holder);
                // The listener is bound once, when the row is created, and acts on the profile
                // the row shows now (holder.profile, set on every bind).
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BaseUserProfile profile = holder.profile;
                        Log.i("InvitePick", "picked " + pickedIds.size()+" "+maxPick+",player=" + profile.id + ", state=" + pickedIds.contains(profile.id));
                        if (pickedIds.contains(profile.id)) {
                            pickedIds.remove(profile.id);
                            holder.checkBox.setChecked(false);
                        } else if (pickedIds.size() >= maxPick) {
                            ToastWrapper.makeTextWithDuration(context, context.getString(R.string.max_pick_count).replace("%s", "" + maxPick), Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            pickedIds.add(profile.id);
                            holder.checkBox.setChecked(true);
                        }
                        headerText.setText(getContext().getString(R.string.players_invite_pick_dialog_header).replace("$1", ""+pickedIds.size()).replace("$2", ""+maxPick));
                    }
                });
            } else
                holder = (ViewHolder) rowView.getTag();

            // Set on every bind, because the click listener was attached once when the row was
            // created and reads the profile from here.
            holder.profile = profile;
            UiUtils.setHtmlText(profile.name, holder.name);
            // The checkbox is always reset from the set, since a recycled row still shows the
            // previous item's state.
            holder.checkBox.setChecked(pickedIds.contains(profile.id));
            // A null avatar hides the image view, and any other value is loaded asynchronously by
            // the shared ImageLoader.
            if (profile.avatar != null) {
                holder.avatar.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(profile.avatar, holder.avatar);
            } else {
                holder.avatar.setVisibility(View.GONE);
            }
            return rowView;
        }
    }
}
