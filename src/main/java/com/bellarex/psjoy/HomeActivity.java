/*
 * Wires six buttons to the other screens and tracks a single piece of state, connectedAddress,
 * which gates the screens that need a live connection and drives the status text. Every child
 * screen except help is started for a result, using its ActivityResult ordinal as the request
 * code. onActivityResult maps that code back to an enum value to decide whether the address is
 * kept, replaced or cleared, and then refreshes the text. The address lives only in this instance
 * and starts as null on every fresh onCreate.
 */
package com.bellarex.psjoy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bellarex.psjoy.connection.BluetoothConnection;
import com.bellarex.psjoy.connection.Connection;
import com.bellarex.psjoy.connection.ConnectionManager;
import com.bellarex.psjoy.enumeration.ActivityResult;
import com.bellarex.psjoy.enumeration.ConnectionState;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.preference.PreferenceManager;

/**
 * Represents the home activity, the hub of the application.
 * From it the user reaches every other screen, each through its own circle button.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Contains the address of the server the user is connected to,
     * or null while there is no connection.
     */
    private String connectedAddress;

    /**
     * Contains the view that shows the address of the connected server.
     */
    private TextView connectedServerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_home);

        // Looked up once here, because showConnectedAddress writes to it after every returned
        // result.
        this.connectedServerView = this.findViewById(R.id.connectedServerView);

        this.findViewById(R.id.connectButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                HomeActivity.this.openScreen(ConnectActivity.class, ActivityResult.CONNECT_TO_SERVER, true);
            }
        });
        this.findViewById(R.id.gamepadButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Gamepad, remote play and remote control work on the open connection, so they go
                // through openConnectedScreen.
                HomeActivity.this.openConnectedScreen(GamepadActivity.class, ActivityResult.GAMEPAD_RESULT);
            }
        });
        this.findViewById(R.id.remotePlayButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                HomeActivity.this.openConnectedScreen(RemoteActivity.class, ActivityResult.REMOTE_RESULT);
            }
        });
        this.findViewById(R.id.remoteControlButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                HomeActivity.this.openConnectedScreen(RemoteControlActivity.class, ActivityResult.REMOTE_CONTROL_RESULT);
            }
        });
        this.findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Settings is opened without the connection type extra.
                HomeActivity.this.openScreen(SettingsActivity.class, ActivityResult.SETTINGS_RESULT, false);
            }
        });
        this.findViewById(R.id.helpButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Help returns nothing this screen acts on, so it is started without a request
                // code.
                HomeActivity.this.startActivity(new Intent(HomeActivity.this, HelpActivity.class));
            }
        });

        // Until a result arrives, this shows the not-connected text.
        this.showConnectedAddress();
    }//protected void onCreate(Bundle savedInstanceState)

    /**
     * Opens the given screen for a result.
     *
     * @param screen The activity to open
     * @param request The request code the result comes back with
     * @param withConnectionType Indicates if the screen reads the connection type of the
     *                           connection settings from its intent
     */
    private void openScreen(Class<? extends Activity> screen, ActivityResult request, boolean withConnectionType) {

        Intent intent = new Intent(this, screen);

        if (withConnectionType) {

            // The type is read from preferences at each launch, so a type changed in settings
            // applies to the next screen opened.
            intent.putExtra(IntentMsg.CONNECTION_TYPE.toString(),
                    PreferenceManager.getInstance(this.getApplicationContext()).connectModel.getConnectionType().toString());
        }

        // onActivityResult turns this request code back into the enum through
        // ActivityResult.values().
        this.startActivityForResult(intent, request.ordinal());
    }

    /**
     * Opens the given screen, which works on the open connection, for a result.
     * Without a connection it only asks the user to connect first.
     *
     * @param screen The activity to open
     * @param request The request code the result comes back with
     */
    private void openConnectedScreen(Class<? extends Activity> screen, ActivityResult request) {

        // The check uses only the stored address; it does not ask the connection for its live
        // state.
        if (this.connectedAddress == null) {

            Toast.makeText(this, this.getString(R.string.homeConnectFirst), Toast.LENGTH_SHORT).show();
        } else {

            this.openScreen(screen, request, true);
        }
    }

    /**
     * Returns the connection of the connection type in the connection settings, as the other
     * screens open it. No screen is in front, so it gets no handler.
     *
     * @return The connection
     */
    private Connection openConnection() {

        if (PreferenceManager.getInstance(this.getApplicationContext()).connectModel.getConnectionType() == ConnectionType.BLUETOOTH) {

            // Called only from onActivityResult, where the instance is used only to read its
            // state.
            return BluetoothConnection.getInstance(null, this.getApplicationContext());
        }

        return ConnectionManager.getInstance(null, this.getApplicationContext());
    }

    /**
     * Shows the address of the connected server, or that there is no connection.
     */
    private void showConnectedAddress() {

        if (this.connectedAddress == null) {

            this.connectedServerView.setText(this.getString(R.string.homeNotConnected));
        } else {

            this.connectedServerView.setText(this.getString(R.string.homeConnectedTo, this.connectedAddress));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Request codes are ActivityResult ordinals.
        switch (ActivityResult.values()[requestCode]) {

            case CONNECT_TO_SERVER:

                // The connect screen returns the address of the server it connected to.
                if (resultCode == RESULT_OK) {

                    // A RESULT_OK always replaces the address, even when one was already set. Any
                    // other result clears the address only when the connection reports that it is
                    // no longer connected.
                    this.connectedAddress = data.getStringExtra(IntentMsg.SERVER_ADDRESS.toString());
                } else if (this.connectedAddress != null && this.openConnection().getState() != ConnectionState.STATE_CONNECTED) {

                    // e.g. Disconnect on the connect screen, which then returns no result
                    this.connectedAddress = null;
                }
                break;

            case GAMEPAD_RESULT:
            case REMOTE_RESULT:
            case REMOTE_CONTROL_RESULT:

                // These screens finish with RESULT_OK when the connection is lost.
                if (resultCode == RESULT_OK) {

                    // Any other result code from these three screens leaves the address as it was.
                    this.connectedAddress = null;
                }
                break;

            default:
                break;
        }//switch (ActivityResult.values()[requestCode])

        // Runs for every request code, so after any screen returns the text matches
        // connectedAddress.
        this.showConnectedAddress();
    }//public void onActivityResult(int requestCode, int resultCode, Intent data)
}
