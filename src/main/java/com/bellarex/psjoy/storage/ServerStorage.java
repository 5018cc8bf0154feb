/*
 * Keeps every saved server in one in-memory list. loadServers fills it when the single instance is
 * built, and writeServers stores the whole list after each saveServer or removeServer. getServers
 * filters the list by connection type into a new list on each call, so changing the result does
 * not change what is stored. ServerStorage itself only creates the static instance and never
 * clears it.
 */
package com.bellarex.psjoy.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.state.ServerInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the servers the user saved ("My Servers"), of every connection type, as one JSON list in
 * their own SharedPreferences file, so they outlive a restart. Like PreferenceManager, the list is
 * read once, when the instance is built, and written back on every change.
 */
public class ServerStorage {

    //Shared Preferences
    private static final String PSJOY_SERVERS = "PSJOY_SERVERS";
    /**
     * The key, inside the PSJOY_SERVERS file, under which the whole list is stored as one JSON
     * string.
     */
    private static final String SAVED_SERVERS = "SAVED_SERVERS";

    private final SharedPreferences preferences;
    private final Gson gson;
    private final List<ServerInfo> servers;

    //Singleton
    private static ServerStorage storageInstance;

    private ServerStorage(SharedPreferences sharedPref) {
        this.preferences = sharedPref;
        this.gson = new Gson();
        this.servers = loadServers();
    }

    /**
     * Only the first context ever passed is used to open the file; later calls return the same
     * instance.
     */
    public static ServerStorage getInstance(Context context) {
        if (storageInstance == null) {
            storageInstance = new ServerStorage(context.getSharedPreferences(PSJOY_SERVERS, Context.MODE_PRIVATE));
        }

        return storageInstance;
    }

    /**
     * The saved servers of the given connection type, in the order they were saved.
     */
    public Collection<ServerInfo> getServers(ConnectionType connectionType) {
        List<ServerInfo> result = new ArrayList<>();
        for (ServerInfo server : this.servers) {
            if (server.getConnectionType() == connectionType) {
                result.add(server);
            }
        }
        return result;
    }

    /**
     * Adds the server to the saved ones and writes the list.
     */
    public void saveServer(ServerInfo serverInfo) {
        // There is no duplicate check, so saving the same address twice keeps two entries;
        // removeServer later removes both.
        this.servers.add(serverInfo);
        writeServers();
    }

    /**
     * Removes every saved server with the given address and writes the list.
     */
    public void removeServer(String address) {
        // Walks from the end so that a removal never shifts an unvisited entry into the current
        // index. For [A, B, A] and address A, index 2 is removed, index 1 stays and index 0 is
        // removed.
        for (int i = this.servers.size() - 1; i >= 0; i--) {
            if (this.servers.get(i).getAddress().equals(address)) {
                this.servers.remove(i);
            }
        }
        writeServers();
    }

    private List<ServerInfo> loadServers() {
        // An absent list reads as the empty string, for which Gson returns null.
        String json = this.preferences.getString(SAVED_SERVERS, "");
        Type listType = new TypeToken<List<ServerInfo>>() {}.getType();
        List<ServerInfo> saved = this.gson.fromJson(json, listType);
        // Copied into a new ArrayList in both cases, so saveServer and removeServer always have a
        // list they can change.
        return (saved == null) ? new ArrayList<ServerInfo>() : new ArrayList<>(saved);
    }

    private void writeServers() {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString(SAVED_SERVERS, this.gson.toJson(this.servers));
        // apply writes to disk in the background, but the in-memory list is already updated, so a
        // read right after a change sees it.
        editor.apply();
    }
}
