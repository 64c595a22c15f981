/*
 * Runs the video tab: a toolbar with a category picker, a search field and two buttons that swap
 * the child fragment shown in the fragment_box container. Categories come from the cached JSON
 * array cache_video_category and are kept in cates (name to id) and titles (names in cache order).
 * Both are filled in initView and read later by the back-key handler and the category menu.
 * showVideoFragment puts the list fragment back with a new cid argument, while showFragment swaps
 * in the magician or other fragment and sets showingOtherFragment. Search results and QR scans
 * come back through onActivityResult.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.base.BaseFragment;
import com.weldedor.app.base.VideoListHolder;
import com.weldedor.app.common.MyMenuItem;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.store.SearchActivity;
import com.weldedor.app.util.QrcodeHandler;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.widget.OverflowPopMenu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainVideoFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener {

    @ViewInject(R.id.logo_box)
    private ImageView logo;
    @ViewInject(R.id.fragment_box)
    private View fBox;
    @ViewInject(R.id.layout_cate_box)
    private View layoutCateBox;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.tv_dashi)
    private TextView tvDashi;
    @ViewInject(R.id.tv_other)
    private TextView tvOther;
    @ViewInject(R.id.tv_cate)
    private TextView tvCate;
    @ViewInject(R.id.tv_keyword)
    private TextView tvKeyword;
    @ViewInject(R.id.tv_title)
    private TextView tvTitle;

    private OverflowPopMenu overflowPopMenu;
    private OverflowPopMenu cateMenu;

    /**
     * Request code that onActivityResult matches to send the search screen's keyword to search().
     */
    private final int REQUEST_CODE_SEARCH = 1;

    /**
     * holder and activity are the same host context cast to two types in onAttach.
     */
    BaseActivity activity;
    VideoListHolder holder;
    private VideoListFragment videoListFragment;
    private MagicianFragment magicianFragment;
    private OtherFragment otherFragment;
    private List<String> titles;

    /**
     * True while the magician or other fragment fills the container; the back-key listener only
     * consumes the key in that state.
     */
    private boolean showingOtherFragment=false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both casts require the host to implement VideoListHolder and extend BaseActivity;
        // otherwise attaching fails with a ClassCastException.
        holder = (VideoListHolder) context;
        activity = (BaseActivity) context;
        // The three children are created once per attach and reused by every later replace, so
        // category switches keep the same list fragment instance.
        videoListFragment = new VideoListFragment();
        magicianFragment = new MagicianFragment();
        otherFragment = new OtherFragment();

        magicianFragment.setShowToolbar(false);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_video, container,
                false);
        initView(view);
        return view;
    }

    @Override
    public void initView(View view) {
        // Injection fills the @ViewInject fields from this view, so it must run before any
        // listener below is set.
        ViewUtils.inject(this, view);
        titles = new ArrayList<>();
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        mToolbar.inflateMenu(R.menu.menu_fragment_home);

        // The container has to be focusable, in touch mode too, before it can receive key events;
        // without this the back-key listener never fires.
        fBox.setFocusable(true);
        fBox.setFocusableInTouchMode(true);
        fBox.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                boolean handled=false;
                // Only the down event of the back key is considered; returning false otherwise
                // lets the host handle the key as usual, for example when the video list is
                // already shown.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i==KeyEvent.KEYCODE_BACK){
                    if(showingOtherFragment){
                        String title = titles.get(0);
                        // Back always returns to the first category in cache order, not to the
                        // category shown before.
                        showVideoFragment(cates.get(title));
                        handled=true;
                    }
                }
                return handled;
            }
        });

        tvKeyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(),SearchActivity.class);
                // Opens search with an empty keyword and is_return set; the result comes back
                // under REQUEST_CODE_SEARCH.
                intent.putExtra("keyword", "");
                intent.putExtra("is_return", true);
                startActivityForResult(intent, REQUEST_CODE_SEARCH);
            }
        });
        // The rest of initView relies on this cached array holding at least one category, since
        // titles.get(0) is read without a check.
        JSONArray jaVCates = AppContext.getInstance().fCache.getAsJSONArray("cache_video_category");

        // cates is cleared because initView runs again whenever the view is recreated; being a
        // LinkedHashMap it keeps cache order for the menu. A repeated name overwrites the earlier
        // id but is still appended to titles.
        cates.clear();
        for(int i=0;i<jaVCates.length();i++) {
            try {
                JSONObject joVCate = jaVCates.getJSONObject(i);
                String name = joVCate.getString("name");
                String id = joVCate.getString("id");
                cates.put(name, id);
                titles.add(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String title = titles.get(0);
        // A category id supplied by the host wins; when it is null the first cached category is
        // shown.
        showVideoFragment(holder.getCid() != null ? holder.getCid() : cates.get(title));
        tvCate.setText("魔术分类");
        initCateMenu();
        initOverflowMenu();

        tvCate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cateMenu.showAsDropDown(layoutCateBox);
            }
        });

        tvDashi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(magicianFragment);
            }
        });

        tvOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(otherFragment);
            }
        });
    }
    /**
     * Serves the magician and other buttons; the flag is set at once, so the next back key returns
     * to the video list.
     */
    private void showFragment(Fragment fragment) {
        android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_box, fragment);
        ft.commit();
        showingOtherFragment = true;
    }

    /**
     * Category name to id string, filled by initView and read by the back handler and
     * initCateMenu.
     */
    private LinkedHashMap<String, String> cates = new LinkedHashMap<>();
    private void initCateMenu() {
        ArrayList<MyMenuItem> items = new ArrayList<>();
        for (Map.Entry<String, String> entry : cates.entrySet()) {
            // Each id must parse as a decimal int or Integer.valueOf throws; the click listener
            // turns it back into text, e.g. "12" becomes 12 and then cid "12".
            int id = Integer.valueOf(entry.getValue());
            String name = entry.getKey();
            MyMenuItem item = new MyMenuItem(id, name, null, 0, false);
            items.add(item);
        }
        cateMenu = new OverflowPopMenu(getActivity(), items);
        cateMenu.hideSpace("left");
        cateMenu.setListener(new OverflowPopMenu.OnMenuItemClickListener() {
            @Override
            public void onOverflowMenuItemClick(MyMenuItem item) {
                String cid = String.valueOf(item.id);
                showVideoFragment(cid);
                cateMenu.dismiss();
            }
        });
    }
    /**
     * Updates the arguments of the existing list instance through updateArgs instead of creating a
     * new fragment, then puts it back in the container and clears the back-key flag.
     */
    private void showVideoFragment(String cid) {
        Bundle bundle = new Bundle();
        bundle.putString("cid",cid);
        videoListFragment.updateArgs(bundle);
        android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_box, videoListFragment);
        ft.commit();
        showingOtherFragment=false;
    }


    private void initOverflowMenu() {
        ArrayList<MyMenuItem> items = new ArrayList<>();
        overflowPopMenu = new OverflowPopMenu(getActivity(), items);
        overflowPopMenu.setListener(onOverflowMenuItemClick);
    }

    /**
     * An item carrying a class opens that activity; the menu is dismissed in either case.
     */
    private OverflowPopMenu.OnMenuItemClickListener onOverflowMenuItemClick = new OverflowPopMenu.OnMenuItemClickListener() {
        @Override
        public void onOverflowMenuItemClick(MyMenuItem item) {
            if (item.clz != null) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), item.clz);
                startActivity(intent);
            } else {
                int id = item.id;
            }
            overflowPopMenu.dismiss();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results and results without data are ignored for both request codes.
        if (intent == null || resultCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case REQUEST_CODE_SEARCH:
                String keyword = intent.getStringExtra("keyword");
                // A keyword of one or more characters switches to the store tab; an empty one is
                // dropped.
                if (keyword.length() >= 1) {
                    search(keyword);
                }
                break;
            // Scan results carry the scanned text in SCAN_RESULT, which QrcodeHandler parses.
            case UIHelper.REQUEST_CODE_QRCODE_SCAN:
                String result = intent.getStringExtra("SCAN_RESULT");
                QrcodeHandler qrcodeHandler = new QrcodeHandler(getActivity());
                qrcodeHandler.parse(result);
                break;
        }
    }

    /**
     * Requires the host to be MainActivity: the keyword goes into its storeKeyword field, then tab
     * index 1 is selected and the tab host is notified with the store string.
     */
    public void search(String keyword) {
        MainActivity activity = (MainActivity) getActivity();
        activity.storeKeyword = keyword;
        activity.getmTabHost().setCurrentTab(1);
        activity.getmTabHost().onTabChanged(getString(R.string.store));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
