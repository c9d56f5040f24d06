// Stand-in for DingTalk's open API server, started in-process on 127.0.0.1 at a free port:
// it answers sns/getuserinfo_bycode for the login codes that it issued itself.
package oapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OpenApiServer {

    private final String appKey;
    private final String appSecret;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
    private final HttpServer server;

    public OpenApiServer(String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sns/getuserinfo_bycode", this::getUserInfoByCode);
        server.start();
    }

    /** The base address, for the dingding.server setting. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Issues a login code for a user, as DingTalk's app does once the user logs in. */
    public String issueCode(String nick, String openid, String unionid) {
        String code = UUID.randomUUID().toString().replace("-", "");
        JSONObject user = new JSONObject(Map.of("nick", nick, "openid", openid, "unionid", unionid));
        // Each issued code stays mapped to its user for as long as this server runs and answers
        // every time it is sent, whereas DingTalk's temporary auth codes expire.
        users.put(code, user);
        return code;
    }

    public void stop() {
        server.stop(0);
    }

    private void getUserInfoByCode(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject user = users.get(new JSONObject(body).optString("tmp_auth_code"));
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer.put("errcode", 40000).put("errmsg", "POST only");
            } else if (!appKey.equals(query.get("accessKey"))) {
                answer.put("errcode", 40001).put("errmsg", "unknown accessKey");
            } else if (!sign(query.get("timestamp")).equals(query.get("signature"))) {
                answer.put("errcode", 40002).put("errmsg", "signature mismatch");
            } else if (user == null) {
                answer.put("errcode", 40003).put("errmsg", "unknown tmp_auth_code");
            } else {
                answer.put("errcode", 0).put("errmsg", "ok").put("user_info", user);
            }
        } catch (Exception e) {
            answer = new JSONObject(Map.of("errcode", 40004, "errmsg", "bad request: " + e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private String sign(String timestamp) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(String.valueOf(timestamp).getBytes(StandardCharsets.UTF_8)));
    }
}
