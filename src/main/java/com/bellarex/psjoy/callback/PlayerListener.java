/*
 * Receives the player's start, error and warning notifications from the decoder.
 */
package com.bellarex.psjoy.callback;

public interface PlayerListener {

    void onStart();

    void onError(String error);

    void onWarning(String warning);

}
