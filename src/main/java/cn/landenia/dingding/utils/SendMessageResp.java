/*
 * DingTalk's answer to a share: only the base error code, text and transaction, read from the
 * Bundle when built.
 */
package cn.landenia.dingding.utils;

import android.os.Bundle;

public class SendMessageResp extends DingdingResp {

    public SendMessageResp(Bundle bundle) {
        fromBundle(bundle);
    }

    @Override
    public int getType() {
        return DingdingCore.COMMAND_SENDMESSAGE_TO_DD;
    }

}
