package com.bellarex.psjoy.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bellarex.psjoy.R;
import com.bellarex.psjoy.connection.Connection;
import com.bellarex.psjoy.connection.ConnectionManager;
import com.bellarex.psjoy.customization.DragSurfaceLayout;
import com.bellarex.psjoy.enumeration.ConnectionType;
import com.bellarex.psjoy.enumeration.PermissionRequest;

public class AppUtils {

    /**
     * converts a deflection-percent to the angle
     * @param percent in %
     * @return angle
     */
    public static float percentToAngle(float percent) {
        // 100% maps to 45 degrees and 50% to 22.5. Values outside 0..100 are not clamped.
        return (percent / 100f) * 45; // angle = analog percent * max angle (45°)
    }

    /**
     * converts an amount of dp to pixels, which depends on the density of the screen
     * @param context where the amount of dp should be converted
     * @param dp the amount of dp
     * @return the corresponding amount of pixels
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive results to nearest. For example, 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 instead of 4.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Retrieves the screen dimens in pixels
     * @return screen dimens
     */
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // Without a WindowManager the point stays (0, 0).
        if (wm != null) {
            wm.getDefaultDisplay().getRealSize(point);
        }
        return point;
    }

    /**
     * Gets the boundaries of the view.
     *
     * @param view The given view
     * @return the bounds into a {@code Rect}.
     *
     * @see View#getLeft
     * @see View#getTop
     * @see View#getRight
     * @see View#getBottom
     */
    public static Rect getViewBounds(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * Gets the boundaries of the view.
     *
     * @param bounds The DragSurfaceLayout.ViewBounds
     * @return the bounds into a {@code Rect}.
     */
    public static Rect getViewBounds(DragSurfaceLayout.ViewBounds bounds) {
        return new Rect(bounds.getLeftOfView(), bounds.getTopOfView(), bounds.getRightOfView(), bounds.getBottomOfView());
    }

    /**
     * Gets the connection type from
     * the given connection instance
     *
     * @param connection the connection
     * @return the connection type
     */
    public static ConnectionType getConnectionType(Connection connection) {
        // Any other connection, null included, counts as Bluetooth.
        return connection instanceof ConnectionManager ?
                ConnectionType.WiFi : ConnectionType.BLUETOOTH;
    }

    /**
     * Sleeps the current thread for the given time.
     *
     * @param time Time in milliseconds.
     */
    public static void sleep(int time) {
        // An interrupt ends the sleep early and is not rethrown.
        try {
            Thread.sleep(time);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Requests the permission from the user.
     *
     * @param activity The context.
     */
    public static void requestLocationPermission(Activity activity) {
        // The request code is the enum ordinal, so reordering PermissionRequest changes the code
        // the permission result arrives with.
        ActivityCompat.
                requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PermissionRequest.ACCESS_COARSE_LOCATION_REQUEST.ordinal());
    }

    /**
     * Shows a snackbar message for a specific time.
     *
     * @param activity The Activity
     * @param message the message
     * @param color the color
     */
    public static void showSnackbar(Activity activity, String message, int color) {
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(color);
        // snackbar_text is the support library's message view inside the snackbar layout.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        snackbar.show();
    }

    /**
     * Rotates the axis according to the display rotation.
     *
     * @param rotation the rotation of the device
     * @param values the values to rotate
     * @return the given values rotated
     */
    public static float[] rotateAxes(int rotation, float[] values) {

        float[] outputValues = new float[3];

        int[][] axisSwap = new int[][]{
                new int[]{  1,  -1,  0,  1, },
                new int[]{ -1,  -1,  1,  0, },
                new int[]{ -1,   1,  0,  1, },
                new int[]{  1,   1,  1,  0, }
        };

        // rotation must be 0 to 3, and values needs at least three entries. Columns 2 and 3 pick
        // the source index, and columns 0 and 1 pick the sign. For example, rotation 1 gives
        // (-values[1], -values[0], values[2]).
        int[] swap = axisSwap[rotation];
        outputValues[0] = swap[0] * values[swap[2]];
        outputValues[1] = swap[1] * values[swap[3]];
        outputValues[2] = values[2];
        return outputValues;

    }

    /**
     * Applies a low pass filter.
     *
     * @param input the input values
     * @param output the output values
     * @param lowPassValue the low pass value
     * @return the filtered values
     */
    public static float[] lowPassFilter(float[] input, float[] output, float lowPassValue) {

        // With no previous output, the input array itself is returned unfiltered.
        if(output == null)
            return input;

        double alpha = lowPassValue;

        // A value outside 0.09..1, NaN included, falls back to 0.6.
        if (!(alpha >= 0.09 && alpha <= 1)) {
            alpha = 0.6f;
        }

        for (int i = 0; i < input.length; i++) {
            // This filters in place into output, which needs at least input.length entries. For
            // example, with alpha 0.6, output 0 and input 10, the new output is 6.
            output[i] = output[i] + (float) alpha * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Calculates the scale for the given smallest screen width.
     *
     * @param smallestWidthDp the smallest screen width in dp.
     * @return the scale.
     */
    public static double getScreenWidthScale(int smallestWidthDp) {
        // Below 600 the smaller scale applies; 600 itself takes the larger one.
        if(smallestWidthDp < 600) {
            return 1.65f;
        } else {
            return 2.25f;
        }
    }

    /**
     * Retrieves the value of the given resource.
     *
     * @param context The context.
     * @param resource The resource id.
     * @return The resource value.
     */
    public static float getFloatResource(Context context, int resource) {
        // Any exception, such as a missing resource id, yields 1.
        try {
            TypedValue typedValue = new TypedValue();
            context.getResources().getValue(resource, typedValue, true);
            return typedValue.getFloat();
        } catch (Exception e) {
            return 1f;
        }
    }

    /**
     * Checks if this device supports an accelerometer.
     *
     * @param context The context.
     * @return true if the device has an accelerometer.
     */
    public static boolean hasAccelerometer(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    /**
     * Checks whether WiFi is switched on.
     *
     * @param context Calling context.
     * @return True if WiFi is enabled.
     */
    public static boolean isWifiEnabled(Context context) {
        // A missing WiFi service reports WiFi as off.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * This method checks Internet connectivity status.
     *
     * @param context Calling context.
     * @return True if connected to Internet.
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context or a missing connectivity service reports not connected.
        if(context != null) {
            final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connMgr != null ? connMgr.getActiveNetworkInfo() : null;
            return activeNetwork != null && activeNetwork.isConnected();
        }

        return false;
    }
}
