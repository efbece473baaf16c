/*
 * Robolectric tests that drive the teacher app's address-book tab and chat screens against the
 * stub backend that AppTest starts fresh for each test. Each test may first seed the backend, for
 * example with parentSays posting group messages as a parent's phone would. It then signs in and
 * walks through tabs, dialogs and started screens, checking shown texts, toasts, started intents
 * and what the backend stored. Loading happens in the background, so the tests poll with
 * AppDriver.waitUntil and a timeout rather than checking at once. The helpers must be called in
 * screen order: openChat comes before openGroup, openGroup before openMembers, and openMembers
 * before openTeacher, each returning the screen the next one needs.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.fragment.CommunicateFragment;
import com.zalveno.ztteacher.fragment.news.rongcloude.ConversationActivity;
import com.zalveno.ztteacher.fragment.news.rongcloude.ui.GroupDetailActivity;
import com.zalveno.ztteacher.fragment.news.rongcloude.ui.GroupMembersActivity;
import com.zalveno.ztteacher.fragment.news.rongcloude.ui.ModifyPersonalPageActivity;
import com.zalveno.ztteacher.fragment.news.rongcloude.ui.SearchActivity;
import com.zalveno.ztteacher.fragment.news.rongcloude.ui.TeacherDetailActivity;
import com.zalveno.ztteacher.util.SwitchView;
import com.zalveno.ztteacher.view.SideBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The address-book tab and the chat: kids and parents, conversations, groups, members, profiles. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTest {

    @Test
    public void addressBookListsTheClassKidsByLetterAndSwitchesClass() {
        MainActivity main = signIn("13800000001", "123456");
        click(main, R.id.id_tab_bottom_communicate);
        ListView kids = (ListView) main.findViewById(R.id.kid_list);
        // The condition never holds, so this call only lets three seconds of background loading
        // run, and its result is ignored.
        AppDriver.waitUntil(() -> false, 3000);
        assertTrue(AppDriver.waitUntil(() -> kids.getAdapter() != null && kids.getAdapter().getCount() == 5, 5_000));
        assertTrue(AppDriver.texts(main).contains("全部班级的通讯录"));
        // The names come in adapter order, grouped by their heading letter; the checks below rely
        // on rows 1 and 2 both sitting under L and on row 3 being the first W kid.
        assertEquals("[陈浩宇, 刘欣怡, 李一诺, 王子涵, 杨梓萱]", names(kids).toString());
        assertEquals("L", text(row(kids, 1), R.id.tv_lv_item_tag)); // a letter heads the first of its kids only
        assertEquals(View.GONE, row(kids, 2).findViewById(R.id.tv_lv_item_tag).getVisibility());

        // The touch lands in the middle of W's band, which moves the selection to position 3, the
        // first kid under W.
        touchLetter(main, "W");
        assertEquals(3, kids.getSelectedItemPosition());
        touchLetter(main, "A"); // no kid's name starts with A: the list stays where it is
        assertEquals(3, kids.getSelectedItemPosition());

        // The pull-down opens a popup window, and pickClass reads it as the latest popup, so this
        // click must come first; choosing entry 2 narrows the list to that class's two kids.
        tab(main, CommunicateFragment.class).findViewById(R.id.title_bar_pull_down).performClick();
        pickClass(2);
        assertTrue(AppDriver.waitUntil(() -> kids.getAdapter().getCount() == 2, 5_000));
        assertTrue(AppDriver.texts(main).contains("中二班的通讯录"));
        assertEquals("[刘欣怡, 杨梓萱]", names(kids).toString());
    }


    @Test
    public void aParentIsCalledOrTextedAfterConfirming() {
        // storage granted: the main screen asks for nothing, so the tab's own request is the one that shows
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = signIn("13800000001", "123456");
        click(main, R.id.id_tab_bottom_communicate);
        ListView kids = (ListView) main.findViewById(R.id.kid_list);
        assertTrue(AppDriver.waitUntil(() -> kids.getAdapter() != null && kids.getAdapter().getCount() == 5, 5_000));
        // without the call permission the tab says what it needs it for
        int request = shadowOf(main).getLastRequestedPermission().requestCode;
        main.onRequestPermissionsResult(request, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("该功能需要读取电话本的权限", ShadowToast.getTextOfLatestToast());
        // Clearing the queue of started activities makes the later getNextStartedActivity calls
        // see only the intents that this test's taps start.
        shadowOf(AppDriver.app()).clearNextStartedActivities();
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CALL_PHONE); // granted later

        View kid = row(kids, 3); // 王子涵
        // Tapping the kid's row expands that kid's own parent list in place, which is why the list
        // is looked up under the row view.
        kid.findViewById(R.id.rl_kid_layout).performClick();
        ListView parents = (ListView) kid.findViewById(R.id.parent_contact_list);
        assertEquals(View.VISIBLE, parents.getVisibility());
        // Row 0 of the parent list is the father and row 1 the mother; each is built straight from
        // the adapter, so the list does not have to be laid out.
        View father = parents.getAdapter().getView(0, null, parents);
        assertEquals("王建国-爸爸", text(father, R.id.tv_lv_item_name));
        assertEquals("13900000001", text(father, R.id.tv_lv_item_tel));

        // The call waits behind a confirmation dialog: cancelling starts nothing, and confirming
        // starts an ACTION_CALL intent with the number as a tel: URI.
        father.findViewById(R.id.iv_tel).performClick();
        assertTrue(AppDriver.dialogTexts().contains("确定拨打王建国的电话?"));
        AppDriver.clickDialogButton("取消");
        assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
        father.findViewById(R.id.iv_tel).performClick();
        AppDriver.clickDialogButton("确定");
        Intent call = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000001", call.getDataString());

        View mother = parents.getAdapter().getView(1, null, parents);
        // Texting goes through the same confirmation and then starts an ACTION_SENDTO intent with
        // an smsto: URI.
        mother.findViewById(R.id.iv_message).performClick();
        assertTrue(AppDriver.dialogTexts().contains("确定给张丽发送短信?"));
        AppDriver.clickDialogButton("确定");
        Intent sms = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13900000002", sms.getDataString());
    }

    @Test
    public void conversationsShowTheirUnreadCountUntilOpened() {
        // Two messages from different parents in one group should show as an unread count of 2,
        // with the latest message after its sender's label.
        parentSays("4001", "f3001", "老师好，子涵今天咳嗽");
        parentSays("4002", "f3001", "麻烦多喝水");
        MainActivity main = signIn("13800000001", "123456");
        View chat = openChat(main);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(chat).contains("王子涵的家庭群 (2)"), 5_000));
        assertTrue(AppDriver.texts(chat).contains("王子涵妈妈: 麻烦多喝水"));

        // a parent of another class's kid writes in a group this teacher is not in: it is not listed
        parentSays("4009", "f3006", "周末有活动吗");
        // The conversation list is the first ListView under rong_container, and tapRow picks its
        // row by the exact title text that includes the count.
        tapRow(first(chat.findViewById(R.id.rong_container), ListView.class), "王子涵的家庭群 (2)");
        Activity conversation = AppDriver.next(5_000);
        assertTrue(conversation instanceof ConversationActivity);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(conversation).contains("王子涵爸爸: 老师好，子涵今天咳嗽"), 5_000));
        // The texts are compared whole, so this holds only once the title has lost its "(2)"
        // suffix after the conversation was opened.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(chat).contains("王子涵的家庭群"), 8_000));
        assertFalse(String.join(",", AppDriver.texts(chat)).contains("周子轩"));
    }

    @Test
    public void theClassGroupsOpenAGroupChatAndGroupsAreFoundByName() {
        MainActivity main = signIn("13800000001", "123456");
        View chat = openChat(main);
        // With nothing seeded there is no conversation yet, and the empty-state text is shown.
        assertTrue(AppDriver.texts(chat).contains("暂无会话"));
        // This link swaps the tab's content for the groups page inside the same view, so later
        // searches still look under chat.
        chat.findViewById(R.id.tv_link_news).performClick();
        // Waiting for a later family group shows the groups page has loaded before any group is
        // tapped.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.find(chat, "杨梓萱的家庭群") != null, 5_000));
        AppDriver.find(chat, "王子涵的家庭群").performClick();
        Activity conversation = AppDriver.next(5_000);
        assertTrue(conversation instanceof ConversationActivity);
        assertEquals("王子涵的家庭群", text(conversation.getWindow().getDecorView(), R.id.tv_class_name));
        // Finishing the conversation brings back the groups page, where the search entry is tapped
        // next.
        conversation.finish();

        AppDriver.find(chat, "搜索群组").performClick();
        Activity search = AppDriver.next(5_000);
        assertTrue(search instanceof SearchActivity);
        // A term no group name contains shows the "not found" text instead of the result list.
        AppDriver.type(search, R.id.et_search, "大象"); // no group has that in its name
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(search).contains("没有搜索到该群组"), 5_000));
        AppDriver.type(search, R.id.et_search, "中二");
        ListView found = (ListView) search.findViewById(R.id.mListView);
        // The result list becomes visible only once results exist; "中二" matches exactly one group,
        // the class parent group.
        assertTrue(AppDriver.waitUntil(() -> found.getVisibility() == View.VISIBLE && found.getAdapter().getCount() == 1, 5_000));
        assertEquals("中二班家长群", text(found.getAdapter().getView(0, null, found), R.id.tv_name));
        // Tapping the result opens that group's chat, and its title bar names the group.
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        Activity classChat = AppDriver.next(5_000);
        assertEquals("中二班家长群", text(classChat.getWindow().getDecorView(), R.id.tv_class_name));
    }

    @Test
    public void aTeacherSendsInAGroupChatAndSeesItUnderTheirName() {
        parentSays("4003", "f3002", "一诺今天由奶奶来接");
        MainActivity main = signIn("13800000001", "123456");
        Activity conversation = openGroup(main, "李一诺的家庭群");
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(conversation).contains("李一诺妈妈: 一诺今天由奶奶来接"), 5_000));
        // This waits until the conversation has asked the backend for chat user info; the result
        // is not checked, it only gives the screen time to load it.
        AppDriver.waitUntil(() -> server.store().calls.contains("get_chat_userinfo"), 5_000);

        EditText input = first(conversation.getWindow().getDecorView(), EditText.class);
        input.setText("   "); // nothing but spaces is not sent
        AppDriver.find(conversation.getWindow().getDecorView(), "发送").performClick();
        // The short pause gives a wrongly sent blank message time to reach the store; the single
        // stored message is still the one seeded above.
        AppDriver.waitUntil(() -> false, 500);
        assertEquals(1, server.store().list("rongMessages").size());

        input.setText("好的，收到");
        AppDriver.find(conversation.getWindow().getDecorView(), "发送").performClick();
        // The sent text shows under the teacher's label, and the stored message at index 1 records
        // the signed-in user 101 as sender and the group f3002 as target.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(conversation).contains("老师-李晓梅: 好的，收到"), 5_000));
        JSONObject sent = server.store().list("rongMessages").get(1);
        assertEquals("101", sent.optString("sender"));
        assertEquals("f3002", sent.optString("targetId"));
        // The input box is emptied after a successful send.
        assertEquals("", input.getText().toString());
    }

    @Test
    public void groupMembersDoNotDisturbAndClearingTheHistory() {
        parentSays("4001", "f3001", "收到通知了");
        MainActivity main = signIn("13800000001", "123456");
        View chat = openChat(main);
        Activity conversation = openGroup(main, "王子涵的家庭群");
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(conversation).contains("王子涵爸爸: 收到通知了"), 5_000));
        // The title bar's right button opens the group's member page.
        conversation.findViewById(R.id.title_bar_right).performClick();
        Activity members = AppDriver.next(5_000);
        assertTrue(members instanceof GroupMembersActivity);
        // The page sorts members into family, teacher and principal sections, each heading
        // carrying its count.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(members).contains("家人（2）"), 5_000));
        assertTrue(AppDriver.texts(members).contains("老师（1）"));
        assertTrue(AppDriver.texts(members).contains("园长（1）"));
        android.widget.GridView family = (android.widget.GridView) members.findViewById(R.id.parent_gridview);
        // Position 1 of the family grid is the mother, and position 0 is the father used in the
        // details test below.
        assertEquals("王子涵妈妈", text(family.getAdapter().getView(1, null, family), R.id.tv_parent));

        SwitchView quiet = (SwitchView) members.findViewById(R.id.switch_disturb);
        // A tap on the switch turns do-not-disturb on: a toast, a "[免打扰]" suffix on the group's
        // chat-list row, and a mark stored for user 101 and group f3001. A second tap turns it off
        // again.
        quiet.performClick();
        assertTrue(AppDriver.waitUntil(() -> "设置免打扰成功".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(chat).contains("王子涵的家庭群 [免打扰]"), 8_000));
        assertTrue(server.store().list("rongMarks").stream().anyMatch(m -> "101".equals(m.optString("user"))
                && "f3001".equals(m.optString("targetId")) && m.optBoolean("doNotDisturb")));
        quiet.performClick();
        assertTrue(AppDriver.waitUntil(() -> "取消免打扰成功".equals(ShadowToast.getTextOfLatestToast()), 5_000));

        // Clearing also goes through a confirmation dialog. After confirming, the conversation
        // leaves the chat list, which falls back to its empty text, and the open conversation no
        // longer shows the message.
        members.findViewById(R.id.rl_clear_mes).performClick();
        assertTrue(AppDriver.dialogTexts().contains("确定清空本群的聊天记录吗?"));
        AppDriver.clickDialogButton("取消");
        members.findViewById(R.id.rl_clear_mes).performClick();
        AppDriver.clickDialogButton("确定");
        assertTrue(AppDriver.waitUntil(() -> "清除成功".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(chat).contains("暂无会话"), 8_000));
        assertTrue(AppDriver.waitUntil(() -> !AppDriver.texts(conversation).contains("王子涵爸爸: 收到通知了"), 5_000));
    }

    /** Muting 王子涵的家庭群 leaves 李一诺的家庭群's switch off: tapping it there mutes that group too. */
    @Test
    public void doNotDisturbIsSetForEachGroupOnItsOwn() {
        MainActivity main = signIn("13800000001", "123456");
        openChat(main);
        Activity first = openMembers(main, "王子涵的家庭群");
        // Muting f3001 first shows that the next tap, in another group, stores a mark for f3002 of
        // its own.
        first.findViewById(R.id.switch_disturb).performClick();
        assertTrue(AppDriver.waitUntil(() -> "设置免打扰成功".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        first.finish();

        openMembers(main, "李一诺的家庭群").findViewById(R.id.switch_disturb).performClick();
        assertTrue(AppDriver.waitUntil(() -> server.store().list("rongMarks").stream().anyMatch(m -> "101".equals(
                m.optString("user")) && "f3002".equals(m.optString("targetId")) && m.optBoolean("doNotDisturb")), 5_000));
    }

    @Test
    public void membersDetailsAndATeachersPageWithCallAndText() {
        MainActivity main = signIn("13800000001", "123456");
        openChat(main);
        Activity members = openMembers(main, "王子涵的家庭群");
        android.widget.GridView family = (android.widget.GridView) members.findViewById(R.id.parent_gridview);
        // Position 0 of the family grid is the father; his details page shows his name, role,
        // phone and binding status.
        family.performItemClick(family.getAdapter().getView(0, null, family), 0, 0);
        Activity parent = AppDriver.next(5_000);
        assertTrue(parent instanceof GroupDetailActivity);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(parent).contains("王建国"), 5_000));
        assertTrue(AppDriver.texts(parent).containsAll(java.util.Arrays.asList("王子涵爸爸", "13900000001", "未绑定", "爸爸", "主要联系人")));

        android.widget.GridView principals = (android.widget.GridView) members.findViewById(R.id.garden_gridview);
        principals.performItemClick(principals.getAdapter().getView(0, null, principals), 0, 0);
        Activity page = AppDriver.next(5_000);
        assertTrue(page instanceof TeacherDetailActivity);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(page).contains("张园长"), 5_000));
        assertTrue(AppDriver.texts(page).contains("省示范园园长"));
        // The edit button uses the text "发送", so its absence shows this page belongs to another
        // teacher.
        assertFalse(AppDriver.texts(page).contains("发送")); // another's page: no edit button
        // The call permission is granted before the tap so that the confirmation dialog, showing
        // the number, appears.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        page.findViewById(R.id.iv_call).performClick();
        assertTrue(AppDriver.dialogTexts().contains("13800000100"));
        AppDriver.clickDialogButton("确定");
        assertEquals("tel:13800000100", shadowOf(AppDriver.app()).getNextStartedActivity().getDataString());
        page.findViewById(R.id.iv_msg).performClick();
        // Unlike the parent list, this message icon starts the smsto: intent at once, with no
        // dialog to confirm.
        assertEquals("smsto:13800000100", shadowOf(AppDriver.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aTeacherEditsTheirOwnPageAndSeesTheChange() {
        MainActivity main = signIn("13800000001", "123456");
        openChat(main);
        Activity members = openMembers(main, "王子涵的家庭群");
        // The first teacher in the grid is the signed-in teacher, so this page offers the edit
        // button.
        Activity page = openTeacher(members);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(page).contains("市优秀幼儿教师"), 5_000));
        page.findViewById(R.id.title_bar_right_send).performClick();
        Activity edit = AppDriver.next(5_000);
        assertTrue(edit instanceof ModifyPersonalPageActivity);
        // The edit screen opens with the current honor already filled in.
        assertEquals("市优秀幼儿教师", ((EditText) edit.findViewById(R.id.et_modify_honor)).getText().toString());
        AppDriver.type(edit, R.id.et_modify_honor, "区教学能手，100%投入");
        click(edit, R.id.title_bar_right_send);
        // The save is checked in the backend's stored profile for user 101, not on screen, because
        // the page is only reloaded when it is reopened.
        assertTrue(AppDriver.waitUntil(() -> "区教学能手，100%投入".equals(
                profileField("101", "userHonor")), 5_000));
        edit.finish();
        page.finish();

        Activity again = openTeacher(members);
        // Reopening reads the profile again: the new honor shows, and the untouched introduction
        // field keeps its old text.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(again).contains("区教学能手，100%投入"), 5_000));
        assertTrue(AppDriver.texts(again).contains("从事幼教工作十年，喜欢和孩子们一起画画、唱歌。"));
    }

    // ---- helpers ----

    private static MainActivity signIn(String phone, String password) {
        // The main screen's module grid appearing is taken as the sign-in being done; the wait's
        // result is not checked.
        MainActivity main = (MainActivity) AppDriver.signIn(AppDriver.openLogin(), phone, password);
        AppDriver.waitUntil(() -> main.findViewById(R.id.gv_module) != null, 5_000);
        return main;
    }

    /** What a parent's phone sends to a group chat through the chat server. */
    private void parentSays(String parentId, String groupId, String text) {
        try {
            // The chat token is built from the parent's id. A status other than "0" fails with a
            // message naming the parent and group, and a JSON building error is rethrown
            // unchecked.
            JSONObject answer = AppDriver.post("rong_send", new JSONObject().put("token", "rong-token-" + parentId)
                    .put("type", "group").put("targetId", groupId).put("text", text).toString());
            assertEquals(parentId + " to " + groupId, "0", answer.optString("status"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of a teacher's personal page as the backend keeps it. */
    private String profileField(String userId, String field) {
        // Reading under the store's lock keeps the list steady while the stub server may write to
        // it from another thread; a missing profile gives null.
        synchronized (server.store()) {
            for (JSONObject p : server.store().list("teacherProfiles")) {
                if (userId.equals(p.optString("userid"))) {
                    return p.optString(field);
                }
            }
        }
        return null;
    }

    /** Opens the chat tab and returns its view once the conversations have loaded. */
    private static View openChat(MainActivity main) {
        // The tab's conversation list counts as loaded once rong_container holds a ListView, and a
        // short pause then lets its first rows fill.
        click(main, R.id.id_tab_bottom_news);
        View chat = tab(main, com.zalveno.ztteacher.fragment.news.ClassesNewsFragment.class);
        assertNotNull(chat);
        assertTrue(AppDriver.waitUntil(() -> chat.findViewById(R.id.rong_container) != null
                && first(chat.findViewById(R.id.rong_container), ListView.class) != null, 5_000));
        AppDriver.waitUntil(() -> false, 500);
        return chat;
    }

    /** Opens a group of the chat tab's groups page. */
    private static Activity openGroup(MainActivity main, String name) {
        // The chat tab's view is reused if its fragment already has one; otherwise the tab is
        // opened first.
        View chat = tab(main, com.zalveno.ztteacher.fragment.news.ClassesNewsFragment.class);
        if (chat == null) {
            chat = openChat(main);
        }
        // The lambda below needs a variable that is never reassigned, and chat may be reassigned
        // above, so it gets a copy.
        View page = chat;
        page.findViewById(R.id.tv_link_news).performClick();
        assertTrue(AppDriver.waitUntil(() -> AppDriver.find(page, name) != null, 5_000));
        AppDriver.find(page, name).performClick();
        Activity conversation = AppDriver.next(5_000);
        assertTrue(conversation instanceof ConversationActivity);
        return conversation;
    }

    private static Activity openMembers(MainActivity main, String group) {
        // The member page loads in the background; the teacher grid must be non-empty before
        // openTeacher reads its position 0.
        openGroup(main, group).findViewById(R.id.title_bar_right).performClick();
        Activity members = AppDriver.next(5_000);
        assertTrue(AppDriver.waitUntil(() -> ((android.widget.GridView) members.findViewById(R.id.teachers_gridview))
                .getAdapter().getCount() > 0, 5_000));
        return members;
    }

    /** Opens the first teacher of the members' teacher grid. */
    private static Activity openTeacher(Activity members) {
        android.widget.GridView teachers = (android.widget.GridView) members.findViewById(R.id.teachers_gridview);
        teachers.performItemClick(teachers.getAdapter().getView(0, null, teachers), 0, 0);
        Activity page = AppDriver.next(5_000);
        assertTrue(page instanceof TeacherDetailActivity);
        return page;
    }

    /** Taps the row of the list that shows this text. */
    private static void tapRow(ListView list, String text) {
        // Only rows that are currently laid out are searched. The adapter position is the first
        // visible position plus the child index, and a text on no row fails with an
        // AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.find(list.getChildAt(i), text) != null) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The first view of this type under root, or null. */
    private static <T extends View> T first(View root, Class<T> type) {
        // The search is depth-first and in child order, and the root itself counts as a match.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view of the main screen's tab fragment of this type. */
    private static View tab(MainActivity main, Class<? extends Fragment> type) {
        // This returns the view of the first fragment of the given type; it is null if there is no
        // such fragment or if it has no view yet.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    private static View row(ListView list, int position) {
        // The row is built fresh from the adapter with no recycled view, so it works whether or
        // not the list has been laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView kids) {
        List<String> out = new java.util.ArrayList<>();
        // This lists the names in adapter order, one row built per position, for comparison as a
        // single string.
        for (int i = 0; i < kids.getAdapter().getCount(); i++) {
            out.add(text(row(kids, i), R.id.tv_lv_item_name));
        }
        return out;
    }

    /** Picks the class at this position in the class pull-down that shows. */
    private static void pickClass(int position) {
        // The class list lives in the latest popup window, which is the one the title bar's
        // pull-down just opened.
        ListView list = (ListView) shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pull_down_listview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Idling the main looper runs the work the click posted, such as reloading the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts a finger on the side bar at this letter. */
    private static void touchLetter(Activity screen, String letter) {
        SideBar bar = (SideBar) screen.findViewById(R.id.kid_list_sidebar);
        // A letter missing from LETTERS gives index -1, which puts y half a band above the bar's
        // top edge.
        int index = java.util.Arrays.asList(SideBar.LETTERS).indexOf(letter);
        // The touch goes at the middle of the letter's band: with a height of 540 and 27 letters,
        // index 3 gives 3.5 × 540 / 27 = 70.
        float y = (index + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap, and the looper is then idled so
        // the list's selection change is applied before the test checks it.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
