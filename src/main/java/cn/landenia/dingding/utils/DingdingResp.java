/*
 * Base of DingTalk's answers: fromBundle reads the error code, error text and transaction from the
 * Bundle, with errCode 0 when its key is absent, and subclasses give their command through
 * getType.
 */
package cn.landenia.dingding.utils;

import android.os.Bundle;

public abstract class DingdingResp {

    public int errCode;

    public String errStr;

    public String transaction;

    public abstract int getType();

    public void fromBundle(Bundle bundle) {
        if (bundle != null) {
            errCode = bundle.getInt("android.intent.ding.EXTRA_BASERESP_ERRCODE");
            errStr = bundle.getString("android.intent.ding.EXTRA_BASERESP_ERRSTR");
            transaction = bundle.getString("android.intent.ding.EXTRA_BASERESP_TRANSACTION");
        }
    }

}
