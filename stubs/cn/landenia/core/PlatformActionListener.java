// Stand-in for the LandeNia core SDK's share listener, written from the plug-in's calls.
package cn.landenia.core;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
