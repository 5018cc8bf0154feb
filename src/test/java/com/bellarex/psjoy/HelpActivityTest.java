/*
 * Opens the help screen, checks its four card headers and follows each card's started intent into
 * its guide screen. Every guide with a pager is paged through to its end, where only the last page
 * has a close button, and pressing it finishes the guide. The troubleshooting screen has no pager
 * and is only checked for its action bar.
 */
package com.bellarex.psjoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    /** The help screen's four cards open their screens; each guide pages to its end and its button closes it. */
    @Test
    public void cardsOpenTheGuidesWhichPageToTheirCloseButton() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Lets the card list lay out its four items before they are counted.
        ShadowLooper.idleMainLooper();
        RecyclerView list = help.findViewById(R.id.helpCardList);
        assertEquals(4, list.getChildCount());

        Class<?>[] screens = {IntroductionGuideActivity.class, InstallationGuideActivity.class,
                ConnectionGuideActivity.class, TroubleshootingActivity.class};
        // Page counts per card in the order of screens; 0 marks a screen without a pager.
        int[] pages = {4, 6, 7, 0};
        for (int card = 0; card < 4; card++) {
            View item = list.getChildAt(card);
            assertEquals(help.getString(new int[] {R.string.helpIntroductionHeader, R.string.helpInstallationHeader,
                    R.string.helpConnectionHeader, R.string.helpTroubleshootingHeader}[card]),
                    ((TextView) item.findViewById(R.id.helpHeader)).getText().toString());
            // The click goes to the card's container, which starts the guide screen.
            item.findViewById(R.id.helpCardViewContainer).performClick();
            Intent started = shadowOf(help).getNextStartedActivity();
            assertEquals(screens[card].getName(), started.getComponent().getClassName());

            @SuppressWarnings("unchecked")
            AppCompatActivity screen = Robolectric.buildActivity(
                    (Class<? extends AppCompatActivity>) screens[card], started).setup().get();
            assertNotNull(screen.getSupportActionBar());
            ViewPager pager = screen.findViewById(R.id.viewpager);
            if (pages[card] == 0) {
                assertNull(pager);
                continue;
            }
            FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
            assertEquals(pages[card], adapter.getCount());
            for (int page = 0; page < pages[card]; page++) {
                // Switching without animation and then idling lets the pager attach the page, so
                // it has a view.
                pager.setCurrentItem(page, false);
                ShadowLooper.idleMainLooper();
                // getItem must return the fragment the pager attached, since its view is read
                // here.
                View shown = adapter.getItem(page).getView();
                assertNotNull(shown);
                // Only the last page carries the close button.
                assertEquals(page == pages[card] - 1, shown.findViewById(R.id.btnClose) != null);
            }
            assertFalse(screen.isFinishing());
            // Only the last page's close button is pressed, and it finishes the guide.
            adapter.getItem(pages[card] - 1).getView().findViewById(R.id.btnClose).performClick();
            assertTrue(screen.isFinishing());
        }
    }
}
