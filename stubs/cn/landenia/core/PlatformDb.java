// Stand-in for the LandeNia core SDK's platform db, kept in memory; written from the plug-in's calls.
package cn.landenia.core;

import java.util.HashMap;

public class PlatformDb {

    private final HashMap<String, String> values = new HashMap<String, String>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void putToken(String token) {
        put("token", token);
    }

    public String getToken() {
        return get("token");
    }

    public void putExpiresIn(long seconds) {
        put("expiresTime", String.valueOf(System.currentTimeMillis() + seconds * 1000));
    }

    long getExpiresTime() {
        String expiresTime = get("expiresTime");
        return expiresTime == null ? 0 : Long.parseLong(expiresTime);
    }

    public void putUserId(String userId) {
        put("userID", userId);
    }
}
