/*
 * Holds three flags and a counter. They have no initializers, so a new model starts at false and
 * 0, and the class has no reset method, unlike the other models. The counter is stored as given,
 * with no check against negative values.
 */
package com.bellarex.psjoy.preference;

/**
 * What the app remembers about itself: the first launch, the hints shown and the opening counter.
 */
public class ApplicationInfoModel {

    private boolean showServerUpdateNotification;
    private boolean wasOpenedForTheFirstTime;
    private boolean showGamepadHint;
    private int openedCounter;

    public boolean getWasOpenedForTheFirstTime() {
        return wasOpenedForTheFirstTime;
    }

    public void setWasOpenedForTheFirstTime(boolean wasOpenedForTheFirstTime) {
        this.wasOpenedForTheFirstTime = wasOpenedForTheFirstTime;
    }

    public boolean getShowGamepadHint() {
        return showGamepadHint;
    }

    public void setShowGamepadHint(boolean showGamepadHint) {
        this.showGamepadHint = showGamepadHint;
    }

    public void setShowServerUpdateNotification(boolean showServerUpdateNotification) {
        this.showServerUpdateNotification = showServerUpdateNotification;
    }

    public void setOpenedCounter(int openedCounter) {
        this.openedCounter = openedCounter;
    }
}
