// Stand-in for the LandeNia core SDK's error codes, written from the plug-in's calls.
package cn.landenia.core;

public enum OdinErrorCode {

    UnKnownFailed("未知错误："),
    AuthorizeFailed("授权失败："),
    ShareFailed("分享失败：");

    private final String message;

    OdinErrorCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
