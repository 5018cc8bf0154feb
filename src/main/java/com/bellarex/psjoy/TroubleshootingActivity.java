/*
 * Shows the troubleshooting layout and makes the toolbar inside it the action bar.
 */
package com.bellarex.psjoy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class TroubleshootingActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_troubleshooting);
		setSupportActionBar(findViewById(R.id.toolbar));
	}
}
