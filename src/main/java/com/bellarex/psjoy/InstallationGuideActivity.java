package com.bellarex.psjoy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import java.util.List;
import java.util.Vector;

/**
 * Represents the installation guide user interface.
 */
public class InstallationGuideActivity extends AppCompatActivity {

    /**
     * Contains the pages in the form of fragments.
     */
    private PagerAdapter pagerAdapter;


    /**
     * Loads all the pages of the installation guide.
     */
    private void loadPages() {

        // A Vector keeps insertion order, so the guide steps reach the adapter in the order they
        // are added below.
        List<Fragment> fragmentList = new Vector<>();

        fragmentList.add(Fragment.instantiate(this,
                com.bellarex.psjoy.fragment.help.installation.InstallationStepOneFragment.class.getName()));

        fragmentList.add(Fragment.instantiate(this,
                com.bellarex.psjoy.fragment.help.installation.InstallationStepTwoFragment.class.getName()));

        fragmentList.add(Fragment.instantiate(this,
                com.bellarex.psjoy.fragment.help.installation.InstallationStepThreeFragment.class.getName()));

        fragmentList.add(Fragment.instantiate(this,
                com.bellarex.psjoy.fragment.help.installation.InstallationStepFourFragment.class.getName()));

        fragmentList.add(Fragment.instantiate(this,
                com.bellarex.psjoy.fragment.help.installation.InstallationStepFiveFragment.class.getName()));

        fragmentList.add(Fragment.instantiate(this,
                com.bellarex.psjoy.fragment.help.installation.InstallationStepSixFragment.class.getName()));

        // The adapter is built only after all six steps are in the list, so the pager has every
        // page from its first layout.
        this.pagerAdapter = new com.bellarex.psjoy.gui.FragmentListPagerAdapter(super.getSupportFragmentManager(), fragmentList);

        ViewPager pager = super.findViewById(R.id.viewpager);
        pager.setAdapter(this.pagerAdapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before the toolbar and the pager are looked up, or findViewById
        // finds nothing and the lookups below get null.
        super.setContentView(R.layout.activity_help_guide_template);

        this.setSupportActionBar(this.findViewById(R.id.toolbar));
        this.loadPages();
    }
}
