// Stand-in for the LandeNia core SDK's platform, written from the plug-in's calls.
package cn.landenia.core;

import android.text.TextUtils;

public class Platform {

    private final PlatformDb db = new PlatformDb();

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        return !TextUtils.isEmpty(db.getToken()) && System.currentTimeMillis() < db.getExpiresTime();
    }

    public static class ShareParams {

        private String title;
        private String text;
        private String url;
        private String imageUrl;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }
}
