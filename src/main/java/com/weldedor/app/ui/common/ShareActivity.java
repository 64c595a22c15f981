/*
 * Shows a full-screen grid of five share targets over a transparent window and passes the chosen
 * target's id back to the caller as an activity result. onCreate builds the item list and adapter
 * and sizes the window, then initView injects the views and wires the clicks. Tapping a cell
 * returns its id under "platform" with RESULT_OK. Tapping the blank area only finishes, so the
 * caller gets the default canceled result.
 */
package com.weldedor.app.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.adapter.CommonMenuAdapter;
import com.weldedor.app.common.MyMenuItem;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity {

    @ViewInject(R.id.gridview)
    private GridView gridView;
    @ViewInject(R.id.blank_view)
    private View blank;

    private CommonMenuAdapter adapter;
    private List<MyMenuItem> menuItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        menuItems = new ArrayList<MyMenuItem>();
        // Ids do not follow grid order: the first cell carries id 3 and the third cell id 1, so
        // callers must act on the returned id, not the tapped position.
        menuItems.add(new MyMenuItem(3, "微信好友", null, R.drawable.share_wechat, false));
        menuItems.add(new MyMenuItem(4, "微信朋友圈", null, R.drawable.share_moment, false));
        menuItems.add(new MyMenuItem(1, "QQ好友", null, R.drawable.share_qq, false));
        menuItems.add(new MyMenuItem(2, "QQ空间", null, R.drawable.share_qzone, false));
        menuItems.add(new MyMenuItem(5, "微博", null, R.drawable.share_weibo, false));
        adapter = new CommonMenuAdapter(this, menuItems, R.layout.grid_cell_common_menu);

        // A zero color is fully transparent. Filling the whole screen lets the blank view catch
        // taps outside the grid.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        initView();
    }

    private void initView() {
        // Injection must run after setContentView and before gridView and blank are used, or both
        // fields are still null.
        ViewUtils.inject(this);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MyMenuItem menuItem = (MyMenuItem) parent.getAdapter().getItem(position);
                int menuId = menuItem.id;
                // Tapping the second cell sends id 4 back, not its position 1.
                returnResult(menuId);
            }
        });
        blank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void returnResult(int menuId) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // The caller reads the id under "platform". Finishing right after setResult delivers it.
        bundle.putInt("platform", menuId);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        this.finish();
    }
}
