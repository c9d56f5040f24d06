// Stand-in for the LandeNia core SDK's log, written from the plug-in's calls.
package cn.landenia.core;

import android.util.Log;

public class OdinLog {

    private static final String TAG = "LandeNia";
    private static final OdinLog instance = new OdinLog();

    public static OdinLog getInstance() {
        return instance;
    }

    public void d(String message) {
        Log.d(TAG, message);
    }

    public void d(Throwable t) {
        Log.d(TAG, String.valueOf(t.getMessage()), t);
    }
}
