/*
 * Shows a list of phone numbers from a semicolon-separated string and opens the system dialer for
 * the one tapped. The constructor builds the list and adapter. setDatas refills the shared datas
 * list and notifies the adapter, and each row reads its number from that list.
 */
package com.weldedor.app.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.weldedor.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PhoneListDialog extends Dialog {
    private Context context;
    private BitmapUtils bitmapUtils;
    private ArrayList<HashMap<String, String>> datas = new ArrayList<HashMap<String, String>>();
    private PhoneAdapter adapter;

    public PhoneListDialog(Context context) {
        super(context, R.style.ProcessDialog);
        this.context = context;
        setContentView(R.layout.dialog_custom_phone);
        this.setTitle("联系电话");
        this.setCancelable(true);
        bitmapUtils = new BitmapUtils(context);

        initView();
    }

    private void initView() {
        ListView listView = (ListView) findViewById(R.id.listview);
        adapter = new PhoneAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String, String> data = (HashMap<String, String>) parent.getAdapter().getItem(position);
                //打开拨号界面
                String phone = data.get("phone");
                try {
                    // ACTION_DIAL only fills in the dialer; the user still has to place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                    // NEW_TASK lets the dialer start even when context is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, "无法打开拨号界面", Toast.LENGTH_SHORT).show();
                }
                dismiss();
            }
        });
    }

    /**
     * For example, "123;456" gives two rows and "123;;456" gives three, with an empty middle one.
     * Trailing separators add nothing, and an empty string gives one empty row.
     */
    public void setDatas(String strPhone) {
        datas.clear();
        String[] phones = strPhone.split(";");
        for (String phone : phones) {
            HashMap<String, String> data = new HashMap<>();
            data.put("phone", phone);
            datas.add(data);
        }
        adapter.notifyDataSetChanged();
    }

    class PhoneAdapter extends BaseAdapter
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
            // Every row reports id 0; the click handler uses position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated fresh and shows only the number.
            View view = LayoutInflater.from(context).inflate(R.layout.list_cell_phone, null);
            TextView tvPhone = (TextView) view.findViewById(R.id.tv_phone);
            String phone = datas.get(position).get("phone");
            tvPhone.setText(phone);
            return view;
        }
    }
}
