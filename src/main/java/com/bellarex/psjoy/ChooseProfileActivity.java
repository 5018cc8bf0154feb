/*
 * Builds a pick list of the four template names followed by the saved profile names, and hands the
 * picked name back to the caller as this activity's result. Long clicks open a dialog whose
 * actions either delete a saved profile from storage and from the list, or start the profile
 * editor for a result. When the editor returns a name, onActivityResult appends it unless the
 * adapter already has it. Row position carries meaning: any row below the loaded template count is
 * treated as a template, so the templates must stay first.
 */
package com.bellarex.psjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bellarex.psjoy.enumeration.ActivityResult;
import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.enumeration.ProfileType;
import com.bellarex.psjoy.gui.ProfileAdapter;
import com.bellarex.psjoy.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the four templates and then the saved profiles. Choosing one returns its name as
 * SELECTED_PROFILE with RESULT_OK; leaving with back returns no result. A long click on a template
 * opens the profile editor on it; on a saved profile it offers to edit or delete it.
 */
public class ChooseProfileActivity extends TemplateActivity {

    /**
     * Shared by both click listeners and onActivityResult; it holds the displayed names, so
     * removals and additions go through it to keep the visible list in step with storage.
     */
    private ProfileAdapter<String> profileAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_profile);
        // The templates are loaded here, so GamepadActivity finds a chosen template's components
        // afterwards.
        loadTemplates();

        // Order matters: the long-click handler takes every row whose position is below
        // templates.size() for a template, so the template names must come before the saved names.
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.standardTemplate));
        names.add(getString(R.string.shooterTemplate));
        names.add(getString(R.string.jumpTemplate));
        names.add(getString(R.string.racingTemplate));
        names.addAll(PreferenceManager.getInstance(getApplicationContext())
                .profileNameModel.getProfileNameList());

        profileAdapter = new ProfileAdapter<>(this, R.layout.profile_row, names);
        ListView profileList = findViewById(R.id.profileList);
        profileList.setAdapter(profileAdapter);
        profileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the row's name travels back in the result; nothing else about the profile
                // is sent.
                Intent data = new Intent();
                data.putExtra(IntentMsg.SELECTED_PROFILE.toString(),
                        profileAdapter.getProfile(position));
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        profileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final String name = profileAdapter.getProfile(position);
                // The templates are the first rows.
                final boolean template = position < templates.size();
                new AlertDialog.Builder(ChooseProfileActivity.this).setTitle(name)
                        .setItems(template ? R.array.templateActions : R.array.profileActions, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Item 1 of the chosen action array deletes, first from storage
                                // and then from the adapter; every other item falls through to
                                // opening the editor.
                                if (which == 1) {
                                    PreferenceManager.getInstance(getApplicationContext()).deleteProfile(name);
                                    profileAdapter.remove(name);
                                    return;
                                }
                                Intent intent = new Intent(ChooseProfileActivity.this, CreateProfileActivity.class);
                                // The editor learns whether it starts from a template or an
                                // existing profile, and the name goes under the matching key,
                                // TEMPLATE_NAME or PROFILE_NAME.
                                intent.putExtra(IntentMsg.PROFILE_TYPE.toString(), (template ? ProfileType.TEMPLATE : ProfileType.OLD).toString());
                                intent.putExtra((template ? IntentMsg.TEMPLATE_NAME : IntentMsg.PROFILE_NAME).toString(), name);
                                // The request code is the CUSTOMIZE_JOYSTICK ordinal, which
                                // onActivityResult checks before reading the returned name.
                                startActivityForResult(intent, ActivityResult.CUSTOMIZE_JOYSTICK.ordinal());
                            }
                        }).show();
                return true;
            }
        });
    }

    /**
     * A profile the editor saved under a new name joins the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled editor runs and any other request code are ignored.
        if (requestCode == ActivityResult.CUSTOMIZE_JOYSTICK.ordinal() && resultCode == Activity.RESULT_OK) {
            String name = data.getStringExtra(IntentMsg.PROFILE_NAME.toString());
            // getPosition is negative only when the adapter lacks the name, so saving "A" again
            // after editing profile "A" adds no second row.
            if (profileAdapter.getPosition(name) < 0)
                profileAdapter.add(name);
        }
    }
}
