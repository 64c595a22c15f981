/*
 * A full-screen transparent popup that shows MyMenuItem rows through CommonMenuAdapter and passes
 * the tapped item to a listener. The constructor builds the adapter over an empty list, and
 * setItems later swaps in the real list and refreshes. Taps on the root view outside the list
 * dismiss it.
 */
package com.weldedor.app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.weldedor.app.R;
import com.weldedor.app.adapter.CommonMenuAdapter;
import com.weldedor.app.common.MyMenuItem;

import java.util.ArrayList;

public class MyContextPopMenu extends PopupWindow{
    private ArrayList<MyMenuItem> items = new ArrayList<>();
    private OnMenuItemClickListener listener;
    private View view;
    private Context context;
    private CommonMenuAdapter adapter;

    public MyContextPopMenu(Context cx) {
        super(cx);
        context = cx;
        view = LayoutInflater.from(cx).inflate(R.layout.popup_context_menu, null);
        setContentView(view);
        setOutsideTouchable(true);
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // A full-screen height lets the transparent root catch taps anywhere outside the list.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Must run after the view is inflated, since it looks up the list inside it.
        initData();
    }
    public void setItems(ArrayList<MyMenuItem> data){
        // The field and the adapter point at the same list, so the index lookup in selectItem
        // matches the rows shown.
        items = data;
        adapter.setMenuItems(items);
        adapter.notifyDataSetChanged();
    }
    private void initData() {
        ListView listView = (ListView) view.findViewById(R.id.menu_list);
        adapter = new CommonMenuAdapter(context, items,R.layout.list_cell_context_menu_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(selectItem);
    }
    AdapterView.OnItemClickListener selectItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The listener must be set before a row is tapped, and the menu stays open after the
            // click.
            MyMenuItem item = items.get(position);
            listener.onContextMenuItemClick(item);
        }
    };

    public void setListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnMenuItemClickListener {
        public void onContextMenuItemClick(MyMenuItem item);
    }
}
