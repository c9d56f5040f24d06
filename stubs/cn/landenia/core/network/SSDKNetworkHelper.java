// Stand-in for the LandeNia core SDK's network helper: a real POST through HttpURLConnection.
package cn.landenia.core.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SSDKNetworkHelper {

    private static final SSDKNetworkHelper instance = new SSDKNetworkHelper();

    public static SSDKNetworkHelper getInstance() {
        return instance;
    }

    public String httpPost(String url, String body, HashMap<String, String> headers) throws Throwable {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    stream.transferTo(response);
                }
            }
            return response.toString(StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }
}
