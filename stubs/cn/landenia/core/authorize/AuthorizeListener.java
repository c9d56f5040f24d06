// Stand-in for the LandeNia core SDK's login listener, written from the plug-in's calls.
package cn.landenia.core.authorize;

import android.os.Bundle;

public interface AuthorizeListener {

    void onComplete(Bundle values);

    void onError(Throwable t);

    void onCancel();
}
