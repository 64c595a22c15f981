/*
 * Names the emoji groups; pager pages and tab views follow this order.
 */
package com.weldedor.app.emoji;

public class EmojiConfig {
    /*默认设置有一个分组并命令重是 default*/
    public static String[] emojiGroups = {"default"};
}
