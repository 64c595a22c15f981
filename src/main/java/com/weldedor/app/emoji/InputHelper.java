/*
 * Turns emoji codes in text into image spans and edits an EditText for the emoji panel. Codes are
 * looked up in a map from code to asset file name, built once from emoji/default/config.json and
 * kept in a static field, while images are decoded from emoji/default/ on each lookup.
 * displayEmoji scans text for colon-delimited codes, input2OSC inserts an emoji at the cursor, and
 * backspace sends a delete key.
 */
package com.weldedor.app.emoji;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InputHelper {

    /**
     * Filled on first use by getEmojiResDrawable; keys are text codes, values asset file names.
     */
    public static HashMap<String, String> defaultEmoji;

    /**
     * Sends only a key-down DEL carrying soft-keyboard flags; a null EditText is ignored.
     */
    public static void backspace(EditText editText) {
        if (null != editText) {
            KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0
                    , 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            editText.dispatchKeyEvent(event);
        }
    }


    /**
     * Returns null when the word is not a known code or the config cannot be parsed; a new
     * drawable is decoded on every call.
     */
    public static Drawable getEmojiResDrawable(String word,String group) {
        Context appContext = AppContext.getInstance();
        if(defaultEmoji==null){
            defaultEmoji = new HashMap<>();
            Log.w("emoji map","null");
            String config = StringUtils.getFromAssets(appContext,"emoji/default/config.json");
            JSONObject configObj = null;
            try {
                configObj = new JSONObject(config);
                JSONArray emojiArr = configObj.getJSONArray("emoji");
                for(int i=0;i<emojiArr.length();i++) {
                    JSONArray emojiObj = emojiArr.getJSONArray(i);
                    defaultEmoji.put(emojiObj.getString(1),emojiObj.getString(0));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
        String fileName = defaultEmoji.get(word);
        if(fileName==null){
            return null;
        }
        Drawable bd = null;
        AssetManager mAssetManager = appContext.getAssets();
        try {
            InputStream inputStream = mAssetManager.open("emoji/default/"+fileName);
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, new BitmapFactory.Options());
                bd = new BitmapDrawable(bitmap);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bd;
    }


    /**
     * @param res  资源
     * @param s    内容
     * @param size 尺寸
     * @return 包含表情的span
     */
    public static Spannable displayEmoji(Resources res, CharSequence s, int size) {
        // Reuses s as the span target when it is already Spannable, so spans land on the caller's
        // text; otherwise a SpannableString copy is made.
        String message = s.toString();
        Spannable localSpannable = s instanceof Spannable ? (Spannable) s : new SpannableString(message);

        // size is a dimension resource id, not pixels; 0 selects R.dimen.space_24, and
        // getDimension turns it into the square bound k.
        if (size == 0) {
            size = R.dimen.space_24;
        }
        // For each i, takes the first colon at or after i and the next colon after it; for example
        // "a:smile:b" gives start=1, endIdx=7 and tries ":smile:". When fewer than two colons
        // remain, substring either throws, caught and skipped, or yields no known code. Several i
        // values find the same pair and set the span again.
        for (int i = 0; i < message.length(); i++) {
            int start = message.indexOf(":", i);
            int endIdx = message.indexOf(":", start + 1);
            int k = (int) res.getDimension(size);
            try {
                String word = message.substring(start, endIdx + ":".length());
                Drawable emojiDrawable = InputHelper.getEmojiResDrawable(word, "default");
                if (emojiDrawable!=null) {
                    emojiDrawable.setBounds(0, 0, k, k);
                    ImageSpan span = new ImageSpan(emojiDrawable, message);
                    localSpannable.setSpan(span, start, endIdx + ":".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
            }
        }
        return localSpannable;
    }


    /**
     * Inserts the emoji's code rendered as a span; with no selection (start < 0) it appends,
     * otherwise it replaces the selected range ordered by min and max, so a backward selection
     * 5..2 replaces 2..5.
     */
    public static void input2OSC(EditText mEditText, Emojicon emojicon) {
        if (mEditText == null || emojicon == null) {
            return;
        }
        int start = mEditText.getSelectionStart();
        int end = mEditText.getSelectionEnd();
        if (start < 0) {
            mEditText.append(InputHelper.displayEmoji(mEditText.getResources(), emojicon.getRemote(),0));
        } else {
            Spannable emoji_cc = InputHelper.displayEmoji(mEditText.getResources(), emojicon.getRemote(),0);
            Editable localEditable = mEditText.getText();
            localEditable.replace(Math.min(start, end), Math.max(start, end), emoji_cc, 0, emoji_cc.length());
        }
    }
}
