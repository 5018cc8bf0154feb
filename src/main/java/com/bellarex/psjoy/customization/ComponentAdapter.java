/*
 * Binds each counter in the list to a row: getView reuses a recycled row through the holder kept
 * in its tag, then fills the picture, its alpha and scale, the name and the count from the
 * counter. The static getName and getDrawable map a component type to resources by its ordinal.
 */
package com.bellarex.psjoy.customization;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.enumeration.GamepadComponentType;
import com.bellarex.psjoy.state.ComponentCounter;

import java.util.List;

/**
 * The dock panel's list: one row of layout dock_panel_list_item per component counter, with the
 * component's picture, its name and how many of it the dock still holds. The picture is drawn with
 * the counter's remaining value as its alpha (0..255), so a used-up component looks faded, and
 * scaled by the counter's scale.
 */
public class ComponentAdapter<T extends ComponentCounter> extends ArrayAdapter<T> {

    private final Context context;
    /**
     * The same list the superclass holds, read by getView and getItems.
     */
    private final List<T> items;

    public ComponentAdapter(Context context, int resource, List<T> items) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
    }

    /**
     * The list given to the superclass, so it follows add().
     */
    public List<T> getItems() {
        return this.items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ComponentViewHolder holder;

        // A null convertView means there is no row to recycle: one is inflated with attachToRoot
        // false, since the list attaches rows itself, and its child views are kept in a holder so
        // later binds skip findViewById.
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.dock_panel_list_item, parent, false);
            holder = new ComponentViewHolder();
            holder.image = rowView.findViewById(R.id.componentImage);
            holder.name = rowView.findViewById(R.id.componentName);
            holder.count = rowView.findViewById(R.id.componentCount);
            rowView.setTag(holder);
        } else {
            // A recycled row still shows its earlier counter, so every field is set again below.
            holder = (ComponentViewHolder) rowView.getTag();
        }

        T counter = items.get(position);
        holder.image.setImageResource(getDrawable(context, counter.getComponentType()));
        // setImageAlpha takes 0..255, so getRemaining is used directly as the picture's opacity.
        holder.image.setImageAlpha(counter.getRemaining());
        holder.image.setScaleX(counter.getScaleX());
        holder.image.setScaleY(counter.getScaleY());
        holder.name.setText(getName(context, counter.getComponentType()));
        holder.count.setText(String.valueOf(counter.getCount()));
        return rowView;
    }

    /**
     * The component's name (array componentNames, in GamepadComponentType order).
     */
    public static String getName(Context context, GamepadComponentType type) {
        // Indexed by ordinal, so the array's entries must stay in the enum's order; an array
        // shorter than the enum throws ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.componentNames)[type.ordinal()];
    }

    /**
     * The component's picture (array componentDrawables, in GamepadComponentType order).
     */
    public static int getDrawable(Context context, GamepadComponentType type) {
        // A TypedArray must be recycled after use, so the resource id is copied out before
        // recycle().
        TypedArray drawables = context.getResources().obtainTypedArray(R.array.componentDrawables);
        // 0 is returned when the entry holds no resource.
        int drawable = drawables.getResourceId(type.ordinal(), 0);
        drawables.recycle();
        return drawable;
    }

    private static class ComponentViewHolder {

        ImageView image;
        TextView name;
        TextView count;
    }
}
