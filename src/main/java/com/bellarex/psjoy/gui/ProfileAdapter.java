/*
 * Lists profiles of any type T, one per profile_row row, showing each item's toString() text. The
 * list passed to the constructor is kept, and both getView and getProfile read from it by index.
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

public class ProfileAdapter<T> extends ArrayAdapter<T> {

    private final Context context;
    private final List<T> profiles;

    public ProfileAdapter(Context context, int textViewResourceId,
                          List<T> profiles) {
        super(context, textViewResourceId, profiles);
        this.context = context;
        this.profiles = profiles;
    }

    /**
     * Returns the element at the index in the constructor's list, with the same bounds as
     * List.get.
     */
    public T getProfile(int index) {
        return this.profiles.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ProfileAdapter.ProfileViewHolder holder = null;

        // The holder pattern: inflate and cache the TextView only for a new row, and otherwise
        // reuse the holder from the recycled row's tag.
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.profile_row, parent, false);
            holder = new ProfileAdapter.ProfileViewHolder();
            holder.nameText = rowView.findViewById(R.id.name);
            rowView.setTag(holder);
        } else {
            holder = (ProfileAdapter.ProfileViewHolder) rowView.getTag();
        }

        T profile = profiles.get(position);
        // The text comes entirely from T's toString(), so that method decides what each row shows.
        holder.nameText.setText(profile.toString());
        return rowView;
    }

    private static class ProfileViewHolder {

        TextView nameText;
    }
}
