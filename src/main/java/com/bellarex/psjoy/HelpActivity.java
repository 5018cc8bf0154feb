/*
 * Shows a vertical list of four help cards, each pairing a header, a text and an icon with the
 * activity it opens. onCreate sets the layout before calling loadCards, because loadCards looks up
 * the RecyclerView in that layout. The adapter reports clicks through cardClickListener, which
 * starts the activity class carried by the clicked card.
 */
package com.bellarex.psjoy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bellarex.psjoy.gui.HelpCardAdapter;
import com.bellarex.psjoy.state.ActivityItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the help screen: one card for each guide and for troubleshooting, each opening its screen.
 */
public class HelpActivity extends AppCompatActivity {

    /**
     * Opens the activity of the clicked card.
     */
    private HelpCardAdapter.OnCardClickListener cardClickListener = new HelpCardAdapter.OnCardClickListener() {
        @Override
        public void onCardClick(View view, int position, Class<? extends Activity> activityClass) {
            // The target class comes from the clicked item, so a new card needs only an
            // ActivityItem with its own activity.
            HelpActivity.this.startActivity(new Intent(HelpActivity.this, activityClass));
        }
    };


    /**
     * Loads the help cards into the list.
     */
    private void loadCards() {

        // The order in which items are added here is the order of the cards on screen, top to
        // bottom.
        List<ActivityItem> items = new ArrayList<>();

        items.add(new ActivityItem(this.getString(R.string.helpIntroductionHeader),
                this.getString(R.string.helpIntroductionText), R.drawable.ic_help_introduction,
                IntroductionGuideActivity.class));

        items.add(new ActivityItem(this.getString(R.string.helpInstallationHeader),
                this.getString(R.string.helpInstallationText), R.drawable.ic_help_installation,
                InstallationGuideActivity.class));

        items.add(new ActivityItem(this.getString(R.string.helpConnectionHeader),
                this.getString(R.string.helpConnectionText), R.drawable.ic_help_connection,
                ConnectionGuideActivity.class));

        items.add(new ActivityItem(this.getString(R.string.helpTroubleshootingHeader),
                this.getString(R.string.helpTroubleshootingText), R.drawable.ic_help_troubleshooting,
                TroubleshootingActivity.class));

        HelpCardAdapter adapter = new HelpCardAdapter(items);
        // Clicks are handed over before the adapter is attached, so every card shown can already
        // open its screen.
        adapter.setOnCardClickListener(this.cardClickListener);

        RecyclerView recyclerView = this.findViewById(R.id.helpCardList);
        // The RecyclerView shows nothing without a layout manager; a LinearLayoutManager built
        // this way lays the cards out vertically.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_help);

        this.loadCards();
    }
}
