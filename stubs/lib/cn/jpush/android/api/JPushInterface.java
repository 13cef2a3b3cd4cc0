// Stand-in for the JPush push SDK (cn.jpush.android.api.JPushInterface), which no registry serves.
// No push server is reached: init, the debug flag and the alias are only recorded in the app's own
// preferences ("jpush_local"), so login/logout run as with the SDK and the values can be checked.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class JPushInterface {

    private static final String TAG = "JPushInterface";
    private static final String PREFS = "jpush_local";

    private static volatile boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        prefs(context).edit().putBoolean("initialized", true).apply();
        if (debugMode) {
            Log.d(TAG, "init (local stand-in, no push service)");
        }
    }

    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString("alias", alias).putInt("sequence", sequence).apply();
        if (debugMode) {
            Log.d(TAG, "setAlias " + sequence + " " + alias);
        }
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove("alias").putInt("sequence", sequence).apply();
        if (debugMode) {
            Log.d(TAG, "deleteAlias " + sequence);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
