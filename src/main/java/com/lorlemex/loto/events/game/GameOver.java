/*
 * Event carrying the per-player result beans and a list of remaining barrels as integers at game
 * end.
 */
package com.lorlemex.loto.events.game;

import com.lorlemex.loto.util.beans.user.GameResultsBean;

import java.util.ArrayList;

public class GameOver {

    public ArrayList<GameResultsBean> beans;
    public ArrayList<Integer> barrelsLeft;

    public GameOver(ArrayList<GameResultsBean> beans, ArrayList<Integer> barrelsLeft) {
        this.beans = beans;
        this.barrelsLeft = barrelsLeft;
    }
}
