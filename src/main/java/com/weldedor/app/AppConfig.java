/*
 * Stores string settings in a private properties file and also exposes default storage paths and
 * the default shared preferences. getAppConfig creates one instance holding the first context it
 * is given. Each get rereads the file. Each set or remove rereads it, changes that copy and
 * rewrites the whole file, so the file is the only state kept between calls. Failed reads return
 * an empty set instead of throwing.
 */
package com.weldedor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class AppConfig {

    private static final String APP_CONFIG = "config";
    /**
     * Both default paths are built once at class load from the external storage root and end with
     * a separator, so file names can be appended directly.
     */
    public final static String DEFAULT_SAVE_IMAGE_PATH = Environment
            .getExternalStorageDirectory()
            + File.separator
            + "weldedor"
            + File.separator + "xqms_img" + File.separator;
    public final static String DEFAULT_SAVE_FILE_PATH = Environment
            .getExternalStorageDirectory()
            + File.separator
            + "weldedor"
            + File.separator
            + "download"
            + File.separator;
    private static AppConfig appConfig;
    public static final String CONF_APP_UNIQUEID = "APP_UNIQUEID";
    public static final String CONF_COOKIE = "cookie";
    private Context mContext;

    public static final String KEY_LOAD_IMAGE = "KEY_LOAD_IMAGE";
    public static final String KEY_NOTIFICATION_ACCEPT = "KEY_NOTIFICATION_ACCEPT";
    public static final String KEY_NOTIFICATION_VIBRATION = "KEY_NOTIFICATION_VIBRATION";
    public static final String KEY_NOTIFICATION_SOUND= "KEY_NOTIFICATION_SOUND";
    public static final String KEY_NOTIFICATION_DISABLE_WHEN_EXIT = "KEY_NOTIFICATION_DISABLE_WHEN_EXIT";
    public static final String KEY_CHECK_UPDATE = "KEY_CHECK_UPDATE";
    public static final String KEY_DOUBLE_CLICK_EXIT = "KEY_DOUBLE_CLICK_EXIT";
    public static final String KEY_TWEET_DRAFT = "KEY_TWEET_DRAFT";
    public static final String KEY_QUESTION_TYPE_DRAFT = "KEY_QUESTION_TYPE_DRAFT";
    public static final String KEY_QUESTION_TITLE_DRAFT = "KEY_QUESTION_TITLE_DRAFT";
    public static final String KEY_QUESTION_CONTENT_DRAFT = "KEY_QUESTION_CONTENT_DRAFT";
    public static final String KEY_QUESTION_LMK_DRAFT = "KEY_QUESTION_LMK_DRAFT";
    public static final String KEY_NOTE_DRAFT = "KEY_NOTE_DRAFT";
    public static final String KEY_DAILY_ENGLISH = "KEY_DAILY_ENGLISH";
    public static final String KEY_GET_LAST_DAILY_ENG = "KEY_GET_LAST_DAILY_ENG";
    public static final String KEY_FRITST_START = "KEY_FRIST_START";
    public static final String LAST_QUESTION_CATEGORY_IDX = "LAST_QUESTION_CATEGORY_IDX";


    public static AppConfig getAppConfig(Context context) {
        // The first call creates the instance and keeps its context; later calls return that
        // instance and ignore their argument.
        if (appConfig == null) {
            appConfig = new AppConfig();
            appConfig.mContext = context;
        }
        return appConfig;
    }
    public static SharedPreferences getSharedPreferences(Context context){
        // Default shared preferences, separate from the config file that get and set use.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }



    /**
     * 获取配置项
     */
    public String get(String key) {
        // A missing key or a missing file both yield an empty string, never null.
        Properties props = get();
        String property = (props != null) ? props.getProperty(key) : "";
        return property == null ? "" : property;
    }

    public Properties get() {
        FileInputStream fis = null;
        Properties props = new Properties();
        try {
            // 读取app_config目录下的config
            File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
            fis = new FileInputStream(dirConf.getPath() + File.separator
                    + APP_CONFIG);

            props.load(fis);
        } catch (Exception e) {
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return props;
    }

    private void setProps(Properties p) {
        FileOutputStream fos = null;
        try {
            // 把config建在(自定义)app_config的目录下
            File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
            File conf = new File(dirConf, APP_CONFIG);
            // Opening the stream truncates the file, so every write replaces all stored keys with
            // the contents of p.
            fos = new FileOutputStream(conf);

            p.store(fos, null);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 批量设置
     */
    public void set(Properties ps) {
        // Read-modify-write merge: if the file holds b=2, setting {a=1} rewrites it with a=1 and
        // b=2, and keys in ps override stored ones.
        Properties props = get();
        props.putAll(ps);
        setProps(props);
    }

    public void set(String key, String value) {
        Properties props = get();
        // The value must not be null: Properties throws NullPointerException for it, and nothing
        // here catches that.
        props.setProperty(key, value);
        setProps(props);
    }

    public void remove(String... key) {
        // Absent keys are ignored; with no keys at all, the file is still rewritten unchanged.
        Properties props = get();
        for (String k : key)
            props.remove(k);
        setProps(props);
    }

}
