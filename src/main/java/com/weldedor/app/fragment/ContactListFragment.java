/*
 * Shows the logged-in user's contacts grouped in an expandable list and opens a chat with a tapped
 * contact. initData first fills the list from the per-user cache entry. It then fetches
 * Contact/index and, on success, refills the list and rewrites that cache entry, so cached
 * contacts appear at once and are replaced when the server answers. groups and contacts are
 * created once and handed to the adapter in initView. fillData clears and refills these same
 * objects in place, which is how the adapter sees new data.
 */
package com.weldedor.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.weldedor.app.base.SwipeFragment;
import com.weldedor.app.model.Contact;
import com.weldedor.app.model.ContactGroup;
import com.weldedor.app.model.User;
import com.weldedor.app.ui.message.ChatActivity;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactListFragment extends SwipeFragment {


    @ViewInject(R.id.listview)
    private ExpandableListView listView;

    private ContactAdapter mAdapter;

    private ACache mCache;

    /**
     * Maps a group id to that group's contacts. Every group in groups gets an entry, which is an
     * empty list when the server sent none.
     */
    private HashMap<String, List<Contact>> contacts = new HashMap<>();

    private List<ContactGroup> groups = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Must be set here because onCreateView calls initData, which reads the cache.
        mCache = AppContext.getInstance().mCache;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_list, container, false);
        initView(view);
        initData();
        return view;
    }

    @Override
    public void initView(View view) {
        super.initView(view);
        ViewUtils.inject(this, view);
        mAdapter = new ContactAdapter(getActivity(), R.layout.list_cell_contact_group, R.layout.list_cell_group_contact);
        mAdapter.setGroups(groups);
        mAdapter.setContacts(contacts);
        WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(mAdapter);
        listView.setAdapter(wrapperAdapter);
        listView.setOnChildClickListener(chat);
    }

    @Override
    public void initData() {
        User user = AppContext.getInstance().getLoginUser();
        // The key is per user, so user id 7 uses contacts_7; getLoginUser must return a user here.
        String key = "contacts_" + user.id;
        String cacheJson = mCache.getAsString(key);
        if (cacheJson != null) {
            try {
                // A cache entry that fails to parse is only logged, and the network request below
                // still runs.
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
                    // A non-zero status means success; a zero status leaves whatever the cache
                    // showed on screen.
                    if (object.getInt("status") != 0) {
                        String dataJson = object.getString("data");
                        fillData(dataJson);
                        // Only data that parsed without error reaches the cache, because fillData
                        // throws before the put.
                        mCache.put("contacts_" + AppContext.getInstance().getLoginUser().id, dataJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onFinish() {
                // Runs after success or failure, so the base class's load state is finished in
                // both cases.
                executeOnLoadFinish();
            }
        });
    }

    /**
     * Expects an object holding a group array and a contact object keyed by group id. Groups that
     * parse to null are skipped, so list positions follow the groups list.
     */
    private void fillData(String json) throws JSONException {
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
                contacts.put(group.id, subContacts);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private ExpandableListView.OnChildClickListener chat = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Reads the child from the inner adapter, not the wrapper, using the same group and
            // child positions.
            Contact contact = (Contact)mAdapter.getChild(groupPosition, childPosition);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("uid", contact.contactId);
            bundle.putString("nickname", contact.nickname);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), ChatActivity.class);
            startActivity(intent);
            // Returning true marks the click as handled.
            return true;
        }
    };

}
