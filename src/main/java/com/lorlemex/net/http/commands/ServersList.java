package com.lorlemex.net.http.commands;

import android.preference.PreferenceManager;

import com.lorlemex.loto.app.ApplicationWrapper;
import com.lorlemex.net.http.HttpBaseCommand;

public class ServersList extends HttpBaseCommand {
    //call host:8092/public/servers -> get List of available servers
    public ServersList(AsyncResponse delegate){
        // The setting net:serversOrigin (by default the fixed address, port 8092) with a GET
        // request; the trailing slash is part of the path
        // the server sees.
        super(PreferenceManager.getDefaultSharedPreferences(ApplicationWrapper.getInstance())
                .getString("net:serversOrigin", "http://203.0.113.10:8092") + "/public/servers/", delegate, RequestType.GET);
    }
}
