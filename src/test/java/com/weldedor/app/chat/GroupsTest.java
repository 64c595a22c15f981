package com.weldedor.app.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.message.ContactGetterActivity;
import com.weldedor.app.ui.message.ContactsListActivity;

import backend.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** G17 create a group chat, through G18 the contact picker. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        ChatApp.signIn(ChatApp.PHONE1, "abc123");
    }

    @After
    public void tearDown() {
        ChatApp.signOut();
    }

    @Test
    public void pickedContactsAndANameMakeAGroupChat() {
        ContactsListActivity contacts = ContactsTest.open(ContactsListActivity.class, null, null);
        ChatApp.menu(contacts, R.id.action_add);
        PopupWindow overflow = shadowOf(AppContext.getInstance()).getLatestPopupWindow();
        ListView items = overflow.getContentView().findViewById(R.id.menu_list);
        items.performItemClick(items.getChildAt(1), 1, 0);
        Intent toPicker = ContactsTest.next(contacts, ContactGetterActivity.class);
        assertEquals(2, toPicker.getIntExtra("mode", 0));

        ContactGetterActivity picker = ChatApp.open(ContactGetterActivity.class, toPicker);
        picker.findViewById(R.id.btn_send).performClick();
        assertEquals(false, picker.isFinishing());
        ExpandableListView list = Backend.await(() -> ChatApp.shows(picker, "我的好友")
                ? (ExpandableListView) picker.findViewById(R.id.listview) : null);
        list.expandGroup(0);
        Backend.await(() -> ChatApp.shows(picker, "店长老王"));
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(list.getChildAt(flat), flat, 0);
        picker.findViewById(R.id.btn_send).performClick();
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals("2", com.alibaba.fastjson.JSON.parseArray(picked.getStringExtra("contacts")).getJSONObject(0).getString("id"));

        shadowOf(contacts).receiveResult(toPicker, Activity.RESULT_OK, picked);
        ChatApp.confirm("");
        Backend.await(() -> "名称不能为空!".equals(ShadowToast.getTextOfLatestToast()));
        ChatApp.confirm("周末魔术局");
        JSONObject group = Backend.await(() -> State.get().find("chat_groups", "name", "周末魔术局"));
        assertEquals("[1,2]", group.getJSONArray("members").toJSONString());
        Backend.await(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}
