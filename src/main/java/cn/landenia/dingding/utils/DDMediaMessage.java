/*
 * Holds one share message of title, content, link and thumbnail link, and copies the four strings
 * to and from a Bundle under the same EXTRA_MESSAGE keys, so fromBundle on the receiving side gets
 * back what toBundle wrote; a null Bundle is ignored either way.
 */
package cn.landenia.dingding.utils;

import android.os.Bundle;
import android.text.TextUtils;

public class DDMediaMessage {

    public String title;

    public String content;

    public String url;

    public String thumbUrl;

    public void toBundle(Bundle bundle) {
        if (bundle != null) {
            bundle.putString("android.intent.ding.EXTRA_MESSAGE_TITLE", title);
            bundle.putString("android.intent.ding.EXTRA_MESSAGE_CONTENT", content);
            bundle.putString("android.intent.ding.EXTRA_MESSAGE_URL", url);
            bundle.putString("android.intent.ding.EXTRA_MESSAGE_THUMB_URL", thumbUrl);
        }
    }

    public void fromBundle(Bundle bundle) {
        if (bundle != null) {
            title = bundle.getString("android.intent.ding.EXTRA_MESSAGE_TITLE");
            content = bundle.getString("android.intent.ding.EXTRA_MESSAGE_CONTENT");
            url = bundle.getString("android.intent.ding.EXTRA_MESSAGE_URL");
            thumbUrl = bundle.getString("android.intent.ding.EXTRA_MESSAGE_THUMB_URL");
        }
    }

    public boolean checkArgs() {
        // The title alone never passes, while any one of the other three being non-empty does;
        // e.g. content "" with url set gives true.
        return !TextUtils.isEmpty(content) || !TextUtils.isEmpty(url) || !TextUtils.isEmpty(thumbUrl);
    }

}
