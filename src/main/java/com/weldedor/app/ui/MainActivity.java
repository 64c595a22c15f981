package com.weldedor.app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.base.VideoListHolder;
import com.weldedor.app.fragment.MainVideoFragment;
import com.weldedor.app.fragment.MallFragment;
import com.weldedor.app.fragment.MeFragment;
import com.weldedor.app.fragment.MessageFragment;
import com.weldedor.app.fragment.ProductMainFragment;
import com.weldedor.app.fragment.QianShuFragment;
import com.weldedor.app.fragment.StoreViewPagerFragment;
import com.weldedor.app.model.VideoCate;
import com.weldedor.app.ui.browser.WebBrowserActivity;
import com.weldedor.app.util.DialogHelp;

/**
 * Main frame: one tab per area. The tab tags are the label strings, and the store tab must stay
 * at index 1, because the video and QianShu searches switch to it by index and by tag.
 */
public class MainActivity extends BaseActivity implements VideoListHolder {
    @ViewInject(android.R.id.tabhost)
    private FragmentTabHost mTabHost;

    /** Keyword the video searches hand to the store list. */
    public String storeKeyword = "";
    /** Category the store list filters by; the default (id "0", no name) means all. */
    public VideoCate videoCate = new VideoCate();

    private String cid;
    private AlertDialog yszcDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initData();
        yszc(false);
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        addTab(R.string.video, MainVideoFragment.class);
        addTab(R.string.store, StoreViewPagerFragment.class);
        addTab(R.string.qianshu, QianShuFragment.class);
        addTab(R.string.product, ProductMainFragment.class);
        addTab(R.string.mall, MallFragment.class);
        addTab(R.string.message, MessageFragment.class);
        addTab(R.string.me, MeFragment.class);
    }

    private void addTab(int labelRes, Class<?> clz) {
        String tag = getString(labelRes);
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(tag), clz, null);
    }

    @Override
    public void initData() {
    }

    public FragmentTabHost getmTabHost() {
        return mTabHost;
    }

    @Override
    public String getCid() {
        return cid;
    }

    @Override
    public void setCid(String cid) {
        this.cid = cid;
    }

    /**
     * Privacy prompt, shown once until accepted (fCache "yszc"), or every time when always is
     * true. The link button opens the policy and leaves the prompt open.
     */
    public void yszc(boolean always) {
        if (!always && AppContext.getInstance().fCache.getAsString("yszc") != null) {
            return;
        }
        if (yszcDialog != null && yszcDialog.isShowing()) {
            return;
        }
        yszcDialog = DialogHelp.getConfirmDialog(this,
                "请您仔细阅读《用户政策与隐私协议》，同意后方可使用全部功能。",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppContext.getInstance().fCache.put("yszc", "1");
                    }
                })
                .setTitle("隐私政策")
                .setNeutralButton("查看协议", null)
                .setCancelable(false)
                .create();
        yszcDialog.show();
        // Set after show, so that this button does not dismiss the prompt.
        yszcDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = String.format(ApiHttpClient.API_URL, "Agreement/index/type/ysxy");
                WebBrowserActivity.openUrl(MainActivity.this, url);
            }
        });
    }
}
