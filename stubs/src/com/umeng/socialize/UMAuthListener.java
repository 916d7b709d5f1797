/* Stand-in for the Umeng share SDK (not served by Maven Central): the result of a sign-in. */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public interface UMAuthListener {
    void onStart(SHARE_MEDIA plate);

    void onComplete(SHARE_MEDIA plate, int action, Map<String, String> data);

    void onError(SHARE_MEDIA plate, int action, Throwable t);

    void onCancel(SHARE_MEDIA plate, int action);
}
