/*
 * Shows the chat conversations stored in MessageDatabase and keeps that list current. It also
 * offers swipe actions on rows, a toolbar overflow menu and a banner for a lost connection.
 * onAttach builds the receiver, database, Handler, ChatListHelper and adapter before onCreateView
 * inflates the view, and initView relies on the adapter already existing. initData is the one
 * reload path, reached from resume, the NEW_MESSAGE broadcast, the helper callback, swipe actions
 * and the Handler. The two background threads touch no views: they post what codes 1 and 2 to the
 * Handler, which reloads the list or updates the connection tip.
 */
package com.weldedor.app.fragment;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.ChatAdapter;
import com.weldedor.app.base.SwipeFragment;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.db.MessageDatabase;
import com.weldedor.app.model.Chat;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.dialog.ContactGroupSelecterDialog;
import com.weldedor.app.ui.message.AddFriendActivity;
import com.weldedor.app.ui.message.ContactGetterActivity;
import com.weldedor.app.ui.message.ContactsListActivity;
import com.weldedor.app.util.ChatListHelper;
import com.weldedor.app.util.TDevice;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.MyContextPopMenu;
import com.weldedor.app.widget.OverflowPopMenu;
import com.weldedor.app.widget.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatListFragment extends SwipeFragment {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    @ViewInject(R.id.listview)
    private SwipeListView listView;

    @ViewInject(R.id.tv_tip)
    private TextView tvTip;

    @ViewInject(R.id.empty_tips)
    private View emptyTips;

    /**
     * Replaced wholesale by each initData; its previous size is used to spot newly appeared chats.
     */
    private ArrayList<Chat> chats = new ArrayList<Chat>();

    private ChatAdapter mAdapter;

    private Context context;

    private MyContextPopMenu contextPopMenu;

    private MessageDatabase database;

    private MessageReceiver messageReceiver;

    private ContactGroupSelecterDialog groupSelecterDialog;

    private ChatListHelper helper;

    private OverflowPopMenu overflowPopMenu;

    /**
     * Created in onAttach on the main thread, so its callback runs there. What 1 reloads the list
     * after a pull-to-refresh, and what 2 re-checks the connection.
     */
    private Handler handler;

    Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_add:
                    overflowPopMenu.showAsDropDown(mToolbar);
                    break;
                case R.id.action_contacts:
                    UIHelper.intent(getActivity(), ContactsListActivity.class);
                    break;
            }
            return false;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        messageReceiver = new MessageReceiver();

        IntentFilter filter1 = new IntentFilter();
        // The priority only matters for ordered broadcasts, where it places this receiver ahead of
        // lower-priority ones.
        filter1.setPriority(1000);
        filter1.addAction("com.soulin123.action.NEW_MESSAGE");
        // Registered on the attached context; onDestroy unregisters it through getActivity().
        context.registerReceiver(messageReceiver, filter1);

        database = new MessageDatabase(context);

        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        initData();
                        executeOnLoadFinish();
                        break;
                    case 2:
                        checkNetwork();
                        break;
                }
                return false;
            }
        });

        // The helper reports finished updates through updateed, which re-reads the list from the
        // database.
        helper = new ChatListHelper(context, database);
        helper.setCallback(new ChatListHelper.Callback() {
            @Override
            public void updateed() {
                initData();
            }
        });
        mAdapter = new ChatAdapter(getActivity(), R.layout.list_cell_chat);
        mAdapter.setmListener(new ChatAdapter.IOnItemRightClickListener() {
            @Override
            public void onRightClick(View v, String uid) {
                // Each swipe action changes the database row keyed by the chat's uid. The open row
                // is then closed and the list re-read so the change shows.
                switch (v.getId()) {
                    case R.id.opt_del:
                        database.delChat(uid);
                        break;
                    case R.id.opt_top:
                        database.toTop(uid);
                        break;
                    case R.id.opt_unread:
                        database.unread(uid);
                        break;
                }
                listView.hiddenRight(listView.getmCurrentItemView());
                initData();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_list, container, false);
        initView(view);
        // Clears the notification with id 1 whenever the chat list view is created.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        // A Thread can be started only once, so it is started only on the fragment's first view.
        if (connectionCheck.getState() == Thread.State.NEW) connectionCheck.start();
        initData();
        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        ViewUtils.inject(this, view);
        mToolbar.setTitle(" 消息");
        mToolbar.inflateMenu(R.menu.menu_chat_list);
        mToolbar.setOnMenuItemClickListener(menuItemClickListener);
        // When the host is not MainActivity, the toolbar gets a back arrow that finishes the host
        // activity.
        if (!(getActivity() instanceof MainActivity)) {
            mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        // 255 dp, converted to pixels, is given to both the list's swipe-out width and the
        // adapter's right panel so the two match.
        int width = (int)TDevice.dpToPixel(255);
        listView.setRightViewWidth(width);
        mAdapter.setmRightWidth(width);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(chat);
        initOverflowMenu();
    }

    private void initOverflowMenu() {
        ArrayList<MyMenuItem> items = new ArrayList<>();
        // These ids are the values onOverflowMenuItemClick switches on: 1 opens AddFriendActivity
        // and 3 starts the QR scan.
        items.add(new MyMenuItem(1, "添加朋友", null, R.drawable.ic_person_add_white_24dp, false));
        items.add(new MyMenuItem(3, "扫一扫", null, R.drawable.ic_center_focus_weak_white_24dp, false));
        overflowPopMenu = new OverflowPopMenu(this.getActivity(), items);
        overflowPopMenu.setListener(onOverflowMenuItemClick);
    }

    private void checkNetwork() {
        // Reads the shared websocket client's state and shows the tip only while it is
        // disconnected. This runs on resume and every 2 seconds through connectionCheck.
        if (!AppContext.getInstance().webSocketClient.isConnected()) {
            tvTip.setVisibility(View.VISIBLE);
        } else {
            tvTip.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
        // Remembers the old count so that growth can be detected. For example, going from 3 to 4
        // chats calls helper.updateInfo, while an equal or smaller count, as after a delete, skips
        // it.
        int oldsize = chats.size();
        chats = database.getAllChats(new HashMap<String, String>());
        if (chats.size() < 1) {
            emptyTips.setVisibility(View.VISIBLE);
        } else {
            emptyTips.setVisibility(View.GONE);
        }
        mAdapter.setChats(chats);
        mAdapter.notifyDataSetChanged();
        if (chats.size() > oldsize) {
            helper.updateInfo(chats);
        }
    }

    @Override
    public void onRefresh() {
        // A pull while mState is 1 returns at once, so overlapping refreshes are not started.
        if (mState == 1) {
            return;
        }
        setSwipeRefreshLoadingState();
        mCurrentPage = 1;
        mState = 1;
        // Asks the server over the websocket to refresh without waiting for a reply. A thread
        // sleeps 1 second, then posts what 1, which reloads from the database and finishes the
        // load.
        AppContext.getInstance().webSocketClient.sendMsg("refresh");
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    handler.sendEmptyMessage(1);
                }
            }
        }.start();
    }

    private OverflowPopMenu.OnMenuItemClickListener onOverflowMenuItemClick = new OverflowPopMenu.OnMenuItemClickListener() {

        @Override
        public void onOverflowMenuItemClick(MyMenuItem item) {
            Intent intent = new Intent();
            // An item that carries a target class is launched directly; all others are dispatched
            // on their id.
            if (item.clz != null) {
                intent.setClass(getActivity(), item.clz);
                startActivity(intent);
            } else {
                switch (item.id) {
                    case 1:
                        intent.setClass(getActivity(), AddFriendActivity.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent.setClass(getActivity(), ContactGetterActivity.class);
                        intent.putExtra("mode", ContactGetterActivity.MODE_MULTI);
                        // Started from the parent fragment, so the parent receives the result
                        // under REQUEST_CODE_NEW_GROUP.
                        getParentFragment().startActivityForResult(intent, MessageFragment.REQUEST_CODE_NEW_GROUP);
                        break;
                    case 3:
                        // The scan result likewise goes to the parent fragment under
                        // REQUEST_CODE_QRCODE_SCAN.
                        UIHelper.callCapture(getParentFragment(), "UTF-8", UIHelper.REQUEST_CODE_QRCODE_SCAN);
                        break;
                    default:
                        break;
                }
            }
            // The menu is dismissed after every choice, including unmatched ids.
            overflowPopMenu.dismiss();
        }
    };

    private AdapterView.OnItemClickListener chat = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Chat chat = (Chat)parent.getAdapter().getItem(position);
            helper.chatTo(chat);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reloads and re-checks the connection each time the fragment returns to the foreground.
        initData();
        checkNetwork();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception here is swallowed; unregisterReceiver throws if the receiver is not
            // registered.
            if (messageReceiver != null) {
                getActivity().unregisterReceiver(messageReceiver);
            }
            // Interrupting ends connectionCheck's loop, because the pending sleep throws and run
            // returns.
            connectionCheck.interrupt();
        } catch (Exception ignored) {
        }
    }

    /**
     * Started once from onCreateView, it posts what 2 every 2 seconds until interrupted.
     */
    Thread connectionCheck = new Thread() {
        @Override
        public void run() {
            while (true) {
                try {
                    sleep(2000);
                } catch (InterruptedException ignored) {
                    return;
                }
                handler.sendEmptyMessage(2);
            }
        }
    };

    /**
     * 广播接收器
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any NEW_MESSAGE broadcast re-reads the whole list from the database; the intent's
            // contents are not read.
            initData();
        }
    }
}
