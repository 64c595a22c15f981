/*
 * Shows a context menu for a long-pressed chat message and carries out the chosen action on the
 * hosting ChatActivity. A master list of four items is built once in the constructor. onLongClick
 * picks a subset based on the message's type and status and saves the message and its position.
 * The single menu listener acts on the saved values, so it always targets the message from the
 * most recent long press.
 */
package com.weldedor.app.ui.message;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.model.Message;
import com.weldedor.app.widget.MyContextPopMenu;

import java.util.ArrayList;

public class MessageLongClickHandler {
	ChatActivity activity;
	private MyContextPopMenu contextPopMenu;
	/**
	 * Picked by index in onLongClick: 0 copy, 1 forward, 2 delete, 3 resend.
	 */
	ArrayList<MyMenuItem> contextMenuItems = new ArrayList<MyMenuItem>();
	private int selectedPosition;
	private Message msg;
	public MessageLongClickHandler(ChatActivity activity){
		this.activity = activity;
		makeMyContextMenu();
	}
	
	public void onLongClick(Message msg,int selectedPosition){
		this.selectedPosition = selectedPosition;
		this.msg = msg;
		// HB and TIP messages get no menu at all.
		if(msg.msgType != Message.Types.HB && msg.msgType != Message.Types.TIP){
			ArrayList<MyMenuItem> items = new ArrayList<MyMenuItem>();
			// A status of "-1" puts resend first; status must be non-null here.
			if(msg.status.equals("-1")){
				items.add(contextMenuItems.get(3));
			}
			if( msg.msgType == Message.Types.STORE|| msg.msgType == Message.Types.CONTACT|| msg.msgType == Message.Types.LOCATION
					|| msg.msgType == Message.Types.FILE|| msg.msgType == Message.Types.IMAGE|| msg.msgType == Message.Types.VIDEO || msg.msgType == Message.Types.TXT){
				items.add(contextMenuItems.get(1));
			}
			if(msg.msgType == Message.Types.TXT){
				items.add(contextMenuItems.get(0));
			}
			// TIP is already excluded above, so delete is added for every message reaching this
			// point and the menu always has at least one entry.
			if(msg.msgType != Message.Types.TIP){
				items.add(contextMenuItems.get(2));
			}
			if(items.size() != 0){
				contextPopMenu.setItems(items);
				contextPopMenu.showAtLocation(activity.getLayout(), Gravity.LEFT, 0, 0);
			}
		}
	}
	private void makeMyContextMenu() {
		contextMenuItems.add(new MyMenuItem(1, "复制", null,0, false));
		contextMenuItems.add(new MyMenuItem(2, "转发", null,0, false));
		contextMenuItems.add(new MyMenuItem(3, "删除", null,0, false));
		contextMenuItems.add(new MyMenuItem(4, "重发", null,0, false));
		contextPopMenu = new MyContextPopMenu(activity);
		contextPopMenu.setListener(new MyContextPopMenu.OnMenuItemClickListener() {
			@Override
			public void onContextMenuItemClick(MyMenuItem item) {
				contextPopMenu.dismiss();
				switch (item.id) {
					case 1:
						// Copy applies only to text; the trimmed content goes to the clipboard.
						if(msg.msgType == Message.Types.TXT){
							ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
							cm.setText(msg.content.trim());
							Toast.makeText(activity, "复制成功", Toast.LENGTH_SHORT).show();
						}
						break;
					case 2:
						Intent intent = new Intent();
						intent.setClass(activity, ContactGetterActivity.class);
						// The position is stored on the activity so its REQUEST_CODE_MSG_RELAY
						// result handling knows which message to forward.
						activity.selectedPosition = selectedPosition;
						activity.startActivityForResult(intent, activity.REQUEST_CODE_MSG_RELAY);
						break;
					case 3:
						activity.delMsg(msg, selectedPosition);
						break;
					case 4:
						// Resend sends a copy with status "0" and the current time. It then
						// replaces the old entry, deleting it at its saved position and adding the
						// message ChatHelper.sendMessage returns.
						Message message = msg.clone();
						message.status = "0";
						message.time = String.valueOf(System.currentTimeMillis());
						message = ChatHelper.sendMessage(activity, message);
						activity.delMsg(msg, selectedPosition);
						activity.addMsg(message);
						break;
				}
			}
		});
	}
}
