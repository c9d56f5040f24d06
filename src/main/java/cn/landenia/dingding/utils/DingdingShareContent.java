/*
 * Maps the host's ShareParams field by field into a DDMediaMessage and wraps it in a
 * SendMessageReq for a chat session; nothing is checked here, so an empty ShareParams yields a
 * request whose checkArgs is false.
 */
package cn.landenia.dingding.utils;

import cn.landenia.core.Platform;

public class DingdingShareContent {

    public static SendMessageReq buildShareContent(Platform.ShareParams sp) {
        DDMediaMessage mediaMessage = new DDMediaMessage();
        mediaMessage.title = sp.getTitle();
        mediaMessage.content = sp.getText();
        mediaMessage.url = sp.getUrl();
        mediaMessage.thumbUrl = sp.getImageUrl();

        SendMessageReq req = new SendMessageReq();
        req.mediaMessage = mediaMessage;
        req.scene = DingdingReq.DD_SCENE_SESSION;
        return req;
    }

}
