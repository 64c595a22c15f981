/*
 * Reads the device's address book, sends it to the server, and lists the contacts the server
 * returns. initData runs getAllContacts on an AsyncTask background thread and turns the result
 * into a JSON string of name and phone pairs. onPostExecute hands that string to checkData, which
 * posts it to "Contact/phonecontact" and refills the shared contacts list from the reply. The
 * progress indicator is started in onCreate and is ended only in the HTTP call's onFinish, so that
 * call closes it. Tapping add on a row calls back into addContact, which opens SendRequestActivity
 * with the contact's id.
 */
package com.weldedor.app.ui.message;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldedor.app.R;
import com.weldedor.app.adapter.NewFriendAdatpter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.model.Contact;
import com.weldedor.app.util.UIHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's AddContactListener, so addContact receives the row the user chose to add.
 */
public class AddPhoneContactActivity extends BaseActivity implements NewFriendAdatpter.AddContactListener {

    private static final int REQUEST_CONTACT = 1;
    @ViewInject(R.id.listview)
    private ListView listView;
    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;

    /**
     * This list is passed to the adapter once in initView, and checkData later clears and refills
     * it in place before notifying the adapter.
     */
    private ArrayList<Contact> contacts = new ArrayList<>();
    private NewFriendAdatpter adatpter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_phone_contact);
        initView();
        // Started before the background load and ended in checkData's onFinish, so it stays up for
        // the whole device read and network round trip.
        UIHelper.startProcess(this);
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);
        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);
        mToolbar.setTitle("查看手机通讯录");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddPhoneContactActivity.this.finish();
            }
        });
        adatpter = new NewFriendAdatpter(this, R.layout.list_cell_newfriend);
        adatpter.setContacts(contacts);
        adatpter.setListener(this);
        listView.setAdapter(adatpter);
    }

    @Override
    public void initData() {
        AsyncTask<String, Integer, String> getContant = new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {
                // Stays empty when no contacts are found or JSON building fails, and onPostExecute
                // still passes that empty string to checkData.
                String data = "";
                try {
                    JSONArray jsonArray = getAllContacts();
                    // A missing cursor gives null and an address book with no entries gives a
                    // zero-length array, and both lead to the failure toast.
                    if (jsonArray != null && jsonArray.length() >= 1) {
                        data = jsonArray.toString();
                    } else {
                        // Toasts must be shown from the UI thread
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(AddPhoneContactActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } catch (JSONException e) {
                    // Reached from the background thread as well, so the toast is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AddPhoneContactActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
                return data;
            }

            @Override
            protected void onPostExecute(String data) {
                checkData(data);
            }
        };
        getContant.execute();

    }

    /**
     * Runs one phone query per contact and keeps only the first number, so a contact with two
     * numbers yields a single object such as {"name":"A","phone":"<first number>"}. A contact with
     * no phone rows gets phone "". A contact whose phone cursor is null is left out of the array.
     */
    private JSONArray getAllContacts() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        ContentResolver cr = getContentResolver();
        Cursor contactsCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (contactsCursor == null) {
            return null;
        }

        String contactId = "";
        String contactName = "";
        int contactIdIndex = 0;
        int contactNameIndex = 0;
        // Column indexes are looked up only when rows exist; with zero rows they stay 0, but the
        // while loop below never reads them.
        if (contactsCursor.getCount() > 0) {
            contactIdIndex = contactsCursor.getColumnIndex(ContactsContract.Contacts._ID);
            contactNameIndex = contactsCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        }
        while (contactsCursor.moveToNext()) {
            JSONObject data = new JSONObject();
            contactId = contactsCursor.getString(contactIdIndex);
            contactName = contactsCursor.getString(contactNameIndex);
            data.put("name", contactName);

            // The contact id is joined straight into the selection, which selects the Data rows of
            // that one contact.
            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
                    null, null);
            if (phones != null) {
                String phoneNumber = "";
                int phoneNumberIndex = 0;
                if (phones.getCount() > 0) {
                    phoneNumberIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                }
                // Only the first phone row is read, and any further numbers of the same contact
                // are ignored.
                if (phones.moveToNext()) {
                    phoneNumber = phones.getString(phoneNumberIndex);
                    data.put("phone", phoneNumber);
                } else {
                    data.put("phone", "");
                }

                // Each per-contact cursor is closed inside the loop, so only one phone cursor is
                // open at a time.
                phones.close();
                jsonArray.put(data);
            }
        }
        contactsCursor.close();

        return jsonArray;
    }

    /**
     * Runs on the UI thread from onPostExecute; the reply's status field picks the path, and 0
     * means failure.
     */
    private void checkData(String data) {

        RequestParams params = new RequestParams();
        params.put("data", data);
        Log.w("data", data);
        ApiHttpClient.post("Contact/phonecontact", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String json = new String(bytes);
                try {
                    Log.w("json", json);
                    JSONObject jsonObject = new JSONObject(json);
                    int status = jsonObject.getInt("status");
                    if (status == 0) {
                        Toast.makeText(AddPhoneContactActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
                    } else {
                        // The "data" field holds the matched contacts as a JSON string, and
                        // Contact.parseList turns it into the list shown.
                        ArrayList<Contact> contactList = Contact.parseList(jsonObject.getString("data"));
                        contacts.clear();
                        contacts.addAll(contactList);
                        adatpter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                try {
                    // bytes may be absent on a network failure, so building the log string is
                    // wrapped and any exception it throws is ignored before the toast.
                    String json = new String(bytes);
                    Log.w("json", json);
                } catch (Exception ex) {
                }
                Toast.makeText(AddPhoneContactActivity.this, "获取数据失败!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinish() {
                UIHelper.endProcess();
            }
        });
    }

    @Override
    public void addContact(Contact contact) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // SendRequestActivity receives the contact's id under the key "mid".
        bundle.putString("mid", contact.contactId);
        intent.putExtras(bundle);
        intent.setClass(this, SendRequestActivity.class);
        startActivity(intent);
    }
}
