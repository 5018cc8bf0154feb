/*
 * Shows a swipeable connection guide of seven pages. onCreate sets the shared guide layout and the
 * toolbar as action bar, then setupPager instantiates the guide fragments in a fixed order and
 * hands them, through a pager adapter, to the layout's view pager.
 */
package com.bellarex.psjoy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.bellarex.psjoy.fragment.guide.connection.GuideFragment1;
import com.bellarex.psjoy.fragment.guide.connection.GuideFragment2;
import com.bellarex.psjoy.fragment.guide.connection.GuideFragment3;
import com.bellarex.psjoy.fragment.guide.connection.GuideFragment4;
import com.bellarex.psjoy.fragment.guide.connection.GuideFragment5;
import com.bellarex.psjoy.fragment.guide.connection.GuideFragment6;
import com.bellarex.psjoy.fragment.guide.connection.GuideFragment7;
import com.bellarex.psjoy.gui.FragmentListPagerAdapter;

import java.util.List;
import java.util.Vector;

public class ConnectionGuideActivity extends AppCompatActivity {
	private PagerAdapter pagerAdapter;


	/**
	 * Must run after setContentView, because the view pager it looks up only exists once the guide
	 * layout has been set.
	 */
	private void setupPager(){
		// Pages appear in the order they are added, so GuideFragment1 is the first page and
		// GuideFragment7 the last.
		List<Fragment> fragments = new Vector<>();
		fragments.add(Fragment.instantiate(this, GuideFragment1.class.getName()));
		fragments.add(Fragment.instantiate(this, GuideFragment2.class.getName()));
		fragments.add(Fragment.instantiate(this, GuideFragment3.class.getName()));
		fragments.add(Fragment.instantiate(this, GuideFragment4.class.getName()));
		fragments.add(Fragment.instantiate(this, GuideFragment5.class.getName()));
		fragments.add(Fragment.instantiate(this, GuideFragment6.class.getName()));
		fragments.add(Fragment.instantiate(this, GuideFragment7.class.getName()));
		// The adapter uses the activity's support fragment manager to show the listed fragments.
		pagerAdapter = new FragmentListPagerAdapter(super.getSupportFragmentManager(), fragments);

		ViewPager pager = super.findViewById(R.id.viewpager);
		pager.setAdapter(pagerAdapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_help_guide_template);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		setupPager();
	}
}
