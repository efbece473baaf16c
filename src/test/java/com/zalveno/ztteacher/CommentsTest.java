/*
 * Tests the teacher comment and told-notice screens reached from the home grid, always signed in
 * as the same account through open. Each screen holds two fragment pages whose lists share the id
 * xv_commenting_yuedu; names builds every row through its adapter and collects all its texts, so
 * each row reads as a kid's name. Tests step days and classes through the title bar and check the
 * counters, open a kid's detail with openKid, and reach the writing screen through chooseKid's
 * class, kid and write chain before checking the server's review list.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.zalveno.ztteacher.activity.CommentingClassListActivity;
import com.zalveno.ztteacher.activity.CommentingKidListActivity;
import com.zalveno.ztteacher.activity.SendTeacherCommentingActivity;
import com.zalveno.ztteacher.activity.TeacherCommentingActivity;
import com.zalveno.ztteacher.activity.TeacherCommentingDetailActivity;
import com.zalveno.ztteacher.activity.TeacherToldActivity;
import com.zalveno.ztteacher.activity.TeacherToldListActivity;
import com.zalveno.ztteacher.fragment.CommentingFragment;
import com.zalveno.ztteacher.fragment.ReadingCommentFragment;
import com.zalveno.ztteacher.fragment.TeacherToldFragment;
import com.zalveno.ztteacher.fragment.UnreadNoticeFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Teacher comments on kids (评语) and the teachers' told notices (老师告知), from the home grid. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends AppTest {

    /** Job a: today's comments of all classes, read and not read by parents; the day before; no day after today; a class. */
    @Test
    public void showsTheDaysCommentsByReadingAndStepsDaysAndClasses() {
        // As the detail test below shows, CommentingFragment lists comments parents have read and
        // ReadingCommentFragment the unread ones; both load asynchronously, hence the wait.
        Activity comments = open("评语", TeacherCommentingActivity.class);
        assertTrue(AppDriver.waitUntil(() -> names(comments, ReadingCommentFragment.class).equals(Arrays.asList("李一诺", "刘欣怡"))
                && names(comments, CommentingFragment.class).equals(Arrays.asList("王子涵")), 5_000));
        // Counts for today: 3 commented and 2 not, out of 5 kids; read 1 and unread 2.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(comments).containsAll(Arrays.asList("全部班级的点评", // counted apart
                "今日已评3人，未评2人", "家长已阅(1)", "家长未阅(2)")), 5_000));

        // The day before has one comment, which the read page lists, and nothing unread.
        click(comments, R.id.btn_prev_day);
        assertTrue(AppDriver.waitUntil(() -> names(comments, CommentingFragment.class).contains("陈浩宇")
                && names(comments, ReadingCommentFragment.class).isEmpty(), 5_000));
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(comments).containsAll(Arrays.asList("今日已评1人，未评4人", "家长未阅(0)")), 5_000));
        // The first tap returns to today and the second is refused with a toast.
        click(comments, R.id.btn_next_day);
        click(comments, R.id.btn_next_day);
        assertEquals("还未到达明天", ShadowToast.getTextOfLatestToast());

        click(comments, R.id.title_bar_pull_down);
        ((ListView) AppDriver.popup().getContentView().findViewById(R.id.pull_down_listview)).performItemClick(null, 2, 2);
        assertTrue(AppDriver.waitUntil(() -> names(comments, ReadingCommentFragment.class).equals(Arrays.asList("刘欣怡"))
                && names(comments, CommentingFragment.class).isEmpty(), 5_000));
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(comments).containsAll(Arrays.asList("中二班的点评", "今日已评1人，未评1人")), 5_000));
    }

    /** Job b: a read comment with the parent who read it; an unread one, its text as written. */
    @Test
    public void showsAKidsCommentAndWhoReadIt() {
        Activity comments = open("评语", TeacherCommentingActivity.class);
        // Both pages must be loaded before their first rows are tapped.
        assertTrue(AppDriver.waitUntil(() -> names(comments, CommentingFragment.class).size() == 1
                && names(comments, ReadingCommentFragment.class).size() == 2, 5_000));
        // A read comment's detail lists the parents who read it; the unread one below has no such
        // section.
        Activity read = openKid(comments, CommentingFragment.class, 0, TeacherCommentingDetailActivity.class);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(read).contains("张丽"), 5_000));
        assertTrue(AppDriver.texts(read).containsAll(Arrays.asList("点评详情", "王子涵", "来源：李晓梅",
                "子涵今天主动帮小朋友收拾玩具，很有责任心！", "已阅读的家长")));

        Activity unread = openKid(comments, ReadingCommentFragment.class, 0, TeacherCommentingDetailActivity.class);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(unread).contains("一诺午饭吃得很香，100%光盘+自己收拾餐具。"), 5_000));
        // The time shown is today's date joined to the stored time.
        assertTrue(AppDriver.texts(unread).contains(LocalDate.now() + " 10:05:00"));
        assertFalse(AppDriver.texts(unread).contains("已阅读的家长"));
    }

    /** Job c: a class, a kid not commented today, the text; the comment is stored and listed as not read yet. */
    @Test
    public void writesACommentForAKidOfAChosenClass() throws JSONException {
        Activity comments = open("评语", TeacherCommentingActivity.class);
        Activity write = chooseKid(comments);
        assertTrue(AppDriver.texts(write).containsAll(Arrays.asList("大一班", "陈浩宇")));
        AppDriver.type(write, R.id.et_teacher_commenting_content, "浩宇今天学会了自己系鞋带。");
        // The counter shows the typed length over 500; this text is 13 characters long.
        assertTrue(AppDriver.texts(write).contains("13/500"));
        click(write, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "点评成功！".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertTrue(write.isFinishing());

        // Four reviews exist before, so the new one is at index 4 and belongs to kid 3003 on
        // today's date.
        JSONObject stored = server.store().list("review").get(4);
        assertEquals("3003", stored.getString("kidID"));
        assertEquals(LocalDate.now().toString(), stored.getString("date"));
        assertEquals("浩宇今天学会了自己系鞋带。", stored.getString("Content"));
        // Reopening reloads the lists: the new comment shows on the unread page, and the counts
        // become 4 and 1.
        AppDriver.reopen(comments);
        assertTrue(AppDriver.waitUntil(() -> names(comments, ReadingCommentFragment.class).contains("陈浩宇")
                && AppDriver.texts(comments).contains("今日已评4人，未评1人"), 5_000));
    }

    /** A comment needs text, and takes at most 500 characters. */
    @Test
    public void aCommentNeedsTextOfAtMost500Characters() {
        Activity write = chooseKid(open("评语", TeacherCommentingActivity.class));
        // Text of only spaces is refused with a toast.
        AppDriver.type(write, R.id.et_teacher_commenting_content, "   ");
        click(write, R.id.title_bar_right_send);
        assertEquals("请编辑点评内容", ShadowToast.getTextOfLatestToast());

        EditText text = (EditText) write.findViewById(R.id.et_teacher_commenting_content);
        // 500 characters fill the field, and inserting a 501st is refused with a toast, leaving
        // the length at 500.
        text.setText(new String(new char[500]).replace('\0', '好'));
        text.setSelection(500);
        text.getText().insert(500, "！");
        assertEquals("输入字数超过最大限制数500字", ShadowToast.getTextOfLatestToast());
        assertEquals(500, text.length());
        // None of these attempts stored a review, so there are still four.
        assertEquals(4, server.store().list("review").size());
    }

    /** Job d: the kids whose parents have or have not read today's told notices; a kid's unread and read ones; the day before. */
    @Test
    public void showsWhoReadTheToldNoticesAndAKidsNotices() {
        Activity told = open("老师告知", TeacherToldActivity.class);
        // Today's unread page holds one kid and the read page another; the header shows the scope
        // and today's date.
        assertTrue(AppDriver.waitUntil(() -> names(told, UnreadNoticeFragment.class).equals(Arrays.asList("李一诺"))
                && names(told, TeacherToldFragment.class).equals(Arrays.asList("王子涵")), 5_000));
        assertTrue(AppDriver.texts(told).containsAll(Arrays.asList("全部班级的告知", LocalDate.now().toString())));

        Activity unread = openKid(told, UnreadNoticeFragment.class, 0, TeacherToldListActivity.class);
        ListView notices = (ListView) unread.findViewById(R.id.lv_class_list);
        assertTrue(AppDriver.waitUntil(() -> notices.getAdapter() != null && notices.getAdapter().getCount() == 1, 5_000));
        assertTrue(AppDriver.texts(notices.getAdapter().getView(0, null, notices)).contains("按时服药"));
        AppDriver.tapItem(notices, 0);
        // Tapping a notice opens a dialog with the sender, two spaces, the time, a blank line and
        // the body.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogTexts().contains("按时服药"), 5_000));
        assertTrue(AppDriver.dialogTexts().contains("李晓梅  " + LocalDate.now() + " 12:30:00\n\n午饭后已按时给一诺服药，请家长放心。"));

        Activity read = openKid(told, TeacherToldFragment.class, 0, TeacherToldListActivity.class);
        ListView readNotices = (ListView) read.findViewById(R.id.lv_class_list);
        assertTrue(AppDriver.waitUntil(() -> readNotices.getAdapter() != null
                && AppDriver.texts(readNotices.getAdapter().getView(0, null, readNotices)).contains("带好换洗衣物"), 5_000));
        // The read list's title is the kid's name followed by the notices label.
        assertTrue(AppDriver.texts(read).contains("王子涵的告知"));

        // The day before has one unread kid and no read ones, and stepping past today is refused
        // as on the comments screen.
        click(told, R.id.btn_prev_day);
        assertTrue(AppDriver.waitUntil(() -> names(told, UnreadNoticeFragment.class).equals(Arrays.asList("刘欣怡"))
                && names(told, TeacherToldFragment.class).isEmpty(), 5_000));
        click(told, R.id.btn_next_day);
        click(told, R.id.btn_next_day);
        assertEquals("还未到达明天", ShadowToast.getTextOfLatestToast());
    }

    private static Activity open(String module, Class<?> type) {
        // Checks the opened screen's type, so a label that opens the wrong screen fails here.
        Activity screen = AppDriver.openModule(AppDriver.signInToHome("13800000001", "123456"), module);
        assertTrue(type.isInstance(screen));
        return screen;
    }

    /** From the comments screen's write button: 大一班, then its only kid not commented today. */
    private static Activity chooseKid(Activity comments) {
        click(comments, R.id.title_bar_right);
        Activity classes = AppDriver.next(5_000);
        assertTrue(classes instanceof CommentingClassListActivity);
        ListView classList = (ListView) classes.findViewById(R.id.lv_class_list);
        assertTrue(AppDriver.waitUntil(() -> classList.getAdapter() != null, 5_000));
        // The first class row shows the grade and class name and a 1/3 count; its kid list then
        // holds a single kid.
        assertTrue(AppDriver.texts(classList.getAdapter().getView(0, null, classList)).containsAll(Arrays.asList("大班-大一班", "1/3")));
        AppDriver.tapItem(classList, 0);
        Activity kids = AppDriver.next(5_000);
        assertTrue(kids instanceof CommentingKidListActivity);
        ListView kidList = (ListView) kids.findViewById(R.id.lv_class_list);
        assertTrue(AppDriver.waitUntil(() -> kidList.getAdapter() != null && kidList.getAdapter().getCount() == 1, 5_000));
        AppDriver.tapItem(kidList, 0);
        Activity write = AppDriver.next(5_000);
        assertTrue(write instanceof SendTeacherCommentingActivity);
        return write;
    }

    private static ListView list(Activity screen, Class<? extends Fragment> page) {
        // The first fragment of the given type supplies the list; if none exists the test fails
        // with the page named.
        for (Fragment f : ((FragmentActivity) screen).getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return (ListView) f.getView().findViewById(R.id.xv_commenting_yuedu);
            }
        }
        throw new AssertionError("no page " + page);
    }

    /** The kid names a page lists. */
    private static List<String> names(Activity screen, Class<? extends Fragment> page) {
        ListView list = list(screen, page);
        List<String> out = new ArrayList<>();
        // A null adapter gives an empty list, since the check runs on every pass.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.addAll(AppDriver.texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    private static Activity openKid(Activity screen, Class<? extends Fragment> page, int position, Class<?> type) {
        // Taps the row, then expects the next started screen within 5 seconds and checks its type.
        AppDriver.tapItem(list(screen, page), position);
        Activity opened = AppDriver.next(5_000);
        assertTrue(type.isInstance(opened));
        return opened;
    }
}
