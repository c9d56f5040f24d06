// Stand-in for the LandeNia core SDK, the framework that loads this plug-in; written from the plug-in's calls.
package cn.landenia.core;

import android.content.Context;

public class LandeNiaSDK {

    private static Context context;

    public static void init(Context context) {
        LandeNiaSDK.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
