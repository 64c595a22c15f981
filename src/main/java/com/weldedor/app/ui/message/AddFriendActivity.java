/*
 * Builds the entry screen for adding friends and sends the user on to the matching flow. The
 * screen is only set up for a logged-in user: onCreate closes the activity before any view wiring
 * when checkLogin fails. It shows the user's own phone number and uses the search field as a
 * button that opens AddSearchActivity. A two-row option list is built from OptOption entries and
 * shown through OptAdapter. The scan row is started for a result, and onActivityResult passes the
 * scanned text to QrcodeHandler; the other row opens its target class directly.
 */
package com.weldedor.app.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.util.QrcodeHandler;
import com.weldedor.app.util.UIHelper;
import com.weldedor.app.zxing.CaptureActivity;

import java.util.ArrayList;

/**
 * The screen's views are bound from the annotated fields by ViewUtils.inject in initView.
 */
public class AddFriendActivity extends BaseActivity {
    @ViewInject(R.id.layout)
    private View layout;
    @ViewInject(R.id.et_search)
    private EditText etSearch;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.my_account)
    private TextView myAccount;
    @ViewInject(R.id.opt_list)
    private ListView optList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friend);
        // initView and initData are skipped when the login check fails, so the injected views and
        // the login user's phone are only read for a logged-in user.
        if (!checkLogin()) {
            finish();
        } else {
            initView();
            initData();
        }
    }

    @Override
    public void initView() {
        // Must run before any annotated field is used, because it fills them from the layout set
        // in onCreate.
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("添加朋友");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddFriendActivity.this.finish();
            }
        });

        // getLoginUser is read here without a null check, which relies on the login check in
        // onCreate having passed.
        String phone = AppContext.getInstance().getLoginUser().phone;
        myAccount.setText("我的账户: " + phone);

        // The search box reacts to a click rather than to typing, and the actual keyword entry
        // happens in AddSearchActivity.
        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AddFriendActivity.this, AddSearchActivity.class);
                startActivity(intent);
            }
        });
    }


    @Override
    public void initData() {
        // Row order here is the display order, so position 0 is scan and position 1 is phone
        // contacts.
        ArrayList<OptOption> options = new ArrayList<>();
        options.add(new OptOption(R.drawable.scan1, "扫一扫", "扫描二维码名片", CaptureActivity.class));
        options.add(new OptOption(R.drawable.add_phone_contact, "手机联系人", "添加或邀请通讯录中的朋友", AddPhoneContactActivity.class));
        OptAdapter adapter = new OptAdapter(options);
        optList.setAdapter(adapter);
        optList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OptOption option = (OptOption) parent.getAdapter().getItem(position);
                // Compares the class object itself to pick the scan row, because that row must be
                // started for a result so the scanned text comes back to onActivityResult.
                if (option.clz == CaptureActivity.class) {
                    UIHelper.callCapture(AddFriendActivity.this, "UTF-8", UIHelper.REQUEST_CODE_QRCODE_SCAN);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(AddFriendActivity.this, option.clz);

                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled scan or one without data returns before reading any extra.
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        String result = "";
        switch (requestCode) {
            // Only the scan request code is handled, and any other request code leaves result
            // unused.
            case UIHelper.REQUEST_CODE_QRCODE_SCAN:
                result = intent.getStringExtra("SCAN_RESULT");
                QrcodeHandler handler = new QrcodeHandler(this);
                handler.parse(result);
                break;
        }
    }


    /**
     * Adapter over the fixed option list; getItem returns the OptOption that the click listener
     * casts back.
     */
    private class OptAdapter extends BaseAdapter {
        private LayoutInflater listContainer;
        private ArrayList<OptOption> options;

        public OptAdapter(ArrayList<OptOption> options) {
            this.options = options;
            this.listContainer = LayoutInflater.from(AddFriendActivity.this);
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            // A new row is inflated only when there is no recycled view, and the Holder stored in
            // the tag lets later rows skip the findViewById lookups.
            if (convertView == null) {
                convertView = listContainer.inflate(R.layout.list_cell_add_phone_contact, null);
                holder = new Holder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Text and icon are set on every call, so a recycled row never keeps the values of the
            // option it showed before.
            OptOption option = options.get(position);
            holder.name.setText(option.name);
            holder.icon.setImageResource(option.icon);
            holder.description.setText(option.description);
            return convertView;
        }

        class Holder {
            public TextView name;
            public ImageView icon;
            public TextView description;
        }
    }


    /**
     * One row of the option list: icon resource, title, subtitle and the activity class that a tap
     * on the row opens.
     */
    private class OptOption {
        public String name;
        public String description;
        public int icon;
        public Class clz;

        public OptOption(int icon, String name, String description, Class cls) {
            this.icon = icon;
            this.name = name;
            this.description = description;
            this.clz = cls;
        }
    }

}
