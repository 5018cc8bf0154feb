/*
 * Fills list rows for discovered servers, each row showing a server's name and address from the
 * found_server_row layout. The list given to the constructor is passed to ArrayAdapter and also
 * kept here. getView, getServerCount and getServer all read that same list by index.
 */
package com.bellarex.psjoy.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.state.ServerInfo;

import java.util.List;

public class FoundServerAdapter extends ArrayAdapter<ServerInfo> {

    private final Context context;
    private final List<ServerInfo> servers;

    public FoundServerAdapter(Context context, int resource, List<ServerInfo> objects) {
        super(context, resource, objects);
        this.context = context;
        this.servers = objects;
    }

    public int getServerCount() {
        return this.servers.size();
    }

    public ServerInfo getServer(int index) {
        return this.servers.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        FoundServerViewHolder holder = null;

        // A new row is inflated and its holder stored in the tag only when no recycled row is
        // offered. Recycled rows reuse their cached TextViews, which avoids a findViewById call on
        // every bind.
        if (rowView == null) {
            // attachToRoot is false because the list adds the row itself; the parent is passed
            // only so that the layout params resolve.
            rowView = LayoutInflater.from(context).inflate(R.layout.found_server_row, parent, false);
            holder = new FoundServerViewHolder();
            holder.nameText = rowView.findViewById(R.id.name);
            holder.addressText = rowView.findViewById(R.id.address);
            rowView.setTag(holder);
        } else {
            holder = (FoundServerViewHolder) rowView.getTag();
        }

        ServerInfo server = servers.get(position);
        holder.nameText.setText(server.getName());
        holder.addressText.setText(server.getAddress());
        return rowView;
    }

    private static class FoundServerViewHolder {

        TextView nameText;
        TextView addressText;
    }
}
