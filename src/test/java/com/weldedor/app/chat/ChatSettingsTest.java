package com.weldedor.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.db.MessageDatabase;
import com.weldedor.app.ui.message.ChatActivity;
import com.weldedor.app.ui.message.ChatInfoActivity;
import com.weldedor.app.ui.message.ContactGroupListActivity;
import com.weldedor.app.ui.message.ServiceInfoActivity;
import com.weldedor.app.ui.store.StoreActivity;

import backend.State;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** G13 chat settings for a member, G15 contact groups, G14 service account info. */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        ChatApp.signIn(ChatApp.PHONE1, "abc123");
    }

    @After
    public void tearDown() {
        ChatApp.signOut();
    }

    static void tapRow(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    @Test
    public void settingsMoveTheContactPinClearTheOpenChatAndDeleteTheFriend() throws Exception {
        ChatApp.Peer peer = new ChatApp.Peer(ChatApp.PHONE2, ChatApp.TOKEN2);
        peer.say("1", "今晚七点见");
        ChatApp.awaitNewMessage("2");
        peer.close();
        ChatActivity chat = ChatTest.openChat("2", "店长老王");
        Backend.await(() -> ChatApp.shows(chat, "今晚七点见"));
        ChatApp.menu(chat, R.id.action_info);
        Intent toInfo = ContactsTest.next(chat, ChatInfoActivity.class);
        ChatInfoActivity info = ChatApp.open(ChatInfoActivity.class, toInfo);
        Backend.await(() -> Backend.texts(info).contains("我的好友"));

        tapRow(info, R.id.opt_list, 0);
        Intent toGroups = ContactsTest.next(info, ContactGroupListActivity.class);
        assertEquals("1", toGroups.getStringExtra("cur_id"));
        shadowOf(info).receiveResult(toGroups, Activity.RESULT_OK, new Intent().putExtra("id", "2").putExtra("name", "魔术同行"));
        Backend.await(() -> ContactsTest.contact(1, 2).getIntValue("group_id") == 2);
        Backend.await(() -> ChatApp.shows(info, "魔术同行"));

        MessageDatabase db = new MessageDatabase(AppContext.getInstance());
        tapRow(info, R.id.opt_list, 1);
        assertEquals(1000, db.getOneChat("2").weight);

        tapRow(info, R.id.opt_list, 3);
        ChatApp.confirm(null);
        Backend.await(() -> ChatConnectionTest.stored("from_uid='2'") == null);
        Backend.await(() -> !ChatApp.shows(chat, "今晚七点见"));

        info.findViewById(R.id.del_btn).performClick();
        ChatApp.confirm(null);
        Backend.await(() -> info.isFinishing());
        assertNull(ContactsTest.contact(1, 2));
        assertNull(ContactsTest.contact(2, 1));
        assertNull(db.getOneChat("2"));
        shadowOf(chat).receiveResult(toInfo, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void contactGroupsListAddAndPick() {
        Intent intent = new Intent(AppContext.getInstance(), ContactGroupListActivity.class)
                .putExtra("cur_id", "1").putExtra("mode", ContactGroupListActivity.MODE_SELECT);
        ContactGroupListActivity groups = ChatApp.open(ContactGroupListActivity.class, intent);
        Backend.await(() -> Backend.texts(groups).contains("魔术同行"));
        ChatApp.menu(groups, R.id.action_add);
        ChatApp.confirm("   ");
        Backend.await(() -> "名称不能为空".equals(ShadowToast.getTextOfLatestToast()));
        ChatApp.menu(groups, R.id.action_add);
        ChatApp.confirm("家人");
        Backend.await(() -> ChatApp.shows(groups, "家人"));
        assertEquals("1", State.get().find("contact_groups", "name", "家人").getString("member_id"));

        tapRow(groups, R.id.listview, 2);
        Intent result = shadowOf(groups).getResultIntent();
        assertEquals("家人", result.getStringExtra("name"));
        assertEquals(State.get().find("contact_groups", "name", "家人").getString("id"), result.getStringExtra("id"));
    }

    @Test
    public void aServiceAccountShowsItsOwnerWhoseStoreOpens() {
        ServiceInfoActivity service = ContactsTest.open(ServiceInfoActivity.class, "uid", "s_101");
        String texts = Backend.await(() -> Backend.texts(service).contains("道具咨询与售后") ? Backend.texts(service) : null);
        assertTrue(texts.contains("奇幻魔术道具店客服"));
        assertTrue(texts.contains("道具店长"));
        service.findViewById(R.id.owner).performClick();
        assertEquals("1", ContactsTest.next(service, StoreActivity.class).getStringExtra("id"));
    }
}
