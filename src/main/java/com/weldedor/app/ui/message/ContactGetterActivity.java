/*
 * Hosts ContactSelectFragment so the user can pick contacts, then returns them to the calling
 * activity. The "mode" extra (MODE_SINGLE by default) is handed to the fragment and chooses the
 * flow. In single mode each selectContact call asks for confirmation and returns the Contact as a
 * serializable "contact" extra. In multi mode picks collect in contactMap, and the send button
 * returns them all as a JSON string under "contacts". The fragment reports picks and unpicks
 * through the Callback methods.
 */
package com.weldedor.app.ui.message;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.weldedor.app.R;
import com.weldedor.app.base.BaseActivity;
import com.weldedor.app.fragment.ContactSelectFragment;
import com.weldedor.app.model.Contact;
import com.weldedor.app.util.DialogHelp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactGetterActivity extends BaseActivity implements ContactSelectFragment.Callback{

    @ViewInject(R.id.toolbar)
    private Toolbar mToolbar;
    @ViewInject(R.id.btn_send)
    private Button sendBtn;
    private int mode = MODE_SINGLE;
    public static final int MODE_SINGLE = 1;
    public static final int MODE_MULTI = 2;
    /**
     * Keyed by contactId: picking the same contact twice keeps one entry, and unselectContact
     * removes it by that same id.
     */
    private HashMap<String, Contact> contactMap = new HashMap<String, Contact>();
    private ACache mCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_getter);
        mCache = ACache.get(this);
        mode = getIntent().getIntExtra("mode", MODE_SINGLE);
        initView();
        initData();
    }

    @Override
    public void initView() {
        ViewUtils.inject(this);

        mToolbar.setNavigationIcon(R.drawable.ic_back_primary);

        mToolbar.setTitle("选择联系人");
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactGetterActivity.this.finish();
            }
        });

        // Only multi mode makes the send button visible and gives it a click handler.
        if(mode == MODE_MULTI) {
            sendBtn.setVisibility(View.VISIBLE);
            sendBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnResult();
                }
            });
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment gets the mode through its arguments Bundle.
        Fragment f = Fragment.instantiate(this, ContactSelectFragment.class.getCanonicalName());
        Bundle bun = new Bundle();
        bun.putInt("mode", mode);
        f.setArguments(bun);
        ft.replace(R.id.fragment_box, f);
        ft.commit();
    }

    @Override
    public void initData() {
    }

    private void returnSingleResult(Contact contact) {
        Intent data = new Intent();
        Bundle bun = new Bundle();
        bun.putSerializable("contact", contact);
        data.putExtras(bun);
        setResult(RESULT_OK, data);
        finish();
    }

    private void returnResult() {
        // With nothing selected, send does nothing and the activity stays open.
        if(contactMap.size() == 0) return;
        Iterator iter = contactMap.entrySet().iterator();
        JSONArray array = new JSONArray();
        try {
            while (iter.hasNext()) {
                // Each entry becomes an object such as {"id": contactId, "nickname": nickname}, so
                // two picks give a two-element array.
                Map.Entry<String, Contact> entry = (Map.Entry<String, Contact>) iter.next();
                Contact contact = entry.getValue();
                JSONObject obj = new JSONObject();
                obj.put("id", contact.contactId);
                obj.put("nickname", contact.nickname);
                array.put(obj);
            }
        } catch (JSONException e) {
            // A JSON error leaves without setting a result or finishing.
            return;
        }
        Intent data = new Intent();
        Bundle bun = new Bundle();
        bun.putString("contacts", array.toString());
        data.putExtras(bun);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void selectContact(final Contact contact) {
        // Single mode returns as soon as the user confirms; multi mode only records the pick and
        // waits for send.
        if(mode == MODE_SINGLE) {
            DialogHelp.getConfirmDialog(this, "是否选择该联系人?", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    returnSingleResult(contact);
                }
            }).show();
        } else {
            contactMap.put(contact.contactId, contact);
        }
    }

    @Override
    public void unselectContact(String contact) {
        // Receives the contact id, the same key selectContact stores under.
        contactMap.remove(contact);
    }
}
