/*
 * Loads the top-player rating and shows each returned row as received in a grid. onCreateView
 * reads the argument, inflates the layout and binds an adapter to the items list. onResume shows
 * the progress view and starts a request; on success the callback refills that list and notifies
 * the adapter, on failure it hides the progress view and shows an error message. Tapping a cell
 * opens that player's profile.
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

import requests.TopGamesRequest;
import requests.WeeklyTopGamesRequest;

import screens.BaseFragment;

import util.Logger;

import java.util.ArrayList;

/**
 * Player rating list; shows the weekly rating when the "showWeeklyRating" argument is set.
 */
public class RatingFragment extends BaseFragment {
    /**
     * The adapter created in onCreateView reads this list directly.
     */
    private ArrayList<PlayerGamesCount> items = new ArrayList<>();
    RatingPlayerAdapter adapter;
    GridView gridView = null;
    private View rootView;
    private boolean showWeekly;

    private void loadRatings() {
        ApiCaller.ResponseCallback<JSONArray> responseCallback = new ApiCaller.ResponseCallback<JSONArray>() {
            @Override
            public void onFailure(int code) {
                // The spinner is hidden on failure as well as success, so it does not stay up
                // after any response.
                rootView.findViewById(R.id.progress_view).setVisibility(View.GONE);
                showMessage(R.string.an_error_occurred_try_again);
                Logger.logInfo("global", "top100 by games count - error " + code);
            }

            @Override
            public void onSuccess(JSONArray jsonArray) {
                rootView.findViewById(R.id.progress_view).setVisibility(View.GONE);
                int i = 0;
                // Replaces the entries of the list the adapter already holds with the returned ones,
                // keeping the adapter and this fragment on one shared list.
                items.clear();
                while (i < jsonArray.size()) {
                    // Each element is cast to JSONObject, so a non-object element throws
                    // ClassCastException; counts are kept unformatted.
                    items.add(new PlayerGamesCount((JSONObject) jsonArray.get(i)));
                    i++;
                }
                // Redraws the grid after the in-place change.
                adapter.notifyDataSetChanged();
            }
        };
        if (showWeekly) {
            new WeeklyTopGamesRequest(responseCallback);
        } else {
            new TopGamesRequest(responseCallback);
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
                // The grid position indexes items directly because the adapter is built over this
                // list.
                BaseUserProfile ratingItem = items.get(position);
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
        // Runs after onCreateView, so rootView exists; the list is reloaded on every resume.
        rootView.findViewById(R.id.progress_view).setVisibility(View.VISIBLE);
        loadRatings();
    }
}
