/*
 * Receives the final response from the Dingding client and turns its error code into a success,
 * cancel or error outcome. Auth responses (command 100 carried as SendAuth.Resp) go to the
 * AuthorizeListener, and a successful one hands its code to the helper for storage as a token.
 * Every other response is treated as a share result and goes to the PlatformActionListener,
 * together with the share parameters set earlier through setAction. The listeners and the helper
 * must be set on the instance before the response arrives.
 */
package cn.landenia.dingding.utils;

import cn.landenia.core.OdinErrorCode;
import cn.landenia.core.Platform;
import cn.landenia.core.PlatformActionListener;
import cn.landenia.core.authorize.AuthorizeListener;

import java.util.HashMap;

public class DingdingHandler {

    private Platform platform;
    private DingdingHelper helper;
    /**
     * Returned to the share listener inside the completion map under the key "ShareParams".
     */
    private Platform.ShareParams param;
    private AuthorizeListener authListener;
    private PlatformActionListener listener;

    public DingdingHandler(Platform platform) {
        this.platform = platform;
    }

    public void setDingdingHelper(DingdingHelper helper) {
        this.helper = helper;
    }

    public void setAction(Platform.ShareParams shareParams, PlatformActionListener l) {
        this.param = shareParams;
        this.listener = l;
    }

    public Platform.ShareParams getShareParams() {
        return param;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setAuthorizeListener(AuthorizeListener listener) {
        this.authListener = listener;
    }

    public PlatformActionListener getPlatformActionListener() {
        return listener;
    }

    /** 第三方的App处理完成钉钉分享的操作或者返回鉴权的返回值之后会调到此方法，提示该用户操作完成或者返回code从而进行下一步操作 */
    public void onResp(DingdingResp resp) {

        int result;

        // Maps errCode 0 to success (0) and -2 to cancel (1). Any other code, such as -1, becomes
        // error (2).
        switch(resp.errCode){
            case 0: {
                result = 0;
                break;
            }

            case -2:
                result = 1;
                break;

            default:
                result = 2;
                break;
        }

        // Both conditions are needed. A response of type 100 that is not a SendAuth.Resp falls to
        // the share branch.
        if (resp.getType() == DingdingCore.COMMAND_SENDAUTH_V2 && resp instanceof SendAuth.Resp) {

                switch (result) {

                    case 2: {

                        if (authListener != null) {

                            Throwable t = new Throwable(OdinErrorCode.AuthorizeFailed.getMessage() + resp.errStr);

                            authListener.onError(t);
                        }

                        break;
                    }

                    case 0: {

                        SendAuth.Resp sendAuthResp = (SendAuth.Resp) resp;

                        // helper must have been set with setDingdingHelper before a successful
                        // auth reply, and the token is stored before listeners are told.
                        helper.parsingToken(sendAuthResp.code);

                        if (authListener != null) {
                            // No data is passed on completion; the code is only available through
                            // the platform's stored token.
                            authListener.onComplete(null);
                        }

                        break;
                    }

                    case 1: {

                        if (authListener != null) {
                            authListener.onCancel();
                        }

                        break;
                    }

                }

        } else {
            // 分享处理

               switch (result) {

                    case 2: {

                        if (listener != null) {

                            Throwable throwable = new Throwable(OdinErrorCode.ShareFailed.getMessage() + resp.errStr);
                            // All three share callbacks pass the action code 9.
                            listener.onError(platform, 9, throwable);
                        }

                        break;
                    }

                    case 0: {
                        
                        if (listener != null) {

                            // The map is fresh for each completion and holds only the share
                            // parameters.
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("ShareParams", param);
                            listener.onComplete(platform, 9, map);
                        }

                        break;
                    }

                    case 1: {

                        if (listener != null) {
                            listener.onCancel(platform, 9);
                        }

                        break;
                    }

                }
        }
    }

}
