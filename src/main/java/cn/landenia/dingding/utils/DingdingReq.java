/*
 * Base for requests sent to the Dingding client. It carries a transaction id and a scene that
 * picks the target URI, and writes them with the subclass's command type into the intent extras.
 */
package cn.landenia.dingding.utils;

import android.os.Bundle;

public abstract class DingdingReq {

    /**
     * Scene values read by DingdingCore when it picks the launch URI; anything else is treated
     * like DD_SCENE_SESSION.
     */
    public static final int DD_SCENE_SESSION = 0;
    public static final int DD_SCENE_DING = 1;
    public static final int DD_SCENE_AUTH = 2;

    public String transaction;

    public int scene;

    public abstract int getType();

    public void toBundle(Bundle bundle) {

        if (bundle != null) {
            bundle.putInt( "android.intent.ding.EXTRA_COMMAND_TYPE", getType());

            bundle.putString("android.intent.ding.EXTRA_BASEREQ_TRANSACTION", transaction);
            bundle.putInt("android.intent.ding.EXTRA_SEND_MESSAGE_SCENE", scene);
        }
    }

    /**
     * Does not read the command type back. A missing scene key reads as 0, which is
     * DD_SCENE_SESSION.
     */
    public void fromBundle(Bundle bundle) {
        if (bundle != null) {
            transaction = bundle.getString("android.intent.ding.EXTRA_BASEREQ_TRANSACTION");
            scene = bundle.getInt("android.intent.ding.EXTRA_SEND_MESSAGE_SCENE");
        }
    }

    /**
     * sendReq throws when this returns false, before any intent is built.
     */
    public abstract boolean checkArgs();

}
