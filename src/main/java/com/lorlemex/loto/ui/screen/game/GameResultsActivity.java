/*
 * Shows the finished game's results in a grid and offers sharing, rating and playing again.
 * onResume calls showAd first and draws results now only when that returns false. drawResults
 * copies the game bean's results into the adapter, keeps this user's entry in curUserResult and
 * schedules a play-again tooltip. It then clears the bean, so the results are drawn once. The
 * share buttons build their text from curUserResult's reward.
 */
package com.lorlemex.loto.ui.screen.game;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;

import com.lorlemex.android.tooltip.Tooltip;
import com.lorlemex.loto.R;
import com.lorlemex.loto.ui.adapter.GameResultsGridViewAdapter;
import com.lorlemex.loto.ui.dialog.InfoDialogsManager;
import com.lorlemex.loto.ui.screen.GameEventsAcquiringScreen;
import com.lorlemex.loto.util.HowTosUtility;
import helpers.PartnerAppInstaller;
import com.lorlemex.loto.util.beans.user.GameResultsBean;
import com.lorlemex.loto.util.storage.BeanStoreManager;

import java.util.ArrayList;
import java.util.Random;

public class GameResultsActivity extends GameEventsAcquiringScreen
{
	private ArrayList<GameResultsBean> players = new ArrayList<GameResultsBean>();
	GameResultsGridViewAdapter adapter;
	/**
	 * Read when the activity is constructed; drawResults looks up this user's result by this id.
	 */
	private Long curUserId = BeanStoreManager.getUserProfile().id;
	/** This user's result as drawn, which sharing reads after the game's results are cleared. */
	private GameResultsBean curUserResult;

	Handler tooltipsHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_resultsscreen);
		GridView resultsGrid = (GridView) findViewById(R.id.gridView1);
		adapter = new GameResultsGridViewAdapter(this, players);

		resultsGrid.setAdapter(adapter);

		findViewById(R.id.facebookShareBtn).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PartnerAppInstaller.shareToFacebook(GameResultsActivity.this, buildShareText(curUserResult));

			}
		});

		findViewById(R.id.OkShareBtn).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PartnerAppInstaller.shareToOdnoklassniki(GameResultsActivity.this, buildShareText(curUserResult));
			}
		});
		findViewById(R.id.WhatsAppShareBtn).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				PartnerAppInstaller.shareToWhatsApp(GameResultsActivity.this, buildShareText(curUserResult));
			}
		});

		findViewById(R.id.vk_share_btn).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				soundNotification(R.raw.sound_button);
				PartnerAppInstaller.shareToVkontakte(GameResultsActivity.this, buildShareText(curUserResult));
			}
		});

		findViewById(R.id.rateButton).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				soundNotification(R.raw.sound_button);
				InfoDialogsManager.ratingDialog(GameResultsActivity.this);
			}
		});

		findViewById(R.id.results_screen_btn_play).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				soundNotification(R.raw.sound_button);
				returnToPrevActivity();
			}
		});
	}

	/**
	 * Picks one label at random from the string array and replaces each %s with the reward. It
	 * then adds the market URL on a new line. With three labels, for example, nextInt(3) picks
	 * index 0, 1 or 2.
	 */
	private String buildShareText(GameResultsBean player)
	{
		String[] arr = getResources().getStringArray(R.array.share_result_labels);
		int rnd = (new Random()).nextInt(arr.length);
		return arr[rnd].replace("%s", player.reward.toString()) + "\n" + getMarketUrl();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.i(LOG, "onResume");

		if (!showAd())
		{
			drawResults();
		}
	}

	public void drawResults()
	{
		// The results are cleared after they are first drawn. A later onResume that reaches this
		// method therefore finds them empty and goes to the new-game screen.
		if (gameBean.gameResults.size() == 0)
		{
			switchScreen(NewGameScreenActivity.class);
		}
		else
		{
			ArrayList<GameResultsBean> gameResults = gameBean.gameResults;
			Log.i(LOG, "drawing results " + gameResults.size());
			adapter.clear();
			adapter.addAll(gameResults);
			curUserResult = gameBean.getResultsOfUser(curUserId);
			// The tooltip shows 7000 ms later unless onPause removes it first.
			tooltipsHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					HowTosUtility.show(GameResultsActivity.this, R.string.play_again, R.id.results_screen_btn_play, Tooltip.Gravity.BOTTOM);
				}
			}, 7000);
			// Clearing happens after the copy, and curUserResult keeps this user's entry for
			// sharing.
			gameBean.clear();
			gameBean.clearResults();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Drops the pending tooltip so it cannot appear while the screen is paused.
		tooltipsHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Empties the grid when the screen is no longer visible.
		adapter.clear();

	}

	

	@Override
	public void onBackPressed()
	{
		// Back leads to the stored return screen or, if there is none, to the new-game screen.
		soundNotification(R.raw.sound_button);
		returnToPrevActivity();
	}

}
