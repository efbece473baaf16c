/*
 * Drives the principal's mailbox screens under Robolectric against the test server behind
 * server.store(). Each test signs in as the same teacher, opens the module from the home grid, and
 * then checks list rows, toasts and what the server recorded. The helpers are used in a set order:
 * openMailbox waits until the list has rows, and compose taps the title bar's right button to
 * reach the writing screen. mails flattens a list's rows into strings that can be compared
 * directly. last reads the newest item the server stored under a list name while it holds the
 * store's lock.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalveno.ztteacher.activity.ClassRoomEnvironmentActivity;
import com.zalveno.ztteacher.activity.EmailDetailActivity;
import com.zalveno.ztteacher.activity.PrincipalMailActivity;
import com.zalveno.ztteacher.activity.SendEmailActivity;
import com.zalveno.ztteacher.view.XListView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The principal's mailbox (园长信箱): the teacher's mails, writing one, a thread and its replies; the classroom environment screen. */
@RunWith(RobolectricTestRunner.class)
public class MailboxTest extends AppTest {

    /** Job d: the mails, newest first, seven a page, then the next page; coming back, the first page again. */
    @Test
    public void dBrowsesTheMailboxPaged() throws JSONException {
        // Seven new mails plus the two already stored make nine. The first page shows seven,
        // newest first, so its head row is 建议7, and loading more appends the two older stored
        // mails at positions 7 and 8.
        for (int i = 1; i <= 7; i++) {
            AppDriver.post("send_email", new JSONObject().put("userid", "101").put("content", "建议" + i)
                    .put("isAnonymity", 0).toString());
        }
        Activity mailbox = openMailbox();
        ListView list = (ListView) mailbox.findViewById(R.id.lv_school_news);
        assertEquals(7, mails(list).size());
        // substring(0, 7) keeps the three-character name, the space and the three-character
        // content, and cuts off the time that follows.
        assertEquals("李晓梅 建议7", mails(list).get(0).substring(0, 7));
        ((XListView) list).startLoadMore();
        // Loading more answers asynchronously, so the row count is polled for up to five seconds
        // instead of read at once.
        assertTrue(AppDriver.waitUntil(() -> mails(list).size() == 9, 5_000));
        assertEquals(Arrays.asList("匿名 午睡室的空调温度有点低。 2024-09-05 12:40:00",
                "李晓梅 希望下学期能增加户外活动的时间。 2024-09-02 08:30:00"), mails(list).subList(7, 9));
        // Reopening reloads from the first page, so the list drops back from nine rows to seven.
        AppDriver.reopen(mailbox);
        assertTrue(AppDriver.waitUntil(() -> mails(list).size() == 7, 5_000));
    }

    /** Job d: an anonymous mail is sent and heads the mailbox as 匿名. */
    @Test
    public void dSendsAnAnonymousMail() {
        Activity mailbox = openMailbox();
        Activity write = compose(mailbox);
        AppDriver.type(write, R.id.tv_mail_content, "希望增加图书角的绘本。");
        // The counter reads 11/2000 because the typed sentence is eleven characters long, counting
        // the final full stop, against a limit of 2000.
        assertTrue(AppDriver.texts(write).contains("11/2000"));
        // Tapping the anonymous row switches anonymity on, which the stored mail must carry as
        // isAnonymity "1".
        click(write, R.id.ll_anonymous);
        click(write, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "发送成功！".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertTrue(write.isFinishing());
        // Checks what the server actually stored rather than relying on the success toast alone.
        JSONObject mail = last("email");
        assertEquals("希望增加图书角的绘本。", mail.optString("contents"));
        assertEquals("1", mail.optString("isAnonymity"));
        AppDriver.reopen(mailbox);
        ListView list = (ListView) mailbox.findViewById(R.id.lv_school_news);
        assertTrue(AppDriver.waitUntil(() -> mails(list).get(0).startsWith("匿名 希望增加图书角的绘本。"), 5_000));
    }

    /** Job d: a thread with the principal's reply; the teacher's reply joins it. */
    @Test
    public void dReadsAThreadAndReplies() {
        Activity mailbox = openMailbox();
        ListView list = (ListView) mailbox.findViewById(R.id.lv_school_news);
        // Positions count the list's header views, so getHeaderViewsCount() + 1 is the second mail
        // row, the named mail that has a reply.
        AppDriver.tapItem(list, list.getHeaderViewsCount() + 1);
        Activity thread = AppDriver.next(5_000);
        assertTrue(thread instanceof EmailDetailActivity);
        ListView replies = (ListView) thread.findViewById(R.id.lv_mail_detail);
        // The replies load after the thread screen opens, so the test waits for the one stored
        // reply.
        assertTrue(AppDriver.waitUntil(() -> mails(replies).size() == 1, 5_000));
        assertTrue(AppDriver.texts(thread).containsAll(Arrays.asList("实名反馈", "李晓梅", "希望下学期能增加户外活动的时间。")));
        // Reply rows go through the same mails helper, so the sender, text and time come back
        // joined by spaces.
        assertEquals("张园长: 收到，下周园务会上讨论。 2024-09-02 17:00:00", mails(replies).get(0));

        AppDriver.type(thread, R.id.comment_content, "好的，谢谢园长！");
        click(thread, R.id.comment_send);
        assertTrue(AppDriver.waitUntil(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertEquals(2, mails(replies).size());
        assertTrue(mails(replies).get(1).startsWith("李晓梅: 好的，谢谢园长！"));
        // After a successful reply the input box is emptied, ready for the next one.
        assertEquals("", ((EditText) thread.findViewById(R.id.comment_content)).getText().toString());
    }

    /** An empty mail and an empty reply are not sent. */
    @Test
    public void dEmptyMailsAndRepliesAreNotSent() {
        Activity mailbox = openMailbox();
        Activity write = compose(mailbox);
        // Whitespace only counts as empty, so the app refuses to send it.
        AppDriver.type(write, R.id.tv_mail_content, "   ");
        click(write, R.id.title_bar_right_send);
        assertEquals("邮件内容不能为空哦", ShadowToast.getTextOfLatestToast());
        // A refused mail leaves the writing screen open.
        assertFalse(write.isFinishing());

        ListView list = (ListView) mailbox.findViewById(R.id.lv_school_news);
        // getHeaderViewsCount() alone is the first mail row, the anonymous one, so the thread's
        // heading is 匿名反馈.
        AppDriver.tapItem(list, list.getHeaderViewsCount());
        Activity thread = AppDriver.next(5_000);
        assertEquals("匿名反馈", AppDriver.texts(thread).get(0));
        click(thread, R.id.comment_send);
        assertEquals("请输入回复内容!", ShadowToast.getTextOfLatestToast());
        // calls records the request names the server received. The absence of both send names
        // proves the app rejected each empty input before making any request.
        assertFalse(server.store().calls.contains("send_email") || server.store().calls.contains("send_email_reply"));
    }

    /** Job e: the classroom environment screen, as the code builds it: its title. */
    @Test
    public void eOpensTheClassroomEnvironment() {
        // Signs in and opens the module by its grid label.
        Activity environment = AppDriver.openModule(AppDriver.signInToHome("13800000001", "123456"), "班级环境");
        assertTrue(environment instanceof ClassRoomEnvironmentActivity);
        // The screen's only text is its title.
        assertEquals(Arrays.asList("班级环境"), AppDriver.texts(environment));
    }

    private static Activity openMailbox() {
        Activity mailbox = AppDriver.openModule(AppDriver.signInToHome("13800000001", "123456"), "园长信箱");
        assertTrue(mailbox instanceof PrincipalMailActivity);
        ListView list = (ListView) mailbox.findViewById(R.id.lv_school_news);
        // The list fills only after the first request returns, so this waits for rows; callers can
        // then read them at once.
        assertTrue(AppDriver.waitUntil(() -> !mails(list).isEmpty(), 5_000));
        return mailbox;
    }

    private static Activity compose(Activity mailbox) {
        // The title bar's right button opens the writing screen.
        click(mailbox, R.id.title_bar_right);
        Activity write = AppDriver.next(5_000);
        assertTrue(write instanceof SendEmailActivity);
        return write;
    }

    /** The rows of a list, each as its texts joined by spaces. */
    private static List<String> mails(ListView list) {
        List<String> out = new ArrayList<>();
        // Before the first response the list has no adapter. Returning an empty list lets
        // waitUntil keep polling instead of failing on a null.
        if (list.getAdapter() == null) {
            return out;
        }
        // The cast holds only while the list has header or footer views, as XListView gives it.
        // Unwrapping keeps those rows out, so index 0 is the first mail.
        ListAdapter items = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, so rows
            // scrolled off screen are read as well.
            out.add(String.join(" ", AppDriver.texts(items.getView(i, null, list))));
        }
        return out;
    }

    private JSONObject last(String list) {
        // Locks the store because the server thread may add items meanwhile. An empty list makes
        // get(-1) throw, which fails the test.
        synchronized (server.store()) {
            List<JSONObject> items = server.store().list(list);
            return items.get(items.size() - 1);
        }
    }
}
