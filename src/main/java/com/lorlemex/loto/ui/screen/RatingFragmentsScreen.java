/*
 * Leaderboard screen with two lists, one ranked by games and one by coins, each shown as a
 * fragment in a holder layout. The mode spinner decides the weekly flag passed to whichever
 * fragment is built. The two buttons set `gamesShown` and swap the fragment, and a spinner change
 * uses that flag to rebuild the current list with the new mode. The button for the list on screen
 * is disabled, and the count column header is relabelled to match.
 */
package com.lorlemex.loto.ui.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.FragmentsGameActivity;

import com.lorlemex.loto.R;

import screens.BaseFragment;

import ratings.FormattedRatingFragment;
import ratings.RatingFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RatingFragmentsScreen extends FragmentsGameActivity {

    View headerView;
    Spinner modeSpinner;
    View gamesButton;
    View coinsButton;
    /**
     * Starts true to match the `showGamesRating` call at the end of `onCreate`.
     */
    boolean gamesShown = true;

    /**
     * `showWeeklyRating` is true only at spinner position 1; position 0 gives false.
     */
    private Bundle buildArguments()
    {
        Bundle b = new Bundle();
        b.putBoolean("showWeeklyRating", modeSpinner.getSelectedItemPosition()==1);
        return b;
    }

    /**
     * Replaces the fragment with a games list, disables the games button so it can't be pressed
     * again, re-enables the coins button and labels the count column as games.
     */
    public void showGamesRating()
    {
        BaseFragment f = new RatingFragment();
        f.setArguments(buildArguments());
        replaceFragment(f);
        coinsButton.setEnabled(true);
        gamesButton.setEnabled(false);
        TextView countHeaderTextView = headerView.findViewById(R.id.count);
        countHeaderTextView.setText(R.string.gamescount);
    }

    /**
     * Coins counterpart of `showGamesRating`, with a formatted rating fragment and the button
     * states reversed.
     */
    public void showCoinsRating()
    {
        BaseFragment f = new FormattedRatingFragment();
        f.setArguments(buildArguments());
        replaceFragment(f);
        coinsButton.setEnabled(false);
        gamesButton.setEnabled(true);
        TextView countHeaderTextView = headerView.findViewById(R.id.count);
        countHeaderTextView.setText(R.string.coins);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_rating_fragmentholder);
        gamesButton = findViewById(R.id.ratingByGamesButton);
        modeSpinner =  findViewById(R.id.checkBoxRatingMode);
        headerView = findViewById(R.id.ratingHeader);
        TextView nameHeaderTextView = headerView.findViewById(R.id.playername);
        nameHeaderTextView.setText(R.string.playername);
        // The string array is copied into a list to back the spinner's adapter.
        List<String> modes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.rating_modes)));
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, modes);
        modeSpinner.setAdapter(modeAdapter);
        // Starts in mode 0, so the first list built is not weekly.
        modeSpinner.setSelection(0);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A spinner change rebuilds whichever list gamesShown marks; gamesShown is true
                // after the games button and false after the coins button.
                if(gamesShown)
                    showGamesRating();
                else
                    showCoinsRating();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        gamesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                gamesShown = true;
                showGamesRating();
            }
        });
        // `coinsButton` is assigned here, before the final `showGamesRating` call, which enables
        // it.
        coinsButton = findViewById(R.id.ratingByCoinsButton);
        coinsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                gamesShown = false;
                showCoinsRating();
            }
        });
        findViewById(R.id.buttonInfo).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playSound(R.raw.sound_button);
                showMessage(R.string.about_ratings);
            }
        });
        // The first list shown is the games list, matching the initial `gamesShown`.
        showGamesRating();
    }
}
