/*
 * Runs the launch screen in one of two modes, chosen from a stored first-launch flag. On a first
 * launch it locks portrait, fades in the privacy view and waits until the user ticks the
 * acknowledgement checkbox and taps Get Started, which clears the flag and opens HomeActivity when
 * a network is found. On later launches it fades in the logo and opens HomeActivity after two
 * seconds or on the first touch, whichever comes first. Every route to HomeActivity goes through
 * openHomeActivity, whose navigated flag lets it start HomeActivity and finish this activity at
 * most once.
 */
package com.bellarex.psjoy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellarex.psjoy.preference.PreferenceManager;
import com.bellarex.psjoy.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents the main activity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Indicates if the user has navigated away from this activity to the home activity.
     */
    private boolean navigated = false;

    /**
     * Indicates if this is the application's first launch.
     */
    private boolean firstLaunch = true;

    /**
     * Contains the layout that fades in on the first launch.
     */
    private RelativeLayout privacyWrapper;

    /**
     * Contains the logo view of the activity.
     */
    private android.widget.ImageView logoView;

    /**
     * Supports the Handler/Message concurrency model.
     * It is needed to support the delayed splash screen.
     */
    private android.os.Handler handler;

    /**
     * Opens the home activity once the splash screen delay has passed.
     */
    private Runnable hideSplashRunnable;

    /**
     * Represents the alpha animation used to fade in the logo or the privacy view.
     */
    private AlphaAnimation fadeInAnimation;

    /**
     * Contains the checkbox that the user needs to check to accept the license agreement.
     */
    private CheckBox understandCheckBox;

    /**
     * Contains the layout, {@link FrameLayout}, that contains the checkbox used to accept the license agreement.
     */
    private FrameLayout checkBoxWrapper;

    /**
     * Represents the system-wide global drawing layout listener.
     */
    private android.view.ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new android.view.ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            // Removing the listener first makes the branch below run only once, on the first
            // layout pass, although layout is recalculated many times later.
            MainActivity.this.logoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            if (MainActivity.this.firstLaunch) {

                MainActivity.this.findViewById(R.id.standardView).setVisibility(View.GONE);
                MainActivity.this.findViewById(R.id.privacyView).setVisibility(View.VISIBLE);

                // privacyWrapper fades in over 800 ms, the duration onCreate picked for a first
                // launch.
                MainActivity.this.privacyWrapper.startAnimation(MainActivity.this.fadeInAnimation);

            } else {

                MainActivity.this.findViewById(R.id.standardView).setVisibility(View.VISIBLE);
                MainActivity.this.findViewById(R.id.privacyView).setVisibility(View.GONE);

                MainActivity.this.logoView.startAnimation(MainActivity.this.fadeInAnimation);

                // The two-second timer starts together with the 1650 ms logo fade, so the logo is
                // fully shown for about 350 ms before the home screen opens, unless a touch comes
                // first.
                MainActivity.this.handler.postDelayed(MainActivity.this.hideSplashRunnable, 2000L);
            }
        }
    };

    /**
     * Handles clicks on the get started button.
     */
    private android.view.View.OnClickListener getStartedClickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(android.view.View v) {

            // Only a ticked checkbox lets the user continue; otherwise the else branch highlights
            // the checkbox and shows a hint.
            if (MainActivity.this.understandCheckBox.isChecked()) {

                // The flag is cleared before the network check, so even if the no-connection
                // dialog appears, the next launch takes the splash path instead of this screen.
                PreferenceManager.getInstance(MainActivity.this.getApplicationContext()).disableOpenedForTheFirstTime();

                try {

                    if (AppUtils.isNetworkConnected(MainActivity.this.getApplicationContext())) {

                        MainActivity.this.openHomeActivity();
                    } else {

                        // With no network the user stays on this screen; the dialog only closes
                        // itself, and a later tap on Get Started repeats the check.
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                        dialogBuilder.setTitle(MainActivity.this.getString(R.string.noInternetConnection));
                        dialogBuilder.setMessage(MainActivity.this.getString(R.string.noInternetConnectionText))
                                .setCancelable(true)
                                .setPositiveButton(MainActivity.this.getString(R.string.ok),
                                        new android.content.DialogInterface.OnClickListener() {

                                    public void onClick(android.content.DialogInterface dialog, int id) {

                                        dialog.cancel();
                                    }//public void onClick(android.content.DialogInterface dialog, int id)
                                });//dialogBuilder.setMessage(MainActivity.this.getString( ...

                        dialogBuilder.create().show();
                    }//if(AppUtils.isNetworkConnected(MainActivity.this.getApplicationContext())) ... else

                } catch (Exception ignored) {

                    // Any exception from the network check is treated like a working connection,
                    // so a failing check never keeps the user on this screen.
                    MainActivity.this.openHomeActivity();
                }//try {...} catch (Exception ignored) {...}

            } else {

                // The highlight border is not removed by any code here, even once the box is
                // checked.
                MainActivity.this.checkBoxWrapper.setBackground(
                        MainActivity.this.getDrawable(R.drawable.highlight_border_background));

                // Cancelling the previous toast keeps repeated taps from queueing several copies
                // of the same message.
                if (MainActivity.this.toast != null) MainActivity.this.toast.cancel();

                int duration = android.widget.Toast.LENGTH_SHORT;

                MainActivity.this.toast =
                        android.widget.Toast.makeText(MainActivity.this,
                                MainActivity.this.getString(R.string.acceptRequirement),
                                duration);

                MainActivity.this.toast.show();
            }//if (MainActivity.this.understandCheckBox.isChecked()) ... else
        }//public void onClick(android.view.View v)
    };

    /**
     * Contains the toast used by this activity.
     */
    private android.widget.Toast toast;


    /**
     * Creates the home activity and closes the current one.
     * It does so if the home actvity was not created previously.
     */
    private void openHomeActivity() {

        // A splash timeout, a touch and a button tap can all reach this method; the flag lets only
        // the first of them start HomeActivity.
        if (!this.navigated) {

            this.navigated = true;

            // Drops the pending two-second callback, which is no longer needed when navigation
            // happened early through a touch or the button.
            this.handler.removeCallbacks(this.hideSplashRunnable);

            Intent homeIntent = new Intent(this, com.bellarex.psjoy.HomeActivity.class);

            this.startActivity(homeIntent);

            // Finishing removes the launch screen from the back stack, so Back from HomeActivity
            // does not return here.
            this.finish();
        }
    }

    /**
     * Reads the end user license agreement.
     *
     * @return The license, or the license title if the license could not be read
     */
    private String readEulaText() {

        // The title string stays the result if the file reports 10000 bytes or more, if the read
        // returns -1, or if opening or reading throws an IOException.
        String eulaText = this.getString(R.string.eula);

        try (InputStream inputStream = this.getResources().openRawResource(R.raw.eula)) {

            // available() gives the byte count the stream reports as readable without blocking,
            // and it is used here as the file size.
            int sizeOfFile = inputStream.available();

            // A 4000-byte file gets a 4000-byte buffer and is read; a 12000-byte file is skipped
            // and the title is returned.
            if(sizeOfFile < 10000) {

                byte[] bufferForEula = new byte[sizeOfFile];

                // A single read call fills the buffer; -1 means end of stream, in which case the
                // fallback title is kept.
                int bytesRead = inputStream.read(bufferForEula);

                if (bytesRead != -1) {

                    // The bytes are decoded with the platform default charset.
                    eulaText = new String(bufferForEula);
                }
            }//if(sizeOfFile < 10000)
        }catch (IOException e) {
            // do nothing
        }

        return eulaText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_main);

        this.logoView = this.findViewById(R.id.mainLogo);

        // True means the app has not yet passed the privacy screen; this value picks the mode for
        // the rest of onCreate and for the layout listener.
        this.firstLaunch =
                PreferenceManager.getInstance(this.getApplicationContext()).applicationInfoModel.getWasOpenedForTheFirstTime();

        // Only the privacy screen is locked to portrait; the splash screen keeps the default
        // orientation.
        if (this.firstLaunch) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.handler = new android.os.Handler();

        // The handler was created on the main thread, so this runnable also runs there and can
        // start an activity directly.
        this.hideSplashRunnable = new Runnable() {

            @Override
            public void run() {

                MainActivity.this.openHomeActivity();
            }
        };

        this.fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);

        // 800 ms for the privacy view, 1650 ms for the logo.
        this.fadeInAnimation.setDuration(this.firstLaunch ? 800L : 1650L);

        // Fill-after keeps the view at full opacity once the animation ends instead of returning
        // it to its state before the animation.
        this.fadeInAnimation.setFillAfter(true);

        Button getStartedButton = this.findViewById(R.id.getStartedButton);

        getStartedButton.setOnClickListener(this.getStartedClickListener);
        // The button starts grey-tinted with SRC_IN and bright grey text to match the unchecked
        // box, but it stays clickable, so a tap while unchecked reaches the warning branch of the
        // click listener.
        getStartedButton.getBackground().setColorFilter(
                ContextCompat.getColor(this, R.color.colorGrey),
                android.graphics.PorterDuff.Mode.SRC_IN);

        getStartedButton.setTextColor(ContextCompat.getColor(this, R.color.colorBrightGrey));

        this.privacyWrapper = this.findViewById(R.id.privacyWrapper);
        this.checkBoxWrapper = this.findViewById(R.id.understandCheckBoxWrapper);
        this.understandCheckBox = this.findViewById(R.id.understandCheckBox);

        // Keeps the button look in step with the box: checked clears the tint and uses black text,
        // unchecked restores the grey look set above.
        this.understandCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    getStartedButton.getBackground().setColorFilter(null);
                    getStartedButton.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorBlack));

                } else {

                    getStartedButton.getBackground().setColorFilter(
                            ContextCompat.getColor(MainActivity.this, R.color.colorGrey),
                            android.graphics.PorterDuff.Mode.SRC_IN);

                    getStartedButton.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.colorBrightGrey));
                }//if(isChecked) ... else
            }//public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        });//this.understandCheckBox.setOnCheckedChangeListener(new ...

        TextView licencesTextView = this.findViewById(R.id.licencesTextView);

        // The text is built as licences1, a space, the EULA title, licences2, a space and the
        // privacy policy title; each title gets a clickable span right after it is appended.
        SpannableStringBuilder spannableStringBuilder =
                new SpannableStringBuilder(
                        this.getString(R.string.licences1));

        spannableStringBuilder.append(" ");
        spannableStringBuilder.append(this.getString(R.string.eula));

        ClickableSpan eulaSpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {

                String eulaText = MainActivity.this.readEulaText();

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);

                dialogBuilder.setTitle(MainActivity.this.getString(R.string.eula));
                dialogBuilder.setMessage(eulaText).setCancelable(true).setPositiveButton(MainActivity.this.getString(R.string.ok),
                        new android.content.DialogInterface.OnClickListener() {

                    public void onClick(android.content.DialogInterface dialog, int id) {

                        dialog.cancel();
                    }//public void onClick(android.content.DialogInterface dialog, int id)
                });//dialogBuilder.setMessage(eulaText).setCancelable(true).setPositiveButton(MainActivity.this.getString(R.string.ok), ...

                dialogBuilder.create().show();
            }//public void onClick(View textView)
        };

        // The span covers the last eula-title-length characters, which is the title just appended;
        // with a 20-character licences1 and a 4-character title the text is 25 long and the span
        // runs from 21 to 25.
        spannableStringBuilder.setSpan(eulaSpan,
                spannableStringBuilder.length() - this.getString(R.string.eula).length(),
                spannableStringBuilder.length(),
                0);

        spannableStringBuilder.append(this.getString(R.string.licences2));

        spannableStringBuilder.append(" ");
        spannableStringBuilder.append(this.getString(R.string.privacyPolicy));

        ClickableSpan privacyPolicySpan = new ClickableSpan() {

            @Override
            public void onClick(View textView) {

                String privacyPolicyLink = MainActivity.this.getString(R.string.privacyPolicyLink);

                // The link is opened only when the configured string contains both expected
                // fragments; otherwise a tap on the span does nothing.
                if (privacyPolicyLink.contains("policy-host.example") &&
                        privacyPolicyLink.contains("psjoy_privacy_policy.html")) {

                    android.content.Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW,
                            android.net.Uri.parse(privacyPolicyLink));

                    MainActivity.this.startActivity(privacyPolicyIntent);
                }
            }
        };//ClickableSpan privacyPolicySpan = new ClickableSpan() {

        // Same end-of-text arithmetic as the EULA span, now over the privacy policy title, which
        // is the last text appended.
        spannableStringBuilder.setSpan(privacyPolicySpan,
                spannableStringBuilder.length() -
                        this.getString(R.string.privacyPolicy).length(),
                spannableStringBuilder.length(),
                0);

        // LinkMovementMethod routes taps on the text to the ClickableSpan onClick methods; without
        // it the spans would not react.
        licencesTextView.setMovementMethod(LinkMovementMethod.getInstance());
        licencesTextView.setText(spannableStringBuilder, android.widget.TextView.BufferType.SPANNABLE);

        // Registered last, once the views, handler, runnable and animation it uses all exist.
        this.logoView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }//protected void onCreate(Bundle savedInstanceState)

    @Override
    protected void onDestroy() {

        // Keeps the timer from starting HomeActivity after this activity is destroyed, for example
        // when the user leaves during the splash.
        this.handler.removeCallbacks(this.hideSplashRunnable);
        this.fadeInAnimation.cancel();

        super.onDestroy();
    }//protected void onDestroy()

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {

        // Only a touch-down on the splash screen skips the wait; on the privacy screen touches
        // never navigate, so the user has to use the button.
        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN && !this.firstLaunch) {

            this.openHomeActivity();
        }//if (event.getAction() == android.view.MotionEvent.ACTION_DOWN && !this.firstLaunch)

        return super.onTouchEvent(event);
    }//public boolean onTouchEvent(android.view.MotionEvent event)
}
