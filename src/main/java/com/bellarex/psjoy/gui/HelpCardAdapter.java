/*
 * Shows help cards in a RecyclerView, binding each card's header, body text and icon from an
 * ActivityItem. Clicks on a card's container are passed to an optional listener together with the
 * item's position and activity class. All cards use the help_card_view_item layout.
 */
package com.bellarex.psjoy.gui;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.state.ActivityItem;

import java.util.List;

public class HelpCardAdapter extends RecyclerView.Adapter<HelpCardAdapter.HelpCardViewHolder> {

    private List<ActivityItem> items;
    /**
     * May be null. It is checked at click time, so a listener set after the cards are bound still
     * receives clicks.
     */
    private OnCardClickListener clickListener;

    public HelpCardAdapter(List<ActivityItem> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public HelpCardViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The view type argument is passed on but unused, because every card inflates the same
        // layout.
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(HelpCardViewHolder helpCardViewHolder, int i) {
        bindHolder(helpCardViewHolder, i);
    }

    /**
     * Every bind installs a new click listener on the container, replacing the one left by the
     * holder's previous item when it is recycled.
     */
    public void bindHolder(final HelpCardViewHolder holder, int i) {
        holder.headerText.setText(items.get(i).getLabel());
        holder.bodyText.setText(items.get(i).getDescription());
        holder.image.setImageResource(items.get(i).getIconResId());
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position is read from the holder when the click happens rather than
                    // taken from i, so it follows the item if the list shifts after binding.
                    clickListener.onCardClick(view, holder.getAdapterPosition(), items.get(holder.getAdapterPosition()).getActivityClass());
                }
            }
        });
    }

    public void setOnCardClickListener(OnCardClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public HelpCardViewHolder createHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.help_card_view_item, viewGroup, false);
        return new HelpCardViewHolder(view);
    }

    public interface OnCardClickListener {

        void onCardClick(View view, int position, Class<? extends Activity> activityClass);
    }

    public static class HelpCardViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        TextView headerText;
        TextView bodyText;
        ImageView image;

        HelpCardViewHolder(View itemView) {
            super(itemView);
            // help_card_view_item must contain these ids with these view types, or the assignments fail.
            container = itemView.findViewById(R.id.helpCardViewContainer);
            headerText = itemView.findViewById(R.id.helpHeader);
            bodyText = itemView.findViewById(R.id.helpText);
            image = itemView.findViewById(R.id.helpImage);
        }

    }
}
