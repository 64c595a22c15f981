/*
 * Displays a swipeable set of photos passed in the starting intent and lets the user save the one
 * on screen to external storage. initData reads the photo array, the starting index and an
 * optional local flag, then sets up the ViewPager. The page change listener keeps currentItem in
 * step with the visible page and refreshes the "n / total" label and the save button. Pages are
 * filled by BitmapUtils, whose disk cache also supplies the file that saveImg copies.
 */
package com.weldedor.app.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.util.FileUtil;
import com.weldedor.app.widget.MyPhotoView;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

public class PhotoBrowserActivity extends BaseActivity {

    @ViewInject(R.id.iv_close) private ImageView ivClose;
    @ViewInject(R.id.iv_save) private ImageView ivSave;
    @ViewInject(R.id.view_pager) private ViewPager mViewPager;
    @ViewInject(R.id.indicator) private TextView tvIndicator;

    private String[] photos;
    /**
     * The index into photos of the page on screen; onPageSelected writes it, and saveImg and
     * updateIndicator read it.
     */
    private int currentItem = 0;
    /**
     * When true, instantiateItem loads each path as given instead of adding the host prefix.
     */
    private boolean local = false;
    private BitmapUtils bitmapUtils;

    String savePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_browser);
        bitmapUtils = new BitmapUtils(this);

        // Saved images go into this folder under the root that FileUtil returns; saveImg creates
        // the folder when it is missing.
        savePath = FileUtil.getSDRoot() + "/soulin123/Images/";
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from saveImg is caught here and reported with the same failure
                // toast as a false result.
                boolean rs = false;
                try {
                    rs = saveImg();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rs)
                    Toast.makeText(PhotoBrowserActivity.this, "图片已保存到!"+savePath, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(PhotoBrowserActivity.this, "图片保存失败!", Toast.LENGTH_SHORT).show();
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //保存图片
    private boolean saveImg() throws Exception {
        boolean rs = false;
        // Relative paths get the same host prefix that instantiateItem adds for non-local pages,
        // so the disk-cache lookup uses the URL the page was loaded from; /Uploads/a.jpg becomes
        // that host followed by /Uploads/a.jpg.
        String src = photos[currentItem];

        if (!src.startsWith("http://") && !src.startsWith("https://")) {
            src = "http://www.photos.example:8000" + src;
        }

        File cacheFile = bitmapUtils.getBitmapFileFromDiskCache(src);
        String filename = FileUtil.getFileName(src);
        // When external storage is not mounted, nothing is copied and the method returns false.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                File file = new File(savePath);
                if(!file.exists())
                    file.mkdirs();
                String saveFile = savePath + filename;
                FileUtil.copy(cacheFile.getAbsolutePath(),saveFile);
                rs = true;
        }
        return rs;
    }

    @Override
    public void initData() {
        // The intent must carry a photos array and a current index; local is optional and stays
        // false when absent.
        Bundle bundle = getIntent().getExtras();
        photos = bundle.getStringArray("photos");
        currentItem = bundle.getInt("current");
        if (bundle.containsKey("local")) {
            local = bundle.getBoolean("local");
        }

        // photos and currentItem must be set before updateIndicator reads them. The listener is
        // added after setCurrentItem, so the first label comes from this direct call and not from
        // onPageSelected.
        updateIndicator();
        mViewPager.setAdapter(new PhotoPagerAdapter(photos));
        mViewPager.setCurrentItem(currentItem);
        mViewPager.addOnPageChangeListener(pageChangeListener);
    }

    private void updateIndicator() {
        // currentItem is zero-based, so the third of five photos reads "3 / 5". The save button
        // shows only for paths starting with /Uploads/.
        String indicatorText = String.valueOf(currentItem + 1) + " / " + String.valueOf(photos.length);
        tvIndicator.setText(indicatorText);
        if (photos[currentItem].startsWith("/Uploads/"))
            ivSave.setVisibility(View.VISIBLE);
        else
            ivSave.setVisibility(View.GONE);
    }

    class PhotoPagerAdapter extends PagerAdapter {

        private String[] photos;

        public PhotoPagerAdapter(String[] photos) {
            super();
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.length;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each page gets a new view that is added to the container and returned as the page
            // key. That is why isViewFromObject compares by identity and destroyItem can remove
            // the key as a View.
            final MyPhotoView myPhotoView = new MyPhotoView(PhotoBrowserActivity.this);
            PhotoView photoView = myPhotoView.getPhotoView();
            String src = photos[position];
            if (!local && !src.startsWith("http://") && !src.startsWith("https://")) {
                src = "http://www.photos.example:8000" + src;
            }

            bitmapUtils.display(photoView, src, new DefaultBitmapLoadCallBack<PhotoView>() {

                @Override
                public void onLoadCompleted(PhotoView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
                    super.onLoadCompleted(container, uri, bitmap, config, from);
                    // MyPhotoView is told that loading finished only from this success callback.
                    myPhotoView.loadFinished();
                }
            });
            container.addView(myPhotoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return myPhotoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            currentItem = position;
            updateIndicator();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


}
