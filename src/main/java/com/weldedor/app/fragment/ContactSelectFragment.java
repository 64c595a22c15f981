/*
 * Presents the user's grouped contacts for picking and reports each pick or unpick to the host
 * activity through Callback. onAttach takes the cache and, if the activity implements Callback,
 * the listener. onCreateView reads mode from the arguments before initView, because initView
 * switches the adapter to multiselect from it. initData shows cached contacts, then refreshes from
 * Contact/index. In multi mode, fillData carries the selected flags across reloads, so a server
 * refresh keeps earlier picks.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldedor.app.AppContext;
import com.weldedor.app.R;
import com.weldedor.app.adapter.ContactAdapter;
import com.weldedor.app.adapter.WrapperExpandableListAdapter;
import com.weldedor.app.api.ApiHttpClient;
import com.weldedor.app.base.BaseFragment;
import com.weldedor.app.model.Contact;
import com.weldedor.app.model.ContactGroup;
import com.weldedor.app.model.User;
import com.weldedor.app.ui.message.ContactGetterActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSelectFragment extends BaseFragment {

    @ViewInject(R.id.listview)
    private ExpandableListView listView;

    private ContactAdapter mAdapter;

    private ACache mCache;

    /**
     * Read from the mode argument with MODE_SINGLE as the default; it must be set before initView
     * runs.
     */
    private int mode;

    private Callback callback;

    private HashMap<String, List<Contact>> contacts = new HashMap<>();

    private List<ContactGroup> groups = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCache = AppContext.getInstance().mCache;
        // If the host does not implement Callback, taps are not handled and no contact can be
        // selected.
        if (activity instanceof Callback) {
            callback = (Callback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_select, container, false);
        // getArguments() must not be null here; a missing mode value falls back to MODE_SINGLE.
        mode = getArguments().getInt("mode", ContactGetterActivity.MODE_SINGLE);
        initView(view);
        initData();
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_contact_select;
    }

    @Override
    public void initView(View view) {
        ViewUtils.inject(this, view);
        mAdapter = new ContactAdapter(getActivity(), R.layout.list_cell_contact_group, R.layout.list_cell_group_contact);
        // mode 2 allows selecting several contacts
        if (mode == ContactGetterActivity.MODE_MULTI) {
            mAdapter.isMultiselect = true;
        }
        mAdapter.setGroups(groups);
        mAdapter.setContacts(contacts);
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(mAdapter);
        listView.setAdapter(wrapperAdapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                boolean selected= false;
                if (callback != null) {
                    ContactGroup group = groups.get(groupPosition);
                    // Looks the contact up by position in the same groups and contacts that feed
                    // the adapter, so positions agree with the displayed rows.
                    Contact contact = contacts.get(group.id).get(childPosition);
                    // Toggles the flag: a first tap selects and calls selectContact, and a second
                    // tap clears it and calls unselectContact with the id. Only the tapped
                    // contact's flag changes.
                    contact.selected = !contact.selected;
                    mAdapter.notifyDataSetChanged();
                    if (contact.selected) {
                        callback.selectContact(contact);
                    } else {
                        callback.unselectContact(contact.contactId);
                    }
                    selected = true;
                }
                // Returns true only when a Callback handled the tap.
                return selected;
            }
        });
    }

    @Override
    public void initData() {
        User user = AppContext.getInstance().getLoginUser();
        String key = "contacts_" + user.id;
        // Cached contacts appear immediately, and the request below replaces them.
        String cacheJson = mCache.getAsString(key);
        if (cacheJson != null) {
            try {
                fillData(cacheJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ApiHttpClient.get("Contact/index", new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String json = new String(responseBody);
                JSONObject object;
                try {
                    object = new JSONObject(json);
                    // A non-zero status means success; a zero status keeps the cached list.
                    if (object.getInt("status") != 0) {
                        String dataJson = object.getString("data");
                        Log.w("json", dataJson);
                        fillData(dataJson);
                        mCache.put("contacts_" + AppContext.getInstance().getLoginUser().id, dataJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    private void fillData(String json) throws JSONException {
        // Collects selected ids before the lists are cleared. If picks a and b are still present
        // in the new data, they stay picked. In single mode the set stays empty, so no flag is
        // carried over.
        HashSet<String> selectedIds = new HashSet<>();
        for (List<Contact> list : contacts.values()) {
            for (Contact c : list) {
                if (mode == ContactGetterActivity.MODE_MULTI && c.selected) selectedIds.add(c.contactId);
            }
        }
        contacts.clear();
        groups.clear();
        JSONObject object  = new JSONObject(json);
        JSONArray groupArr = object.getJSONArray("group");
        JSONObject contactByGroup = object.getJSONObject("contact");
        for (int i = 0; i < groupArr.length(); i++) {
            ContactGroup group = ContactGroup.parse(groupArr.getString(i));
            if (group != null) {
                groups.add(group);
                ArrayList<Contact> subContacts;
                if (contactByGroup.has(group.id))
                    subContacts = Contact.parseList(contactByGroup.getString(group.id));
                else
                    subContacts = new ArrayList<>();
                for (Contact c : subContacts) {
                    // Matching is by contactId, so a contact listed in two groups gets the flag in
                    // both.
                    if (selectedIds.contains(c.contactId)) c.selected = true;
                }
                contacts.put(group.id, subContacts);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Implemented by the host activity; selectContact receives the whole contact, while
     * unselectContact receives only its id.
     */
    public interface Callback {
        void selectContact(Contact contact);
        void unselectContact(String uid);
    }

}
