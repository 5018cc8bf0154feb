package com.bellarex.psjoy;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bellarex.psjoy.state.ServerInfo;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.IntentMsg;
import com.bellarex.psjoy.gui.FoundServerAdapter;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Shows the servers found during the scan and lets the user edit the server info.
 */
public class ServerInfoActivity extends Activity{

    /**
     * Holds the IPv4 regex.
     */
    private final String ipv4Regex =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    /**
     * Holds the MAC regex
     */
    private final String macRegex = "^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$";

    /**
     * The address regex used.
     */
    private String addressRegex;

    /**
     * Holds the EditText view used to input the address of the server.
     */
    private android.widget.EditText addressEditText;

    /**
     * Holds the EditText view used to input the name of the server.
     */
    private android.widget.EditText serverNameEditText;

    /**
     * Holds the information for the servers that have been found during the scan.
     */
    private android.widget.ListView serverListView;

    /**
     * The button that is used to confirm save information.
     */
    private android.widget.Button saveButton;

    /**
     * The button used to dismiss this dialog.
     */
    private android.widget.Button cancelButton;

    /**
     * The layout used to display the found servers during scan.
     */
    private android.widget.LinearLayout foundLayout;

    /**
     * The layout used to show the coordinates of the selected server found or server manually inputted.
     */
    private android.widget.LinearLayout editLayout;

    /**
     * Is used by the list view
     * to generate the views of the individual rows of the list view.
     */
    private com.bellarex.psjoy.gui.FoundServerAdapter serverAdapter;

    /**
     * Indicates if the user clicking on a list item should open a save dialog.
     */
    private boolean showSaveDialog;

    /**
     * Indicates what type of connection was used to scan for servers.
     */
    private ConnectionType connectionType;

    /**
     * The pattern is compiled from addressRegex in updateAddressInput, which must run before
     * matchesAddress is first called.
     */
    private java.util.regex.Pattern addressPattern;
    private java.util.regex.Matcher addressMatcher;

    /**
     * Describes the callback to be invoked when the item in this view has been clicked.
     */
    private android.widget.AdapterView.OnItemClickListener itemClickListener =
            new android.widget.AdapterView.OnItemClickListener() {

                // In save mode, picking a server fills the form for editing. Otherwise the picked
                // server is returned at once.
                @Override
                public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

                    ServerInfo selectedItem = ServerInfoActivity.this.serverAdapter.getItem(position);

                    if (ServerInfoActivity.this.showSaveDialog) {

                        ServerInfoActivity.this.fillFields(selectedItem);
                        ServerInfoActivity.this.showEditLayout();
                    } else {

                        ServerInfoActivity.this.returnServer(selectedItem);
                    }
                }
            };

    /**
     * The callback that will be invoked when the {@link #saveButton} is clicked.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {

        // An address is accepted if it matches the regex for the connection type. For WiFi only, a
        // web URL is accepted as well.
        @Override
        public void onClick(android.view.View v) {

            //inputting IP or url
            if (!ServerInfoActivity.this.matchesAddress(ServerInfoActivity.this.getAddress()) &&
                    !(Objects.equals(ServerInfoActivity.this.connectionType,
                            ConnectionType.WiFi) &&
                            android.util.Patterns.WEB_URL.matcher(ServerInfoActivity.this.getAddress()).matches())) {

                // An invalid address keeps the dialog open and shows a red snackbar.
                Snackbar snackBar =
                        Snackbar.make(ServerInfoActivity.this.findViewById(android.R.id.content),
                                ServerInfoActivity.this.getString(R.string.enterValidAddress),
                                Snackbar.LENGTH_SHORT);

                android.view.View sbView = snackBar.getView();
                sbView.setBackgroundColor(
                        ContextCompat.getColor(ServerInfoActivity.this, R.color.colorRed));

                android.widget.TextView textView =
                        sbView.findViewById(com.bellarex.psjoy.R.id.snackbar_text);

                textView.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                snackBar.show();

            } else {

                // Every save gets a new random UUID, so saving the same address twice gives two
                // distinct servers. A found server's fields are copied, but its id is not reused.
                ServerInfo serverInfo =
                        new ServerInfo(UUID.randomUUID().toString(),
                                ServerInfoActivity.this.getServerName(),
                                ServerInfoActivity.this.getAddress(),
                                ServerInfoActivity.this.connectionType);

                ServerInfoActivity.this.returnServer(serverInfo);
            }
        }//public void onClick(android.view.View v)
    };

    /**
     * The callback that will be invoked when the {@link #cancelButton} is clicked.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(android.view.View v) {

            ServerInfoActivity.this.finish();
        }
    };

    private void updateAddressInput() {

        switch (this.connectionType) {

            case BLUETOOTH:

                // The MAC pattern needs six hex pairs joined by colons, e.g. "0A:1B:2C:3D:4E:5F".
                // Capital input matches what getAddress produces.
                this.addressRegex = this.macRegex;
                ((TextInputLayout) this.findViewById(R.id.editTextAddressInputOverlay)).
                        setHint(this.getString(R.string.macAddressHint));

                this.addressEditText.setInputType(
                        android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

                break;
            case WiFi:

                this.addressRegex = this.ipv4Regex;

                ((TextInputLayout) this.findViewById(R.id.editTextAddressInputOverlay)).
                        setHint(this.getString(R.string.ipAddressHint));

                break;
            default:
                break;
        }//switch (this.connectionType)

        this.addressPattern = Pattern.compile(this.addressRegex);
    }

    /**
     * The caller reads the server from the NEW_SERVER_OBJECT extra of a RESULT_OK result.
     */
    private void returnServer(ServerInfo serverInfo) {

        Intent data = new android.content.Intent();

        data.putExtra(IntentMsg.NEW_SERVER_OBJECT.toString(), serverInfo);

        ServerInfoActivity.this.setResult(RESULT_OK, data);
        ServerInfoActivity.this.finish();
    }

    /**
     * Checks if supplied <i>input</i> matches pre-defined address regex.
     *
     * @param input The input to be checked.
     * @return {@code true} if the <i>input</i> matches the regex {@code false} if not.
     */
    private boolean matchesAddress(String input) {

        // matches() requires the whole input to match, not just a part of it.
        this.addressMatcher = this.addressPattern.matcher(input);

        return this.addressMatcher.matches();
    }

    private void showEditLayout() {

        this.foundLayout.setVisibility(View.GONE);
        this.editLayout.setVisibility(View.VISIBLE);
    }

    private void fillFields(ServerInfo serverInfo) {

        this.addressEditText.setText(serverInfo.getAddress());
        this.serverNameEditText.setText(serverInfo.getName());
    }

    private String getServerName() {

        return this.serverNameEditText.getText().toString();
    }

    private String getAddress() {

        String address = this.addressEditText.getText().toString();

        // For Bluetooth, dashes become colons and letters are uppercased, so "0a-1b-2c-3d-4e-5f"
        // becomes "0A:1B:2C:3D:4E:5F". The validated value and the saved value both pass through
        // here.
        return ((this.connectionType == ConnectionType.BLUETOOTH) ? address.replace("-", ":").toUpperCase() :
                address);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_server_info);

        // A touch outside does not close the dialog. It ends only through save, cancel or picking
        // a server.
        this.setFinishOnTouchOutside(false);

        Intent activityIntent = this.getIntent();

        ArrayList<ServerInfo> servers =
                activityIntent.getParcelableArrayListExtra(IntentMsg.FOUND_SERVERS.toString());

        // When the extra is absent, the default is save mode.
        this.showSaveDialog = activityIntent.getBooleanExtra(IntentMsg.SHOW_SAVE_DIALOG.toString(), true);
        // valueOf throws if the extra is missing or names no ConnectionType constant.
        this.connectionType = ConnectionType.valueOf(this.getIntent().getStringExtra(IntentMsg.CONNECTION_TYPE.toString()));
        this.foundLayout = this.findViewById(R.id.foundLayout);
        this.editLayout = this.findViewById(R.id.editLayout);
        this.addressEditText = this.findViewById(R.id.editTextAddress);
        this.serverNameEditText = this.findViewById(R.id.editTextServerName);
        this.saveButton = this.findViewById(R.id.btnSave);
        this.cancelButton = this.findViewById(R.id.btnCancel);

        this.saveButton.setOnClickListener(this.saveClickListener);
        this.cancelButton.setOnClickListener(this.cancelClickListener);

        this.serverListView = this.findViewById(R.id.serverListView);
        this.serverAdapter = new FoundServerAdapter(this, R.layout.found_server_row, servers);
        this.serverListView.setAdapter(this.serverAdapter);

        this.serverListView.setOnItemClickListener(this.itemClickListener);

        // With more than one server the list is shown. With zero or one, the edit form is shown
        // directly.
        this.foundLayout.setVisibility((this.serverAdapter.getServerCount() > 1) ? View.VISIBLE : View.GONE);
        this.editLayout.setVisibility((this.serverAdapter.getServerCount() > 1) ? View.GONE : View.VISIBLE);

        // This must run after addressEditText is found, because it changes that field's input
        // type.
        this.updateAddressInput();
    }//protected void onCreate(android.os.Bundle savedInstanceState)

    @Override
    public void onStart() {

        super.onStart();

        // The first server prefills the empty form, so a later start keeps edits and a picked
        // server. In list mode the form stays hidden until a pick, which overwrites these values.
        if (!this.serverAdapter.isEmpty() && this.getServerName().isEmpty() && this.getAddress().isEmpty()) {

            this.fillFields(this.serverAdapter.getServer(0));
        }
    }
}
