/*
 * A wrap-content popup that lists MyMenuItem rows from a list the caller passes in and sends the
 * tapped item to a listener. The list is kept by reference, so the caller can change it and then
 * call updateData to refresh. The constructor hides the right-hand spacer by default. hideSpace
 * can switch this later, and a tap on the root view dismisses the menu.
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

public class OverflowPopMenu extends PopupWindow{
    private ArrayList<MyMenuItem> items = new ArrayList<>();
    private OnMenuItemClickListener listener;
    private View view;
    private Context context;
    CommonMenuAdapter adapter;

    public OverflowPopMenu(Context cx,ArrayList<MyMenuItem> data) {
        super(cx);
        context = cx;
        // A reference to the caller's list, not a copy; the adapter and selectItem both read this
        // same list.
        items = data;
        view = LayoutInflater.from(cx).inflate(R.layout.popup_overflow_menu, null);
        setContentView(view);
        setOutsideTouchable(true);
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        hideSpace("right");
        initData();
    }

    /**
     * Only "left" hides the left spacer; any other value hides the right one. where must not be
     * null.
     */
    public void hideSpace(String where){
        View left = view.findViewById(R.id.left_space);
        View right = view.findViewById(R.id.right_space);
        if(where.equals("left")){
            left.setVisibility(View.GONE);
            right.setVisibility(View.VISIBLE);
        }else{
            left.setVisibility(View.VISIBLE);
            right.setVisibility(View.GONE);
        }
    }

    private void initData() {
        ListView listView = (ListView) view.findViewById(R.id.menu_list);
        adapter = new CommonMenuAdapter(context, items,R.layout.list_cell_overflow_menu_item);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(selectItem);
    }
    AdapterView.OnItemClickListener selectItem = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The listener must be set before a row is tapped, and the menu stays open after the
            // click.
            MyMenuItem item = items.get(position);
            listener.onOverflowMenuItemClick(item);
        }
    };

    public void setListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }
    public void updateData(){
        // Only refreshes the rows, so changes must go into the list given to the constructor.
        adapter.notifyDataSetChanged();
    }
    public interface OnMenuItemClickListener {
        public void onOverflowMenuItemClick(MyMenuItem item);
    }
}
