/*
 * Parses the logged-in user's JSON and records a successful login in the app cache and context.
 * saveLoginInfo calls parse first and writes nothing unless it succeeds.
 */
package com.weldedor.app.model;

import com.weldedor.app.AppContext;
import com.weldedor.app.util.Crypt;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    public int id;
    public String phone;
    public String nickname;
    public String avatar;
    public boolean storeAuth = false;

    /**
     * Unlike the list models, this returns null rather than a partly filled object when any
     * required key is missing. store_auth is optional and is true only when it equals 1.
     */
    public static User parse(String userString){
        User mUser = new User();
        try {
            JSONObject jsonUser = new JSONObject(userString);
            mUser.id = jsonUser.getInt("id");
            mUser.phone = jsonUser.getString("phone");
            mUser.nickname = jsonUser.getString("nickname");
            mUser.avatar = jsonUser.getString("avatar");
            if (jsonUser.has("store_auth")){
                mUser.storeAuth = jsonUser.getInt("store_auth")==1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mUser=null;
        }
        return mUser;
    }

    /**
     * Throws JSONException if data is missing or is not an object. A null password leaves any
     * earlier cached password in place.
     */
    public static boolean saveLoginInfo(JSONObject jsonResult,String password) throws JSONException {
        User mUser = parse(jsonResult.getString("data"));
        if (mUser == null) {
            return false;
        }
        AppContext.getInstance().fCache.put("member", jsonResult.getJSONObject("data"));
        AppContext.getInstance().setLoginUser(mUser);
        String phone = mUser.phone;
        AppContext.getInstance().fCache.put("phone", phone);
        if (password != null) {
            // Caches the bytes returned by Crypt.encode, called with the app id as its second
            // argument, rather than the plain text.
            byte[] encodedPwd = Crypt.encode(password, AppContext.getInstance().getAppId());
            AppContext.getInstance().fCache.put("password", encodedPwd);
        }
        return true;
    }
}
