/*
 * Wraps the list given to the constructor without copying it, so adds and removes here change the
 * caller's list, and getProfileNameList returns that same list. add accepts duplicates,
 * isNotContainingProfileName compares names with equals (case-sensitive), and remove drops only
 * the first equal name.
 */
package com.bellarex.psjoy.preference;

import java.util.ArrayList;

/**
 * The names of the saved gamepad profiles, in the order they were created.
 */
public class ProfileNamePreferenceModel {

    private final ArrayList<String> profileNameList;

    public ProfileNamePreferenceModel(ArrayList<String> profileNameList) {
        this.profileNameList = profileNameList;
    }

    public boolean isNotContainingProfileName(String profileName) {
        return !profileNameList.contains(profileName);
    }

    public void addNewProfileName(String profileName) {
        profileNameList.add(profileName);
    }

    public void removeProfileName(String profileName) {
        profileNameList.remove(profileName);
    }

    public ArrayList<String> getProfileNameList() {
        return profileNameList;
    }
}
