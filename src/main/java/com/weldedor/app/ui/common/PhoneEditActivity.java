/*
 * Lets the user edit a list of phone numbers held as one semicolon-separated string, then either
 * posts it to a form action or hands it back to the caller. onCreate reads the string, form group,
 * action and save flag from the intent extras, and initData splits the string into the shared
 * phones list. The add button, each list row's edit and delete actions, and save all read or
 * change that list. save joins the non-empty entries with semicolons; when isSave is false, or
 * after the server reports a nonzero status, returnResult sends the joined value back with
 * RESULT_OK and closes.
 */
package com.weldedor.app.ui.common;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.FormGroup;
import com.weldedor.app.util.DialogHelp;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneEditActivity extends BaseActivity {

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.iv_save)
    private ImageView ivSave;
    @ViewInject(R.id.btn_add)
    private Button btnAdd;
    @ViewInject(R.id.listview)
    private ListView listView;

    /**
     * Defaults to posting to the server; a "save" extra of false makes save only return the result
     * to the caller.
     */
    private boolean isSave = true;
    private String groupJson;
    private FormGroup group;


    private String formAciton;
    /**
     * Working copy of the numbers, one per row; the adapter reads it directly, so every change
     * must be followed by notifyDataSetChanged.
     */
    private ArrayList<String> phones = new ArrayList<>();
    /**
     * Semicolon-joined numbers: the string received on entry, later rewritten by save to the value
     * that is posted and returned.
     */
    private String phone;
    private PhoneAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_edit);
        Bundle bundle = getIntent().getExtras();
        phone = bundle.getString("value");
        // Java's split drops trailing empty strings, so ";;;" splits into no entries and the list
        // starts empty.
        if (phone == null || phone.equals("")) {
            phone = ";;;";
        }
        groupJson = bundle.getString("formgroup");
        group = FormGroup.parse(groupJson);
        formAciton = bundle.getString("action");
        if (bundle.containsKey("save")) {
            isSave = bundle.getBoolean("save");
        }
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setTitle("编辑电话");
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ivSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelp.getTextFieldDialog(PhoneEditActivity.this, "电话号码", "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text dialog exposes its input through the static DialogHelp.etField,
                        // read when the positive button fires; a blank entry is still appended,
                        // and save skips it later.
                        String phone = DialogHelp.etField.getText().toString();
                        phones.add(phone);
                        adapter.notifyDataSetChanged();
                    }
                }).show();
            }
        });

        adapter = new PhoneAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void initData() {
        phones.clear();
        // For example "123;456" gives two rows, while "123;;456" keeps an empty middle row that
        // save later ignores.
        String[] phoneArr = phone.split(";");
        for (String phoneStr : phoneArr) {
            phones.add(phoneStr);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Binds each phones entry to a row whose text opens an edit dialog and whose icon deletes it;
     * every item id is 0.
     */
    class PhoneAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return phones.size();
        }

        @Override
        public Object getItem(int position) {
            return phones.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call rather than reusing convertView, so each row's
            // listeners capture the current position and value.
            convertView = LayoutInflater.from(PhoneEditActivity.this).inflate(R.layout.list_cell_phone_edit, null);
            TextView tvPhone = (TextView) convertView.findViewById(R.id.tv_phone);
            ImageView ivDel = (ImageView) convertView.findViewById(R.id.iv_del);
            final String phone = phones.get(position);
            tvPhone.setText(phone);
            tvPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelp.getTextFieldDialog(PhoneEditActivity.this, "电话号码", phone, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String newPhone = DialogHelp.etField.getText().toString();
                            // Overwrites the entry in place at the position captured when the row
                            // was built.
                            phones.set(position, newPhone);
                            notifyDataSetChanged();
                        }
                    }).show();
                }
            });

            ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing shifts later entries down one; the refresh rebuilds the rows so
                    // their captured positions match the list again.
                    phones.remove(position);
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }
    }



    /**
     * Example: phones ["123", "", "456"] builds ";123;456", and substring(1) drops the leading
     * separator to give "123;456". If every entry is empty the builder stays empty, so only a
     * toast is shown and nothing is saved or returned.
     */
    private void save() {
        StringBuilder builder = new StringBuilder();
        for (String phoneStr : phones) {
            if (!phoneStr.equals("")) {
                builder.append(";").append(phoneStr);
            }
        }
        String str = builder.toString();
        if (str.length() < 1) {
            Toast.makeText(this, "至少填写一个电话号码!", Toast.LENGTH_SHORT).show();
        } else {
            phone = builder.toString().substring(1);
            if (!isSave) {
                returnResult();
            } else {
                RequestParams params = new RequestParams();
                // The joined numbers are posted under the form group's name as the field key.
                params.put(group.name, phone);
                ApiHttpClient.post(formAciton, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        String json = new String(bytes);
                        try {
                            JSONObject jsonObject = new JSONObject(json);
                            int status = jsonObject.getInt("status");
                            // A status of 0 means failure; any other value counts as success and
                            // returns the result. A body that is not JSON or lacks "status" is
                            // reported as a failure.
                            if (status == 0) {
                                Toast.makeText(PhoneEditActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(PhoneEditActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
                                returnResult();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(PhoneEditActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        Toast.makeText(PhoneEditActivity.this, "保存失败!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Both "value" and "real_value" carry the same joined string, keyed by the group name under
     * "name".
     */
    private void returnResult() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("name", group.name);
        bundle.putString("value", phone);
        bundle.putString("real_value", phone);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }
}
