/*
 * Adds the support library's action bar to a PreferenceActivity by sending the window work through
 * one AppCompatDelegate, which getDelegate creates on first use and keeps for the activity's life.
 * Each lifecycle callback forwards to the delegate. In onCreate the delegate goes before super; in
 * post-create, post-resume, stop, destroy and configuration changes it goes after super. The
 * setContentView and addContentView overrides let the delegate place PreferenceActivity's layout,
 * and the menu inflater, title and menu invalidation go through it as well.
 */
package com.bellarex.psjoy.patch;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity that also offers the support library's action bar. Everything the window
 * needs goes through an AppCompatDelegate, so the activity's theme must be an AppCompat theme.
 * PreferenceActivity builds its own layout with setContentView, which the delegate places under
 * its action bar.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Null until the first getDelegate call, which is the only place that reads or assigns it.
     */
    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate must be set up before PreferenceActivity inflates its layout.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * @return the support action bar, or null until setSupportActionBar is given a toolbar when
     * the theme has no action bar.
     */
    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    /**
     * Uses the given toolbar as this activity's action bar.
     */
    public void setSupportActionBar(Toolbar toolbar) {
        getDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // setTitle on an activity reaches onTitleChanged, so this keeps the delegate's action bar
        // title in step with the activity title.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Does not call super, so the delegate alone rebuilds the options menu.
        getDelegate().invalidateOptionsMenu();
    }

    /**
     * Creates the delegate with a null callback the first time any override asks for it, usually
     * onCreate; every later call returns that same delegate.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
