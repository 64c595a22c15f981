/*
 * Handles system payloads from the socket: a JSON object whose type field picks the action.
 * Receipts ("rec") are stored in the message database and then announced with an ordered
 * broadcast; "f2f_pay_scaned" is accepted and ignored, and malformed JSON is only logged.
 */
package com.weldedor.app.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.weldedor.app.db.MessageDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {
	private Context context;
	private MessageDatabase database;

	public MessageHandler(Context context) {
		this.context = context;
		database = new MessageDatabase(context);
	}

	public void system(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			String type = jsonObject.getString("type");
			switch (type) {
			case "rec":
				receipt(data);
				break;
			case "f2f_pay_scaned":
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void receipt(String data) {
		try {
			JSONObject jsonObject = new JSONObject(data);
			// The receipt's "to" field is what gets stored and broadcast; a missing "to" or "time"
			// throws JSONException, so nothing is saved or sent.
			String from = jsonObject.getString("to");
			String time = jsonObject.getString("time");
			database.receipt(from, time);
			Intent intent = new Intent(ServiceConstants.INTENT_ACTION_RECEIPT_MESSAGE);
			Bundle bundle = new Bundle();
			bundle.putString("to", from);
			bundle.putString("time", time);
			intent.putExtras(bundle);
			context.sendOrderedBroadcast(intent, null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
