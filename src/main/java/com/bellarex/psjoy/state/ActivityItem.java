/*
 * Pairs an Activity class with the label, description and icon resource id that present it; values
 * are set only in the constructor.
 */
package com.bellarex.psjoy.state;

import android.app.Activity;

public class ActivityItem {

    private String label;

    private String description;

    private int iconResId;

    private Class<? extends Activity> activityClass;

    /**
     * No argument is checked, so null strings or a null class are stored as given.
     */
    public ActivityItem(String label, String description, int iconResId, Class<? extends Activity> activityClass) {
        this.label = label;
        this.description = description;
        this.iconResId = iconResId;
        this.activityClass = activityClass;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public int getIconResId() {
        return iconResId;
    }

    public Class<? extends Activity> getActivityClass() {
        return activityClass;
    }
}
