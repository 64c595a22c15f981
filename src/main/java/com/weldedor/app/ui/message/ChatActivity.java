/*
 * Shows one conversation, chosen by the uid extra, whose prefix marks it as a group, a service or
 * a member chat. A background task loads the newest 15 stored rows, scrolling to the top pages
 * older rows in, and a new-message broadcast appends newer ones, all into one LinkedList that the
 * adapter reads directly. Outgoing text and JSON payloads go through ChatHelper.sendMessage and
 * are appended to the same list, while files are uploaded first and the returned server path is
 * sent. Two threads loop until onDestroy clears running: one posts a status check every 5 s and,
 * for groups only, one advances the top pager every 4 s.
 */
package com.weldedor.app.ui.message;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.MessageAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.db.MessageDatabase;
import com.weldedor.app.emoji.ChatEmojiFragment;
import com.weldedor.app.emoji.OnSendClickListener;
import com.weldedor.app.model.Contact;
import com.weldedor.app.model.Message;
import com.weldedor.app.model.Store;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.util.TDevice;
import com.weldedor.app.widget.slider.MyPagerAdapter;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements
        OnSendClickListener, AbsListView.OnScrollListener {
    /**
     * Request code whose OK result resends the message at selectedPosition to the contact returned
     * in the result, then switches to that chat.
     */
    public final int REQUEST_CODE_MSG_RELAY = 201;//消息转发
    /**
     * Request code used when the toolbar opens the info screen; a returned type of "del" closes
     * this chat.
     */
    public final int REQUEST_CODE_INFO_SET = 202;//消息设置
    /**
     * Handler what-code that advances the top pager; it must differ from code 1, which only
     * refreshes the adapter.
     */
    private final int msgSlide = 3;
    /**
     * Committed into R.id.emoji_keyboard by initView; it hosts the input box and calls back into
     * this activity through OnSendClickListener.
     */
    public ChatEmojiFragment emojiFragment = new ChatEmojiFragment();
    /**
     * Fixed recording file in the app files directory, set in onCreate; sendVoice uploads whatever
     * is in it at that moment.
     */
    public String voiceFilepath;
    @ViewInject(R.id.toolbar)
    public Toolbar mToolbar;
    /**
     * Held oldest first, with index 0 the top row; the adapter holds this same list, so every
     * change must be followed by notifyDataSetChanged.
     */
    private LinkedList<Message> messages = new LinkedList<>();
    private MessageReceiver messageReceiver;
    private MessageDatabase messageDatabase;
    private MessageAdapter mAdapter;
    /**
     * _id of the top row in messages and the paging cursor for loadearly; it stays "0" until rows
     * are loaded.
     */
    private String oldestId = "0";
    @ViewInject(R.id.msg_list)
    private ListView mListView;
    private String uid;
    private String nickname;
    /**
     * Scratch file that sendPic deletes and rewrites for each picture before uploading it.
     */
    private String imgFilepath;
    /**
     * Replaced in onCreate from the uid prefix; any uid with neither prefix stays MEMBER.
     */
    private Contact.Type contactType = Contact.Type.MEMBER;
    @ViewInject(R.id.layout)
    private View layout;
    private BitmapUtils bitmapUtils;
    /**
     * Pages of the top pager: the notice text first, then the ad image.
     */
    private List<View> adViewList = new ArrayList<>();
    @ViewInject(R.id.top_view_pager)
    private ViewPager topViewPager;
    private TextView tvNotice;
    private Handler handler;
    /**
     * Filled from the Group/ad response; a tap on the ad image opens it only when it is an http or
     * https link.
     */
    private String adLink;
    /**
     * Volatile so that both polling threads see the write made in onDestroy and leave their loops.
     */
    private volatile boolean running = true;
    /**
     * Index into messages used by the relay result; -1 means no message is chosen, and that result
     * then does nothing.
     */
    int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // If checkLogin fails, nothing below runs: no views are injected and the receiver stays
        // null, which onDestroy checks for.
        if (checkLogin()) {
            Bundle bundle = getIntent().getExtras();
            // The extras must carry uid; every query, request and cache key below is built from
            // it.
            uid = bundle.getString("uid");
            assert (uid != null);
            // For example, "g_42" makes a group chat and "s_7" a service chat; initTopInfo later
            // strips these two characters.
            if (uid.startsWith("g_")) {
                contactType = Contact.Type.GROUP;
            } else if (uid.startsWith("s_")) {
                contactType = Contact.Type.SERVICE;
            }
            nickname = bundle.getString("nickname");
            voiceFilepath = getFilesDir().getAbsolutePath() + "/voice.amr";
            imgFilepath = getFilesDir().getAbsolutePath() + "/cover.jpg";
            bitmapUtils = new BitmapUtils(this);
            // Built on the main thread, so both codes below run there, the same thread that
            // changes messages elsewhere in this class.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(android.os.Message msg) {
                    switch (msg.what) {
                        case msgSlide:
                            int count = topViewPager.getChildCount();
                            if (count != 0) {
                                int current = topViewPager.getCurrentItem();
                                // Wraps around: with 2 pages and page 1 shown, (1 + 1) % 2 = 0
                                // goes back to the notice.
                                current = (current + 1) % count;
                                topViewPager.setCurrentItem(current, true);
                            }
                            break;
                        case 1:
                            // Sent by checkStatus after it marks a message as failed.
                            mAdapter.notifyDataSetChanged();
                            break;
                    }
                    return true;
                }
            });
            messageReceiver = new MessageReceiver();
            IntentFilter filter = new IntentFilter();
            // Highest priority, so this receiver is called first when these actions arrive as
            // ordered broadcasts.
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction("com.soulin123.action.NEW_MESSAGE");
            filter.addAction("com.soulin123.action.RECEIPT_MESSAGE");
            filter.addAction("com.soulin123.action.CLEAR_MSG");
            registerReceiver(messageReceiver, filter);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Clears notification id 1 once the chat is opened.
            nm.cancel(1);
            // Order matters: initView injects the views and creates mAdapter, which initData and
            // the handler use; initData creates messageDatabase, which checkStatus needs once the
            // polling in startCheckSchedule begins.
            initView();
            initData();
            startCheckSchedule();
        }
    }

    @Override
    public void initView() {
        // Fills every @ViewInject field; before this call mToolbar, mListView, layout and
        // topViewPager are null.
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle(nickname);
        mToolbar.inflateMenu(R.menu.menu_chat);
        if (contactType == Contact.Type.GROUP) {
            // In groups the first menu item gets the group icon and the toolbar is shortened.
            mToolbar.getMenu().getItem(0).setIcon(R.drawable.ic_grup_primary);
            resetToolbarHeight();
        }
        mToolbar.setOnMenuItemClickListener(onMenuItemClick);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.emoji_keyboard, emojiFragment).commit();
        // The adapter is given the messages list itself, not a copy, so later changes to the list
        // show after a refresh.
        mAdapter = new MessageAdapter(this, messages);
        mListView.setAdapter(mAdapter);
        MessageClickHandler listener = new MessageClickHandler(this);
        MessageLongClickHandler longClickHandler = new MessageLongClickHandler(this);
        mAdapter.setClickHandler(listener);
        mAdapter.setLongClickHandler(longClickHandler);
        // Scroll events drive paging of older rows through onScrollStateChanged.
        mListView.setOnScrollListener(this);
        if (contactType == Contact.Type.GROUP) {
            topViewPager.setVisibility(View.VISIBLE);
            initTopInfo();
        }
    }

    private void resetToolbarHeight() {
        // 40 dp converted to pixels is used both as the minimum height and as the fixed layout
        // height; the cast requires the toolbar's parent to be a RelativeLayout.
        int height = (int) TDevice.dpToPixel(40);
        mToolbar.setMinimumHeight(height);
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) mToolbar.getLayoutParams();
        linearParams.height = height;
        mToolbar.setLayoutParams(linearParams);
    }

    // 转义SQL字符串中的单引号
    private String escapeSql(String value) {
        // Doubles each single quote so a uid fits inside a quoted SQL literal: a'b becomes a''b.
        return value.replace("'", "''");
    }

    @Override
    public void initData() {
        // Drops the cached avatar for this uid, so the next display fetches it again.
        updateCacheAvatar();
        messageDatabase = new MessageDatabase(this);
        new AsyncTask<String, Integer, List<Message>>() {

            @Override
            protected List<Message> doInBackground(String... params) {
                String where;
                String safeUid = escapeSql(uid);
                // Member chat: rows sent by the contact to the logged-in user, plus any row
                // addressed to the contact; group and service chats take every row from or to the
                // uid.
                if (contactType != Contact.Type.GROUP &&
                        contactType != Contact.Type.SERVICE) {
                    String myUid = String
                            .valueOf(AppContext
                                    .getInstance().getLoginUser().id);
                    where = " where (from_uid = '" + safeUid
                            + "' and to_uid=" + myUid + ") "
                            + " or (to_uid = '" + safeUid + "') ";
                } else {
                    where = " where (from_uid = '" + safeUid
                            + "' or to_uid = '" + safeUid + "') ";
                }
                // Takes the 15 highest _id values, that is the newest rows, newest first.
                String limit = " order by _id desc limit 15 ";
                List<Message> msgs = messageDatabase.query(where,
                        limit);
                // 消息是按时间排序(desc)   则，最近的消息id越大
                if (msgs.size() > 0) {
                    // Puts the page oldest first to match messages: ids 30 down to 16 become 16 up
                    // to 30; the conversation is then marked read.
                    Collections.reverse(msgs);
                    messageDatabase.read(uid);
                }
                return msgs;
            }

            @Override
            protected void onPostExecute(List<Message> msgs) {
                super.onPostExecute(msgs);
                if (msgs.size() > 0) {
                    // This runs after reversal, so the oldest row gets a time stamp against
                    // topTime 0 when the list is empty. Each later row gets one when it is more
                    // than 300000 ms (5 minutes) from the row before it.
                    showTime(msgs);
                    ChatActivity.this.messages.addAll(msgs);
                    // The first row after reversal is the oldest loaded, so its _id becomes the
                    // cursor for the next page.
                    ChatActivity.this.oldestId = ChatActivity
                            .this.messages.get(0).id;
                }
                mAdapter.notifyDataSetChanged();
                // Scrolls to the newest row once the rows are in the list.
                mListView.setSelection(mListView.getCount() - 1);
            }
        }.execute();
        if (contactType == Contact.Type.GROUP) {
            // Group rows show the sender's nickname, which the adapter looks up in the array that
            // requestNicknames sets.
            mAdapter.setShowNickname(true);
            requestNicknames();
        }
        // Runs before the background query ends, so onPostExecute scrolls to the bottom again once
        // rows arrive.
        goBottom();
    }

    private void updateCacheAvatar() {
        // Builds the avatar address from uid so the matching cache entry can be removed.
        String avatar = "http://www.chat-server.example:8000/index.php/Api/Im/avatar/mid/" + uid;
        bitmapUtils.clearCache(avatar);
    }

    private void startCheckSchedule() {
        // Sends the check to the handler rather than running it here, so checkStatus reads and
        // changes messages on the main thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                // Ends within about 5 s of running being cleared; an interrupt is only printed and
                // the loop goes on.
                while (running) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkStatus();
                        }
                    });
                    try {
                        sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        };
        t.start();
    }

    /**
     * Any message still at status "0" more than 5000 ms after its time field (epoch milliseconds)
     * is marked "-1", both in the database and in memory. For example, a message sent at t and
     * checked at t+6000 fails. The polling thread posts this to the main thread, where the refresh
     * goes through handler code 1. A receipt that sets "1" first stops this.
     */
    private void checkStatus() {
        for (Message message : messages) {
            if (message.status.equals("0")) {
                // A non-numeric time throws NumberFormatException on the main thread.
                long time = Long.valueOf(message.time);
                long curTime = System.currentTimeMillis();
                if (curTime - time > 5000) {
                    // The row is found by recipient and time, the same pair that receipt uses to
                    // mark it delivered.
                    messageDatabase.sendFailed(message.to,
                            message.time);
                    message.status = "-1";// -1 表示发送失败
                    // One refresh is sent for each message that fails in this pass.
                    handler.sendEmptyMessage(1);
                }
            }
        }
    }

    /**
     * 初始化群顶部信息
     */
    private void initTopInfo() {
        // Both pages fill the pager.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tvNotice = new TextView(ChatActivity.this);
        tvNotice.setPadding(10, 10, 10, 10);
        tvNotice.setBackgroundColor(getResources().getColor(R.color.white));
        tvNotice.setGravity(Gravity.CENTER_VERTICAL);
        // Placeholder notice, kept until a Group/ad response brings a notice.
        tvNotice.setText("群公告：暂无公告");
        tvNotice.setLayoutParams(lp);
        adViewList.add(tvNotice);
        final ImageView ivAd = new ImageView(this);
        ivAd.setLayoutParams(lp);
        ivAd.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ivAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                if (adLink != null && (adLink.startsWith("http://") || adLink.startsWith("https://"))) {
                    intent.putExtra("url", adLink);
                    intent.setClass(ChatActivity.this, WebBrowserActivity.class);
                    startActivity(intent);
                }
            }
        });
        adViewList.add(ivAd);
        // The pager shows the two pages in the order they were added.
        topViewPager.setAdapter(new MyPagerAdapter(adViewList));
        RequestParams params = new RequestParams();
        // Strips the two-character group prefix: "g_42" is sent as id 42.
        params.put("id", uid.substring(2));//去掉标识
        ApiHttpClient.get("Group/ad", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The body must be a JSON object with cover, link and affiche; if any key is
                // missing, the fallback image is shown and the notice stays unchanged.
                String json = new String(bytes);
                String src;
                try {
                    JSONObject object = new JSONObject(json);
                    src = object.getString("cover");
                    adLink = object.getString("link");
                    // A relative cover path is prefixed with the server host.
                    if (!src.startsWith("http://") && !src.startsWith("https://")) {
                        src = "http://www.chat-server.example:8000" + src;
                    }
                    String affiche = object.getString("affiche");
                    tvNotice.setText("群公告：" + affiche);
                } catch (JSONException e) {
                    src = "http://www.chat-server.example:8000/Public/images/app/ggwzz.png";
                    e.printStackTrace();
                }
                bitmapUtils.display(ivAd, src);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                String src = "http://www.chat-server.example:8000/Public/images/app/ggwzz.png";
                bitmapUtils.display(ivAd, src);
            }
        });

        // Only started for groups; it sends msgSlide every 4 s until running is false.
        Thread t = new Thread() {
            @Override
            public void run() {
                while (running) {
                    handler.sendEmptyMessage(msgSlide);
                    try {
                        sleep(4 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t.start();
    }

    private void requestNicknames() {//获取群成员昵称信息
        // A cached nickname array is shown at once; the request below then replaces it and stores
        // the fresh array under the same key.
        JSONArray nicknameArr = AppContext.getInstance().fCache.getAsJSONArray("nicknames_" + uid);
        if (nicknameArr != null) {
            mAdapter.setNicknames(nicknameArr);
            mAdapter.notifyDataSetChanged();
        }
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        ApiHttpClient.get("Im/nicknames", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        try {
                            JSONArray nicknameArr = new JSONArray(new String(bytes));
                            mAdapter.setNicknames(nicknameArr);
                            mAdapter.notifyDataSetChanged();
                            AppContext.getInstance().fCache.put("nicknames_" + uid, nicknameArr);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // On failure the cached array, if any, stays in use.
                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    }
                }
        );
    }

    /**
     * Removes the row from the database by id and from the list by index, so the caller must pass
     * the index where msg sits.
     */
    public void delMsg(Message msg, int selectedPosition) {
        messageDatabase.del(msg.id);
        messages.remove(selectedPosition);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Appends at the bottom, refreshes and scrolls down.
     */
    public void addMsg(Message message) {
        messages.add(message);
        mAdapter.notifyDataSetChanged();
        goBottom();
    }

    private void showTime(List<Message> msgs) {
        // Seeds the comparison with the current top row's time, which matters when loadearly
        // prepends a page: with the top row at 1,000,000 ms and a page at 100,000 and 350,000, the
        // first row is 900,000 apart and shows a time, while the second is 250,000 apart and does
        // not.
        long topTime = 0;
        if (messages.size() > 0) {
            Message topMsg = messages.get(0);
            topTime = Long.valueOf(topMsg.time);
        }
        for (Message msg : msgs) {
            long time = Long.valueOf(msg.time);
            if (Math.abs(time - topTime) > 300000L) {
                msg.showTime = true;
            } else {
                msg.showTime = false;
            }
            topTime = time;
        }
    }

    private void loadlatest() {
        // Seeds the gap check with the newest row's time, or with 0 on an empty list, so that the
        // first new row shows a time in that case.
        long lastTime = 0;
        String lastId;
        if (messages.size() == 0) {
            lastId = "0";
        } else {
            Message lastMsg = messages
                    .get(messages.size() - 1);
            lastId = lastMsg.id;
            // New rows are those whose _id is above the newest loaded _id, at most 15 per call.
            lastTime = Long.valueOf(lastMsg.time);
        }
        String where;
        String safeUid = escapeSql(uid);
        if (contactType != Contact.Type.GROUP &&
                contactType != Contact.Type.SERVICE) {
            String myUid = String.valueOf(AppContext
                    .getInstance().getLoginUser().id);
            where = " where ((from_uid = '" + safeUid + "' and to_uid='"
                    + myUid + "')  or (to_uid = '" + safeUid + "')) and _id > " + lastId;
        } else {
            where = " where (from_uid = '" + safeUid
                    + "' or to_uid = '" + safeUid + "') and _id > " + lastId;
        }
        String limit = " limit 15 ";
        // Logs the built where clause under the tag "sql".
        Log.w("sql", where);
        List<Message> newMsg = messageDatabase.query(where,
                limit);
        for (Message msg : newMsg) {
            long time = Long.valueOf(msg.time);
            // For example, a row at 1,200,000 ms after one at 1,000,000 is 200,000 apart, at most
            // 300,000, so it shows no time.
            if (Math.abs(time - lastTime) > 300000L) {
                msg.showTime = true;
            } else {
                msg.showTime = false;
            }
            lastTime = time;
        }
        // The list is marked read, refreshed and scrolled only when rows were found.
        if (newMsg.size() > 0) {
            messages.addAll(newMsg);
            messageDatabase.read(uid);
            mAdapter.notifyDataSetChanged();
            goBottom();
        }
    }

    /**
     * This pages 15 older rows before oldestId, with the same filter as initData.
     */
    private void loadearly() {
        int limitNum = 15;
        String safeUid = escapeSql(uid);
        // Group and service filter by default; a member chat replaces it with the member filter
        // below.
        String where = " where (from_uid = '" + safeUid + "' or to_uid = '" + safeUid + "') ";
        if (contactType == Contact.Type.MEMBER) {
            where = " where ((from_uid = '" + safeUid + "' and to_uid = '"
                    + AppContext.getInstance().getLoginUser().id + "') or (to_uid = '" + safeUid + "')) ";
        }
        // oldestId "0" with an empty list means nothing is loaded yet, so the newest 15 rows are
        // taken. With rows shown, it means none are older. A non-numeric id throws
        // NumberFormatException.
        if (Integer.valueOf(oldestId) > 0) {
            where += " and _id < " + oldestId;
        } else if (messages.size() > 0) {
            return;
        }
        // Newest first below the cursor, so the 15 rows nearest to the current top are taken.
        String limit = " order by _id desc limit " + String.valueOf(limitNum) + " ";
        List<Message> earlyMsg = messageDatabase.query(where, limit);
        // The list is re-selected at min(rows prepended, rows loaded before). The row at the
        // number prepended is the row that was previously at the top.
        int curPosition = earlyMsg.size();
        if (curPosition > messages.size()) curPosition = messages.size();
        if (earlyMsg.size() > 0) {
            // Reversed to oldest first, timed against the current top row, then put in front of
            // the list.
            Collections.reverse(earlyMsg);
            showTime(earlyMsg);
            this.messages.addAll(0, earlyMsg);
            messageDatabase.read(uid);
            // The new top row's _id becomes the cursor for the next page.
            oldestId = earlyMsg.get(0).id;
            mAdapter.notifyDataSetChanged();
            mListView.setSelection(curPosition);
        }
    }

    /**
     * Lets other classes close the emoji and more-input panels.
     */
    public void hideAllKeyBoard() {
        emojiFragment.hideAllKeyBoard();
    }

    /**
     * 发送
     *
     * @param str
     */
    @Override
    public void onClickSendButton(Editable str) {
        emojiFragment.getEditText().setText("");
        // A null type means the text is sent as plain text.
        sendTxt(str.toString(), null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open emoji or more-input panel and consumes the key; only with both
        // closed does it take its default action.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && (emojiFragment.isShowEmojiKeyBoard() || emojiFragment
                .isShowMoreInput())) {
            emojiFragment.hideAllKeyBoard();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClickFlagButton(Flag flag) {
    }

    /**
     * 点击更多按钮
     */
    @Override
    public void onClickMoreButton() {
        // Toggles the more-input panel, then scrolls down so the newest row stays in view.
        if (emojiFragment.isShowMoreInput()) {
            emojiFragment.hideMoreInputKeyBoard();
        } else {
            emojiFragment.showMoreInputKeyBoard();
        }
        goBottom();
    }

    // 让listview总是滚动到底部
    public void goBottom() {
        // The 250 ms delay gives the list time to take a pending adapter refresh before the last
        // row is selected.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mListView.setSelection(mListView.getCount() - 1);
            }
        }, 250);
    }

    private void sendTxt(String myContent, Message.Types type) {
        // Structured payloads pass their own type; plain text falls back to TXT.
        if (type == null)
            type = Message.Types.TXT;
        // Null or empty content sends nothing.
        if (myContent != null && myContent.length() >= 1) {
            if (AppContext.getInstance().webSocketClient == null) {
                // Without a socket connection a toast is shown and no row is added.
                Toast.makeText(this, "服务未连接", Toast.LENGTH_SHORT).show();
            } else {
                // ChatHelper builds and sends the message; the Message it returns is appended at
                // the bottom here.
                Message message = ChatHelper.sendMessage(uid, myContent, type, this);
                messages.add(message);
                mAdapter.notifyDataSetChanged();
                goBottom();
            }
        }
    }

    public void sendPic(String path) {
        // ChatHelper returns a smaller bitmap for the path; when it returns null, no picture is
        // sent.
        Bitmap bitmap = ChatHelper.getSmallBitmap(path);
        if (bitmap != null) {
            File file = new File(imgFilepath);
            // The scratch file is deleted and rewritten as a JPEG at quality 100; if writing
            // fails, the upload is skipped.
            if (file.exists()) {
                file.delete();
            }
            try {
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // Images carry no extra fields; uploadFile adds only the server path.
            uploadFile(imgFilepath, Message.Types.IMAGE, new JSONObject());
        }
    }

    public void sendVoice(long duration) {
        JSONObject object = new JSONObject();
        // Milliseconds to whole seconds by integer division: 3,750 ms gives "3".
        String sec = String.valueOf(duration / 1000);
        try {
            object.put("duration", sec);
            uploadFile(voiceFilepath, Message.Types.VOICE,
                    object);
        } catch (JSONException e) {
            Toast.makeText(this, "发送失败!", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendVideo(String path) {
        // Uploads the file at the given path, which then goes out as a VIDEO message.
        uploadFile(path, Message.Types.VIDEO, new JSONObject());
    }

    private void sendFile(String path) {
        uploadFile(path, Message.Types.FILE, new JSONObject());
    }

    private void sendLocation(BDLocation location) {
        // Coordinates and address are sent as a LOCATION message whose content is JSON, with no
        // upload step.
        String lat = String.valueOf(location.getLatitude());
        String lng = String.valueOf(location.getLongitude());
        JSONObject object = new JSONObject();
        try {
            object.put("lat", lat);
            object.put("lng", lng);
            object.put("addr", location.getAddrStr());
        } catch (JSONException e) {
            return;
        }
        sendTxt(object.toString(), Message.Types.LOCATION);
    }

    private void sendCard(Contact contact) {
        JSONObject object = new JSONObject();
        try {
            // A contact card is sent as JSON with id, nickname and avatar.
            object.put("id", contact.contactId);
            object.put("nickname", contact.nickname);
            object.put("avatar", contact.avatar);
        } catch (JSONException e) {
            return;
        }
        sendTxt(object.toString(), Message.Types.CONTACT);
    }

    private void sendStore(Store store) {
        JSONObject object = new JSONObject();
        try {
            // A store is sent as JSON with id, name and logo.
            object.put("id", store.id);
            object.put("name", store.name);
            object.put("logo", store.logo);
        } catch (JSONException e) {
            return;
        }
        sendTxt(object.toString(), Message.Types.STORE);
    }

    private void sendHb(String id, String msg) {
        JSONObject object = new JSONObject();
        try {
            // The red-envelope id and message are sent as an HB message; a JSON error shows a
            // toast instead.
            object.put("id", id);
            object.put("msg", msg);
            sendTxt(object.toString(), Message.Types.HB);
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "参数错误!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are handled; a cancelled picker does nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ChatEmojiFragment.REQUEST_CODE_UPLOAD_PHOTO://拍摄与相册
                    ArrayList<String> pics = data
                            .getStringArrayListExtra("select_result");
                    // Only the first selected picture is sent.
                    if (pics.size() > 0) {
                        sendPic(pics.get(0));
                    }
                    break;
                case ChatEmojiFragment.REQUEST_CODE_SEND_LOCATION://地图
                    BDLocation location = data.getParcelableExtra("location");
                    sendLocation(location);
                    break;
                case ChatEmojiFragment.REQUEST_CODE_SEND_RED_ENVELOP://红包
                    String hbId = data.getStringExtra("id");
                    String hbMsg = data.getStringExtra("msg");
                    sendHb(hbId, hbMsg);
                    break;
                case ChatEmojiFragment.REQUEST_CODE_UPLOAD_VIDEO://拍摄
                    String videoFile = data.getStringExtra("file");
                    sendVideo(videoFile);
                    break;
                case ChatEmojiFragment.REQUEST_CODE_SEND_CARD://选择联系人(名片)
                    Contact contact = (Contact) data.getSerializableExtra("contact");
                    sendCard(contact);
                    break;
                case ChatEmojiFragment.REQUEST_CODE_SEND_STORE://店铺
                    String json = data.getStringExtra("store");
                    Store store = new Store();
                    // The store is sent only when its JSON parses.
                    if (store.setDatas(json)) {
                        sendStore(store);
                    }
                    break;
                case REQUEST_CODE_MSG_RELAY://消息转发,转发给联系人或群组
                    Contact relayContact = (Contact) data.getSerializableExtra("contact");
                    // The selected message's content and type are resent to the chosen contact but
                    // not added here; a chat with that contact is then opened with only uid
                    // passed, and this one closes.
                    if (selectedPosition >= 0) {
                        Message message = messages.get(selectedPosition);
                        ChatHelper.sendMessage(relayContact.contactId, message.content, message.msgType, this);
                        Intent intent = new Intent();
                        intent.putExtra("uid", relayContact.contactId);
                        intent.setClass(this, ChatActivity.class);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case REQUEST_CODE_INFO_SET:
                    String type = data.getStringExtra("type");
                    // Only "del" is acted on; any other type leaves the chat open.
                    switch (type) {
                        case "del":
                            finish();
                            break;
                    }
                    break;
            }
        }

    }
    private void uploadFile(String path, final Message.Types type, final JSONObject object) {
        RequestParams params = new RequestParams();
        File file = new File(path);
        try {
            // A missing file returns quietly without any request or toast.
            params.put("file", file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return;
        }
        ApiHttpClient.post("Im/uploadfile", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] responseBody) {

                        String path = new String(responseBody);
                        try {
                            // A body that starts with "/Uploads/" is the stored path; any other
                            // body is read as JSON whose info text is shown as a toast.
                            if (!path.startsWith("/Uploads/")) {
                                JSONObject jsonObject = new JSONObject(path);
                                String info = jsonObject.getString("info");
                                Toast.makeText(ChatActivity.this, info, Toast.LENGTH_SHORT).show();
                            } else {
                                // The path is added to the caller's JSON, for a voice clip next to
                                // its duration, and sent with the caller's type.
                                object.put("path", path);
                                sendTxt(object.toString(), type);
                            }
                        } catch (JSONException e) {
                            Toast.makeText(ChatActivity.this, "发送失败!", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                        Toast.makeText(ChatActivity.this, "发送失败!", Toast.LENGTH_SHORT).show();
                    }

                });
    }

    private void receipt(String to, String time) {
        // Only the first row matching both recipient and time is set to "1", which stops
        // checkStatus from failing it; the list is refreshed even with no match.
        for (Message message : messages) {
            if (message.to.equals(to) && message.time.equals(time)) {
                message.status = "1";
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll state change while row 0 is visible asks loadearly for an older page.
        if (view.getFirstVisiblePosition() == 0) {
            loadearly();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    public View getLayout() {
        // Root view injected from R.id.layout.
        return layout;
    }

    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returns true for other items; the info item in a group chat returns false and opens
            // nothing.
            boolean ok = true;
            switch (menuItem.getItemId()) {
                case R.id.action_info:
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", uid);
                    intent.putExtras(bundle);
                    Class activity;
                    // Service chats open the service info screen and member chats the chat info
                    // screen, each for REQUEST_CODE_INFO_SET.
                    if (contactType == Contact.Type.SERVICE) {
                        activity = ServiceInfoActivity.class;
                    } else if (contactType == Contact.Type.MEMBER) {
                        activity = ChatInfoActivity.class;
                    } else {
                        ok = false;
                        break;
                    }
                    intent.setClass(ChatActivity.this, activity);
                    startActivityForResult(intent, REQUEST_CODE_INFO_SET);
                    break;
            }
            return ok;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // The fragment is attached only after initView commits it, so hiding is skipped while it
        // is not added.
        if (emojiFragment.isAdded()) {
            emojiFragment.hideAllKeyBoard();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing running lets both loops end on their next wake; the receiver is unregistered
        // only if onCreate registered it.
        running = false;
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
        }
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A new message queries the database on this thread; a receipt marks a row delivered;
            // a clear empties only the in-memory list.
            switch (intent.getAction()) {
                case "com.soulin123.action.NEW_MESSAGE":
                    loadlatest();
                    break;
                case "com.soulin123.action.RECEIPT_MESSAGE":
                    String to = intent.getStringExtra("to");
                    String time = intent.getStringExtra("time");
                    receipt(to, time);
                    break;
                case "com.soulin123.action.CLEAR_MSG":
                    messages.clear();
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        }
    }

}
