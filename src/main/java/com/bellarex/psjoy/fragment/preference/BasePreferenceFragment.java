/*
 * Base for the settings fragments. It keeps the context it was attached with and uses it in
 * onCreate to fetch a PreferenceManager through getInstance, then drops that manager in onDestroy.
 * It also keeps subclasses registered for shared preference changes only between onResume and
 * onPause.
 */
package com.bellarex.psjoy.fragment.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.bellarex.psjoy.preference.PreferenceManager;

public abstract class BasePreferenceFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected Context context;

    protected PreferenceManager preferenceManager;

    protected boolean ignoreChanges = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // When both onAttach overloads run, this null check keeps the first context seen.
        if(context == null) {
            context = activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(this.context == null) {
            this.context = context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Relies on onAttach having set context before creation. The application context is passed
        // rather than the activity.
        preferenceManager = PreferenceManager.getInstance(context.getApplicationContext());
    }

    @Override
    public void onDestroy() {
        preferenceManager = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Uses the framework's own preference manager, not the field above. Unregistering here
        // pairs with the registration in onResume.
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }
}
