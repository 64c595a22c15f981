package com.weldedor.app.model;

/**
 * A video category (id and name), as cached under cache_video_category.
 */
public class VideoCate {
    public String id = "0";
    public String name = "";
}
