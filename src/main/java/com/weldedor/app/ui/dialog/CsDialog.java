/*
 * Lists customer-service contacts parsed from a JSON array and opens a chat with the one tapped.
 * The constructor sets the layout and builds the list and adapter, so setDatas can fill the shared
 * datas list before or after the dialog is shown. The adapter reads that same list for every row.
 */
package com.weldedor.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;
import com.weldedor.app.util.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CsDialog extends Dialog {
    private Context context;
    private BitmapUtils bitmapUtils;
    /**
     * Each entry maps avatar, nickname and member_id to strings, as filled by setDatas.
     */
    private ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
    private CsAdapter adapter;

    public CsDialog(Context context) {
        super(context, R.style.ProcessDialog);
        this.context = context;
        setContentView(R.layout.dialog_custom_service);
        this.setTitle("选择客服");
        this.setCancelable(true);
        bitmapUtils = new BitmapUtils(context);

        initView();
    }

    private void initView() {
        ListView listView = (ListView) findViewById(R.id.listview);
        adapter = new CsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> data = (HashMap<String, String>) parent.getAdapter().getItem(position);
                //打开聊天界面
                String uid = data.get("member_id");
                String nickname = data.get("nickname");
                UIHelper.chatTo(context, uid, nickname);
                dismiss();
            }
        });
    }

    public void setDatas(String json) {
        // The old rows are dropped first, so each call replaces the list rather than adding to it.
        datas.clear();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i=0;i<arr.length();i++) {
                JSONObject object = arr.getJSONObject(i);
                HashMap<String,String> data = new HashMap<>();
                data.put("avatar", object.getString("avatar"));
                data.put("nickname", object.getString("nickname"));
                data.put("member_id", object.getString("member_id"));
                datas.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    class CsAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated every time; convertView is not reused.
            View view = LayoutInflater.from(context).inflate(R.layout.list_cell_group_contact, null);
            ImageView ivAvatar = (ImageView) view.findViewById(R.id.avatar);
            TextView tvNickname = (TextView) view.findViewById(R.id.nickname);
            HashMap<String,String> data = datas.get(position);
            String avatar = data.get("avatar");
            // Avatar paths without an http or https scheme get a fixed server address prefixed
            // before loading.
            if (!avatar.startsWith("http://") && !avatar.startsWith("https://")) avatar = "http://www.shop.example:8000" + avatar;
            String nickname = data.get("nickname");
            tvNickname.setText(nickname);
            bitmapUtils.display(ivAvatar, avatar);
            return view;
        }
    }
}
