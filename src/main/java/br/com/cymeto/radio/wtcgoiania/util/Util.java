/*
 * Static helpers: the content server address, full-screen windows, a connectivity check, and
 * parsing of the config's colour strings.
 */
package br.com.cymeto.radio.wtcgoiania.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

public class Util {

    /**
     * The content server's address, ending in "/". The system property radio.server points the app
     * at another server.
     */
    public static String getServerUrl() {
        return System.getProperty("radio.server", "https://www.radio-host.example/");
    }

    public static void hideStatusBar(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated like no active network, so the result is
        // false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Reads "rgba(r,g,b,a)", with r, g and b from 0 to 255 and a from 0 to 1, or "#rrggbb".
     */
    public static int getColor(String color) {
        String value = color.trim();
        if (value.startsWith("rgba(")) {
            // Takes the text between "rgba(" and the first ")" and splits it on commas; for
            // "rgba(0, 87, 155, 0.5)" the parts trim to 0, 87, 155 and 0.5, and alpha becomes
            // round(0.5 × 255) = 128.
            String[] parts = value.substring(5, value.indexOf(')')).split(",");
            return Color.argb(
                    Math.round(Float.parseFloat(parts[3].trim()) * 255),
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()));
        }
        // Anything else goes to Color.parseColor, which throws IllegalArgumentException on a
        // format it does not know.
        return Color.parseColor(value);
    }
}
