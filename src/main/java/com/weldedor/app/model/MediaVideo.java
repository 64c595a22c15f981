/*
 * Plain holder for a video's id, path, name, duration and info; it has no behaviour.
 */
package com.weldedor.app.model;

/**
 * 手机上的视频文件
 */
public class MediaVideo {
    public long id;
    public String path;
    public String name;
    public long duration;
    public String info;

}
