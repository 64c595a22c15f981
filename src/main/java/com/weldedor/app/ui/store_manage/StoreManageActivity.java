/*
 * Shows the merchant's store header (name and logo) above a list of management entries, and adds a
 * toolbar popup with extra actions. onCreate builds the views in initView, then initData draws any
 * cached store info at once and refreshes it from the MStore/info endpoint. fillData writes every
 * successful result back under the same cache key, so the next visit starts from the last-known
 * data. Tapping the header opens StoreInfoActivity for a result, and when it returns the data
 * loads again with the progress bar showing. List rows and popup entries both launch their target
 * class when one is set.
 */
package com.weldedor.app.ui.store_manage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.widget.OverflowPopMenu;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺管理
 */
public class StoreManageActivity extends BaseActivity {

    @ViewInject(R.id.layout)
    private View layout;

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    private OverflowPopMenu overflowPopMenu;

    @ViewInject(R.id.progressBar)
    private ProgressBar progressBar;

    @ViewInject(R.id.store_info_box)
    private View storeInfoBox;

    @ViewInject(R.id.tv_name)
    private TextView tvName;

    @ViewInject(R.id.iv_logo)
    private ImageView ivLogo;

    @ViewInject(R.id.listview)
    private ListView listView;

    /**
     * Created in onCreate before initView and initData, so fillData can always load the logo into
     * ivLogo.
     */
    private BitmapUtils bitmapUtils;

    /**
     * Request code for StoreInfoActivity; onActivityResult reloads the store data when this code
     * comes back.
     */
    private static final int REQUEST_CODE_UPDATE = 1;

    private ArrayList<MyMenuItem> menus = new ArrayList<MyMenuItem>();

    /**
     * Lookup of the list entries by their id, filled in initView from menus; if two entries shared
     * an id, the later one would replace the earlier one.
     */
    private HashMap<Integer, MyMenuItem> hashMenus = new HashMap<Integer, MyMenuItem>();

    private boolean isContract = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_manage);
        bitmapUtils = new BitmapUtils(this);
        initView();
        initData();
    }

    @Override
    public void initView() {
        // Binds the @ViewInject fields; every view access below needs this to run first.
        ViewUtils.inject(this);

        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);

        mToolbar.setTitle("店铺管理");

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mToolbar.inflateMenu(R.menu.menu_store_manage);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only action_more does anything; every item click returns true, so the click
                // counts as handled even when nothing happens.
                int itemId = item.getItemId();
                if (itemId == R.id.action_more) {
                    overflowPopMenu.showAsDropDown(mToolbar);
                }
                return true;
            }
        });

        storeInfoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(StoreManageActivity.this, StoreInfoActivity.class);
                // Started for a result so that onActivityResult can fetch the name and logo again
                // after editing.
                startActivityForResult(intent, REQUEST_CODE_UPDATE);
            }
        });


        // Each entry carries an id, a label, a target activity and an icon; the ids 1 to 4 become
        // the keys of hashMenus below.
        menus.add(new MyMenuItem(1, "商品", MProductActivity.class, R.drawable.iconfont_xiangzi, true));
        menus.add(new MyMenuItem(2, "订单", MOrderActivity.class, R.drawable.iconfont_order, false, ""));
        menus.add(new MyMenuItem(3, "收入管理", StoreMoneyActivity.class, R.drawable.iconfont_qdz, false, ""));
        menus.add(new MyMenuItem(4, "店铺动态", MStoreArticleActivity.class, R.drawable.ic_list_white_24dp, false, ""));

        for (int i = 0; i < menus.size(); i++) {
            hashMenus.put(menus.get(i).id, menus.get(i));
        }

        CommonMenuAdapter adapter = new CommonMenuAdapter(this, menus, R.layout.list_cell_common_menu);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(clickMenu);

        // Builds the popup that the action_more handler shows; it is called here, during onCreate,
        // so overflowPopMenu is set before the toolbar can be tapped.
        initOverflowMenu();
    }

    /**
     * 初始化右上角的弹出菜单
     */
    private void initOverflowMenu() {
        ArrayList<MyMenuItem> items = new ArrayList<MyMenuItem>();
        // Both entries pass a null class, so the click handler sends them through its id switch
        // instead of launching an activity directly.
        items.add(new MyMenuItem(1, "员工管理", null, R.drawable.ic_people_white_24dp, false));
        items.add(new MyMenuItem(2, "在线交易申请", null, R.drawable.ic_settings_white_24dp, false));
        overflowPopMenu = new OverflowPopMenu(this, items);
        overflowPopMenu.setListener(onOverflowMenuItemClick);
    }

    /**
     * Launches item.clz when it is set, otherwise maps the id to an action; the popup is dismissed
     * in every case.
     */
    private OverflowPopMenu.OnMenuItemClickListener onOverflowMenuItemClick = new OverflowPopMenu.OnMenuItemClickListener() {
        @Override
        public void onOverflowMenuItemClick(MyMenuItem item) {
            if (item.clz != null) {
                Intent intent = new Intent();
                intent.setClass(StoreManageActivity.this, item.clz);
                startActivity(intent);
            } else {
                String url;
                // Only ids 1 and 2 are handled. Other items with no class close the popup and
                // open nothing.
                switch (item.id) {
                    case 1:
                        // API_URL is used as a format string: the path is put into it and the page
                        // opens in the in-app browser.
                        url = String.format(ApiHttpClient.API_URL, "MClerk/index");
                        WebBrowserActivity.openUrl(StoreManageActivity.this, url);
                        break;
                    case 2:
                        contract();
                        break;
                }
            }
            overflowPopMenu.dismiss();
        }
    };

    /**
     * Opens ContractActivity with an empty extras bundle attached.
     */
    private void contract() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        intent.setClass(this, ContractActivity.class);
        startActivity(intent);
    }

    /**
     * Finds the tapped row through the adapter and starts its activity; rows with a null class do
     * nothing.
     */
    private AdapterView.OnItemClickListener clickMenu = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MyMenuItem item = (MyMenuItem) parent.getAdapter().getItem(position);
            int itemId = item.id;
            Class clz = item.clz;

            if (clz != null) {
                Intent intent = new Intent();
                intent.setClass(StoreManageActivity.this, clz);
                startActivity(intent);
            }
        }
    };

    @Override
    public void initData() {
        // Draws the last cached store info right away, before the network reply; on null the
        // header keeps whatever the layout shows.
        JSONObject data = AppContext.getInstance().fCache.getAsJSONObject("mstore_info");
        if (data != null) {
            try {
                fillData(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ApiHttpClient.get("MStore/info", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                try {
                    JSONObject json_object = new JSONObject(json);
                    // A non-zero status means success here; on status 0 the reply is ignored and
                    // the cached or earlier values stay on screen.
                    int status = json_object.getInt("status");
                    if (status != 0) {
                        fillData(json_object.getJSONObject("data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // When the server sent a body, it is shown in a dialog as well as the generic
                // network toast.
                if (bytes != null) {
                    DialogHelp.getMessageDialog(StoreManageActivity.this, new String(bytes)).show();
                }
                Toast.makeText(StoreManageActivity.this, "网络故障!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the progress bar is hidden however the
                // request ends.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Both fields are read before any view changes, so if name or logo is missing it throws,
     * nothing on screen changes and the cache is not written.
     */
    private void fillData(JSONObject data) throws JSONException {
        String name = data.getString("name");
        String logo = data.getString("logo");
        // Relative logo paths get the image host put in front; for example "/up/a.png" becomes
        // that host followed by "/up/a.png", while absolute http or https URLs are used as they
        // are.
        if (!logo.startsWith("http://") && !logo.startsWith("https://")) {
            logo = "http://www.shop-api.example:8000" + logo;
        }
        tvName.setText(name);
        bitmapUtils.display(ivLogo, logo);
        // Caching the whole data object here lets initData draw the header at once the next time
        // the screen opens.
        AppContext.getInstance().fCache.put("mstore_info", data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads whatever the result code is, so even backing out of StoreInfoActivity refreshes
        // the header.
        switch (requestCode) {
            case REQUEST_CODE_UPDATE:
                // The earlier onFinish hid the bar, so it is shown again for this reload.
                progressBar.setVisibility(View.VISIBLE);
                initData();
                break;
        }
    }
}
