package com.bellarex.psjoy;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellarex.psjoy.state.ServerInfo;
import com.bellarex.psjoy.enumeration.ActivityResult;
import com.bellarex.psjoy.enumeration.ConnectionState;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.HandlerMsg;
import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.enumeration.PermissionRequest;
import com.bellarex.psjoy.gui.FoundServerAdapter;
import com.bellarex.psjoy.util.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class ConnectActivity extends AppCompatActivity {
	/**
	 * Each instance has its own: onCreate clears it, onDestroy sets it, and its ConnectHandler
	 * drops all messages while it is true.
	 */
	private volatile boolean destroyed = false; //indicates if activity is destroyed (used by ConnectHandler) (volatile variable is always read from memory)
	private TextView searchingHeading, connectingHeading; //"Searching..." and "Connecting..." headings
	private FloatingActionButton fabMain, fabSearch, fabManually;
	private LinearLayout fabSearchContainer, fabManuallyContainer;
	private ImageView imageNoServers; //no servers found image
	private ListView serverListView;

	private FoundServerAdapter serverAdapter;
	private AnimatorSet collapseAnimator, expandAnimator; //animations for fab click events
	private boolean expanded = false;
	private ConnectionType connectionType;
	private com.bellarex.psjoy.connection.Connection serverConnection; //connection responsible for server executions
	private com.bellarex.psjoy.storage.ServerStorage serverStorage; //storage containing all saved servers
	/**
	 * Indexed by requestCode in onActivityResult, so every request code passed to
	 * startActivityForResult must be an ActivityResult ordinal.
	 */
	private ActivityResult[] activityResults; //used for switch statement


	/* onClick event for main fab */
	private View.OnClickListener mainFabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleFabMenu(); //show/hide fab menu
		}
	};

	/* onClick event for search fab */
	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startSearch(); //start server search process
		}
	};

	/* onClick event for configure server manually fab */
	private View.OnClickListener manualClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ConnectActivity.this, ServerInfoActivity.class); //open ServerInfoActivity
			// An empty list sends ServerInfoActivity down the manual-entry path. The request code
			// is the same CHOOSE_SERVER as a search result, so onActivityResult saves the server
			// the same way.
			intent.putParcelableArrayListExtra(IntentMsg.FOUND_SERVERS.toString(), new ArrayList<ServerInfo>()); //we dont have found servers, so send empty list
			intent.putExtra(IntentMsg.SHOW_SAVE_DIALOG.toString(), true); //we want to show dialog for saving server to "My Servers" list
			intent.putExtra(IntentMsg.CONNECTION_TYPE.toString(), connectionType.toString()); //send connection type
			startActivityForResult(intent, ActivityResult.CHOOSE_SERVER.ordinal()); //start ServerInfoActivity
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ServerInfo serverInfo = serverAdapter.getItem(position);
			// The panel is shown before connect because the outcome comes back later through
			// ConnectHandler, which hides it again.
			showConnectingPanel();
			serverConnection.connect(serverInfo); //try to connect to server
		}
	};

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final ServerInfo serverInfo = serverAdapter.getItem(position);

			if (serverInfo != null) {
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ConnectActivity.this);
				dialogBuilder.setTitle(getString(R.string.deleteServerHeading));
				dialogBuilder.setMessage(String.format(getString(R.string.deleteServer), serverInfo.getServerName()))
						.setCancelable(true)
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Storage removes by address, while the adapter removes the object
								// itself. Both are needed so the list and the stored servers stay
								// in step.
								serverStorage.removeServer(serverInfo.getAddress());
								serverAdapter.remove(serverInfo);
								updateEmptyView();
								Toast.makeText(ConnectActivity.this, getString(R.string.deletedSuccessfully), Toast.LENGTH_SHORT).show();

								dialog.cancel();
							}
						}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				AlertDialog alert = dialogBuilder.create();
				alert.show();
			}

			// Always consumes the long click, so the normal item click (connect) does not also
			// fire.
			return true;
		}
	};

	/* handler for the Connection class */
	private final ConnectHandler handler = new ConnectHandler(this);

	/**
	 * Static, and holds the activity only weakly, so pending messages from the connection do not
	 * keep a finished activity alive. Messages arriving after that are ignored.
	 */
	private static class ConnectHandler extends Handler {

		private final WeakReference<ConnectActivity> activityRef;

		ConnectHandler(ConnectActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final ConnectActivity activity = activityRef.get();
			if (activity == null || activity.destroyed) return;

			// Message kinds are told apart by HandlerMsg ordinal. The type of msg.obj depends on
			// the kind: a server list here, an address String for the SUCCESSFUL_CONNECTED kinds.
			if (msg.what == HandlerMsg.SERVER_FOUND.ordinal()) {
				activity.hideSearchingPanel();
				ArrayList<ServerInfo> list = (ArrayList<ServerInfo>) msg.obj; //get parcelable from message
				Intent intent = new Intent(activity, ServerInfoActivity.class); //open ServerInfoActivity
				intent.putParcelableArrayListExtra(IntentMsg.FOUND_SERVERS.toString(), list); //send found servers to ServerInfoActivity
				intent.putExtra(IntentMsg.SHOW_SAVE_DIALOG.toString(), true); //we want to show dialog for saving server to "My Servers" list
				intent.putExtra(IntentMsg.CONNECTION_TYPE.toString(), activity.connectionType.toString()); //send connection type
				activity.startActivityForResult(intent, ActivityResult.CHOOSE_SERVER.ordinal()); //start ServerInfoActivity
			}
			else if (msg.what == HandlerMsg.SERVER_NOT_FOUND.ordinal()) {
				activity.hideSearchingPanel();
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				dialogBuilder.setTitle(activity.getString(R.string.serverNotFoundHeading));
				dialogBuilder.setMessage(activity.getString(R.string.serverNotFound))
						.setCancelable(true)
						.setPositiveButton(activity.getString(R.string.searchServer), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								activity.startSearch();
							}
						}).setNegativeButton(activity.getString(R.string.help), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent(activity, HelpActivity.class); //open HelpActivity
						activity.startActivity(i);
						dialog.cancel();
					}
				});

				AlertDialog alert = dialogBuilder.create();
				alert.show();
			}
			else if (msg.what == HandlerMsg.ALREADY_CONNECTED.ordinal()) {
				activity.hideConnectingPanel();
				activity.hideSearchingPanel();
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				dialogBuilder.setTitle(activity.getString(R.string.alreadyConnectedHeading));
				dialogBuilder.setMessage(activity.getString(R.string.alreadyConnected))
						.setCancelable(true)
						.setPositiveButton(activity.getString(R.string.disconnect), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								// disconnect runs on its own thread to keep it off the main
								// thread. As a daemon thread, it does not keep the process alive.
								Thread thread = new Thread(new Runnable() {
									public void run() {
										activity.serverConnection.disconnect();
									}
								});
								thread.setDaemon(true);
								thread.start();
							}
						}).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				AlertDialog alert = dialogBuilder.create();
				alert.show();
			}
			else if (msg.what == HandlerMsg.SEARCHING_ERROR.ordinal()) {
				activity.hideSearchingPanel();
				Toast.makeText(activity, activity.getString(R.string.unexpectedErrorOccurred), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == HandlerMsg.FAILED_TO_CONNECT.ordinal()) {
				activity.hideConnectingPanel();
				Toast.makeText(activity, activity.getString(R.string.couldNotConnect), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == HandlerMsg.OTHER_DEVICE_ALREADY_CONNECTED.ordinal()) {
				activity.hideConnectingPanel();
				Toast.makeText(activity, activity.getString(R.string.otherDeviceAlreadyConnected), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == HandlerMsg.HANDSHAKE_FAILED.ordinal()) {
				activity.hideConnectingPanel();
				Toast.makeText(activity, activity.getString(R.string.handshakeFailed), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == HandlerMsg.SUCCESSFUL_CONNECTED.ordinal()) {
				activity.hideConnectingPanel();
				String address = (String) msg.obj; //get server address from message
				Intent intent = new Intent();
				intent.putExtra(IntentMsg.SERVER_ADDRESS.toString(), address);
				activity.setResult(RESULT_OK, intent);
				activity.finish();
			}
			else if (msg.what == HandlerMsg.SUCCESSFUL_CONNECTED_BUT_UPGRADE.ordinal()) {
				activity.hideConnectingPanel();
				final String address = (String) msg.obj; //get server address from message
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
				dialogBuilder.setTitle(activity.getString(R.string.successfulConnectedButCanUpdateHeading));
				dialogBuilder.setMessage(activity.getString(R.string.successfulConnectedButCanUpdate))
						.setCancelable(false)
						.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								Intent intent = new Intent();
								intent.putExtra(IntentMsg.SERVER_ADDRESS.toString(), address);
								activity.setResult(RESULT_OK, intent);
								activity.finish();
							}
						});

				AlertDialog alert = dialogBuilder.create();
				alert.show();
			}
			else if (msg.what == HandlerMsg.CONNECTION_LOST.ordinal()) {
				// Only a toast: no panel is touched here.
				Toast.makeText(activity, activity.getString(R.string.successfullyDisconnected), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == HandlerMsg.WIFI_NOT_ACTIVATED.ordinal()) {
				activity.hideConnectingPanel();
				activity.hideSearchingPanel();
				Toast.makeText(activity, activity.getString(R.string.noInternetAccess), Toast.LENGTH_SHORT).show();
			}
			else if (msg.what == HandlerMsg.BLUETOOTH_NOT_ACTIVATED.ordinal()) {
				activity.hideConnectingPanel();
				activity.hideSearchingPanel();
				Toast.makeText(activity, activity.getString(R.string.bluetoothNotEnabled), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/* sets visible or not visible the fab menu, depending on the current visibility */
	private void toggleFabMenu() {
		if(expanded){
			collapseFabMenu(); //menu is visible -> make it gone
		}
		else{
			expandFabMenu(); //menu is gone -> make it visible
		}
	}

	/* collapse the fab menu by animating the menu */
	private void collapseFabMenu() {
		// The flag flips before the animators run, so a repeated call while animating does
		// nothing.
		if(expanded){
			expanded = false;
			expandAnimator.cancel();
			collapseAnimator.start();
		}
	}

	/* expand the fab menu by animating the menu */
	private void expandFabMenu() {
		if(!expanded){
			expanded = true;
			// Cancelling collapse fires its end listener, which hides the sub fabs. That has to
			// happen before expand's start listener makes them visible, otherwise they would stay
			// hidden.
			collapseAnimator.cancel();
			expandAnimator.start();
		}
	}

	/* inits the animators used for rotating the main fab icon and showing/hiding the sub fabs */
	private void initAnimators() {
		AnimatorSet mainAnimationRotationLeft = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fab_rotation_left);
		mainAnimationRotationLeft.setTarget(fabMain);
		AnimatorSet mainAnimationRotationRight = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fab_rotation_right);
		mainAnimationRotationRight.setTarget(fabMain);
		AnimatorSet fab1AnimationShow = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fab1_show);
		fab1AnimationShow.setTarget(fabManuallyContainer);
		AnimatorSet fab1AnimationHide = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fab1_hide);
		fab1AnimationHide.setTarget(fabManuallyContainer);
		AnimatorSet fab2AnimationShow = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fab2_show);
		fab2AnimationShow.setTarget(fabSearchContainer);
		AnimatorSet fab2AnimationHide = (AnimatorSet) AnimatorInflater.loadAnimator(this, R.animator.fab2_hide);
		fab2AnimationHide.setTarget(fabSearchContainer);

		this.expandAnimator = new AnimatorSet();
		expandAnimator.playTogether(
				mainAnimationRotationLeft,
				fab1AnimationShow,
				fab2AnimationShow
		);

		this.collapseAnimator = new AnimatorSet();
		collapseAnimator.playTogether(
				mainAnimationRotationRight,
				fab1AnimationHide,
				fab2AnimationHide
		);

		expandAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// Shown at the start so the show animation is visible. On collapse they are hidden
				// only at the end, after the hide animation.
				fabSearchContainer.setVisibility(View.VISIBLE);
				fabManuallyContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});

		collapseAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				// INVISIBLE, not GONE, so the containers keep their layout space.
				fabSearchContainer.setVisibility(View.INVISIBLE);
				fabManuallyContainer.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}
		});
	}

	/* loads all saved servers into the adapter */
	private void loadServers() {
		Collection<ServerInfo> saved = serverStorage.getServers(connectionType); //all stored servers (for current connectionType)
		for(ServerInfo s : saved){
			serverAdapter.add(s); //add saved server to adapter
		}
	}

	/* updates the view shown if no servers are found */
	private void updateEmptyView(){
		// Exactly one of list and image is visible: the list when count > 0, the "No Servers"
		// image when count is 0.
		if(serverAdapter.getCount() > 0){
			serverListView.setVisibility(View.VISIBLE);
		}
		else{
			serverListView.setVisibility(View.GONE); //hide listview
		}

		if(serverAdapter.getCount() < 1){
			imageNoServers.setVisibility(View.VISIBLE); //show "No Servers Found"
		}
		else {
			imageNoServers.setVisibility(View.GONE); //hide "No Servers Found"
		}
	}

	/* creates a connection object for current connectionType */
	private com.bellarex.psjoy.connection.Connection createServerConnection(){
		// WiFi and any type without its own case get a ConnectionManager. The application context
		// is passed, not the activity.
		switch (connectionType){
			//create connection
			case BLUETOOTH:
				return com.bellarex.psjoy.connection.BluetoothConnection.getInstance(handler, getApplicationContext());

			case WiFi:
			default:
				return com.bellarex.psjoy.connection.ConnectionManager.getInstance(handler, getApplicationContext());
		}
	}

	/* show searching animation */
	private void showSearchingPanel() {
		searchingHeading.setVisibility(View.VISIBLE);
		findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
	}

	/* hide searching animation */
	private void hideSearchingPanel() {
		searchingHeading.setVisibility(View.GONE);
		// loadingPanel is shared by searching and connecting, so hiding either one hides the
		// spinner for both.
		findViewById(R.id.loadingPanel).setVisibility(View.GONE);
	}

	/* show connecting animation */
	private void showConnectingPanel() {
		connectingHeading.setVisibility(View.VISIBLE);
		findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
	}

	/* hide connecting animation */
	private void hideConnectingPanel() {
		connectingHeading.setVisibility(View.GONE);
		findViewById(R.id.loadingPanel).setVisibility(View.GONE);
	}

	/* starts the searching for available servers */
	private void startSearch() {
		//handle permission if BluetoothConnection is used
		if(connectionType == ConnectionType.BLUETOOTH) {
			//show an explanation before requesting the location permission again
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(getString(R.string.newBluetoothPermissionHeading));
				dialogBuilder.setMessage(getString(R.string.newBluetoothPermission))
						.setCancelable(true)
						.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								//explanation accepted -> request permission
								AppUtils.requestLocationPermission(ConnectActivity.this);
							}
						}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
				return;
			}
			else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				AppUtils.requestLocationPermission(this); //request needed location permission
				return;
			}
		}

		startSearching(); //start searching for servers
	}

	/* starts the searching for available servers */
	private void startSearching() {
		//start search for servers and show "Searching..." animation
		showSearchingPanel();
		serverConnection.startSearch();
	}

	/* try to exit:
		- show hint if in search or connect process
		- else close activity normally */
	private void tryExit(){
		//show hint while searching or connecting
		if(serverConnection.getState() != ConnectionState.STATE_NONE && serverConnection.getState() != ConnectionState.STATE_CONNECTED){ //if we are in search or in connecting process
			if(serverConnection.getState() == ConnectionState.STATE_DISCOVERING)
				AppUtils.showSnackbar(ConnectActivity.this, getString(R.string.waitWhileSearching), ContextCompat.getColor(this, R.color.colorHint));
			else
				AppUtils.showSnackbar(ConnectActivity.this, getString(R.string.waitWhileConnecting), ContextCompat.getColor(this, R.color.colorHint));
		}
		else{ //if we are not in search or connect process -> close ConnectActivity
			// Calls the superclass directly, because this class's onBackPressed would just come
			// back here.
			super.onBackPressed();
		}
	}

	/*########################################################################################################
	###################################### OVERRIDE METHODS / ACTIVITY METHODS ###############################
	########################################################################################################*/

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Throws ArrayIndexOutOfBoundsException for a request code that is not an ActivityResult
		// ordinal.
		switch (activityResults[requestCode]) {
			case CHOOSE_SERVER:
				if (resultCode == RESULT_OK) {
					// On RESULT_OK, the returned intent must carry NEW_SERVER_OBJECT. The server
					// is stored first and then shown in the list.
					ServerInfo newServerInfo = data.getParcelableExtra(IntentMsg.NEW_SERVER_OBJECT.toString());
					serverStorage.saveServer(newServerInfo);
					serverAdapter.add(newServerInfo);
					updateEmptyView();
					collapseFabMenu();
					Toast.makeText(this, getString(R.string.serverSavedSuccessfully), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		tryExit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);

		// A new instance starts with its own flag cleared.
		destroyed = false;
		activityResults = ActivityResult.values(); //values for switch cases
		// The intent must carry a CONNECTION_TYPE extra naming a ConnectionType. A missing extra
		// throws NullPointerException, and an unknown name throws IllegalArgumentException.
		connectionType = ConnectionType.valueOf(getIntent().getStringExtra(IntentMsg.CONNECTION_TYPE.toString()));
		// The connection gets the handler now, so messages may arrive before the views below
		// exist. ConnectHandler only touches views through methods that look them up.
		serverConnection = createServerConnection();
		serverStorage = com.bellarex.psjoy.storage.ServerStorage.getInstance(getApplicationContext());

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		searchingHeading = findViewById(R.id.searchingHeading);
		connectingHeading = findViewById(R.id.connectingHeading);

		fabMain = findViewById(R.id.fabMain);
		fabMain.setOnClickListener(mainFabClickListener);
		fabSearch = findViewById(R.id.fabSearch);
		fabSearch.setOnClickListener(searchClickListener);
		fabManually = findViewById(R.id.fabManually);
		fabManually.setOnClickListener(manualClickListener);

		fabSearchContainer = findViewById(R.id.fabSearchContainer);
		fabManuallyContainer = findViewById(R.id.fabManuallyContainer);

		imageNoServers = findViewById(R.id.imageNoServers);
		imageNoServers.setOnClickListener(searchClickListener); //same as fab
		serverListView = findViewById(R.id.serverListView);
		serverAdapter = new FoundServerAdapter(ConnectActivity.this, R.layout.found_server_row, new ArrayList<ServerInfo>());
		serverListView.setAdapter(serverAdapter);
		serverListView.setOnItemClickListener(itemClickListener);
		serverListView.setOnItemLongClickListener(itemLongClickListener);

		// Must run after the fab and container views are looked up, because it sets them as
		// animation targets.
		initAnimators(); //init animations for fab menu items
		// Needs the adapter created above. updateEmptyView follows so the list or the image
		// matches what was loaded.
		loadServers(); //load all saved servers for current connectionType
		updateEmptyView();
	}

	@Override
	protected void onDestroy() {
		// Set before super.onDestroy so the handler stops acting on this activity as early as
		// possible.
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// tryExit may already finish the activity. The superclass is still called and its
			// result is returned.
			tryExit();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//location permission request
		if(requestCode == PermissionRequest.ACCESS_COARSE_LOCATION_REQUEST.ordinal()){
			// Empty grantResults means the request was interrupted. Only the first result is
			// checked, since a single permission is requested.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				startSearching();
			}
		}
	}

}
