/*
 * Checks the plug-in's host-facing behaviour under Robolectric. Registration, availability and
 * login must be refused unless DingTalk is installed with its genuine signature, and login and
 * share requests must put the expected page and extras in the Intent sent to DingTalk. DingTalk's
 * answers, played by starting DingdingHandlerActivity with hand-made intents, must reach the share
 * and login listeners, and getUserInfo must fetch the logged-in user from an in-process open API
 * server and later from the platform db. Tests share one static Platform and the helper singleton,
 * so state such as the stored token can carry over between tests; each test's handler has
 * listeners that append short strings to told, which the assertions compare in order.
 */
package cn.landenia.dingding.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import cn.landenia.core.LandeNiaSDK;
import cn.landenia.core.OdinErrorCode;
import cn.landenia.core.Platform;
import cn.landenia.core.PlatformActionListener;
import cn.landenia.core.authorize.AuthorizeListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oapi.OpenApiServer;

@RunWith(RobolectricTestRunner.class)
public class DingdingHelperTest {

    /** DingdingHelper is a singleton: every test shares the first Platform that it was given. */
    private static final Platform platform = new Platform();

    /**
     * A fresh list per test, since JUnit makes a new instance of the class for each test method;
     * the listeners built by newHandler append to it in the order their callbacks arrive.
     */
    private final List<String> told = new ArrayList<String>();
    private Application app;
    private DingdingHelper helper;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        LandeNiaSDK.init(app);
        // as in a fresh process, DingTalk's answer starts the handler activity before the host hands its platform in
        Robolectric.buildActivity(DingdingHandlerActivity.class).create();
        // Passing the same static platform every time keeps the singleton's platform and the one
        // the assertions read the same object, whichever test runs first.
        helper = DingdingHelper.getInstance(platform);
    }

    /**
     * Installs a package under DingTalk's package name in Robolectric's package manager, with one
     * signature built from the given hex string; the tests pass a signature that their assertions
     * treat as not genuine, so the package is present but refused.
     */
    private void installDingTalkSignedBy(String signatureHex) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.alibaba.android.rimet";
        info.signatures = new Signature[] { new Signature(signatureHex) };
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void registerAndAvailabilityAreRefusedWithoutGenuineDingTalk() throws Throwable {
        // First with no DingTalk at all, then with DingTalk under the wrong signature: both cases
        // must refuse registration and availability.
        assertFalse(helper.registerApp("appKey", "appSecret"));
        assertFalse(helper.isAvailable());

        installDingTalkSignedBy("0123456789abcdef");
        assertFalse(helper.registerApp("appKey", "appSecret"));
        assertFalse(helper.isAvailable());
        // DingdingCore is checked directly as well: a wrongly signed install must count as not
        // installed and report support API level 0.
        assertFalse(new DingdingCore().isDDAppInstalled(app));
        assertEquals(0, new DingdingCore().getDDSupportAPI(app));
        // Refusing must not start any activity, so Robolectric's queue of started intents is
        // empty.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void authorizeIsRefusedAndAnAuthRequestOpensSendAuth() throws Throwable {
        installDingTalkSignedBy("0123456789abcdef");
        // The AssertionError thrown inside try is caught by the same catch, but its message does
        // not start with the AuthorizeFailed text, so assertTrue still fails the test if authorize
        // returns normally.
        try {
            helper.authorize(newHandler(new Platform.ShareParams()));
            throw new AssertionError("authorize passed without genuine DingTalk");
        } catch (Throwable t) {
            assertTrue(t.getMessage(), t.getMessage().startsWith(OdinErrorCode.AuthorizeFailed.getMessage()));
        }
        assertNull(shadowOf(app).getNextStartedActivity());

        // Built by hand and sent through DingdingCore directly, not the helper, to check the
        // Intent a login request produces: the send_auth page, scope and state as extras, and the
        // auth command type.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "sns_login";
        req.state = "42";
        req.scene = DingdingReq.DD_SCENE_AUTH;
        new DingdingCore().sendReq(req);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("dingtalk://qr.dingtalk.com/im/send_auth.html", opened.getDataString());
        assertEquals("sns_login", opened.getStringExtra("android.intent.ding.EXTRA_AUTH_SCOPE"));
        assertEquals("42", opened.getStringExtra("android.intent.ding.EXTRA_AUTH_STATE"));
        assertEquals(DingdingCore.COMMAND_SENDAUTH_V2,
                opened.getIntExtra("android.intent.ding.EXTRA_COMMAND_TYPE", -1));
    }

    @Test
    public void shareOpensTheForwardPageAndMissingArgumentsThrow() throws Throwable {
        // The result is not checked; what matters is that appKey reaches the forward intent as
        // EXTRA_MESSAGE_APP_ID.
        helper.registerApp("appKey", "appSecret");
        helper.appClientshare(newHandler(shareParams()));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("dingtalk://qr.dingtalk.com/im/forward.html", opened.getDataString());
        assertEquals("title", opened.getStringExtra("android.intent.ding.EXTRA_MESSAGE_TITLE"));
        assertEquals("text", opened.getStringExtra("android.intent.ding.EXTRA_MESSAGE_CONTENT"));
        assertEquals("https://example.com/", opened.getStringExtra("android.intent.ding.EXTRA_MESSAGE_URL"));
        assertEquals("appKey", opened.getStringExtra("android.intent.ding.EXTRA_MESSAGE_APP_ID"));
        assertEquals(app.getPackageName(), opened.getStringExtra("android.intent.ding.EXTRA_MESSAGE_APP_PACKAGE_NAME"));
        assertEquals(DingdingCore.COMMAND_SENDMESSAGE_TO_DD,
                opened.getIntExtra("android.intent.ding.EXTRA_COMMAND_TYPE", -1));

        // An empty ShareParams gives a message with nothing in content, url or thumbUrl, so
        // checkArgs fails and appClientshare must throw the UnKnownFailed text followed by the
        // missing-argument text; a message other than that one fails the assertEquals, including
        // the AssertionError's own.
        try {
            helper.appClientshare(newHandler(new Platform.ShareParams()));
            throw new AssertionError("an empty share was sent");
        } catch (Throwable t) {
            assertEquals(OdinErrorCode.UnKnownFailed.getMessage() + "缺少参数，请检查", t.getMessage());
        }
    }

    @Test
    public void dingTalksAnswersReachTheListeners() throws Throwable {
        Platform.ShareParams params = shareParams();
        // No registerApp here: the share hands the helper this test's handler, whose listeners the
        // answers below are expected to reach.
        helper.appClientshare(newHandler(params));

        // errCode 0, -2 and -1 must map to done, cancelled and error in that order; the done entry
        // carries the title of the params given to the share, "title".
        answer(DingdingCore.COMMAND_SENDMESSAGE_TO_DD, 0, null);
        answer(DingdingCore.COMMAND_SENDMESSAGE_TO_DD, -2, null);
        answer(DingdingCore.COMMAND_SENDMESSAGE_TO_DD, -1, null);
        assertEquals(List.of("share done " + params.getTitle(), "share cancelled", "share error"), told);

        told.clear();
        // A login answer with code-1 must call only the login listener, store the code as the
        // platform token and leave the auth valid, which isAuthValid only grants when an expiry
        // time later than now has also been stored.
        answer(DingdingCore.COMMAND_SENDAUTH_V2, 0, "code-1");
        assertEquals(List.of("login done"), told);
        assertEquals("code-1", platform.getDb().getToken());
        assertTrue(platform.isAuthValid());

        // A message pushed from DingTalk is checked through a subclass of the handler activity
        // that keeps the DDMediaMessage it is handed, so its title and content can be compared
        // with the extras.
        Intent message = dingTalkIntent(DingdingCore.COMMAND_GETMESSAGE_FROM_DD);
        message.putExtra("android.intent.ding.EXTRA_MESSAGE_TITLE", "hello");
        message.putExtra("android.intent.ding.EXTRA_MESSAGE_CONTENT", "from DingTalk");
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, message).create().get();
        assertEquals("hello", activity.received.title);
        assertEquals("from DingTalk", activity.received.content);
    }

    @Test
    public void getUserInfoFetchesTheLoggedInUserOnceAndKeepsIt() throws Throwable {
        OpenApiServer server = new OpenApiServer("appKey", "appSecret");
        // Points the helper's open API calls at the in-process server; finally clears it again so
        // later tests do not reach a stopped server.
        System.setProperty("dingding.server", server.baseUrl());
        try {
            helper.registerApp("appKey", "appSecret");
            // The share is sent so that this test's handler is the one receiving the login answers
            // below.
            helper.appClientshare(newHandler(shareParams()));

            // A code the server never issued must come back as the server's errcode 40003 answer,
            // handed through as a map without user_info.
            answer(DingdingCore.COMMAND_SENDAUTH_V2, 0, "never-issued");
            HashMap<String, Object> refused = helper.getUserInfo();
            // org.json reads 40003 as an Integer, which is why it equals the boxed int literal
            // here.
            assertEquals(40003, refused.get("errcode"));
            assertFalse(refused.containsKey("user_info"));

            // A code the server issued for Nia must return user_info and store nick as nickname,
            // openid as both openid and userID, and unionid in the platform db.
            answer(DingdingCore.COMMAND_SENDAUTH_V2, 0, server.issueCode("Nia", "open-1", "union-1"));
            HashMap<String, Object> user = (HashMap<String, Object>) helper.getUserInfo().get("user_info");
            assertEquals("Nia", user.get("nick"));
            assertEquals("Nia", platform.getDb().get("nickname"));
            assertEquals("open-1", platform.getDb().get("openid"));
            assertEquals("open-1", platform.getDb().get("userID"));
            assertEquals("union-1", platform.getDb().get("unionid"));
        } finally {
            server.stop();
            System.clearProperty("dingding.server");
        }
        // With the server stopped and the property cleared, getUserInfo must answer from the db
        // alone, under the server's key names nick, openid and unionid rather than the db's
        // nickname.
        HashMap<String, Object> fromDb = helper.getUserInfo();
        assertEquals("Nia", fromDb.get("nick"));
        assertEquals("open-1", fromDb.get("openid"));
        assertEquals("union-1", fromDb.get("unionid"));
    }

    /**
     * Records the message DingTalk sent, so the test can read it from the instance that
     * Robolectric's get() returns.
     */
    public static class MessageActivity extends DingdingHandlerActivity {
        DDMediaMessage received;

        @Override
        public void onGetMessageFromDingdingReq(DDMediaMessage ddMediaMessage) {
            received = ddMediaMessage;
        }
    }

    /**
     * Title, text and url set, which passes the message's checkArgs because content and url are
     * non-empty; no image url.
     */
    private static Platform.ShareParams shareParams() {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle("title");
        params.setText("text");
        params.setUrl("https://example.com/");
        return params;
    }

    /**
     * An intent as DingTalk would send it: aimed at the handler activity, with DingTalk's package
     * name as sender and the command type as an int extra.
     */
    private Intent dingTalkIntent(int command) {
        Intent intent = new Intent(app, DingdingHandlerActivity.class);
        intent.putExtra("android.intent.ding.EXTRA_MESSAGE_APP_PACKAGE_NAME", "com.alibaba.android.rimet");
        intent.putExtra("android.intent.ding.EXTRA_COMMAND_TYPE", command);
        return intent;
    }

    /**
     * Adds the error code and auth code, then runs the activity's onCreate through create(); the
     * assertions right after each call rely on the listeners having run by the time it returns.
     */
    private void answer(int command, int errCode, String code) {
        Intent intent = dingTalkIntent(command);
        intent.putExtra("android.intent.ding.EXTRA_BASERESP_ERRCODE", errCode);
        intent.putExtra("android.intent.ding.EXTRA_AUTH_CODE", code);
        Robolectric.buildActivity(DingdingHandlerActivity.class, intent).create();
    }

    /**
     * A handler on the shared platform, joined to the helper, with the given share params and
     * listeners that each append one fixed string to told; only the share-done string carries
     * data, the title read back from res under "ShareParams".
     */
    private DingdingHandler newHandler(Platform.ShareParams params) {
        DingdingHandler handler = new DingdingHandler(platform);
        handler.setDingdingHelper(helper);
        handler.setAction(params, new PlatformActionListener() {
            public void onComplete(Platform p, int action, HashMap<String, Object> res) {
                told.add("share done " + ((Platform.ShareParams) res.get("ShareParams")).getTitle());
            }

            public void onError(Platform p, int action, Throwable t) {
                told.add("share error");
            }

            public void onCancel(Platform p, int action) {
                told.add("share cancelled");
            }
        });
        handler.setAuthorizeListener(new AuthorizeListener() {
            public void onComplete(Bundle values) {
                told.add("login done");
            }

            public void onError(Throwable t) {
                told.add("login error");
            }

            public void onCancel() {
                told.add("login cancelled");
            }
        });
        return handler;
    }
}
