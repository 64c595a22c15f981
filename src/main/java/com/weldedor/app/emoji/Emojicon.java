/*
 * Immutable pair of an emoji's asset file name and the code that stands for it in message text;
 * InputHelper maps codes back to file names.
 */
package com.weldedor.app.emoji;

/**
 * 表情
 */
public class Emojicon {
    /**
     * 表情对应的文件名
     */
    private final String filename;
    /**
     * 表情在文本中的代码
     */
    private final String remote;

    public Emojicon(String filename, String remote) {
        this.filename = filename;
        this.remote = remote;
    }

    public String getFilename() {
        return filename;
    }

    public String getRemote() {
        return remote;
    }
}
