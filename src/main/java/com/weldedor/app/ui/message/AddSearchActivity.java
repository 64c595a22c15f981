/*
 * Looks up a member by keyword and opens the matching user's profile. The keyword comes from the
 * text field, and either the search button or the Enter key triggers search. search posts the
 * keyword with type "member" to "Contact/search" and uses the inProcess flag to allow only one
 * request at a time. On a member hit, the single returned Contact is opened in UserInfoActivity.
 * Tapping a list item opens ServiceInfoActivity instead, and both screens receive the contact id
 * under "id".
 */
package com.weldedor.app.ui.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.Contact;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSearchActivity extends BaseActivity {
    @ViewInject(R.id.et_keyword)
    private EditText etKeyword;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.btn_search)
    private Button btnSearch;
    @ViewInject(R.id.listview)
    private ListView listView;
    /**
     * Holds the contacts that fillData parses, and is cleared on each fill.
     */
    private ArrayList<Contact> contacts = new ArrayList<>();
    /**
     * Set when a request starts and cleared in onFinish, so a second search() call while a request
     * is in flight returns without posting.
     */
    private boolean inProcess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_search);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddSearchActivity.this.finish();
            }
        });

        etKeyword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // onKey fires for both key down and key up, so Enter can call search twice; the
                // inProcess guard keeps the second call from posting again. Returning true
                // consumes Enter so the field does not take a newline.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    search();
                    return true;
                }
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = (Contact) parent.getAdapter().getItem(position);
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("id", contact.contactId);
                intent.putExtras(bundle);
                intent.setClass(AddSearchActivity.this, ServiceInfoActivity.class);
                startActivity(intent);
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

    }

    @Override
    public void initData() {

    }

    private void search() {
        String keyword = etKeyword.getText().toString();
        // An empty keyword is ignored, and so is any call made while a request is still running.
        if (keyword.length() < 1 || inProcess) {
            return;
        }
        UIHelper.startProcess(this);
        inProcess = true;
        RequestParams params = new RequestParams();
        params.put("keyword", keyword);
        params.put("type", "member");

        // A reply is treated as a hit only when status is non-zero and type is "member". Any other
        // reply, a Contact.parse that returns null, or a network failure all show the same
        // no-result toast.
        ApiHttpClient.post("Contact/search", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                Log.w("json", json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int status = jsonObject.getInt("status");
                    if (status == 0) {
                        Toast.makeText(AddSearchActivity.this, "没有结果!", Toast.LENGTH_SHORT).show();
                    } else {
                        String dataJson = jsonObject.getString("data");
                        String type = jsonObject.getString("type");
                        if (type.equals("member")) {
                            // For a member reply, "data" holds one contact object rather than a
                            // list.
                            Contact contact = Contact.parse(dataJson);
                            if (contact == null) {
                                Toast.makeText(AddSearchActivity.this, "没有结果!", Toast.LENGTH_SHORT).show();
                            } else {
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putString("id", contact.contactId);
                                intent.putExtras(bundle);
                                intent.setClass(AddSearchActivity.this, UserInfoActivity.class);
                                startActivity(intent);
                            }
                        } else
                            Toast.makeText(AddSearchActivity.this, "没有结果!", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(AddSearchActivity.this, "没有结果!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                // Runs after success or failure, so the progress indicator closes and new searches
                // are allowed again even when the request fails.
                UIHelper.endProcess();
                inProcess = false;
            }
        });

    }

    /**
     * Parses a JSON array string one element at a time and keeps only the elements for which
     * Contact.parse returns non-null. For example, with three elements where one fails to parse,
     * contacts ends up with 2 entries. A malformed array throws JSONException after contacts has
     * already been cleared.
     */
    private void fillData(String dataJson) throws JSONException {
        contacts.clear();
        JSONArray jsonArray = new JSONArray(dataJson);
        for (int i = 0; i < jsonArray.length(); i++) {
            Contact contact = Contact.parse(jsonArray.getString(i));
            if (contact != null)
                contacts.add(contact);
        }
    }
}
