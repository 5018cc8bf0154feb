/*
 * Preference screen whose headers come from R.xml.preference_headers. On create it hides the
 * framework title view and inserts a toolbar above the list, and the toolbar's up button acts as
 * back. isValidFragment reloads the same headers, so only fragments named there can be opened.
 */
package com.bellarex.psjoy;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bellarex.psjoy.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends com.bellarex.psjoy.patch.AppCompatPreferenceActivity
{
	/**
	 * Climbs three parents up from the list to reach a LinearLayout and inserts the inflated
	 * toolbar at index 0 so it sits above the list. If the view nesting differs, a cast or lookup
	 * throws, the catch swallows it, and every later step is skipped.
	 */
	private void setupToolbar()
	{
		try
		{
			ListView list = findViewById(android.R.id.list);

			list.setDividerHeight(AppUtils.dpToPx(this, 10));

			LinearLayout root = (LinearLayout)list.getParent().getParent().getParent();
			AppBarLayout bar = (AppBarLayout)LayoutInflater.from(this).inflate(R.layout.standard_toolbar, root, false);
			root.addView(bar, 0);

			setSupportActionBar(findViewById(R.id.toolbar));

			if(getSupportActionBar() != null)
			{
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				getSupportActionBar().setHomeButtonEnabled(true);
			}

			// The cast assumes the list's parent is a LinearLayout; only the top margin changes,
			// to 5dp.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)list.getLayoutParams();
			params.setMargins(params.leftMargin, AppUtils.dpToPx(this, 5), params.rightMargin, params.bottomMargin);
		}
		catch(Exception ignored){}
	}

	/**
	 * A missing title view or any lookup error leaves the screen unchanged.
	 */
	private void hideTitle()
	{
		try
		{
			View v = findViewById(android.R.id.title);

			if(v != null)
				v.setVisibility(View.GONE);
		}
		catch(Exception ignored){}
	}

	/**
	 * Rebuilds the header list on every call and accepts a name only if it equals some header's
	 * fragment class name. Headers without a fragment are skipped, and any other name gives false.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		List<Header> headers = new ArrayList<>();
		loadHeadersFromResource(R.xml.preference_headers, headers);

		for(Header header : headers)
		{
			if(header.fragment != null && header.fragment.equals(fragmentName))
				return true;
		}

		return false;
	}

	@Override
	public void onBuildHeaders(List<Header> target)
	{
		loadHeadersFromResource(R.xml.preference_headers, target);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		hideTitle();
		setupToolbar();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the home (up) item is handled here, as a back press; every other item goes to the
		// superclass.
		if(item.getItemId() == android.R.id.home)
		{
			super.onBackPressed();
			return true;
		}
		else
			return super.onOptionsItemSelected(item);
	}
}
