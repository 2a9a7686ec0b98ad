package it.fennerel.innovapp20.override;

import android.util.Log;

/**
 * Logging over android.util.Log; a null message, as callers pass e.getMessage(), is logged as "null".
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
