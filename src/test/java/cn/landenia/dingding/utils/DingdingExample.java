/*
 * Walks through one run of the plug-in under Robolectric, printing each step instead of asserting.
 * The core SDK is set up, the helper registered, and a handler is given share params and
 * listeners; then a login and a share are asked for. DingTalk's side is played by starting
 * DingdingHandlerActivity with answer intents, and an in-process open API server, reached through
 * the dingding.server system property, resolves the issued login code for getUserInfo. The second
 * getUserInfo runs after the server is stopped, to show what is read back from the platform db.
 */
package cn.landenia.dingding.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import cn.landenia.core.LandeNiaSDK;
import cn.landenia.core.Platform;
import cn.landenia.core.PlatformActionListener;
import cn.landenia.core.authorize.AuthorizeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import oapi.OpenApiServer;

/** The hosts' part, step by step: run with mvn -q test -Dtest=DingdingExample. It asserts nothing. */
@RunWith(RobolectricTestRunner.class)
public class DingdingExample {

    @Test
    public void run() throws Throwable {
        // 1. The LandeNia core SDK loads the plug-in.
        Application app = RuntimeEnvironment.getApplication();
        LandeNiaSDK.init(app);
        Platform platform = new Platform();
        DingdingHelper helper = DingdingHelper.getInstance(platform);
        // No DingTalk package is installed here, and DingdingHelperTest expects both values to be
        // false in that case; the example carries on regardless.
        System.out.println("1. registerApp: " + helper.registerApp("appKey", "appSecret")
                + ", isAvailable: " + helper.isAvailable());

        // 2. A handler joined to the helper, with what to share and who to tell.
        DingdingHandler handler = new DingdingHandler(platform);
        handler.setDingdingHelper(helper);
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle("LandeNia");
        params.setText("Shared from the example");
        params.setUrl("https://example.com/");
        // onComplete expects the params it was handed to come back in res under "ShareParams", so
        // the printed title is the one set above, "LandeNia".
        handler.setAction(params, new PlatformActionListener() {
            public void onComplete(Platform p, int action, HashMap<String, Object> res) {
                System.out.println("   share done: " + ((Platform.ShareParams) res.get("ShareParams")).getTitle());
            }

            public void onError(Platform p, int action, Throwable t) {
                System.out.println("   share error: " + t.getMessage());
            }

            public void onCancel(Platform p, int action) {
                System.out.println("   share cancelled");
            }
        });
        handler.setAuthorizeListener(new AuthorizeListener() {
            public void onComplete(Bundle values) {
                // Prints the token stored in the platform db rather than anything from values;
                // DingdingHelperTest expects that token to be the auth code from DingTalk's
                // answer.
                System.out.println("   login done, token " + platform.getDb().getToken());
            }

            public void onError(Throwable t) {
                System.out.println("   login error: " + t.getMessage());
            }

            public void onCancel() {
                System.out.println("   login cancelled");
            }
        });
        System.out.println("2. handler ready");

        // 3. Ask for a login.
        try {
            // Wrapped because DingdingHelperTest expects authorize to throw with the
            // AuthorizeFailed message when DingTalk is not genuine, and the example must still go
            // on to the share.
            helper.authorize(handler);
        } catch (Throwable t) {
            System.out.println("3. authorize refused: " + t.getMessage());
        }

        // 4. Share: the page that DingTalk is asked to open, and what it receives.
        helper.appClientshare(handler);
        // getNextStartedActivity hands back the Intent that was started and removes it from
        // Robolectric's queue, so the loop below prints every extra the share carried.
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println("4. share opens " + opened.getDataString());
        for (String key : opened.getExtras().keySet()) {
            System.out.println("   " + key + " = " + opened.getExtras().get(key));
        }

        // 5. DingTalk's part: its answers start DingdingHandlerActivity.
        OpenApiServer server = new OpenApiServer("appKey", "appSecret");
        System.out.println("5. DingTalk answers the share, then the login");
        // errCode 0 is what DingdingHelperTest treats as success, with -2 as cancel and -1 as
        // error, so the share listener should print done.
        answer(app, DingdingCore.COMMAND_SENDMESSAGE_TO_DD, null);
        // The issued code belongs to user Nia, and the handler is expected to store it as the
        // platform token.
        answer(app, DingdingCore.COMMAND_SENDAUTH_V2, server.issueCode("Nia", "open-1", "union-1"));

        // 6. The user's info, from the open API's stand-in, then from the db.
        System.setProperty("dingding.server", server.baseUrl());
        System.out.println("6. getUserInfo: " + helper.getUserInfo());
        server.stop();
        // The server no longer answers after stop, so this call shows the user info kept in the
        // db; DingdingHelperTest expects nick, openid and unionid there.
        System.out.println("   again, from the db: " + helper.getUserInfo());
    }

    /**
     * Plays DingTalk answering: an intent aimed at DingdingHandlerActivity with DingTalk's package
     * name as sender, the command being answered, errCode 0 and the auth code, which create()
     * hands to the activity's onCreate at once, before this returns.
     */
    private static void answer(Application app, int command, String code) {
        Intent intent = new Intent(app, DingdingHandlerActivity.class);
        intent.putExtra("android.intent.ding.EXTRA_MESSAGE_APP_PACKAGE_NAME", "com.alibaba.android.rimet");
        intent.putExtra("android.intent.ding.EXTRA_COMMAND_TYPE", command);
        intent.putExtra("android.intent.ding.EXTRA_BASERESP_ERRCODE", 0);
        intent.putExtra("android.intent.ding.EXTRA_AUTH_CODE", code);
        Robolectric.buildActivity(DingdingHandlerActivity.class, intent).create();
    }
}
