package com.weldedor.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.message.AddFriendActivity;
import com.weldedor.app.ui.message.AddSearchActivity;
import com.weldedor.app.ui.message.ChatActivity;
import com.weldedor.app.ui.message.ContactsListActivity;
import com.weldedor.app.ui.message.NewContactActivity;
import com.weldedor.app.ui.message.SendRequestActivity;
import com.weldedor.app.ui.message.UserInfoActivity;

import backend.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** G16, G20–G23, G25: contacts, finding members, profiles and friend requests. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void setUp() {
        Backend.start();
    }

    @After
    public void tearDown() {
        ChatApp.signOut();
    }

    static <T extends Activity> T open(Class<T> screen, String key, String value) {
        Intent intent = new Intent(AppContext.getInstance(), screen);
        if (key != null) intent.putExtra(key, value);
        return ChatApp.open(screen, intent);
    }

    static Intent next(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static JSONObject contact(int owner, int other) {
        return State.get().rows("contacts").stream()
                .filter(c -> c.getIntValue("member_id") == owner && c.getIntValue("contact_id") == other).findFirst().orElse(null);
    }

    @Test
    public void contactsAreGroupedAndATapOpensTheChat() throws Exception {
        ChatApp.signIn(ChatApp.PHONE1, "abc123");
        ContactsListActivity contacts = open(ContactsListActivity.class, null, null);
        Backend.await(() -> Backend.texts(contacts).contains("魔术同行"));
        ExpandableListView list = contacts.findViewById(R.id.listview);
        list.expandGroup(0);
        Backend.await(() -> ChatApp.shows(contacts, "店长老王"));
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(list.getChildAt(flat), flat, 0);
        Intent chat = next(contacts, ChatActivity.class);
        assertEquals("2", chat.getStringExtra("uid"));
        assertEquals("店长老王", chat.getStringExtra("nickname"));
    }

    @Test
    public void addFriendsShowsTheAccountAndSearchFindsAMemberByPhone() throws Exception {
        ChatApp.signIn(ChatApp.PHONE1, "abc123");
        AddFriendActivity add = open(AddFriendActivity.class, null, null);
        assertTrue(Backend.texts(add).contains("我的账户: 13800000001"));
        add.findViewById(R.id.et_search).performClick();
        next(add, AddSearchActivity.class);

        AddSearchActivity search = open(AddSearchActivity.class, null, null);
        ((EditText) search.findViewById(R.id.et_keyword)).setText("13899999999");
        search.findViewById(R.id.btn_search).performClick();
        Backend.await(() -> "没有结果!".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) search.findViewById(R.id.et_keyword)).setText("13800000003");
        search.findViewById(R.id.btn_search).performClick();
        Intent profile = Backend.await(() -> shadowOf(search).getNextStartedActivity());
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("3", profile.getStringExtra("id"));
    }

    @Test
    public void aFriendsProfileSetsTheRemarkSubscribesAndOpensTheChat() throws Exception {
        ChatApp.signIn(ChatApp.PHONE1, "abc123");
        UserInfoActivity profile = open(UserInfoActivity.class, "id", "2");
        String texts = Backend.await(() -> Backend.texts(profile).contains("上海 静安") ? Backend.texts(profile) : null);
        assertTrue(texts.contains("称呼：道具店长"));
        assertTrue(texts.contains("店长老王"));

        profile.findViewById(R.id.set_remark).performClick();
        ChatApp.confirm("王店长");
        Backend.await(() -> "王店长".equals(contact(1, 2).getString("remark")));
        Backend.await(() -> Backend.texts(profile).contains("王店长"));
        ChatApp.menu(profile, R.id.action_subscribe);
        Backend.await(() -> State.get().find("member_subscribes", "target_id", 2));

        profile.findViewById(R.id.btn_send_msg).performClick();
        Intent chat = next(profile, ChatActivity.class);
        assertEquals("2", chat.getStringExtra("uid"));
        assertEquals("王店长", chat.getStringExtra("nickname"));
    }

    @Test
    public void aStrangerWhoTakesNoStrangerMessagesCanOnlyBeAskedToBeFriends() throws Exception {
        ChatApp.signIn(ChatApp.PHONE3, ChatApp.TOKEN3);
        UserInfoActivity profile = open(UserInfoActivity.class, "id", "1");
        Backend.await(() -> Backend.texts(profile).contains("称呼：魔术爱好者"));
        profile.findViewById(R.id.btn_send_msg).performClick();
        assertEquals("对方设置了不接收陌生人消息, 请先添加好友!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivity());
        profile.findViewById(R.id.btn_add_friend).performClick();
        assertEquals("1", next(profile, SendRequestActivity.class).getStringExtra("mid"));
    }

    @Test
    public void aFriendRequestIsSentOnceAndNotToAFriend() throws Exception {
        ChatApp.signIn(ChatApp.PHONE1, "abc123");
        ChatApp.Peer member3 = new ChatApp.Peer(ChatApp.PHONE3, ChatApp.TOKEN3);
        try {
            SendRequestActivity request = open(SendRequestActivity.class, "mid", "3");
            assertEquals("我是魔术爱好者", ((EditText) request.findViewById(R.id.verify_msg)).getText().toString());
            request.findViewById(R.id.tv_send).performClick();
            Backend.await(() -> request.isFinishing());
            assertEquals("好友申请已发送", ShadowToast.getTextOfLatestToast());
            assertEquals("1", State.get().find("friend_requests", "to_id", 3).getString("from_id"));
            assertTrue(member3.next(s -> s.contains("\"from\":\"s_1\"")).contains("\"to\":\"3\""));

            SendRequestActivity again = open(SendRequestActivity.class, "mid", "2");
            again.findViewById(R.id.tv_send).performClick();
            Backend.await(() -> "对方已经是你的好友".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(again.isFinishing());
        } finally {
            member3.close();
        }
    }

    @Test
    public void aPendingRequestShowsInTheChatListAndAcceptingItOpensTheChat() throws Exception {
        ChatApp.signIn(ChatApp.PHONE1, "abc123");
        MainActivity main = ChatApp.main(5);
        Backend.await(() -> Backend.texts(main).contains("新的朋友"));
        ListView chats = main.findViewById(R.id.listview);
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        next(main, NewContactActivity.class);

        NewContactActivity requests = open(NewContactActivity.class, null, null);
        Backend.await(() -> Backend.texts(requests).contains("我是微信用户"));
        ListView list = requests.findViewById(R.id.listview);
        list.getChildAt(0).findViewById(R.id.add_btn).performClick();
        Intent chat = Backend.await(() -> shadowOf(requests).getNextStartedActivity());
        assertEquals("3", chat.getStringExtra("uid"));
        assertNotNull(contact(1, 3));
        assertNotNull(contact(3, 1));
    }
}
