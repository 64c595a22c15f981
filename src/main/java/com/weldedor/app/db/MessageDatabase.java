package com.weldedor.app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weldedor.app.AppContext;
import com.weldedor.app.model.Chat;
import com.weldedor.app.model.Message;
import com.weldedor.app.model.User;
import com.weldedor.app.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDatabase {

	private final MessageDbHelper dbHelper;

	public MessageDatabase(Context context) {
		User u = AppContext.getInstance().getLoginUser();
		String name = "IM_" + u.id + ".db";
		dbHelper = new MessageDbHelper(context, name);
	}

	/**
	 * 保存消息，返回在消息表中的id
	 */
	public long insert(HashMap<String, String> data) {
		long id = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String duplicateSql = "select _id from " + MessageDbHelper.MESSAGE_TABLE_NAME + " where type='from' and from_uid=? and uniqid = ?";
		Cursor duplicateCursor = db.rawQuery(duplicateSql, new String[]{data.get("from_uid"),data.get("uniqid")});
		if (duplicateCursor.moveToNext()) {
			duplicateCursor.close();
			db.close();
		} else {
			duplicateCursor.close();
			String sql = "insert into " + MessageDbHelper.MESSAGE_TABLE_NAME;
			sql += "(type, from_uid, to_uid, time, content, isreaded, msgtype, uniqid, ext_attr, status) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			db.execSQL(sql, new String[] { data.get("type"),data.get("from_uid"), data.get("to_uid"), data.get("time"), data.get("content"), data.get("isreaded"), data.get("msgtype"), data.get("uniqid"), data.get("ext_attr"), data.get("status")});
			String uid;
			if (data.get("type").equals("from")) {
				if (data.get("to_uid").startsWith("s_") || data.get("to_uid").startsWith("g_")) {
					uid = data.get("to_uid");
				} else {
					uid = data.get("from_uid");
				}
			} else {
				uid = data.get("to_uid");
			}
			Cursor cursor = db.rawQuery("select last_insert_rowid() from " + MessageDbHelper.MESSAGE_TABLE_NAME, null);
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}
			db.close();
			addChat(uid, data);
		}
		return id;
	}
	
	/**
	 * 获取单个历史消息记录
	 */
	public Chat getOneChat(String uid) {
		Chat chat = new Chat();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "select * from " + MessageDbHelper.CHAT_TABLE_NAME + " where uid=?";
		Cursor cursor = db.rawQuery(sql, new String[]{uid});
		if(cursor.moveToFirst()){
		    chat.id = cursor.getString(cursor.getColumnIndex("_id"));
            chat.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            chat.unread = String.valueOf(0);
            chat.name = cursor.getString(cursor.getColumnIndex("name"));
            chat.weight = cursor.getInt(cursor.getColumnIndex("weight"));
            chat.uid = cursor.getString(cursor.getColumnIndex("uid"));
            chat.time = cursor.getString(cursor.getColumnIndex("last_time"));
            chat.attention = cursor.getInt(cursor.getColumnIndex("attention"));
            cursor.close();
            db.close();
		}else{
			cursor.close();
            db.close();
            chat = null;
		}
		return chat;
	}

	/**
	 * 保存联系人
	 */
	public void addChat(String uid, HashMap<String, String> data) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String countSql = "select count(*) as c from " + MessageDbHelper.CHAT_TABLE_NAME + " where uid=? ";
		Cursor countCursor = db.rawQuery(countSql, new String[] { uid });
		int count = 0;
		if (countCursor.moveToFirst()) {
			count = countCursor.getInt(0);
		}
		if (count == 0) {
			String unread = "1";
			if (data.get("type").equals("to")) {
				unread = "0";
			}
			String groupId = "0";
			if (uid.startsWith("g_")) {
				groupId = uid.substring(2);
			}
			String sql = "insert into " + MessageDbHelper.CHAT_TABLE_NAME;
			sql += " (uid, avatar, name, last_msg,last_time, unread, group_id) values(?, ?, ?, ?, ?, ?, ?) ";
			db.execSQL(sql, new String[] { uid, "", "", data.get("source"), data.get("time"), unread, groupId });
		} else {
			String unread = "1";
			//如果是(自己)发送的消息，那么未读数不累加
			if (data.get("type").equals("to")) {
				unread = "unread+0";
			} else {
				unread = "unread+1";
			}
			String sql = "update " + MessageDbHelper.CHAT_TABLE_NAME + " set last_msg=?, last_time=?, unread="+unread+" where uid=?";
			db.execSQL(sql, new String[] { data.get("source"), data.get("time"), uid });
		}
		countCursor.close();
		db.close();
	}
	
	/**
	 * 根据用户id清空消息【永久】
	 */
	public void clear(String uid) throws SQLException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "delete from " + MessageDbHelper.MESSAGE_TABLE_NAME + " where from_uid=? or to_uid=? ";
		db.execSQL(sql, new String[] { uid, uid });
		db.close();
	}

	public void toTop(String uid) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update " + MessageDbHelper.CHAT_TABLE_NAME + " set weight=1000 where uid=?";
		db.execSQL(sql, new String[] { uid });
		db.close();
	}

	/**
	 * 删除聊天【永久】
	 */
	public void delChat(String uid){
		if (!uid.equals("0")) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "delete from " + MessageDbHelper.CHAT_TABLE_NAME + " where uid=?";
			db.execSQL(sql, new String[] { uid });
			db.close();
		}
	}
	
	/**
	 * 根据表id删除消息【永久】
	 */
	public void del(String id){
		if (!id.equals("0")) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String sql = "delete from " + MessageDbHelper.MESSAGE_TABLE_NAME + " where _id=?";
			db.execSQL(sql, new String[] { id });
			db.close();
		}
	}

	/**
	 * 标记用户发过来的消息为已读
	 */
	public void read(String uid) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update " + MessageDbHelper.CHAT_TABLE_NAME + " set unread = 0 where uid=?";
		db.execSQL(sql, new String[] { uid });
		db.close();
	}

	/**
	 * 将消息标记成【未读】
	 */
	public void unread(String uid) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update " + MessageDbHelper.CHAT_TABLE_NAME + " set unread = 1 where uid=?";
		db.execSQL(sql, new String[] { uid });
		db.close();
	}

	/**
	 * 查找与某人的聊天记录[条件：user和某人的]
	 * 
	 * @param where
	 *            ：" where (from_uid='"+user+"' and to_uid='"+someone+"') or " +
	 *            "(from_uid='"+someone+"' and to_uid='"+user+"')"
	 * @param subsql
	 *            appended after the where clause; the default ordering is skipped if it starts with " order by"
	 */
	public List<Message> query(String where, String subsql) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ArrayList<Message> data = new ArrayList<Message>();
		String sql = "";
		String orderby = " order by";
		if(!subsql.startsWith(orderby)){
			sql = " order by _id asc ";
		}
		Cursor cursor = db.rawQuery("select * from " + MessageDbHelper.MESSAGE_TABLE_NAME + where + sql + subsql,null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Message message = new Message();
			message.id = cursor.getString(cursor.getColumnIndex("_id"));
			message.from = cursor.getString(cursor.getColumnIndex("from_uid"));
			message.to = cursor.getString(cursor.getColumnIndex("to_uid"));
			message.type = cursor.getString(cursor.getColumnIndex("type"));
			message.time = cursor.getString(cursor.getColumnIndex("time"));
			message.content = cursor.getString(cursor.getColumnIndex("content"));
			message.status = cursor.getString(cursor.getColumnIndex("status"));
			message.extAttr = cursor.getString(cursor.getColumnIndex("ext_attr"));
			message.uniqid = cursor.getString(cursor.getColumnIndex("uniqid"));
			String msgtypeInDb = cursor.getString(cursor.getColumnIndex("msgtype"));
			message.msgType = Message.Types.TXT;
			for (Message.Types type : Message.Types.values()) {
				if (type.getValue().equals(msgtypeInDb)) {
					message.msgType = type;
					break;
				}
			}
			data.add(message);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		db.close();
		return data;
	}
	
	/**
	 * 获取历史消息列表，按最后消息时间降序排
	 */
	public ArrayList<Chat> getAllChats(HashMap<String, String> extra) {
		ArrayList<Chat> chats = new ArrayList<Chat>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String where = "1";
		String sql = "select * from " + MessageDbHelper.CHAT_TABLE_NAME + " where " + where + " order by weight desc,last_time desc";
		Cursor cursor = db.rawQuery(sql, null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Chat chat = new Chat();
			chat.id = cursor.getString(cursor.getColumnIndex("_id"));
			chat.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
			int unread = cursor.getInt(cursor.getColumnIndex("unread"));
			if (unread > 99) {
				unread = 99;
			}
			chat.unread = String.valueOf(unread);
			chat.name = cursor.getString(cursor.getColumnIndex("name"));
			String lastMsg = cursor.getString(cursor.getColumnIndex("last_msg"));
			Message lastMessage = Message.parse(lastMsg);
			String msgcon = "";
			switch (lastMessage.msgType)
			{
				case HTML:
					msgcon = "新消息";
					try {
						JSONObject obj = new JSONObject(lastMessage.content);
						msgcon = obj.getString("title");
					} catch (JSONException e) {
					}
					break;
				case TXT:
				case TIP:
					msgcon = StringUtils.filterHtml(lastMessage.content);
					break;
				default:
					msgcon = lastMessage.msgType.getValueZh();
					break;
			}
			chat.lastMsg = msgcon;
			chat.uid = cursor.getString(cursor.getColumnIndex("uid"));
			chat.time = cursor.getString(cursor.getColumnIndex("last_time"));
			chat.weight = cursor.getInt(cursor.getColumnIndex("weight"));
			String extraInfo = cursor.getString(cursor.getColumnIndex("extra"));
			try 
			{
				if(extraInfo.length() > 1)
					chat.extra = new JSONObject(extraInfo);
			} 
			catch (JSONException e) 
			{	
				chat.extra = new JSONObject();
				e.printStackTrace();
			}
			chats.add(chat);
		}
		cursor.close();
		return chats;
	}
	
	/**
	 * 更新聊聊的信息
	 */
	public void updateChat(HashMap<String, String> data, String uid) {
		StringBuilder sql = new StringBuilder();
		List<String> args = new ArrayList<String>();
		for (Iterator<Entry<String, String>> it = data.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			String val = entry.getValue();
			sql.append("," + key + "=" + "?");
			args.add(val);
		}
		args.add(uid);
		String sqlstring = sql.toString().substring(1);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String updateSql = "update " + MessageDbHelper.CHAT_TABLE_NAME + " set " + sqlstring + " where uid=?";
		db.execSQL(updateSql, args.toArray());
		db.close();
	}
	
	/**
	 * 获取未读消息的数量
	 */
	public int countUnread() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String unreadSql = "select sum(unread) from chat";
		Cursor unreadCursor = db.rawQuery(unreadSql, null);
		int count = 0;
		if (unreadCursor.moveToFirst()) {
			count = unreadCursor.getInt(0);
		}
		unreadCursor.close();
		db.close();
		return count;
	}
	
	/**
	 * 收到发送的消息回执，变更消息状态
	 */
	public void receipt(String to, String time) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update " + MessageDbHelper.MESSAGE_TABLE_NAME + " set status=1 where to_uid=? and time=?";
		db.execSQL(sql, new String[] { to, time });
		db.close();
	}

	/**
	 * 收到发送的消息失败的回执，变更消息状态
	 */
	public void sendFailed(String to, String time) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "update " + MessageDbHelper.MESSAGE_TABLE_NAME + " set status=-1 where to_uid=? and time=?";
		db.execSQL(sql, new String[] { to, time });
		db.close();
	}
}
