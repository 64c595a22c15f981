/*
 * Provides static helpers for chat. It sends a message over the app's WebSocket client and writes
 * a local copy to MessageDatabase. The stored row's status is "0" when the socket send succeeds
 * and "-1" when it fails, and the database row id is put back on the message. The helpers also set
 * up a MediaRecorder for raw AMR-NB voice capture, decode an image downsampled toward 480x800, and
 * map a message action type to the activity class that opens it.
 */
package com.weldedor.app.ui.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;

import com.tencent.smtt.sdk.VideoActivity;
import com.weldedor.app.AppContext;
import com.weldedor.app.db.MessageDatabase;
import com.weldedor.app.model.Message;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.store.ProductActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class ChatHelper {

    /**
     * Builds an outgoing message: the sender is the logged-in user's id, the time is the current
     * epoch milliseconds as a string, and the direction is "to". The message then goes through the
     * overload that sends and stores it.
     */
    public static Message sendMessage(String to, String content, Message.Types type, Context context) {
        AppContext appContext = (AppContext) context.getApplicationContext();
        String time = String.valueOf(System.currentTimeMillis());
        Message msg = new Message();
        msg.to = to;
        msg.from = String.valueOf(appContext.getLoginUser().id);
        msg.content = content;
        msg.time = time;
        msg.msgType = type;
        msg.type = "to";
        return sendMessage(context, msg);
    }


    /**
     * The send is tried first, and a failed send still inserts the row with status "-1". isreaded
     * is "1" because the message is outgoing. The returned msg carries the insert id as a string.
     */
    public static Message sendMessage(Context context, Message msg) {
        boolean sendStatus = AppContext.getInstance().webSocketClient.sendMsg(msg.toString());
        HashMap<String, String> chatData = new HashMap<String, String>();

        if (sendStatus == false) msg.status = "-1";
        else msg.status = "0";
        chatData.put("from_uid", msg.from);
        chatData.put("to_uid", msg.to);
        chatData.put("content", msg.content);
        chatData.put("isreaded", "1");
        chatData.put("type", "to");
        chatData.put("time", msg.time);
        chatData.put("msgtype", msg.msgType.getValue());
        chatData.put("uniqid", "");
        chatData.put("ext_attr", "");
        if (sendStatus) chatData.put("status", "0");
        else chatData.put("status", "-1");
        chatData.put("source", msg.toString());
        MessageDatabase messageDB = new MessageDatabase(context);
        long insertId = messageDB.insert(chatData);
        msg.id = String.valueOf(insertId);
        return msg;
    }

    public static void recordVoice(MediaRecorder mediaRecorder, String filepath) {
        File recordFile = new File(filepath);
        // An existing file at the path is deleted and recreated empty before recording, so the new
        // audio does not mix with old data.
        if (recordFile.exists()) {
            try {
                recordFile.delete();
                recordFile.createNewFile();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // MediaRecorder needs this order: audio source, then output format, then encoder and
        // output file, then prepare before start.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setOutputFile(filepath);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first decode only fills outWidth and outHeight, without allocating pixels. The second
     * decode applies the computed sample size. The method returns null when the file cannot be
     * decoded, and otherwise returns the sampled decode.
     */
    public static Bitmap getSmallBitmap(String filePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, 480, 800);

        options.inJustDecodeBounds = false;
        Bitmap bm = BitmapFactory.decodeFile(filePath, options);
        if (bm == null) {
            return null;
        }
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 30, baos);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bm;
    }

    /**
     * Takes the larger of the rounded height and width ratios. For example, a 3000x1000 image
     * (height x width) against 800x480 gives round(3.75)=4 and round(2.08)=2, so it returns 4. An
     * image within both bounds returns 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int w, int h) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > h || width > w) {
            int heightRatio = Math.round((float) height / (float) h);
            int widthRatio = Math.round((float) width / (float) w);
            inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
        }
        return inSampleSize;
    }

    /**
     * Returns null for any type other than "url", "video" or "product".
     */
    public static Class msgAction(String type) {
        Class clazz = null;
        switch (type) {
            case "url":
                clazz = WebBrowserActivity.class;
                break;
            case "video":
                clazz = VideoActivity.class;
                break;
            case "product":
                clazz = ProductActivity.class;
                break;
        }
        return clazz;
    }
}
