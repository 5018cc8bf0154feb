package com.bellarex.psjoy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.gui.ProfileAdapter;
import com.bellarex.psjoy.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the four templates and then the saved profiles. Choosing one returns its name as
 * SELECTED_PROFILE with RESULT_OK; leaving with back returns no result.
 */
public class ChooseProfileActivity extends TemplateActivity {

    private ProfileAdapter<String> profileAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_profile);
        // The templates are loaded here, so GamepadActivity finds a chosen template's components
        // afterwards.
        loadTemplates();

        List<String> names = new ArrayList<>();
        names.add(getString(R.string.standardTemplate));
        names.add(getString(R.string.shooterTemplate));
        names.add(getString(R.string.jumpTemplate));
        names.add(getString(R.string.racingTemplate));
        names.addAll(PreferenceManager.getInstance(getApplicationContext())
                .profileNameModel.getProfileNameList());

        profileAdapter = new ProfileAdapter<>(this, R.layout.profile_row, names);
        ListView profileList = (ListView) findViewById(R.id.profileList);
        profileList.setAdapter(profileAdapter);
        profileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra(IntentMsg.SELECTED_PROFILE.toString(),
                        profileAdapter.getProfile(position));
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }
}
