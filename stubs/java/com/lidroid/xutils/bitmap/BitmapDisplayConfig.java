// Stand-in for the xUtils 2 library (com.lidroid.xutils): the display config handed to bitmap load callbacks.
package com.lidroid.xutils.bitmap;

/**
 * Passed to BitmapLoadCallBack.onLoadCompleted; the callers only receive it.
 */
public class BitmapDisplayConfig {
}
