/*
 * Lets the user pick a store from two StoreSelectFragment pages and return it to the caller.
 * initView builds the tab cursor and both fragments, with type arguments 0 and 1, and backs a
 * ViewPager with them. Tapping a tab label or swiping moves the cursor under the current page.
 * When a fragment reports a store through selectStore, a confirm dialog asks first. On confirm,
 * the store's source JSON is returned under the store extra with RESULT_OK and the activity
 * finishes.
 */
package com.weldedor.app.ui.message;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.base.BaseListFragment;
import com.weldedor.app.fragment.StoreSelectFragment;
import com.weldedor.app.model.Store;
import com.weldedor.app.util.DialogHelp;
import com.weldedor.app.util.TDevice;

import java.util.ArrayList;
import java.util.List;

public class StoreGetterActivity extends BaseActivity implements StoreSelectFragment.Callback {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.viewpager)
    private ViewPager viewPager;
    @ViewInject(R.id.tab_cursor)
    private View tabCursor;

    private PagerAdapter pagerAdapter;
    /**
     * Tab cursor width in pixels, one third of the screen width; it is also the step its left
     * margin moves per page.
     */
    private float cursorW;
    private List<BaseListFragment> fragmentList;
    /**
     * Set only when the confirm dialog is accepted; returnResult does nothing while it is null.
     */
    private Store selectedStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_getter);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("选择商户");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // initTab runs before the page listener is attached, because onPageSelected computes
        // margins from cursorW.
        initTab();
        fragmentList = new ArrayList<>();
        addFragment("0");
        addFragment("1");
        // Pages come straight from fragmentList, so its order fixes which page each tab index
        // selects: index 0 is type 0 and index 1 is type 1.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragmentList.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);

            }
        };
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    @Override
    public void initData() {

    }

    private void initTab() {
        cursorW = TDevice.getScreenWidth() / 3f;
        // The cursor is 4 pixels high; on a 1080-pixel-wide screen, cursorW is 360.
        LinearLayout.LayoutParams sp_params = new LinearLayout.LayoutParams((int) cursorW, 4);
        tabCursor.setLayoutParams(sp_params);
        TextView t1 = (TextView) findViewById(R.id.text1);
        TextView t2 = (TextView) findViewById(R.id.text2);
        t1.setOnClickListener(new TabOnClickListener(0));
        t2.setOnClickListener(new TabOnClickListener(1));
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            int one = (int) cursorW;
            // Copies the current params so the width set in initTab is kept, then shifts the
            // cursor: page 1 on a 1080-pixel screen gets a left margin of 360.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tabCursor.getLayoutParams());
            lp.setMargins(one * position, 0, 0, 0);
            tabCursor.setLayoutParams(lp);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void addFragment(String type) {
        BaseListFragment<Store> fragment = new StoreSelectFragment();
        Bundle bundle=new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        fragmentList.add(fragment);
    }


    /**
     * Each listener holds its tab label's page index and switches the pager to it, which triggers
     * onPageSelected to move the cursor.
     */
    public class TabOnClickListener implements View.OnClickListener {

        private int index = 0;

        public TabOnClickListener(int position) {
            index = position;
        }

        @Override
        public void onClick(View v) {
            viewPager.setCurrentItem(index);
        }
    }

    private void returnResult() {
        if(selectedStore != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("store", selectedStore.srcJson);
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void selectStore(final Store store) {
        // Only the confirm button has a handler, so the store is recorded and returned only after
        // the user confirms.
        String msg = "是否发送 " + store.name + " ?";
        DialogHelp.getConfirmDialog(this, msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedStore = store;
                returnResult();
            }
        }).show();
    }
}
