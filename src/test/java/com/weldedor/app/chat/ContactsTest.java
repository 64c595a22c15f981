/*
 * Walks member 1's contact screens, signed in before each test and signed out after it. Each step
 * is checked against the backend rows for contacts, contact groups, friend requests, subscriptions
 * and chat groups. Screens are opened with the intents their callers started, and results are fed
 * back with receiveResult, so each step follows the app's own path. Helpers look up one direction
 * of a contacts row, tap a visible list row, and tap the first child of the first expandable
 * group. PhoneBook is a content provider that answers the app's phone-book queries with three
 * people.
 */
package com.weldedor.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.weldedor.app.AppContext;
import com.weldedor.app.Backend;
import com.weldedor.app.R;
import com.weldedor.app.db.MessageDatabase;
import com.weldedor.app.fragment.GroupListFragment;
import com.weldedor.app.ui.MainActivity;
import com.weldedor.app.ui.message.AddFriendActivity;
import com.weldedor.app.ui.message.AddPhoneContactActivity;
import com.weldedor.app.ui.message.AddSearchActivity;
import com.weldedor.app.ui.message.ChatActivity;
import com.weldedor.app.ui.message.ChatInfoActivity;
import com.weldedor.app.ui.message.ContactGetterActivity;
import com.weldedor.app.ui.message.ContactGroupListActivity;
import com.weldedor.app.ui.message.ContactsListActivity;
import com.weldedor.app.ui.message.NewContactActivity;
import com.weldedor.app.ui.message.SendRequestActivity;
import com.weldedor.app.ui.message.ServiceInfoActivity;
import com.weldedor.app.ui.message.SubChatListActivity;
import com.weldedor.app.ui.message.UserInfoActivity;
import com.weldedor.app.ui.store.StoreActivity;
import com.weldedor.app.util.DialogHelp;

import backend.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Contacts, groups, members, phone book, friend requests, sub chat list and chat settings. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
        ChatApp.signIn(ChatApp.PHONE1, "abc123");
    }

    @After
    public void tearDown() {
        ChatApp.signOut();
    }

    /**
     * Contacts are stored per direction, so contact(1, 2) and contact(2, 1) are separate rows; the
     * helper returns null when the row is absent.
     */
    static JSONObject contact(int owner, int other) {
        return State.get().rows("contacts").stream()
                .filter(c -> c.getIntValue("member_id") == owner && c.getIntValue("contact_id") == other).findFirst().orElse(null);
    }

    /**
     * Uses the visible child at the position, so it only reaches rows shown without scrolling.
     */
    static void tap(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        list.performItemClick(list.getChildAt(position), position, 0);
    }

    static void tapChild(Activity screen, String shown) {
        ExpandableListView list = screen.findViewById(R.id.listview);
        list.expandGroup(0);
        Backend.await(() -> ChatApp.shows(screen, shown));
        // With group 0 expanded, its header takes flat position 0, so the first child is at flat
        // position 1, and that row is clicked.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(list.getChildAt(flat), flat, 0);
    }

    @Test
    public void contactsAreGroupedAndATapOpensTheChat() {
        ContactsListActivity contacts = ChatApp.open(ContactsListActivity.class, null, null);
        Backend.await(() -> Backend.texts(contacts).contains("魔术同行"));
        tapChild(contacts, "店长老王");
        Intent chat = Backend.next(contacts, ChatActivity.class);
        assertEquals("2", chat.getStringExtra("uid"));
        assertEquals("店长老王", chat.getStringExtra("nickname"));
    }

    @Test
    public void addFriendsShowsTheAccountAndSearchFindsAMemberByPhone() {
        AddFriendActivity add = ChatApp.open(AddFriendActivity.class, null, null);
        assertTrue(Backend.texts(add).contains("我的账户: 13800000001"));
        add.findViewById(R.id.et_search).performClick();
        AddSearchActivity search = ChatApp.open(AddSearchActivity.class, Backend.next(add, AddSearchActivity.class));
        // The unknown number ends in the toast 没有结果!, while member 3's number starts
        // UserInfoActivity for id 3; the wait accepts either outcome.
        for (String phone : new String[]{"13899999999", "13800000003"}) {
            ((EditText) search.findViewById(R.id.et_keyword)).setText(phone);
            search.findViewById(R.id.btn_search).performClick();
            Backend.await(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(search).peekNextStartedActivity() != null);
        }
        assertEquals("没有结果!", ShadowToast.getTextOfLatestToast());
        assertEquals("3", Backend.next(search, UserInfoActivity.class).getStringExtra("id"));
    }

    @Test
    public void aFriendsProfileSetsTheRemarkSubscribesAndOpensTheChat() {
        UserInfoActivity profile = ChatApp.open(UserInfoActivity.class, "id", "2");
        Backend.await(() -> Backend.texts(profile).contains("上海 静安") && Backend.texts(profile).contains("称呼：道具店长"));
        profile.findViewById(R.id.set_remark).performClick();
        // The remark is typed into DialogHelp's text field and confirmed, and both the contacts
        // row and the profile must then show it.
        DialogHelp.etField.setText("王店长");
        Backend.ok();
        Backend.await(() -> "王店长".equals(contact(1, 2).getString("remark")) && Backend.texts(profile).contains("王店长"));
        // Subscribing adds a member_subscribes row with target_id 2.
        ChatApp.menu(profile, R.id.action_subscribe);
        Backend.await(() -> State.get().find("member_subscribes", "target_id", 2));
        profile.findViewById(R.id.btn_send_msg).performClick();
        // The chat then opens under the new remark.
        assertEquals("王店长", Backend.next(profile, ChatActivity.class).getStringExtra("nickname"));
    }

    @Test
    public void aStrangerWhoTakesNoStrangerMessagesCanOnlyBeAskedToBeFriends() {
        UserInfoActivity profile = ChatApp.open(UserInfoActivity.class, "id", "3");
        Backend.await(() -> Backend.texts(profile).contains("称呼：微信用户"));
        // Member 3 refuses strangers' messages, so sending only toasts, while the add-friend
        // button leads to the request screen with mid 3.
        profile.findViewById(R.id.btn_send_msg).performClick();
        assertEquals("对方设置了不接收陌生人消息, 请先添加好友!", ShadowToast.getTextOfLatestToast());
        profile.findViewById(R.id.btn_add_friend).performClick();
        assertEquals("3", Backend.next(profile, SendRequestActivity.class).getStringExtra("mid"));
    }

    @Test
    public void aFriendRequestIsSentAndNotToAFriend() throws Exception {
        // Member 3 connects first so that the request's notice reaches its socket; the notice's
        // frame is from s_1.
        ChatApp.Peer member3 = new ChatApp.Peer(ChatApp.PHONE3, ChatApp.TOKEN3);
        SendRequestActivity request = ChatApp.open(SendRequestActivity.class, "mid", "3");
        // The verification message comes prefilled.
        assertEquals("我是魔术爱好者", ((EditText) request.findViewById(R.id.verify_msg)).getText().toString());
        request.findViewById(R.id.tv_send).performClick();
        Backend.await(() -> request.isFinishing());
        assertEquals("好友申请已发送", ShadowToast.getTextOfLatestToast());
        assertEquals("1", State.get().find("friend_requests", "to_id", 3).getString("from_id"));
        member3.next(s -> s.contains("\"from\":\"s_1\""));
        member3.close();

        // Member 2 is already a friend, so the request is refused with a toast and the screen
        // stays open.
        SendRequestActivity again = ChatApp.open(SendRequestActivity.class, "mid", "2");
        again.findViewById(R.id.tv_send).performClick();
        Backend.await(() -> "对方已经是你的好友".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!again.isFinishing());
    }

    @Test
    public void aPendingRequestShowsInTheChatListAndAcceptingItOpensTheChat() {
        MainActivity main = ChatApp.main(5);
        // The pending request shows as the 新的朋友 row at the top of the chat list.
        Backend.await(() -> Backend.texts(main).contains("新的朋友"));
        tap(main, R.id.listview, 0);
        NewContactActivity requests = ChatApp.open(NewContactActivity.class, Backend.next(main, NewContactActivity.class));
        Backend.await(() -> Backend.texts(requests).contains("我是微信用户"));
        ((ListView) requests.findViewById(R.id.listview)).getChildAt(0).findViewById(R.id.add_btn).performClick();
        assertEquals("3", Backend.next(requests, ChatActivity.class).getStringExtra("uid"));
        // Accepting adds the contact in both directions.
        assertNotNull(contact(1, 3));
        assertNotNull(contact(3, 1));
    }

    @Test
    public void settingsMoveTheContactPinClearTheOpenChatAndDeleteTheFriend() throws Exception {
        // Member 2's message is stored before the peer closes, so there is a chat to clear later.
        ChatApp.Peer peer = new ChatApp.Peer(ChatApp.PHONE2, ChatApp.TOKEN2);
        peer.sayAndWait("1", "txt", "今晚七点见", "");
        peer.close();
        ChatActivity chat = ChatTest.openChat("2", "店长老王");
        ChatApp.menu(chat, R.id.action_info);
        Intent toInfo = Backend.next(chat, ChatInfoActivity.class);
        ChatInfoActivity info = ChatApp.open(ChatInfoActivity.class, toInfo);
        Backend.await(() -> Backend.texts(info).contains("我的好友"));

        // Row 0 opens the group picker with current group id 1. Its result moves the contact to
        // group 2, 魔术同行.
        tap(info, R.id.opt_list, 0);
        Intent toGroups = Backend.next(info, ContactGroupListActivity.class);
        assertEquals("1", toGroups.getStringExtra("cur_id"));
        shadowOf(info).receiveResult(toGroups, Activity.RESULT_OK, new Intent().putExtra("id", "2").putExtra("name", "魔术同行"));
        Backend.await(() -> contact(1, 2).getIntValue("group_id") == 2 && ChatApp.shows(info, "魔术同行"));
        MessageDatabase db = new MessageDatabase(AppContext.getInstance());
        // Row 1 pins the chat with weight 1000. Row 3, after its confirmation, clears member 2's
        // messages, including from the open chat.
        tap(info, R.id.opt_list, 1);
        assertEquals(1000, db.getOneChat("2").weight);
        tap(info, R.id.opt_list, 3);
        Backend.ok();
        Backend.await(() -> ChatApp.stored("from_uid='2'").isEmpty() && !ChatApp.shows(chat, "今晚七点见"));

        // Deleting the friend removes both contacts rows and finishes the settings screen. Passing
        // its result back to the chat finishes the chat as well.
        info.findViewById(R.id.del_btn).performClick();
        Backend.ok();
        Backend.await(() -> info.isFinishing());
        assertNull(contact(1, 2));
        assertNull(contact(2, 1));
        shadowOf(chat).receiveResult(toInfo, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void contactGroupsAreListedAddedAndPicked() {
        // Opened in select mode with current group 1.
        ContactGroupListActivity groups = ChatApp.open(ContactGroupListActivity.class, new Intent(AppContext.getInstance(),
                ContactGroupListActivity.class).putExtra("cur_id", "1").putExtra("mode", ContactGroupListActivity.MODE_SELECT));
        Backend.await(() -> Backend.texts(groups).contains("魔术同行"));
        ChatApp.menu(groups, R.id.action_add);
        // A new group, 家人, is added through the dialog. Tapping row 2, where the test expects it,
        // returns that group's id as the result.
        DialogHelp.etField.setText("家人");
        Backend.ok();
        Backend.await(() -> ChatApp.shows(groups, "家人"));
        tap(groups, R.id.listview, 2);
        assertEquals(State.get().find("contact_groups", "name", "家人").getString("id"), shadowOf(groups).getResultIntent().getStringExtra("id"));
    }

    @Test
    public void aServiceAccountShowsItsOwnerWhoseStoreOpens() {
        // Service account s_101 shows both of its texts, and tapping its owner opens store 1.
        ServiceInfoActivity service = ChatApp.open(ServiceInfoActivity.class, "uid", "s_101");
        Backend.await(() -> Backend.texts(service).contains("道具咨询与售后") && Backend.texts(service).contains("奇幻魔术道具店客服"));
        service.findViewById(R.id.owner).performClick();
        assertEquals("1", Backend.next(service, StoreActivity.class).getStringExtra("id"));
    }

    @Test
    public void pickedContactsAndANameMakeAGroupChat() {
        ContactsListActivity contacts = ChatApp.open(ContactsListActivity.class, null, null);
        ChatApp.menu(contacts, R.id.action_add);
        // The add menu shows a popup, and its item 1 starts the contact picker.
        ListView overflow = shadowOf(AppContext.getInstance()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_list);
        overflow.performItemClick(overflow.getChildAt(1), 1, 0);
        Intent toPicker = Backend.next(contacts, ContactGetterActivity.class);
        ContactGetterActivity picker = ChatApp.open(ContactGetterActivity.class, toPicker);
        Backend.await(() -> ChatApp.shows(picker, "我的好友"));
        tapChild(picker, "店长老王");
        picker.findViewById(R.id.btn_send).performClick();
        // The picker's result goes back to the contacts screen, which then asks for a group name.
        shadowOf(contacts).receiveResult(toPicker, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // An empty name is refused with 名称不能为空!, and the dialog is then answered again with a real
        // name.
        DialogHelp.etField.setText("");
        Backend.ok();
        Backend.await(() -> "名称不能为空!".equals(ShadowToast.getTextOfLatestToast()));
        DialogHelp.etField.setText("周末魔术局");
        Backend.ok();
        // The new chat group lists member 1 and the picked member 2.
        assertEquals("[1,2]", Backend.await(() -> State.get().find("chat_groups", "name", "周末魔术局")).getJSONArray("members").toJSONString());
    }

    /** The device's phone book: a friend, a member not yet added and someone who is no member. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Each row holds _id, display_name and data1, in that order.
         */
        static final String[][] PEOPLE = {{"1", "老王", "138-0000-0002"}, {"2", "小周", "13900000801"}, {"3", "邻居", "13711112222"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor people = new MatrixCursor(new String[]{"_id", "display_name", "data1"});
            // Without a selection every person is returned. With one, only the person whose _id
            // ends the selection after = is returned; for example, a selection ending in =2 yields
            // just 小周's row.
            for (String[] p : PEOPLE) if (selection == null || selection.endsWith("=" + p[0])) people.addRow(p);
            return people;
        }

        /**
         * Only query does any work: onCreate reports success, and the other operations change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void thePhoneBookListsMembersAndAsksTheNewOneToBeFriends() {
        // Registered under the com.android.contacts authority, where the app's phone-book queries
        // go.
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        AddFriendActivity add = ChatApp.open(AddFriendActivity.class, null, null);
        tap(add, R.id.opt_list, 1);
        AddPhoneContactActivity book = ChatApp.open(AddPhoneContactActivity.class, Backend.next(add, AddPhoneContactActivity.class));
        ListView list = book.findViewById(R.id.listview);
        // Of the three people only two rows may be listed, so the non-member is expected to be
        // left out.
        Backend.await(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        // The first row, already a friend, has no add button; the second row's button starts the
        // request screen with mid 801.
        assertEquals(android.view.View.GONE, list.getChildAt(0).findViewById(R.id.add_btn).getVisibility());
        assertTrue(Backend.texts(book).contains("手机联系人：小周"));
        list.getChildAt(1).findViewById(R.id.add_btn).performClick();
        assertEquals("801", Backend.next(book, SendRequestActivity.class).getStringExtra("mid"));
    }

    @Test
    public void chatGroupsAreListedByCategoryAndATapOpensTheGroupChat() {
        // A bare FragmentActivity hosts GroupListFragment, and commitNow attaches it before the
        // wait starts.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GroupListFragment()).commitNow();
        Backend.await(() -> Backend.texts(host).contains("魔术爱好者交流群"));
        ExpandableListView list = host.findViewById(R.id.listview);
        // Clicking the category header expands it, and the first group under it then opens chat
        // g_1.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(list.isGroupExpanded(0));
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(list.getChildAt(flat), flat, 0);
        assertEquals("g_1", Backend.next(host, ChatActivity.class).getStringExtra("uid"));
    }

    @Test
    public void theSubChatListOpensEmptyUnderItsTitle() {
        SubChatListActivity sub = ChatApp.open(SubChatListActivity.class, new Intent(AppContext.getInstance(),
                SubChatListActivity.class).putExtra("title", "客服消息").putExtra("type", "service"));
        // onRefresh is called directly, and the list must stay without rows.
        sub.onRefresh();
        assertEquals(0, ((ListView) sub.findViewById(R.id.listview)).getChildCount());
    }
}
