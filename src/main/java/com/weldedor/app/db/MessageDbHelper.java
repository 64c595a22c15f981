/*
 * Opens an SQLite database of chat messages and chat contacts under a name the caller gives. A
 * fresh database gets both tables from the create statements, which already include the weight,
 * group_id, attention and extra columns. An older database is brought up to date by adding those
 * four columns to the chat table.
 */
package com.weldedor.app.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MessageDbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases the next
	 * time they are opened.
	 */
	private static final int VERSION = 6;//修改了的话，数据库自动更新
	public static final String MESSAGE_TABLE_NAME = "message";
	public static final String CHAT_TABLE_NAME = "chat";
	private Context context;
	
	public MessageDbHelper(Context context, String name) {
		super(context, name, null, VERSION);
		this.context = context;
	}

	public final static String CREATE_MSG_TABLE = "create table "
			+ MESSAGE_TABLE_NAME
			+ " (_id integer primary key autoincrement, type vachar(10), from_uid text, to_uid text,  time varchar(15), content text, isreaded integer, msgtype text, uniqid text default '',  ext_attr text, status integer default 0)";
	
	public final static String CREATE_CONTACT_TABLE = "create table "
		+ CHAT_TABLE_NAME
		+ " (_id integer primary key autoincrement, uid text,  avatar text, name varchar(32), last_msg text, last_time varchar(15), unread integer default 0, weight integer default 1, group_id text default '0', attention integer default 1, extra text default '')";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_MSG_TABLE);
		db.execSQL(CREATE_CONTACT_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// These statements run on every upgrade whatever oldVersion is. A column that already
		// exists makes its statement fail, and the catch lets the loop move on to the rest.
		String [] sqls = new String[]{
			"alter table "+CHAT_TABLE_NAME+" add column weight integer default 1",
			"alter table "+CHAT_TABLE_NAME+" add column group_id text default '0'",
			"alter table "+CHAT_TABLE_NAME+" add column attention integer default 1",
			"alter table "+CHAT_TABLE_NAME+" add column extra text default ''"
		};
		for(String sql : sqls){
			try{
				db.execSQL(sql);
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
	}

}
