/*
 * Single shared bridge between the platform layer and the client-intent code. It keeps the app key
 * and secret from registration, and the handler from the latest authorize or share call so replies
 * can be routed to it. It also turns a stored auth code into user info over HTTP. The token is the
 * raw auth code, stored with a 300-second lifetime. getUserInfo signs a millisecond timestamp with
 * HMAC-SHA256 under the app secret and posts the code, then caches nick, openid and unionid in the
 * platform database. It serves from that cache while auth is valid and the cache flag reads true.
 */
package cn.landenia.dingding.utils;

import android.text.TextUtils;
import android.util.Base64;

import cn.landenia.core.OdinErrorCode;
import cn.landenia.core.OdinLog;
import cn.landenia.core.LandeNiaSDK;
import cn.landenia.core.Platform;
import cn.landenia.core.network.SSDKNetworkHelper;
import cn.landenia.core.utils.Hashon;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DingdingHelper {

    private DingdingCore core;
    private Platform platform;
    private DingdingHandler handler;

    private static final String SERVER = "https://oapi.dingtalk.com/";
    private static final String API_USER_SHOW = "sns/getuserinfo_bycode";
    private String strAppKey;
    private String strAppSecret;

    private static DingdingHelper instance;

    private DingdingHelper(Platform platform) {
        this.platform = platform;
        core = new DingdingCore();
    }

    /**
     * Not synchronized. The platform is filled in only while still null, so a first call with null
     * (as from the handler activity) lets a later call supply it.
     */
    public static DingdingHelper getInstance(Platform platform) {
        if (instance == null) {
            instance = new DingdingHelper(platform);
        } else if (instance.platform == null) {
            instance.platform = platform;
        }
        return instance;
    }

    public boolean registerApp(String appKey, String appSecret) {
        this.strAppKey = appKey;
        this.strAppSecret = appSecret;
        return core.registerApp(appKey);
    }

    public boolean isAvailable() {
        return core.isAvailable();
    }

    public void authorize(DingdingHandler handler) throws Throwable {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "sns_login";
        req.state = String.valueOf(System.currentTimeMillis());

        // Refuses before sending when the client's metadata version is lower than the request
        // needs. An absent client counts as version 0.
        if (req.getSupportVersion() > core.getDDSupportAPI(LandeNiaSDK.getContext())) {
            throw new Throwable(OdinErrorCode.AuthorizeFailed.getMessage() + "钉钉版本过低，不支持登录授权");
        }

        // The handler is stored only after the version check passes, so replies are routed to the
        // handler of the last request actually sent.
        this.handler = handler;
        req.scene = DingdingReq.DD_SCENE_AUTH;
        core.sendReq(req);
    }

    /**
     * The auth code itself becomes the token. Its expiry is fixed at 300 seconds whatever the
     * server would allow.
     */
    public void parsingToken(String code) {
        // 默认Token是5分钟过期
        platform.getDb().putExpiresIn(300);
        platform.getDb().putToken(code);
    }

    public void appClientshare(DingdingHandler handler) throws Throwable {
        Platform.ShareParams sp = handler.getShareParams();

        this.handler = handler;

        core.sendReq(DingdingShareContent.buildShareContent(sp));

    }

    public HashMap<String, Object> getUserInfo() throws Throwable {
        // The cache is used only when auth is valid and the "userinfo" flag parses as true.
        // Otherwise the request goes to the network.
        if (platform.isAuthValid()) {
            boolean showUser = false;

            String userInfoFlag = platform.getDb().get("userinfo");

            if (!TextUtils.isEmpty(userInfoFlag)) {
                try {
                    showUser = Boolean.valueOf(userInfoFlag);
                } catch (Exception e) {OdinLog.getInstance().d(e);}
            }

            if (showUser) {
                HashMap<String, Object> userInfo = new HashMap<String, Object>();

                userInfo.put("nick", platform.getDb().get("nickname"));
                userInfo.put("openid", platform.getDb().get("openid"));
                userInfo.put("unionid", platform.getDb().get("unionid"));

                return userInfo;
            }
        }

        long timestamp = System.currentTimeMillis();
        String sign = String.valueOf(timestamp);
        // The signed string is the same decimal millisecond timestamp sent as the timestamp
        // parameter, so the server can recompute it.
        String signature = computeSignature(strAppSecret, sign);

        Map<String, String> params = new HashMap<>();
        params.put("accessKey", strAppKey);
        params.put("signature", signature);
        params.put("timestamp", sign);

        String queryString = paramToQueryString(params, "utf-8");
        // The base URL can be replaced by the "dingding.server" system property, and it must end
        // with a slash.
        String url = System.getProperty("dingding.server", SERVER) + API_USER_SHOW + "?" + queryString;

        String code = platform.getDb().getToken();
        // The code is spliced into the JSON text as-is, with no escaping.
        String postData = "{\"tmp_auth_code\":\"" + code + "\"}";

        SSDKNetworkHelper helper = SSDKNetworkHelper.getInstance();
        String userInfo = helper.httpPost(url, postData, null);

        HashMap<String, Object> result = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(userInfo)) {

            // An empty response leaves an empty map, so the caller gets no "user_info" and nothing
            // is cached.
            result = new Hashon().fromJson(userInfo);
        }

        // 更新数据库中的用户信息
        if (result.containsKey("user_info")) {
            HashMap<String, Object> user_info = (HashMap<String, Object>) result.get("user_info");

            if (user_info != null && user_info.size() > 0) {

                if (user_info.containsKey("nick")) {
                    platform.getDb().put("nickname", (String) user_info.get("nick"));
                }
                if (user_info.containsKey("openid")) {
                    String openid = String.valueOf(user_info.get("openid"));
                    platform.getDb().putUserId(openid);
                    platform.getDb().put("openid", openid);
                }
                if (user_info.containsKey("unionid")) {
                    platform.getDb().put("unionid", String.valueOf(user_info.get("unionid")));
                }

                // Set only when user_info is non-empty, which enables the cached path on the next
                // call.
                platform.getDb().put("userinfo", "true");
            }

        }

        return result;
    }

    /** 计算签名 */
    public static String computeSignature(String accessSecret, String stringToSign) {
        String resultSign = null;
        try {
            byte[] data = sign(accessSecret.getBytes("UTF-8"), stringToSign.getBytes("UTF-8"));
            resultSign = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported algorithm: " + "UTF-8", e);
        }
        return resultSign;
    }

    private static byte[] sign(byte[] key, byte[] rawHmacData) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(rawHmacData);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Unsupported algorithm: " +
                    "HmacSHA256", e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Invalid key: " + key, e);
        }
    }


    /**
     * Joins key=value pairs with "&" and returns null for a null or empty map. A null value writes
     * just the key. Pair order follows the map's iteration order, which a HashMap does not fix.
     */
    public static String
    paramToQueryString(final Map<String, String> params, String paramEncoding) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        final StringBuilder paramString = new StringBuilder();
        boolean first = true;
        for (final Map.Entry<String, String> pair : params.entrySet()) {
            final String key = pair.getKey();
            final String value = pair.getValue();

            if (!first) {
                paramString.append("&");
            }
            paramString.append(urlEncode(key, paramEncoding));
            if (value != null) {
                paramString.append("=").append(urlEncode(value, paramEncoding));
            }

            first = false;

        }

        return paramString.toString();

    }

    private static String urlEncode(String key, String paramEncoding) {
        if (key == null) {
            return "";
        }
        // Replaces only these five characters. For example, "a+b/c=" becomes "a%2Bb%2Fc%3D", and
        // Base64 signatures contain exactly the '+', '/' and '=' handled here.
        return key.replace("+", "%2B").replace("*", "%2A").replace("~", "%7E").replace("/", "%2F").replace("=", "%3D");
    }

    public boolean handleIntent(DingdingHandlerActivity activity) {
        // Uses the handler from the latest authorize or appClientshare call; with none set, the
        // dispatch returns false.
        return core.handleIntent(activity, handler);
    }
}
