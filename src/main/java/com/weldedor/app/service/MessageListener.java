/*
 * Socket event handler created by WebSocketClient.connect for each connection. On open it asks the
 * server to refresh; text frames are ignored unless a user is logged in, heartbeat replies ("0")
 * are dropped, "system:" frames go to MessageHandler, and anything else is parsed as a chat
 * message, saved, acknowledged and, for most senders, broadcast as a new-message intent.
 */
package com.weldedor.app.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.weldedor.app.AppContext;
import com.weldedor.app.api.websocket.WebSocketConnectionHandler;
import com.weldedor.app.db.MessageDatabase;
import com.weldedor.app.model.Message;
import com.weldedor.app.util.StringUtils;
import com.weldedor.app.util.StripTags;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListener extends WebSocketConnectionHandler {
	private Context context;
	private WebSocketClient client;
	private MessageHandler messageHandler;
	private StripTags stripTags;
	private MessageDatabase messageDatabase;

	public MessageListener(Context context, WebSocketClient client) {
		this.context = context;
		this.client = client;
		messageHandler = new MessageHandler(context);
		stripTags = new StripTags();
		messageDatabase = new MessageDatabase(context);
	}

	@Override
	public void onOpen() {
		client.sendMsg("refresh");
	}

	@Override
	public void onTextMessage(String payload) {
		if (!AppContext.getInstance().isLogin()) {
			return;
		}
		// "0" is the heartbeat response
		if (payload.equals("0")) {
			return;
		}
		if (payload.startsWith("error:")) {
			Integer.valueOf(payload.substring("error:".length()));
		} else if (payload.startsWith("system:")) {
			messageHandler.system(payload.substring("system:".length()));
		} else {
			Message msg = Message.parse(payload);
			if (msg != null) {
				HashMap<String, String> msgData = new HashMap<String, String>();
				// A sender such as "42/android" keeps only the part before the first slash, "42",
				// for storage and broadcast; the ack below still uses the full from value.
				String uid = msg.from;
				if (uid.contains("/")) {
					uid = uid.substring(0, uid.indexOf("/"));
				}
				msgData.put("from_uid", uid);
				msgData.put("to_uid", msg.to);
				msgData.put("content", msg.content);
				// Stored as unread and incoming ("from"), with status 1 and the raw payload kept
				// as source.
				msgData.put("isreaded", "0");
				msgData.put("type", "from");
				msgData.put("time", msg.time);
				msgData.put("msgtype", msg.msgType.getValue());
				msgData.put("uniqid", msg.uniqid);
				msgData.put("ext_attr", msg.extAttr);
				msgData.put("status", "1");
				msgData.put("source", payload);
				messageDatabase.insert(msgData);

				// Only messages with a non-empty uniqid are acknowledged, as "ack:<my
				// id>:<from>:<uniqid>".
				if (msg.uniqid != null && !msg.uniqid.equals("")) {
					String myUid = String.valueOf(AppContext.getInstance().getLoginUser().id);
					String ack = "ack:" + myUid + ":" + msg.from + ":" + msg.uniqid;
					Log.w("ack", ack);
					client.sendMsg(ack);
				}

				// Senders whose uid is "s_" followed by a number above 500, such as "s_501", get
				// no broadcast, while "s_12" does; a non-numeric suffix makes Integer.valueOf
				// throw here.
				if (uid.startsWith("s_") && Integer.valueOf(uid.substring(2)) > 500) {

				} else {
					Intent intent = new Intent(ServiceConstants.INTENT_ACTION_NEW_MESSAGE);
					Bundle bundle = new Bundle();
					bundle.putString("from", uid);
					bundle.putString("to", msg.to);
					String content;
					switch (msg.msgType) {
					case TXT:
					case TIP:
						content = StringUtils.filterHtml(msg.content);
						break;
					// HTML content is read as JSON and its title is shown; if parsing fails, the
					// fixed placeholder text set first is kept.
					case HTML:
						content = "新消息";
						try {
							JSONObject jsonObject = new JSONObject(msg.content);
							content = jsonObject.getString("title");
						} catch (JSONException e) {
						}
						break;
					default:
						content = msg.msgType.getValueZh();
					}
					// Previews are capped at 25 characters plus an ellipsis: a 30-character text
					// becomes its first 25 characters followed by "...".
					if (content.length() > 25) {
						content = content.substring(0, 25) + "...";
					}
					bundle.putString("content", content);
					intent.putExtras(bundle);
					context.sendOrderedBroadcast(intent, null);
				}
			}
		}

	}

	@Override
	public void onClose(int code, String reason) {
		Log.w("status", "Connection lost.");
	}

}
