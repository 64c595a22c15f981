/*
 * Shows a list of picture paths in a full-screen pager so the user can browse them, delete some,
 * and return the rest. onCreate needs a non-empty "pics" extra and reads a starting index. The
 * pager adapter holds the same list object as the activity, so removing from pics also changes
 * what the pager shows. curIndex follows the selected page through the page-change listener and
 * drives the toolbar's "n / total" title. The back arrow, any key press, and deleting the last
 * picture all return the remaining list with RESULT_OK.
 */
package com.weldedor.app.ui.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.widget.MyPhotoView;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

public class PicManagerActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.view_pager)
    private ViewPager mViewPager;

    /**
     * Replaced by the "pics" extra in onCreate; the pager adapter later shares this same list.
     */
    private ArrayList<String> pics = new ArrayList<>();
    /**
     * Zero-based index of the page on screen; it is both the deletion target and the title's
     * position.
     */
    private int curIndex;
    private BitmapUtils bitmapUtils;
    private PicPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_manager);
        Bundle bundle = getIntent().getExtras();
        pics = bundle.getStringArrayList("pics");
        curIndex = bundle.getInt("index", 0);
        // With no pictures there is nothing to page through, so the activity closes before any
        // view is set up.
        if (pics == null || pics.size() < 1) {
            Log.w("error", "参数错误");
            finish();
            return;
        }
        bitmapUtils = new BitmapUtils(this);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        // Must run after injection because it writes the toolbar title.
        updateIndicator();
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });

        mToolbar.inflateMenu(R.menu.menu_pic_manager);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_del:
                        delItem();
                        break;
                }
                return true;
            }
        });
    }


    @Override
    public void initData() {
        adapter = new PicPagerAdapter(pics);
        mViewPager.setAdapter(adapter);
        // The starting page is set before the listener is added, so this jump does not pass
        // through onPageSelected; curIndex already holds the value from the extras.
        mViewPager.setCurrentItem(curIndex);
        mViewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Removes the picture on screen from the shared list. If none are left the list is returned at
     * once; otherwise the pager is refreshed, moved to the page before, and the title is
     * recomputed.
     */
    private void delItem() {
        pics.remove(curIndex);
        if (pics.size() == 0) {
            returnResult();
        } else {
            adapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(curIndex-1);
            updateIndicator();
        }
    }

    private void updateIndicator() {
        // For example, curIndex 0 with 5 pictures gives "1 / 5".
        String indicatorText = String.valueOf(curIndex + 1) + " / " + String.valueOf(pics.size());
        mToolbar.setTitle(indicatorText);
    }

    /**
     * Keeps curIndex and the title in step with swipes.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            curIndex = i;
            updateIndicator();
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };


    private void returnResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("pics", pics);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Every key, not only Back, returns the list and finishes, and returning true consumes the
     * event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        returnResult();
        return true;
    }


    /**
     * Builds one zoomable MyPhotoView per page from the path or address at that position.
     */
    class PicPagerAdapter extends PagerAdapter {
        private ArrayList<String> pics;

        public PicPagerAdapter(ArrayList<String> pics) {
            this.pics = pics;
        }

        @Override
        public int getCount() {
            return pics.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            final MyPhotoView myPhotoView = new MyPhotoView(PicManagerActivity.this);

            PhotoView photoView = myPhotoView.getPhotoView();
            String src = pics.get(position);
            // Paths starting with "/Uploads/" are relative to the server, so the server's base
            // address is prefixed; any other value goes to BitmapUtils unchanged.
            if (src.startsWith("/Uploads/")) {
                src = "http://www.app-server.example:8000" + src;
            }
            bitmapUtils.display(photoView, src, new DefaultBitmapLoadCallBack<PhotoView>() {
                @Override
                public void onLoadCompleted(PhotoView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
                    // After the default callback sets the bitmap, the wrapper is told the load has
                    // finished.
                    super.onLoadCompleted(container, uri, bitmap, config, from);
                    myPhotoView.loadFinished();
                }
            });

            // Now just add PhotoView to ViewPager and return it
            container.addView(myPhotoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return myPhotoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added to the container.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages are rebuilt after a deletion, so none shows a removed picture.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == o;
        }
    }


}
