/*
 * Shows a grid of top players ranked by games count, weekly or overall depending on the
 * "showWeeklyRating" argument. On every resume it shows the progress view, sends an HTTP request
 * whose answer refills the shared players list, and registers a "user_profile" listener on the
 * connector, which onPause removes again. Tapping a player only asks the connector for that
 * player's public profile. The profile answer then reaches the listener, which fills a popup and
 * shows it centered over the activity content.
 */
package com.lorlemex.loto.ui.fragments.rating;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.net.http.TopByGamesCountOverall;
import com.lorlemex.loto.net.http.TopByGamesCountWeekly;
import com.lorlemex.loto.net.websocket.JsonCommandListener;
import com.lorlemex.loto.ui.adapter.PlayersRatingAdapter;
import com.lorlemex.loto.ui.controls.ProfilePopupWindow;
import com.lorlemex.loto.ui.fragments.ProFragment;
import com.lorlemex.loto.util.beans.user.PlayerGamesCount;
import com.lorlemex.loto.util.beans.user.UserProfilePublic;
import com.lorlemex.net.http.HttpBaseCommand;
import com.lorlemex.util.Analytics;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ByGamesCountListFragment extends ProFragment {
    PlayersRatingAdapter adapter;
    private View rootView;
    private String LOG = this.getClass().getSimpleName();

    private ArrayList<PlayerGamesCount> players = new ArrayList<>();
    GridView lv = null;
    private boolean weeklyRating;
    ProfilePopupWindow profilePopupWindow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Bundle.getBoolean returns false for a missing key, so the overall rating is the default.
        // If no arguments were set at all, getArguments() returns null and this line throws.
        weeklyRating = getArguments().getBoolean("showWeeklyRating");
        rootView = inflater.inflate(R.layout.fragment_ratingscreen, container, false);

        lv = (GridView)rootView.findViewById(R.id.gridview1);
        // The adapter keeps this same list, so sendStatsRequest edits it in place and then
        // notifies the adapter instead of replacing it.
        adapter = new PlayersRatingAdapter(getActivity(), players);
        lv.setAdapter(adapter);


        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The grid position indexes players directly because the adapter shows the list in
                // the same order.
                PlayerGamesCount item = players.get(i);

                // The popup is created at most once and then reused by the "user_profile"
                // listener.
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

        // Every resume fetches the ranking again; both answer paths of sendStatsRequest hide this
        // progress view.
        rootView.findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
        sendStatsRequest();

        // Registered here and cleared in onPause, so profile answers are handled only while this
        // fragment is resumed.
        connector.setGUICommandListener("user_profile", new JsonCommandListener() {
            @Override
            public void onCommand(JSONObject js) {

                UserProfilePublic profilePublic = UserProfilePublic.parseJSONCommand(js);
                if(profilePopupWindow == null){
                    profilePopupWindow = new ProfilePopupWindow(getActivity(), false);
                    profilePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                profilePopupWindow.setProfile(profilePublic);
                // The popup is anchored to the activity's content view, centered with zero
                // offsets.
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
                rootView.findViewById(R.id.progress_view).setVisibility(View.GONE);
                // Clearing first keeps repeated resumes from appending duplicate players.
                players.clear();
                for (int i = 0; i < output.size(); i++) {
                    players.add(new PlayerGamesCount((JSONObject) output.get(i)));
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
        // The command object is not kept, so its answer comes back only through asyncResponse.
        if(weeklyRating) {
            new TopByGamesCountWeekly(asyncResponse);
        }else{
            new TopByGamesCountOverall(asyncResponse);
        }

    }

}
