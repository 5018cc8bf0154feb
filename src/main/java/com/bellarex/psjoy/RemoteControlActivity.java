/*
 * Shows a remote-play control screen that talks to a server over Bluetooth or WiFi, chosen from
 * the CONNECTION_TYPE extra of the starting intent. Buttons send numeric request codes through the
 * connection, and the connection reports back through RemoteHandler: a state-changed message picks
 * one of eleven layouts, and a connection-lost message closes the screen with RESULT_OK. After the
 * first layout pass the activity asks the connection for the current state so that the matching
 * layout can appear. The static destroyed flag tells the handler to drop messages that arrive
 * after onDestroy.
 */
package com.bellarex.psjoy;

import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.bellarex.psjoy.connection.ConnectionManager;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.IntentMsg;

/**
 * Represents the remote control activity.
 */
public class RemoteControlActivity extends AppCompatActivity {

    /**
     * Indicates that the activity has been destroyed.
     */
    private static volatile boolean destroyed;
    /**
     * Root of the layout; its tree observer signals the first layout pass.
     */
    private CoordinatorLayout rootView;

    /**
     * The type of connection this activity is using.
     */
    private ConnectionType connectionType;

    /**
     * Used to communicate with the server.
     */
    private com.bellarex.psjoy.connection.Connection remoteController;

    /**
     * Contains all the layouts this activity uses.
     */
    private final android.util.SparseArray<RelativeLayout> layouts = new android.util.SparseArray<>();

    /**
     * The global drawing layout listener.
     */
    private android.view.ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new android.view.ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            // Removing the listener first makes the state request run once, on the first layout,
            // when the layouts in the map can already be shown.
            RemoteControlActivity.this.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // The handler's REMOTE_PLAY_STATE_CHANGED branch is what turns a reported state into a
            // visible layout.
            RemoteControlActivity.this.remoteController.sendRemotePlayState();
        }
    };

    /**
     * Supports decoupling a message from processing the message.
     */
    private final RemoteHandler handler = new RemoteHandler(this);

    /**
     * Sends the skip introduction request.
     */
    private android.view.View.OnClickListener skipIntroductionListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(android.view.View v) {

            // Code 4 is sent only by the skip-introduction button.
            RemoteControlActivity.this.remoteController.sendRequest(4);
        }

    };

    /**
     * Sends the start play request.
     */
    private android.view.View.OnClickListener startPlayListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(android.view.View v) {

            // Both the start and the retry buttons send code 1.
            RemoteControlActivity.this.remoteController.sendRequest(1);
        }

    };

    /**
     * Sends the exit play request.
     */
    private android.view.View.OnClickListener exitPlayListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(android.view.View v) {

            // All four exit buttons share this listener and send code 0.
            RemoteControlActivity.this.remoteController.sendRequest(0);
        }

    };

    /**
     * Sends the capture play request.
     */
    private android.view.View.OnClickListener capturePlayListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(android.view.View v) {

            // Both capture buttons send code 2.
            RemoteControlActivity.this.remoteController.sendRequest(2);
        }

    };

    /**
     * Sends the release captured play request.
     */
    private android.view.View.OnClickListener releasePlayListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(android.view.View v) {

            // Only the release button sends code 3.
            RemoteControlActivity.this.remoteController.sendRequest(3);
        }

    };


    /**
     * Shows the state layout that corresponds to {@code state}.
     *
     * @param state The remote play state.
     */
    private void showStateLayout(int state) {

        // Only states 1 to 11 have layouts; any other value, such as 0 or 12, leaves the current
        // visibility untouched.
        if ((state > 0) && state < 12) {

            // Every layout is visited so that exactly one ends up visible: for state 3,
            // startRemotePlayLayout becomes VISIBLE and the other ten GONE.
            for (int i = 0; i < this.layouts.size(); i++) {

                int key = this.layouts.keyAt(i);

                if (state == key) {

                    this.layouts.get(key).setVisibility(android.view.View.VISIBLE);
                } else {

                    this.layouts.get(key).setVisibility(android.view.View.GONE);
                }
            }//for(int i=0;i<this.layouts.size(); ++i)
        }
    }//private void showStateLayout(int state)

    /**
     * Creates a remote controller based
     * on information passed to this instance by the starting {@link android.app.Activity}.
     */
    private com.bellarex.psjoy.connection.Connection createRemoteController() {

        // Any type other than BLUETOOTH falls through to the WiFi connection.
        switch (this.connectionType) {

            // Both branches pass this activity's handler and the application context, so
            // connection events come back through RemoteHandler.
            case BLUETOOTH:

                return com.bellarex.psjoy.connection.BluetoothConnection.getInstance(this.handler, this.getApplicationContext());

            case WiFi:
            default:

                return ConnectionManager.getInstance(this.handler, this.getApplicationContext());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_remote_control);

        // The flag is static and shared by all instances, so a new instance clears the value that
        // an earlier onDestroy set, and the handler accepts messages again.
        RemoteControlActivity.destroyed = false;

        // The intent must carry the name of a ConnectionType constant; valueOf throws for a
        // missing or unknown name.
        this.connectionType =
                ConnectionType.valueOf(this.getIntent().getStringExtra(IntentMsg.CONNECTION_TYPE.toString()));

        // Created before any listener is attached, because every click listener and the layout
        // listener use remoteController.
        this.remoteController = this.createRemoteController();

        this.setSupportActionBar(this.findViewById(R.id.toolbar));

        if (this.getSupportActionBar() != null) {

            // Show the back button
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
        }//if(this.getSupportActionBar() != null)

        this.rootView = this.findViewById(R.id.root_view);

        RelativeLayout introductionLayout =
                this.findViewById(R.id.introductionLayout);
        RelativeLayout initializingLayout =
                this.findViewById(R.id.initializingLayout);
        RelativeLayout startRemotePlayLayout =
                this.findViewById(R.id.startRemotePlayLayout);
        RelativeLayout notFoundRemotePlayLayout =
                this.findViewById(R.id.notFoundRemotePlayLayout);
        RelativeLayout couldNotStartRemotePlayLayout =
                this.findViewById(R.id.couldNotStartRemotePlayLayout);
        RelativeLayout captureRemotePlayLayout =
                this.findViewById(R.id.captureRemotePlayLayout);
        RelativeLayout capturingInProgressLayout =
                this.findViewById(R.id.capturingInProgressLayout);
        RelativeLayout releasingInProgressLayout =
                this.findViewById(R.id.releasingInProgressLayout);
        RelativeLayout couldNotCaptureRemotePlayLayout =
                this.findViewById(R.id.couldNotCaptureRemotePlayLayout);
        RelativeLayout notReadyToCaptureRemotePlayLayout =
                this.findViewById(R.id.notReadyToCaptureRemotePlayLayout);
        RelativeLayout capturedRemotePlayLayout =
                this.findViewById(R.id.capturedRemotePlayLayout);

        // Keys are the state numbers that showStateLayout receives; changing a key changes which
        // state shows which layout.
        this.layouts.put(1, introductionLayout);
        this.layouts.put(2, initializingLayout);
        this.layouts.put(3, startRemotePlayLayout);
        this.layouts.put(4, notFoundRemotePlayLayout);
        this.layouts.put(5, couldNotStartRemotePlayLayout);
        this.layouts.put(6, captureRemotePlayLayout);
        this.layouts.put(7, capturingInProgressLayout);
        this.layouts.put(8, releasingInProgressLayout);
        this.layouts.put(9, couldNotCaptureRemotePlayLayout);
        this.layouts.put(10, notReadyToCaptureRemotePlayLayout);
        this.layouts.put(11, capturedRemotePlayLayout);

        View btnSkipIntroduction = this.findViewById(R.id.skipIntroduction);
        View btnStartRemotePlay = this.findViewById(R.id.startRemotePlay);
        View btnRetryStartRemotePlay = this.findViewById(R.id.retryStartRemotePlay);
        View btnExitRemotePlay = this.findViewById(R.id.exitRemotePlay);
        View btnExitRemotePlay2 = this.findViewById(R.id.exitRemotePlay2);
        View btnExitRemotePlay3 = this.findViewById(R.id.exitRemotePlay3);
        View btnExitRemotePlay4 = this.findViewById(R.id.exitRemotePlay4);
        View btnReleaseRemotePlay = this.findViewById(R.id.releaseRemotePlay);
        View btnCaptureRemotePlay = this.findViewById(R.id.captureRemotePlay);
        View btnCaptureRemotePlay2 = this.findViewById(R.id.captureRemotePlay2);

        // Several buttons share one listener and so one request code: the start and retry buttons
        // both send 1, and the four exit buttons all send 0.
        btnSkipIntroduction.setOnClickListener(this.skipIntroductionListener);
        btnStartRemotePlay.setOnClickListener(this.startPlayListener);
        btnRetryStartRemotePlay.setOnClickListener(this.startPlayListener);
        btnExitRemotePlay.setOnClickListener(this.exitPlayListener);
        btnExitRemotePlay2.setOnClickListener(this.exitPlayListener);
        btnExitRemotePlay3.setOnClickListener(this.exitPlayListener);
        btnExitRemotePlay4.setOnClickListener(this.exitPlayListener);
        btnReleaseRemotePlay.setOnClickListener(this.releasePlayListener);
        btnCaptureRemotePlay.setOnClickListener(this.capturePlayListener);
        btnCaptureRemotePlay2.setOnClickListener(this.capturePlayListener);

        // Registered last, so the state request fires only after the layouts map is filled and the
        // views are laid out.
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.globalLayoutListener);

    }//protected void onCreate(Bundle savedInstanceState)

    @Override
    protected void onDestroy() {

        // Set before super.onDestroy, so any message handled afterwards is ignored by
        // RemoteHandler.
        RemoteControlActivity.destroyed = true;
        super.onDestroy();
    }//protected void onDestroy()

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:

                // The toolbar's Up button acts like Back; the call still falls through to
                // super.onOptionsItemSelected afterwards.
                super.onBackPressed();
                break;
        }//switch (id)

        return super.onOptionsItemSelected(item);
    }//public boolean onOptionsItemSelected(android.view.MenuItem item)


    /**
     * Represents the custom handler.
     */
    private static class RemoteHandler extends android.os.Handler {

        /**
         * Holds a weak reference to the activity associated to this handler.
         */
        private final java.lang.ref.WeakReference<RemoteControlActivity> activityRef;

        /**
         * Holds the activity only weakly, so a queued message does not keep a finished activity in
         * memory.
         */
        RemoteHandler(RemoteControlActivity activity) {

            this.activityRef = new java.lang.ref.WeakReference<>(activity);
        }

        @Override
        public void handleMessage(android.os.Message msg) {

            // This indicates that the activity has not been garbage collected
            // hence it is safe for us to work with it.
            RemoteControlActivity activity = this.activityRef.get();

            // Messages are dropped when the activity has been collected or the static flag marks
            // it destroyed.
            if (activity != null && !RemoteControlActivity.destroyed) {

                // what is compared with HandlerMsg ordinals, so the sender must build its messages
                // from the same enum.
                if (msg.what == com.bellarex.psjoy.enumeration.HandlerMsg.CONNECTION_LOST.ordinal()) {

                    android.widget.Toast.makeText(
                            activity,
                            activity.getString(R.string.lostConnection),
                            android.widget.Toast.LENGTH_SHORT)
                            .show();

                    // tell the activity that started this one that the other
                    // had lost connection to the server
                    activity.setResult(android.app.Activity.RESULT_OK);

                    // Finishing after setResult delivers RESULT_OK to the activity that started
                    // this one.
                    activity.finish();
                }//if(msg.what == com.bellarex.psjoy.enumeration.HandlerMsg.CONNECTION_LOST.ordinal())
                else if (msg.what == com.bellarex.psjoy.enumeration.HandlerMsg.REMOTE_PLAY_STATE_CHANGED.ordinal()) {

                    // obj must be a non-null Integer holding the state, or the cast and unboxing
                    // throw; showStateLayout ignores values outside 1 to 11.
                    activity.showStateLayout((Integer) msg.obj);
                }
            }//if(activity != null && !RemoteControlActivity.destroyed)
        }//public void handleMessage(android.os.Message msg)
    }//private static class RemoteHandler extends android.os.Handler
}
