/*
 * Looks up regions in an SQLite file named mydata.db in the app's files directory, copying it from
 * the bundled asset db/mydata.db when it is missing. getRegions lists the rows under a parent id,
 * and getOneRegion fetches one row by id. Each opens the database, queries it, then closes the
 * cursor and the database before returning. Of the two lookups only getRegions calls create, so
 * getOneRegion relies on the file already being present.
 */
package com.weldedor.app.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 区域实体
 */
public class Region {
    public static final int MAX_LEVEL = 2;
    public String id = "0";
    public String name;
    public String pid = "0";
    public String code;
    /**
     * Neither query fills city, so it stays "".
     */
    public String city = "";

    public Region() {

    }

    /**
     * id and pid keep their "0" defaults.
     */
    public Region(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /**
     * 获取区域信息
     */
    public static ArrayList<Region> getRegions(Context context, String pid) {
        String dbFilePth = context.getFilesDir().getAbsolutePath() + "/mydata.db";
        File dbFile = new File(dbFilePth);
        // The copy must happen before openDatabase, because opening without CREATE_IF_NECESSARY
        // fails when the file does not exist.
        if (!dbFile.exists()) {
            create(context);
        }
        ArrayList<Region> regions = new ArrayList<Region>();
        // NO_LOCALIZED_COLLATORS skips setting up the locale-specific collator.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        String[] args = {pid};
        // id is aliased to _id, the column name Android cursor adapters expect, and the loop reads
        // it back under that alias.
        Cursor cursor = db.rawQuery("select name, area_code, pid, id as _id from region where pid=?",
                args);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Region region = new Region();
            region.id = cursor.getString(cursor.getColumnIndex("_id"));
            region.pid = cursor.getString(cursor.getColumnIndex("pid"));
            region.name = cursor.getString(cursor.getColumnIndex("name"));
            region.code = cursor.getString(cursor.getColumnIndex("area_code"));
            regions.add(region);
            cursor.moveToNext();
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        // The database is closed on every call, so each lookup reopens the file.
        db.close();
        return regions;
    }

    /**
     * 获取一条区域信息
     */
    public static Region getOneRegion(Context context, String id) {
        Region region = new Region();
        String dbFilePth = context.getFilesDir().getAbsolutePath() + "/mydata.db";
        File dbFile = new File(dbFilePth);
        // There is no existence check here. If the file has not been copied yet, openDatabase
        // throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        String[] args = {id};
        Cursor c = db.rawQuery("select name, area_code, pid, id from region where id=?", args);
        // When no row has that id, the returned Region keeps its defaults: id and pid are "0", and
        // name and code are null.
        if (c.moveToFirst()) {
            region.name = c.getString(c.getColumnIndex("name"));
            region.id = c.getString(c.getColumnIndex("id"));
            region.pid = c.getString(c.getColumnIndex("pid"));
            region.code = c.getString(c.getColumnIndex("area_code"));
        }
        if (!c.isClosed()) {
            c.close();
        }
        db.close();
        return region;
    }

    /**
     * 从assets复制区域数据库
     */
    public static void create(Context context) {
        // Copies the bundled database in 10000-byte chunks. On an IOException the partial file is
        // removed so that a later call copies it again.
        String path = context.getFilesDir().getAbsolutePath() + "/mydata.db";
        // try-with-resources closes both streams, even when the copy fails. FileOutputStream
        // creates the file or truncates an existing one.
        try (InputStream is = context.getResources().getAssets().open("db/mydata.db");
             FileOutputStream fos = new FileOutputStream(path)) {
            byte[] buffer = new byte[10000];
            int count = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((count = is.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            new File(path).delete();
        }
    }
}
