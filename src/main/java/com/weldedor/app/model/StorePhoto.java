/*
 * Parses a JSON array of album or photo entries into StorePhoto objects, one per element, through
 * setDatas.
 */
package com.weldedor.app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorePhoto {
    /**
     * id and pic start null, so an entry that fails before cover is read has no picture.
     */
    public String id;
    public String name="";
    public String pic;
    public String number = "0";
    public boolean isAlbum = false;

    public void setDatas(String jStr){
        try {
            JSONObject jsonStore = new JSONObject(jStr);
            id = jsonStore.getString("id");
            name = jsonStore.getString("name");
            // The image comes from the cover key.
            pic = jsonStore.getString("cover");
            number = jsonStore.getString("number");
            // Uses getBoolean, so is_album must be a boolean or its text form. A failure here
            // still keeps the fields read before it.
            isAlbum = jsonStore.getBoolean("is_album");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<StorePhoto> parseList(String jsonAlbum){
        ArrayList<StorePhoto> photos = new ArrayList<StorePhoto>();
        try {
            JSONArray jRow = new JSONArray(jsonAlbum);
            int length = jRow.length();
            for(int i=0; i<length; i++){
                StorePhoto photo = new StorePhoto();
                String photoJson = jRow.getString(i);
                photo.setDatas(photoJson);
                photos.add(photo);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return photos;
    }
}
