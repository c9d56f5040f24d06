/*
 * Entry activity for intents returning from the Dingding client. It hands each intent to the
 * shared helper's dispatcher and closes at once.
 */
package cn.landenia.dingding.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.landenia.core.OdinLog;

public class DingdingHandlerActivity extends Activity {

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {

            // A null platform returns the existing singleton without changing its platform.
            DingdingHelper dingding = DingdingHelper.getInstance(null);
            dingding.handleIntent(this);

        }

        catch (Throwable t) {

            OdinLog.getInstance().d(t);
        }

        // Runs whether or not handling succeeded or threw, so the activity never stays on screen.
        finish();

    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    public void onGetMessageFromDingdingReq(DDMediaMessage ddMediaMessage) {}

    public void onShowMessageFromDingdingReq(DDMediaMessage ddMediaMessage) {}

}
