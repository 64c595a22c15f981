/*
 * A popup list of suggestions where each row is a map. The "name" entry is shown, and the "value"
 * entry goes to the callback when the row is tapped. setDatas copies the new entries into the one
 * list the SimpleAdapter was built on and then notifies it. Taps on the root view dismiss the
 * popup.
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
import android.widget.SimpleAdapter;

import com.weldedor.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SuggestList extends PopupWindow {
    private Context context;
    private View view;
    private ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
    ListView listView;
    SimpleAdapter adapter;
    private Callback callback;

    public SuggestList(Context cx) {
        super(cx);
        context = cx;
        view = LayoutInflater.from(cx).inflate(R.layout.popup_suggest, null);
        setContentView(view);
        setOutsideTouchable(true);
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 0xffffff has alpha 0, so this background is fully transparent despite the white colour
        // bits.
        setBackgroundDrawable(new ColorDrawable(0xffffff));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        listView = (ListView) view.findViewById(R.id.listview);
        // Maps each row's "name" entry to the tv_name text view.
        adapter = new SimpleAdapter(cx, datas, R.layout.list_cell_common_text, new String[]{"name"}, new int[]{R.id.tv_name});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup closes before the callback runs. With no callback set, a tap only
                // closes it.
                dismiss();
                if(callback!=null) {
                    // Reads the map back from the adapter, so value is null if that map has no
                    // "value" key.
                    String value = ((HashMap<String, String>) parent.getAdapter().getItem(position)).get("value");
                    callback.selectItem(value);
                }
            }
        });
    }
    public void setDatas(ArrayList<HashMap<String, String>> ds){
        // Clearing and refilling keeps the same list instance the adapter holds; assigning a new
        // list to the field would leave the adapter showing the old one.
        datas.clear();
        datas.addAll(ds);
        adapter.notifyDataSetChanged();
    }
    public void setCallback(Callback cb){
        callback = cb;
    }

    public interface Callback{
        public void selectItem(String value);
    }
}
