/*
 * Hosts one video fragment chosen from the intent. It keeps a cid string that the fragment can
 * read or set through the VideoListHolder methods. With type "all" it shows MainVideoFragment,
 * takes cid from the intent and hides the toolbar. Any other type, or none, shows
 * VideoListFragment with an optional "magician" argument.
 */
package com.weldedor.app.ui.store;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.base.VideoListHolder;
import com.weldedor.app.fragment.MainVideoFragment;
import com.weldedor.app.fragment.VideoListFragment;

public class VideoListActivity extends BaseActivity implements VideoListHolder {
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    /**
     * Set from the intent only on the "all" path. Otherwise it stays null until setCid is called.
     */
    private String cid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_with_fragment);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("魔术视频");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        String type = getIntent().getStringExtra("type");
        Fragment fragment;
        // Checking for null first sends a missing extra to the else branch.
        if (type != null && type.equals("all")) {

            fragment = new MainVideoFragment();
            cid = getIntent().getStringExtra("cid");
            hideToolBar();
        } else {
            fragment = new VideoListFragment();
            String magician = getIntent().getStringExtra("magician");
            // An empty bundle is still attached, so the fragment's arguments are non-null even
            // without a magician.
            Bundle bundle = new Bundle();
            if (magician != null) {
                bundle.putString("magician", magician);
            }
            fragment.setArguments(bundle);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes any fragment already in fragment_box, so the container holds only this
        // one.
        ft.replace(R.id.fragment_box, fragment);
        ft.commit();
    }

    @Override
    public void initData() {

    }

    public void hideToolBar() {
        mToolbar.setVisibility(View.GONE);
    }

    @Override
    public void setCid(String cid) {
        this.cid = cid;
    }

    @Override
    public String getCid() {
        return this.cid;
    }
}
