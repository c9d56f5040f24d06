/*
 * Share request of command COMMAND_SENDMESSAGE_TO_DD, written to one Bundle as the base fields
 * followed by the media message's keys, and rebuilt from such a Bundle by the second constructor.
 */
package cn.landenia.dingding.utils;

import android.os.Bundle;

public class SendMessageReq extends DingdingReq {

    public DDMediaMessage mediaMessage;

    public SendMessageReq() {
    }

    public SendMessageReq(Bundle bundle) {
        fromBundle(bundle);
    }

    @Override
    public int getType() {
        return DingdingCore.COMMAND_SENDMESSAGE_TO_DD;
    }

    @Override
    public void toBundle(Bundle bundle) {
        super.toBundle(bundle);

        if (mediaMessage != null) {
            mediaMessage.toBundle(bundle);
        }
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);

        // A new message is made even for a null Bundle, so mediaMessage is never null after this;
        // its fields then stay null and checkArgs gives false.
        mediaMessage = new DDMediaMessage();
        mediaMessage.fromBundle(bundle);
    }

    @Override
    public boolean checkArgs() {
        return mediaMessage != null && mediaMessage.checkArgs();
    }

}
