/*
 * Shows a grid of top players ranked by reward, weekly or overall according to the
 * "showWeeklyRating" argument. Each row's count is shortened to a localized thousands, millions,
 * billions or trillions string. Every resume shows the progress view, requests the ranking over
 * HTTP and registers a "user_profile" listener on the connector, and onPause removes that
 * listener. Tapping a row asks the connector for the player's public profile. The listener then
 * fills a popup and shows it centered once the answer arrives.
 */
package com.lorlemex.loto.ui.fragments.rating;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.net.http.TopByRewardOverall;
import com.lorlemex.loto.net.http.TopByRewardWeekly;
import com.lorlemex.loto.net.websocket.JsonCommandListener;
import com.lorlemex.loto.ui.adapter.PlayersRatingAdapter;
import com.lorlemex.loto.ui.controls.ProfilePopupWindow;
import com.lorlemex.loto.ui.fragments.ProFragment;
import com.lorlemex.loto.util.beans.user.PlayerGamesCount;
import com.lorlemex.loto.util.beans.user.UserProfilePublic;
import com.lorlemex.net.http.HttpBaseCommand;
import com.lorlemex.util.Analytics;
import util.ReflectionJsonMapper;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ByRewardListFragment extends ProFragment {
    PlayersRatingAdapter adapter;
    private View rootView;
    private String LOG = this.getClass().getSimpleName();

    private ArrayList<PlayerGamesCount> players = new ArrayList<>();
    GridView lv = null;
    private boolean weeklyRating;
    ProfilePopupWindow profilePopupWindow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A missing key reads as false, which selects the overall ranking; with no arguments set,
        // getArguments() is null and this throws.
        weeklyRating = getArguments().getBoolean("showWeeklyRating");
        rootView = inflater.inflate(R.layout.fragment_ratingscreen, container, false);

        lv = (GridView)rootView.findViewById(R.id.gridview1);
        // The adapter shares the players list, so it displays whatever processFinish puts into
        // that list.
        adapter = new PlayersRatingAdapter(getActivity(), players);
        lv.setAdapter(adapter);


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The position maps straight into players because the adapter keeps the list's
                // order.
                PlayerGamesCount item = players.get(i);

                // The popup is built once and reused later by the profile listener.
                if(profilePopupWindow == null){
                    profilePopupWindow = new ProfilePopupWindow(getActivity(), false);
                }

                // the popup is shown when the "user_profile" answer arrives
                connector.askPublicUserProfile(item.id);
            }
        });


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The progress view stays visible until processFinish or processError hides it.
        rootView.findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
        sendStatsRequest();

        // The listener lives only between onResume and onPause, so profile answers that arrive
        // while the fragment is paused are not shown.
        connector.setGUICommandListener("user_profile", new JsonCommandListener() {
            @Override
            public void onCommand(JSONObject js) {

                UserProfilePublic profilePublic = UserProfilePublic.parseJSONCommand(js);
                if(profilePopupWindow == null){
                    profilePopupWindow = new ProfilePopupWindow(getActivity(), false);
                    profilePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                profilePopupWindow.setProfile(profilePublic);
                // The popup is centered over the activity's content view with no offset.
                profilePopupWindow.showAtLocation((View) getFragmentsProActivity().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        connector.setGUICommandListener("user_profile", null);
    }

    // top players
    private void sendStatsRequest() {
        HttpBaseCommand.AsyncResponse<JSONArray> asyncResponse = new HttpBaseCommand.AsyncResponse<JSONArray>() {

            @Override
            public void processFinish(JSONArray output) {
                // A fragment that has left by the answer has no strings to read or list to show.
                if (!isAdded()) return;
                rootView.findViewById(R.id.progress_view).setVisibility(View.GONE);
                // The list is cleared before refilling so that repeated resumes do not stack
                // duplicate rows.
                players.clear();
                for (int i = 0; i < output.size(); i++) {
                    // Entries are mapped by reflection into PlayerGamesCount, whose string cnt
                    // field here holds the reward amount.
                    PlayerGamesCount item = ReflectionJsonMapper.toObject(PlayerGamesCount.class, output.get(i));
                    // shorten large rewards to thousands, millions, billions or trillions
                    if(Long.parseLong(item.cnt) > 1000000000000L){
                        // replace substitutes the literal "%s" text rather than formatting it, and
                        // the quotient always fits in an int because a long divided by 10^12 is at
                        // most about 9.2 million.
                        item.cnt = getString(R.string.count_trln).replace("%s",""+(int)(Long.parseLong(item.cnt)/1000000000000L));
                    }else if(Long.parseLong(item.cnt) > 1000000000L){
                        item.cnt = getString(R.string.count_mlrd).replace("%s",""+(int)(Long.parseLong(item.cnt)/1000000000L));
                    }else if(Long.parseLong(item.cnt) > 1000000L){
                        item.cnt = getString(R.string.count_mill).replace("%s",""+(int)(Long.parseLong(item.cnt)/1000000L));
                    }else if(Long.parseLong(item.cnt) > 1000L){
                        item.cnt = getString(R.string.count_thou).replace("%s",""+(int)(Long.parseLong(item.cnt)/1000L));
                    }
                    players.add(item);
                    // Each raw JSON entry is logged under the fragment's class name.
                    Log.i(LOG,""+output.get(i));
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void processError(int code) {
                rootView.findViewById(R.id.progress_view).setVisibility(View.GONE);
                showToast(R.string.an_error_occured_try_again);
                Analytics.sendGAEvent("global","top100 by games count - error "+code);
            }
        };
        // The command is not stored, so its result arrives only through asyncResponse.
        if(weeklyRating) {
            new TopByRewardWeekly(asyncResponse);
        }else{
            new TopByRewardOverall(asyncResponse);
        }

    }

}
