/*
 * Runs on the UI thread to tell the adapter that the server list grew, then reselects the client's
 * current URL.
 */
package com.lorlemex.loto.ui.screen.setup;

class SpinnerRefreshTask implements  Runnable {
	final ServerListCallback callback;

	SpinnerRefreshTask(ServerListCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.adapter.notifyDataSetChanged();
		callback.spinner.setSelection(callback.adapter.getPosition(callback.settingsScreen.client.getWsUrl()));
	}
}
