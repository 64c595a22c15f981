/*
 * Builds the member-centre screen: a header with avatar, nickname, icon text and member number,
 * plus a list of menu entries that open other screens. The constructor fixes the menu list and
 * indexes it by id in hashMenus. onCreateView does the setup only when a user is logged in: it
 * injects the views, wires the list and toolbar, and calls loadData. loadData first fills the
 * screen from the ACache entry keyed by the user id, then requests Member/index and refills and
 * re-caches on success. fillData writes the header, the wallet and recommendation values and the
 * user's store-authorisation flag, and may append the review entry.
 */
package com.weldedor.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.CommonMenuAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.ui.SettingActivity;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.ui.member.MemberInfoActivity;
import com.weldedor.app.ui.member.MyRecActivity;
import com.weldedor.app.ui.member.MyVideoActivity;
import com.weldedor.app.ui.member.RealNameAuthActivity;
import com.weldedor.app.ui.member.VideoBoughtActivity;
import com.weldedor.app.ui.store_manage.EnterApplyActivity;
import com.weldedor.app.ui.store_manage.StoreManageActivity;
import com.weldedor.app.ui.temp.Magic1Activity;
import com.weldedor.app.ui.wallet.WalletActivity;
import com.weldedor.app.util.TextHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.afinal.simplecache.ACache;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 展示会员中心
 */
public class MemberFragment extends Fragment {

    @ViewInject(R.id.avatar)
    private ImageView avatar;

    @ViewInject(R.id.nickname)
    private TextView tvNickname;

    @ViewInject(R.id.tv_icons)
    private TextView tvIcons;

    @ViewInject(R.id.tv_member_number)
    private TextView tvMemberNumber;

    @ViewInject(R.id.layout)
    private View layout;

    @ViewInject(R.id.member_info)
    private TextView tvInfo;

    @ViewInject(R.id.listview)
    private ListView listView;

    @ViewInject(R.id.member_info_box)
    private View memberInfoBox;

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    /**
     * Shared with the adapter built in initView, so entries that fillData appends show up after
     * notifyDataSetChanged. List order is display order.
     */
    private ArrayList<MyMenuItem> menus = new ArrayList<>();
    /**
     * Lets fillData find the items with ids 2 and 1 to set their info text. Ids must be unique, or
     * a later put replaces an earlier entry.
     */
    private HashMap<Integer, MyMenuItem> hashMenus = new HashMap<>();
    private MyMenuItem miApply;
    private CommonMenuAdapter adapter;
    /**
     * Cache key for the logged-in user, set in onCreateView before loadData reads or writes it.
     */
    private String dataKey;
    private Context context;
    private ACache mCache;

    BitmapUtils bitmapUtils;

    /**
     * Java runs the field initializers, including miVM and miMagics at the bottom of the class,
     * before this body, so miMagics is already built when it is added here.
     */
    public MemberFragment(){
        menus.add(new MyMenuItem(2, "我的钱包", WalletActivity.class, R.drawable.waleet,false));
        menus.add(new MyMenuItem(8, "已经购买", VideoBoughtActivity.class, R.drawable.ic_video,false,"购买的教学视频"));
        menus.add(new MyMenuItem(9, "上传视频", MyVideoActivity.class, R.drawable.ic_upload,false,"上传我的魔术视频"));
        menus.add(new MyMenuItem(1, "我推荐的", MyRecActivity.class, R.drawable.ic_tjr,false));
        menus.add(new MyMenuItem(3, "实名认证", RealNameAuthActivity.class, R.drawable.ic_msg_type_card,false));
        menus.add(miApply = new MyMenuItem(4, "店铺管理", StoreManageActivity.class, R.drawable.iconfont_xiangzi, false));
        menus.add(new MyMenuItem(7, "帮助与反馈", WebBrowserActivity.class, R.drawable.iconfont_help,true,""));
        menus.add(new MyMenuItem(10, "用户政策与隐私协议", WebBrowserActivity.class, R.drawable.widget_bar_news_nor,false,""));
        menus.add(miMagics);

        for (MyMenuItem menu:menus){
            hashMenus.put(menu.id,menu);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for the toasts and resources used inside the asynchronous callbacks. mCache is
        // built from the same context.
        this.context = context;
        mCache = ACache.get(context);
    }

    private boolean checkLogin(){
        if(!AppContext.getInstance().isLogin()){
            return false;
        }
        return true;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member, container, false);
        // When no user is logged in the bare layout is returned: injection, listeners and loading
        // are skipped, so the injected fields and the adapter stay null.
        if(!checkLogin()){
            Log.w("login","not login");
        }else {
            // For example, a user id of 42 gives the key "member_fragment_data_42".
            dataKey = "member_fragment_data_"+ AppContext.getInstance().getLoginUser().id;
            bitmapUtils = new BitmapUtils(getActivity());
            initView(view);
            loadData();
        }
        return view;
    }

    private void initView(View view){
        ViewUtils.inject(this,view);
        mToolbar.inflateMenu(R.menu.menu_fragment_member);
        mToolbar.setOnMenuItemClickListener(onMenuItemClick);
        mToolbar.setTitle(" 会员中心");
        adapter = new CommonMenuAdapter(getActivity(),menus,R.layout.list_cell_common_menu);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(clickMenu);
        memberInfoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MemberInfoActivity.class);
                startActivity(intent);
            }
        });
    }

    private void loadData(){
        //先加载缓存数据
        avatar.setImageResource(R.drawable.default_avatar);
        // Cached JSON, if present, is shown at once so the screen is filled while the request
        // runs. A malformed cache entry only logs the exception.
        String cacheJson = mCache.getAsString(dataKey);
        if(cacheJson!=null){
            try {
                fillData(cacheJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //加载最新数据
        ApiHttpClient.get("Member/index", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                try {
                    fillData(json);
                    // Cached only after fillData succeeds, so a response that fails to parse never
                    // replaces the last good entry.
                    mCache.put(dataKey, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure, any values already filled from the cache stay on screen.
                Toast.makeText(context,"通信失败!", Toast.LENGTH_SHORT).show();
            }

        });
    }

    private void fillData(String json) throws JSONException {

        JSONObject object = new JSONObject(json);
        // Defaults to 0 when the key is absent, which then marks the user as not store-authorised.
        int storeAuth = 0;
        if(object.has("store_auth")) {
            storeAuth = object.getInt("store_auth");
        }

        // getString throws JSONException when a key is missing, which aborts the rest of fillData.
        // Views updated before that point keep their new values.
        String icons = object.getString("icons");
        tvIcons.setText(TextHelper.displayIcon(context.getResources(),icons,R.dimen.space_12));
        tvMemberNumber.setText("会员号：" + object.getString("number"));

        // fillData runs once for the cached copy and again for the fresh response, so the contains
        // check keeps the review entry from being added twice.
        if(object.has("manager") && object.getInt("manager")==1 && !menus.contains(miVM)){
            menus.add(miVM);
        }
        // Stored on the shared login user so the click handler can send store management to the
        // application screen while this is false.
        AppContext.getInstance().getLoginUser().storeAuth = (storeAuth!=0) ;

        String avatarsrc = object.getString("avatar");
        // Values without an http or https scheme are treated as server-relative paths and get the
        // fixed host prefix; for example, "/upload/a.jpg" becomes the host followed by
        // "/upload/a.jpg".
        if(!avatarsrc.startsWith("http://") && !avatarsrc.startsWith("https://")){
            avatarsrc ="http://www.app.example:8000"+avatarsrc;
        }
        bitmapUtils.display(avatar, avatarsrc);
        tvNickname.setText(object.getString("nickname"));

        // Ids 2 and 1 are the wallet and "recommended by me" entries built in the constructor. get
        // returns null if either is absent, and the assignment would then throw.
        hashMenus.get(2).info = object.getString("money");
        hashMenus.get(1).info = object.getString("rec_count");
        // Redraws the list so the new info texts and any appended entry appear.
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private AdapterView.OnItemClickListener clickMenu =new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Takes the item from the adapter at the clicked position, which matches the order of
            // menus.
            MyMenuItem item = (MyMenuItem) parent.getAdapter().getItem(position);
            Class clz = item.clz;
            if(clz!=null){
                Intent intent = new Intent();
                // While the user lacks store authorisation, as set by fillData, the
                // store-management entry opens the application screen instead.
                if(clz==StoreManageActivity.class && !AppContext.getInstance().getLoginUser().storeAuth){
                    intent.setClass(getActivity(), EnterApplyActivity.class);
                    startActivity(intent);
                }else {
                    // Entries 7, 100 and 10 pass a "url" extra made by formatting API_URL with a
                    // path. Other items start their activity with no extras.
                    if (item.id==7){
                        String helpUrl = String.format(ApiHttpClient.API_URL,"Help/index");
                        intent.putExtra("url",helpUrl);
                    }
                    if (item.id==100){
                        String helpUrl = String.format(ApiHttpClient.API_URL,"VideoManage/index");
                        intent.putExtra("url",helpUrl);
                    }
                    if (item.id==10){
                        String url = String.format(ApiHttpClient.API_URL,"Agreement/index/type/ysxy");
                        intent.putExtra("url",url);
                    }
                    intent.setClass(getActivity(), clz);
                    startActivity(intent);
                    // Id 101, the camera entry, also finishes the host activity after starting its
                    // screen.
                    switch (item.id){
                        case 101:
                            getActivity().finish();
                            break;
                    }

                }
            }
        }
    };

    private Toolbar.OnMenuItemClickListener onMenuItemClick = new Toolbar.OnMenuItemClickListener(){

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Only action_settings is handled, but true is returned for every item, so each
            // toolbar click counts as consumed.
            switch (menuItem.getItemId()) {

                case R.id.action_settings:
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SettingActivity.class);
                    startActivity(intent);
                    break;
            }
            return true;
        }
    };

    /**
     * Appended by fillData only when the response has manager equal to 1. It is not in the
     * constructor's list.
     */
    private MyMenuItem miVM = new MyMenuItem(100,"视频审核", WebBrowserActivity.class, R.drawable.iconfont_bianji,true,"");
    private MyMenuItem miMagics = new MyMenuItem(101,"魔幻相机", Magic1Activity.class,R.drawable.ic_xj,false,"");
}
