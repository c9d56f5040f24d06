// Stand-in for the LandeNia core SDK's JSON helper, handing on to org.json.
package cn.landenia.core.utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Hashon {

    public HashMap<String, Object> fromJson(String json) throws Throwable {
        return toMap(new JSONObject(new JSONTokener(json)));
    }

    private HashMap<String, Object> toMap(JSONObject object) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.opt(key)));
        }
        return map;
    }

    private Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
