/*
 * Turns a new-message broadcast into a status-bar notification. onReceive copies the sender,
 * recipient and preview from the extras into fields and lazily creates a contact cache and image
 * loader. notifyWithSenderInfo finds the sender's profile in the cache or on the server.
 * notification then makes sure the avatar has been fetched before posting, and the asynchronous
 * callbacks read the copied fields.
 */
package com.weldedor.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.AppConfig;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.ui.message.ChatActivity;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends BroadcastReceiver {
	private String content;
	private String from;
	private String to;
	private ACache mCache;
	private BitmapUtils bitmapUtils;
	Bitmap avatar;
	/**
	 * Set only while the avatar-failure callback re-enters notification, so that call skips the
	 * download and posts without a large icon.
	 */
	private boolean avatarFailed;

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.w("chat", "received");
		Bundle bundle = intent.getExtras();
		content = bundle.getString("content");
		from = bundle.getString("from");
		to = bundle.getString("to");
		// Contact profiles are cached as JSON, keyed by sender uid, in a Contacts folder under the
		// app cache directory.
		if (mCache == null) {
			String cachePath = context.getCacheDir().getAbsolutePath() + "/Contacts";
			File file = new File(cachePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			mCache = ACache.get(file);
		}
		if (bitmapUtils == null) {
			bitmapUtils = new BitmapUtils(context);
		}
		notifyWithSenderInfo(context);
	}

	private void notifyWithSenderInfo(final Context context) {
		JSONObject aJson = mCache.getAsJSONObject(from);
		if (aJson != null) {
			notification(context, aJson);
		} else {
			RequestParams params = new RequestParams();
			params.put("uids", from);
			// On a cache miss the profile comes from the chatlist endpoint: a non-zero status with
			// at least one entry posts the notification and caches the first entry, a zero status
			// or empty data posts nothing, and a network failure still notifies with the uid as
			// nickname.
			ApiHttpClient.post("Im/chatlist", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String string = new String(responseBody);
					try {
						JSONObject responseJsonObject = new JSONObject(string);
						if (responseJsonObject.getInt("status") != 0) {
							JSONArray arrayData = responseJsonObject.getJSONArray("data");
							if (arrayData.length() > 0) {
								JSONObject aJson = arrayData.getJSONObject(0);
								notification(context, aJson);
								mCache.put(from, aJson);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					try {
						JSONObject aJson = new JSONObject();
						aJson.put("nickname", from);
						notification(context, aJson);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Works in up to two passes: when the avatar is not yet in the disk cache it starts a download
	 * and returns, and the load callback calls this method again to post. A missing nickname
	 * returns without notifying.
	 */
	private void notification(final Context context, final JSONObject aJson) {
		String nickname;
		try {
			nickname = aJson.getString("nickname");
			String aurl = String.format(ApiHttpClient.API_URL, "/Im/avatar/mid/" + from);
			File avatarFile = bitmapUtils.getBitmapFileFromDiskCache(aurl);
			if (avatarFile == null && !avatarFailed) {
				// The throwaway ImageView only serves as the display target that drives the load
				// and its callbacks.
				bitmapUtils.display(new ImageView(context), aurl, new BitmapLoadCallBack<ImageView>() {
					@Override
					public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
							BitmapDisplayConfig config, BitmapLoadFrom loadFrom) {
						notification(context, aJson);
					}

					@Override
					public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
						avatarFailed = true;
						notification(context, aJson);
						avatarFailed = false;
					}
				});
				return;
			} else {
				// When no cached file exists, as on the retry after a failed load, avatar becomes
				// null and the large icon stays empty.
				avatar = avatarFile == null ? null : BitmapFactory.decodeFile(avatarFile.getAbsolutePath());
			}
		} catch (JSONException e1) {
			return;
		}
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		Intent notificationIntent = new Intent(context, ChatActivity.class);
		String uid = from;
		// Tapping opens ChatActivity on the conversation: the group id when the recipient starts
		// with "g_", otherwise the sender uid.
		if (to.startsWith("g_")) {
			uid = to;
		}
		notificationIntent.putExtra("uid", uid);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentTitle(nickname).setContentText(content).setContentIntent(contentIntent).setTicker(content)
				.setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_DEFAULT).setOngoing(false)
				.setSmallIcon(R.drawable.app_logo_small).setLargeIcon(avatar);
		try {
			AppConfig appConfig = AppConfig.getAppConfig(context);
			String newMsgVibrate = appConfig.get("new_msg_vibrate");
			String newMsgVoice = appConfig.get("new_msg_voice");
			// Settings map to Notification default bits: voice on gives DEFAULT_SOUND (1), vibrate
			// on gives DEFAULT_VIBRATE (2), and both give 3. With both off no defaults are set.
			// Any exception while reading settings is only logged, and the notification is still
			// posted.
			int tzfs = (newMsgVoice.equals("on") ? 1 : 0) | (newMsgVibrate.equals("on") ? 2 : 0);
			if (tzfs > 0) {
				mBuilder.setDefaults(tzfs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Notification notification = mBuilder.build();
		// Assigning flags replaces every flag the builder set with FLAG_ONLY_ALERT_ONCE; the fixed
		// id 1 makes each new message replace the previous notification.
		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;
		mNotificationManager.notify(1, notification);
	}
}
