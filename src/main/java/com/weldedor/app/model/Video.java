/*
 * Parses video entries from JSON into Video objects, either one at a time through parseOne or from
 * an array through parseList; both fill the fields with setDatas.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Video {
    public String id = "";
    public String title = "";
    public String videoShow = "";
    public String cover = "";
    public String subTitle = "";
    public String playTimes = "";

    /**
     * id, title and cover are required, while subtitle, video_show and play_times are optional and
     * keep their empty defaults. Because cover is read after subtitle, a missing cover also skips
     * video_show and play_times.
     */
    public void setDatas(String jStr){
        try {
            JSONObject jsonVideos = new JSONObject(jStr);
            id = jsonVideos.getString("id");
            title = jsonVideos.getString("title");
            if (jsonVideos.has("subtitle")) {
                subTitle = jsonVideos.getString("subtitle");
            }
            cover = jsonVideos.getString("cover");
            if (jsonVideos.has("video_show")) {
                videoShow = jsonVideos.getString("video_show");
            }
            if (jsonVideos.has("play_times")) {
                playTimes = jsonVideos.getString("play_times");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Never returns null; invalid text yields a Video with empty strings.
     */
    public static Video parseOne(String jStr) {
        Video video = new Video();
        video.setDatas(jStr);
        return video;
    }

    /**
     * Bad array text returns whatever was added before the error.
     */
    public static ArrayList<Video> parseList(String jStr){
        ArrayList<Video> allVideos = new ArrayList<Video>();
        try {
            JSONArray jRow = new JSONArray(jStr);
            int length = jRow.length();
            for(int i=0; i<length; i++){
                String videoJson = jRow.getString(i);
                Video video = new Video();
                video.setDatas(videoJson);
                allVideos.add(video);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return allVideos;
    }
}
