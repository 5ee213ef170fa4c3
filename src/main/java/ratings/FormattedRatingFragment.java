/*
 * Loads a top-player rating, either weekly or overall, and shows it in a grid with large counts
 * shortened to a localized unit string. onCreateView reads the argument, inflates the layout and
 * binds an adapter to the items list. onResume shows the progress view and starts a request whose
 * callback refills that same list and notifies the adapter, or hides the progress view and shows
 * an error. Tapping a cell opens the profile of that row's player.
 */
package ratings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import app.adapter.RatingPlayerAdapter;
import app.http.ApiCaller;
import app.ui.popup.ProfileDialog;

import com.lorlemex.loto.R;
import com.lorlemex.loto.util.beans.internal.BaseUserProfile;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.lorlemex.loto.util.beans.user.PlayerGamesCount;

import requests.TopGamesCountRequest;
import requests.WeeklyTopGamesCountRequest;

import screens.BaseFragment;

import util.Logger;

import java.util.ArrayList;

/**
 * Player rating whose values are shortened to thousands, millions, billions or trillions.
 */
public class FormattedRatingFragment extends BaseFragment {
    /**
     * The adapter is built over this exact list, so the callback must refill it in place rather
     * than assign a new one.
     */
    private ArrayList<PlayerGamesCount> items = new ArrayList<>();
    RatingPlayerAdapter adapter;
    ProfileDialog profileNavigator;
    GridView gridView = null;
    private View rootView;
    private boolean showWeekly;

    private void loadFormattedRatings() {
        ApiCaller.ResponseCallback<JSONArray> responseCallback = new ApiCaller.ResponseCallback<JSONArray>() {
            @Override
            public void onFailure(int code) {
                rootView.findViewById(R.id.progress_view).setVisibility(View.GONE);
                showMessage(R.string.an_error_occurred_try_again);
                Logger.logInfo("global", "top100 by games count - error " + code);
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                rootView.findViewById(R.id.progress_view).setVisibility(View.GONE);
                items.clear();
                for (int i = 0; i < jsonArray.size(); i++) {
                    PlayerGamesCount ratingItem = new PlayerGamesCount((JSONObject) jsonArray.get(i));
                    // Long.parseLong throws NumberFormatException if cnt is not a plain integer
                    // string.
                    long value = Long.parseLong(ratingItem.cnt);
                    // Thresholds are strict and the quotient is truncated: 2,500,000 fails the two
                    // higher checks, passes the million check and becomes 2 in the count_mill
                    // text, while exactly 1000 matches no branch and keeps its raw digits.
                    if (value > 1000000000000L) {
                        // The unit text is read from resources and its "%s" is replaced by the
                        // whole-number quotient; even the largest long divided by 10^12 fits in an
                        // int.
                        ratingItem.cnt = getString(R.string.count_trln).replace("%s", "" + ((int) (value / 1000000000000L)));
                    } else if (value > 1000000000) {
                        ratingItem.cnt = getString(R.string.count_mlrd).replace("%s", "" + ((int) (value / 1000000000)));
                    } else if (value > 1000000) {
                        ratingItem.cnt = getString(R.string.count_mill).replace("%s", "" + ((int) (value / 1000000)));
                    } else if (value > 1000) {
                        ratingItem.cnt = getString(R.string.count_thou).replace("%s", "" + ((int) (value / 1000)));
                    }
                    items.add(ratingItem);
                }
                // Tells the grid to redraw, since its list was changed in place.
                adapter.notifyDataSetChanged();
            }
        };
        // showWeekly picks the weekly or the overall request; both report to the same callback.
        if (showWeekly) {
            new WeeklyTopGamesCountRequest(responseCallback);
        } else {
            new TopGamesCountRequest(responseCallback);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Requires arguments to be set; a missing key reads as false and selects the overall
        // rating.
        showWeekly = getArguments().getBoolean("showWeeklyRating");
        rootView = layoutInflater.inflate(R.layout.fragment_ratingscreen, viewGroup, false);
        gridView = (GridView) rootView.findViewById(R.id.gridview1);
        adapter = new RatingPlayerAdapter(getActivity(), items);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                BaseUserProfile ratingItem = items.get(position);
                // The dialog is created on the first tap and reused on later ones.
                if (profileDialog == null) {
                    profileDialog = new ProfileDialog(getActivity());
                }
                openProfile(ratingItem.id);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so rootView exists; every resume shows the spinner and reloads,
        // and both callback paths hide it again.
        rootView.findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
        loadFormattedRatings();
    }
}
