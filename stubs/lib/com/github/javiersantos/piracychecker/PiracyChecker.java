// Stand-in for the PiracyChecker licence library, which no registry serves; it grants nothing. See README.
package com.github.javiersantos.piracychecker;

import android.content.SharedPreferences;

/**
 * Stand-in for the PiracyChecker licence library, which no registry serves. It holds only the member
 * the app calls. It stands for a licence service, so it grants nothing: the result it keeps is
 * always "not licensed".
 */
public class PiracyChecker {

    /**
     * Keeps the check's result in the given file under the given key, as the library does.
     */
    public PiracyChecker saveResultToSharedPreferences(SharedPreferences preferences, String preferenceKey) {
        // Writes false at once; the library saves its check's real result later.
        preferences.edit().putBoolean(preferenceKey, false).apply();
        return this;
    }
}
