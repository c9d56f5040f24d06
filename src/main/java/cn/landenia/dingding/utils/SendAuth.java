/*
 * Pairs the login request with DingTalk's answer to it, both of command type COMMAND_SENDAUTH_V2.
 * Req writes the base request's Bundle fields and then scope and state. Resp fills itself from a
 * Bundle in its constructor, reading the base error fields first and then the auth code and state.
 */
package cn.landenia.dingding.utils;

import android.os.Bundle;
import android.text.TextUtils;

public class SendAuth {

    public static class Req extends DingdingReq {

        public String scope;

        public String state;

        @Override
        public int getType() {
            return DingdingCore.COMMAND_SENDAUTH_V2;
        }

        /** 登录授权所需的钉钉分享SDK版本 */
        public int getSupportVersion() {
            return 20160101;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);

            if (bundle != null) {
                bundle.putString("android.intent.ding.EXTRA_AUTH_SCOPE", scope);
                bundle.putString("android.intent.ding.EXTRA_AUTH_STATE", state);
            }
        }

        @Override
        public boolean checkArgs() {
            // Both must be non-empty, unlike a share message where one field is enough; e.g. scope
            // "sns_login" with state "" fails.
            return !TextUtils.isEmpty(scope) && !TextUtils.isEmpty(state);
        }
    }

    public static class Resp extends DingdingResp {

        public String code;

        public String state;

        public Resp(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        public int getType() {
            return DingdingCore.COMMAND_SENDAUTH_V2;
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);

            if (bundle != null) {
                code = bundle.getString("android.intent.ding.EXTRA_AUTH_CODE");
                state = bundle.getString("android.intent.ding.EXTRA_AUTH_STATE");
            }
        }
    }

}
