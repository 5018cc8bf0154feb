/*
 * Shows a list of privacy information strings, one per privacy_info_row row, read by position from
 * the list passed to the constructor.
 */
package com.bellarex.psjoy.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bellarex.psjoy.R;

import java.util.List;

public class PrivacyInfoAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final List<String> infoList;

    public PrivacyInfoAdapter(Context context, int resource,
                              List<String> infoList) {
        super(context, resource, infoList);
        this.context = context;
        this.infoList = infoList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        PrivacyInfoViewHolder holder = null;

        // Only a row that is not being recycled is inflated and given a holder in its tag. A
        // recycled row reuses the holder stored in its tag.
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.privacy_info_row, parent, false);
            holder = new PrivacyInfoViewHolder();
            holder.infoText = rowView.findViewById(R.id.privacyInfo);
            rowView.setTag(holder);
        } else {
            holder = (PrivacyInfoAdapter.PrivacyInfoViewHolder) rowView.getTag();
        }

        // The position indexes the same list that ArrayAdapter was given.
        String info = infoList.get(position);
        holder.infoText.setText(info);
        return rowView;
    }

    private static class PrivacyInfoViewHolder {
        TextView infoText;
    }
}
