/*
 * Process-wide wrapper around one WebSocketConnection, created once through getInstance and shared
 * via AppContext. connect sends the logged-in user's phone and cached token as headers and
 * installs a new MessageListener for the connection. sendMsg and heartbeat write frames on
 * short-lived threads, and only while connected.
 */
package com.weldedor.app.service;

import android.content.Context;
import android.util.Log;

import com.weldedor.app.AppContext;
import com.weldedor.app.api.websocket.WebSocketConnection;
import com.weldedor.app.api.websocket.WebSocketException;
import com.weldedor.app.api.websocket.WebSocketOptions;
import com.weldedor.app.model.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketClient {
	private final String wsuri="ws://im.example:8088";
	private static WebSocketClient client;
	private WebSocketConnection webSocketConnection;
	private Context context;

	private WebSocketClient(Context context) {
		this.context = context;
		webSocketConnection = new WebSocketConnection();
	}

	/**
	 * The first caller's context is kept for the life of the process; contexts passed by later
	 * callers are ignored.
	 */
	public static synchronized WebSocketClient getInstance(Context context) {
		if (client == null) {
			client = new WebSocketClient(context);
		}
		return client;
	}

	public boolean isConnected() {
		return webSocketConnection.isConnected();
	}

	public void connect() {
		if (AppContext.getInstance().isLogin()) {
			User user = AppContext.getInstance().getLoginUser();
			List<BasicNameValuePair> headers = new ArrayList<BasicNameValuePair>();
			headers.add(new BasicNameValuePair("phone", user.phone));
			String token = "";
			// The token comes from the "member" entry of AppContext's cache; if that entry is
			// absent or has no token, an empty token is sent.
			JSONObject aJson = AppContext.getInstance().fCache.getAsJSONObject("member");
			try {
				token = aJson == null ? "" : aJson.getString("token");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			headers.add(new BasicNameValuePair("token", token));
			WebSocketOptions options = new WebSocketOptions();
			options.setSocketReceiveTimeout(5000);
			options.setSocketConnectTimeout(10000);
			try {
				webSocketConnection.connect(wsuri, null, new MessageListener(context, this), options, headers);
			} catch (WebSocketException e) {
				Log.e("exception", e.toString());
			}
		}
	}

	/**
	 * Returns true once the send is handed to a new thread, not once it is written; false means
	 * not connected and nothing is sent.
	 */
	public boolean sendMsg(final String msg) {
		if (webSocketConnection.isConnected()) {
			new Thread() {
				@Override
				public void run() {
					webSocketConnection.sendTextMessage(msg);
				}
			}.start();
			return true;
		}
		return false;
	}

	public void heartbeat() {
		if (webSocketConnection.isConnected()) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					webSocketConnection.sendTextMessage("0");
				}
			};
			thread.start();
		}
	}

	public void close() {
		webSocketConnection.disconnect();
	}
}
