/*
 * Reacts to a tap on a chat message according to its type. Image and video messages open a viewer.
 * Voice messages play through an AmrAudioPlayer kept in a field, so the previous clip can be
 * stopped. HTML messages start an activity described by their extra attributes. Media content is a
 * JSON object with a "path" field, and relative paths are prefixed with the media server address.
 * JSON errors are printed and otherwise ignored.
 */
package com.weldedor.app.ui.message;

import android.content.Intent;
import android.os.Bundle;

import com.weldedor.app.model.Message;
import com.weldedor.app.ui.VideoPlayerActivity;
import com.weldedor.app.util.NetworkCacheUtil;
import com.weldedor.app.util.UIHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageClickHandler {
	ChatActivity activity;
	public MessageClickHandler(ChatActivity activity){
		this.activity = activity;
		NetworkCacheUtil.init();
	}
	
	public void onItemClick(Message message){
		activity.hideAllKeyBoard();
		Intent intent = new Intent();
		Bundle bundle;
		// TXT, LOCATION and STORE messages only create an empty bundle and start nothing.
		if(message.msgType == Message.Types.TXT){
			bundle = new Bundle();
		}else if(message.msgType == Message.Types.IMAGE){
			JSONObject content;
			try {
				content = new JSONObject(message.content);
				String[] picsArr = new String[1];
				// The single path becomes a one-photo gallery opened at index 0.
				picsArr[0] = content.getString("path");
				UIHelper.browserPhoto(activity,picsArr, 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(message.msgType == Message.Types.VOICE){
			// stop the voice message that is still playing before starting a new one
			if(player != null && player.isPlaying()){
				player.stop();
			}
			// A new player is made on every tap. The field keeps the last one so the next voice
			// tap can stop it.
			player = new AmrAudioPlayer();
			JSONObject content;
			try {
				content = new JSONObject(message.content);
				String path = content.getString("path");
				// Only relative paths get the server prefix; absolute http or https URLs pass
				// through unchanged.
				if(!path.startsWith("http://") && !path.startsWith("https://")){
					path = "http://media.example:8000"+path;
				}
				// Plays from the location NetworkCacheUtil maps the URL to, which the constructor
				// prepared by calling init.
				player.playUrl(NetworkCacheUtil.getFilePath(path));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(message.msgType == Message.Types.VIDEO){
			bundle = new Bundle();
			JSONObject content;
			try {
				content = new JSONObject(message.content);
				String path = content.getString("path");
				if(!path.startsWith("http://") && !path.startsWith("https://")){
					path = "http://media.example:8000"+path;
				}
				bundle.putString("file", path);
				bundle.putInt("orientation", 1);
				intent.putExtras(bundle);
				intent.setClass(activity, VideoPlayerActivity.class);
				activity.startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(message.msgType == Message.Types.LOCATION){
			bundle = new Bundle();
		}else if(message.msgType == Message.Types.STORE){
			bundle = new Bundle();
		}else if(message.msgType == Message.Types.HTML){
			openIntent(message);
		}	
	}
	AmrAudioPlayer player;
	boolean playing = false;
	/**
	 * extAttr must be JSON with an "Action" key, which ChatHelper.msgAction maps to an activity
	 * class; nothing starts when it returns null. Every other key is copied as a string extra, so
	 * {"Action": ..., "id": "7"} yields the extra id = "7". Any parse or lookup error is printed
	 * and swallowed.
	 */
	private void openIntent(Message msg){
		try{
			JSONObject ext = new JSONObject(msg.extAttr);
			if(ext.has("Action")){
				Intent intent = new Intent();
				String action = ext.getString("Action");
				Class clz = ChatHelper.msgAction(action);
				if(clz!=null){
					Bundle bundle = new Bundle();
					Iterator<String> iterator = ext.keys();
					while(iterator.hasNext()){
						String key = iterator.next();
						String value = ext.getString(key);
						if(!key.equals("Action")){
							bundle.putString(key, value);
						}
					}
					intent.setClass(activity, clz);
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
