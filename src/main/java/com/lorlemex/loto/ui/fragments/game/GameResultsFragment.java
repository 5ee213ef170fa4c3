/*
 * Shows final game results after an ad has been requested, along with share, rate and play-again
 * buttons. Each resume asks the host screen to show an ad and counts one more game. Results are
 * drawn only when an AdLoadResult event arrives, and that event also logs the ad outcome. Drawing
 * fills the grid from CurrentGameBean and schedules a play-again tooltip, which is cancelled on
 * pause. Stopping clears the adapter.
 */
package com.lorlemex.loto.ui.fragments.game;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.FragmentsProActivity;
import com.lorlemex.loto.ui.adapter.GameResultsGridViewAdapter;
import com.lorlemex.loto.ui.dialog.InfoDialogsManager;
import com.lorlemex.loto.ui.fragments.EventBusObservableFragment;
import com.lorlemex.loto.ui.screen.MergedFragmentsScreen;
import com.lorlemex.loto.util.HowTosUtility;
import com.lorlemex.loto.util.ads.AdManager;
import com.lorlemex.loto.util.beans.internal.CurrentGameBean;
import com.lorlemex.loto.util.beans.user.GameResultsBean;
import com.lorlemex.loto.util.storage.BeanStoreManager;
import com.lorlemex.util.Analytics;

import helpers.PartnerAppInstaller;

import java.util.ArrayList;
import java.util.Random;

public class GameResultsFragment extends EventBusObservableFragment {
    View rootView;

    private String LOG = this.getClass().getSimpleName();
    GameResultsGridViewAdapter adapter;
    private ArrayList<GameResultsBean> players = new ArrayList<GameResultsBean>();
    /**
     * Current user's id, read from the stored profile when the fragment is constructed and used to
     * find that user's result for sharing.
     */
    private Long curUserId = BeanStoreManager.getUserProfile().id;
    Handler tooltipsHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_resultsscreen, container,
                false);

        GridView lv = (GridView) rootView.findViewById(R.id.gridView1);
        adapter = new GameResultsGridViewAdapter(getActivity(), players);
        lv.setAdapter(adapter);
        // Each share button posts the same generated text through a different network; only the VK
        // button also plays the click sound.
        rootView.findViewById(R.id.facebookShareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartnerAppInstaller.shareToFacebook(getActivity(), getPostResultName(CurrentGameBean.getInstance().getResultsOfUser(curUserId)));
            }
        });
        rootView.findViewById(R.id.OkShareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartnerAppInstaller.shareToOdnoklassniki(getActivity(), getPostResultName(CurrentGameBean.getInstance().getResultsOfUser(curUserId)));
            }
        });
        rootView.findViewById(R.id.WhatsAppShareBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PartnerAppInstaller.shareToWhatsApp(getActivity(), getPostResultName(CurrentGameBean.getInstance().getResultsOfUser(curUserId)));
            }
        });
        rootView.findViewById(R.id.vk_share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundNotification(R.raw.sound_button);
                PartnerAppInstaller.shareToVkontakte(getActivity(), getPostResultName(CurrentGameBean.getInstance().getResultsOfUser(curUserId)));
            }
        });
        rootView.findViewById(R.id.rateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundNotification(R.raw.sound_button);
                InfoDialogsManager.ratingDialog(getActivity());
            }
        });
        rootView.findViewById(R.id.results_screen_btn_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundNotification(R.raw.sound_button);
                ((MergedFragmentsScreen) getActivity()).showNewGameFragment();
            }
        });
        return rootView;
    }

    private String getPostResultName(GameResultsBean resultsBean) {
        String[] arr = getResources().getStringArray(R.array.share_result_labels);
        return arr[new Random().nextInt(arr.length)].replace("%s", resultsBean.reward.toString()) + "\n" +
                getFragmentsProActivity().getMarketUrl();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(LOG, "onResume");
        ((MergedFragmentsScreen) getActivity()).showAd();
        // Counted on every resume, including returns from other screens, not only on the first
        // showing.
        BeanStoreManager.incGamesCount();
    }

    /**
     * Drawing waits for the ad outcome, whatever it is, and the outcome's string form is logged
     * under the ads category.
     */
    public void onEvent(AdManager.AdLoadResult result) {
        drawResults();
        Analytics.sendGAEvent("ads", "" + result);
    }

    public void drawResults() {
        // Guarded by the size of the list handed to the adapter, so results are filled only while
        // that list is empty.
        if (players.size() <= 0) {
            ArrayList<GameResultsBean> r = CurrentGameBean.getInstance().gameResults;
            Log.i(LOG, "drawing results " + r.size());
            CurrentGameBean.getInstance().getResultsOfUser(curUserId).reward.longValue();
            adapter.clear();
            adapter.addAll(r);
            // The play-again tip appears 7000 ms after drawing, unless onPause removes it first.
            tooltipsHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    HowTosUtility.show(getActivity(), R.string.how_to_play_again, R.id.results_screen_btn_play);
                }
            }, 7000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing every pending callback keeps the tooltip from running against a paused or
        // detached fragment.
        tooltipsHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.clear();
    }
}
