/*
 * Receives the server list as a JSON array, appends each entry's "ws" string to the settings
 * screen's serverUrls, then hands a SpinnerRefreshTask to the UI thread to redraw the spinner.
 */
package com.lorlemex.loto.ui.screen.setup;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import app.http.ApiCaller;

class ServerListCallback implements ApiCaller.ResponseCallback<JSONArray> {

    final SettingsScreen settingsScreen;
    final ArrayAdapter adapter;
    final Spinner spinner;

    ServerListCallback(SettingsScreen settingsScreen, ArrayAdapter adapter, Spinner spinner) {

        this.settingsScreen = settingsScreen;
        this.adapter = adapter;
        this.spinner = spinner;
    }

    @Override
    public void onSuccess(JSONArray response) {
        for (Object json : response) {
            JSONObject info = (JSONObject) json;
            // A missing "ws" key adds null, and an element that is not a JSONObject throws
            // ClassCastException.
            settingsScreen.serverUrls.add((String) info.get("ws"));
        }

        // Android views may only be touched on the UI thread, so the refresh is posted there.
        settingsScreen.runOnUiThread(new SpinnerRefreshTask(this));
    }

    @Override
    public void onFailure(int code) {
    }
}
