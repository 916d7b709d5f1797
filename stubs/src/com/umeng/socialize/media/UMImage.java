/* Stand-in for the Umeng share SDK (not served by Maven Central): an image given by its URL. */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    public enum CompressStyle { SCALE }

    public final String url;
    public CompressStyle compressStyle;

    public UMImage(Context context, String url) {
        this.url = url;
    }
}
