/*
 * Drives the daily three checks module (每日三检) through Robolectric, always starting from the
 * overview screen that openOverview reaches by signing in and opening the module from home. Each
 * test moves between screens with AppDriver.next and reads them back through text and
 * AppDriver.rows. Wherever content loads from the test server after a screen opens, the test polls
 * with waitUntil. The assertions rest on seeded data: an abnormal morning check of 大一班 today, an
 * abnormal noon check of 中二班 yesterday, and the kids signed in today. A newly recorded check is
 * verified on screen and in the store's daycheck list, which is read under the store's lock.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static com.zalveno.ztteacher.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalveno.ztteacher.fragment.threenspections.AbnormalFragment;
import com.zalveno.ztteacher.fragment.threenspections.NormalInspectionFragment;
import com.zalveno.ztteacher.fragment.threenspections.ui.AddTodayCheckActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.ChooseClassActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.ChooseKidActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.DailyThreeInspectionsActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.ExceptionDetailsActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.NormalAndAbnormalActivity;
import com.zalveno.ztteacher.fragment.threenspections.ui.SymptomActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** The daily three health checks: the day's overview, statistics, a check's kids and record, recording a check. */
@RunWith(RobolectricTestRunner.class)
public class ThreeChecksTest extends AppTest {

    @Test
    public void overviewShowsTheDaysAbnormalCountsAndStepsDays() {
        Activity overview = openOverview();
        // The counts arrive after the screen opens, so the morning figure is polled for up to five
        // seconds; the noon figure is then read directly.
        assertTrue(waitUntil(() -> "异常人数 :1人".equals(text(overview, R.id.tv_morning_check_num)), 5_000));
        assertEquals("异常人数 :0人", text(overview, R.id.tv_noon_check_num));

        click(overview, R.id.btn_prev_day);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // The date label has no zero padding: month 3 and day 2 read as 3月2日, not 03月02日.
        assertEquals(yesterday.getYear() + "年" + yesterday.getMonthValue() + "月" + yesterday.getDayOfMonth() + "日",
                text(overview, R.id.tv_today));
        // Stepping back reloads the counts for yesterday, where the seeded noon check is the only
        // abnormal one, so the two figures swap.
        assertTrue(waitUntil(() -> "异常人数 :1人".equals(text(overview, R.id.tv_noon_check_num)), 5_000));
        assertEquals("异常人数 :0人", text(overview, R.id.tv_morning_check_num));

        click(overview, R.id.btn_next_day);
        // From yesterday, the first click returns to today and the second would move past today;
        // the screen refuses that with a toast instead of moving.
        click(overview, R.id.btn_next_day);
        assertEquals("还未到达明天", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statisticsShowTheWeekTheMonthAndEachClass() {
        Activity overview = openOverview();
        ((ViewPager) overview.findViewById(R.id.category_vp_content)).setCurrentItem(1);
        LocalDate today = LocalDate.now();
        // seeded: a morning check of 大一班 today, a noon check of 中二班 yesterday
        int week = today.getDayOfWeek() == DayOfWeek.MONDAY ? 1 : 2;
        int month = today.getDayOfMonth() == 1 ? 1 : 2;
        ListView classes = (ListView) overview.findViewById(R.id.mylist);
        // Waiting for both class rows ensures the statistics have loaded before the week and month
        // labels are read.
        assertTrue(waitUntil(() -> AppDriver.rows(classes).size() == 2, 5_000));
        assertEquals("本周异常人数:" + week, text(overview, R.id.tv_week));
        assertEquals("本月异常人数:" + month, text(overview, R.id.tv_month));
        // A class row is its name followed by four counts; 大一班's single morning check shows as 1
        // in the first count and again in the last.
        assertEquals(Arrays.asList("大一班", "1", "0", "0", "1"), AppDriver.rows(classes).get(0));

        click(overview, R.id.btn_prev_day);
        // The per-class rows are recomputed for yesterday: 中二班 now carries the noon check in its
        // second count, 大一班 falls to zeros and tv_total reads 1.
        assertTrue(waitUntil(() -> Arrays.asList("中二班", "0", "1", "0", "1").equals(AppDriver.rows(classes).get(1)), 5_000));
        assertEquals("1", text(overview, R.id.tv_total));
        assertEquals(Arrays.asList("大一班", "0", "0", "0", "0"), AppDriver.rows(classes).get(0));
    }

    @Test
    public void aChecksAbnormalAndNormalKidsAndAnAbnormalRecord() {
        Activity overview = openOverview();
        click(overview, R.id.rl_morning);
        Activity lists = AppDriver.next(5_000);
        assertTrue(lists instanceof NormalAndAbnormalActivity);
        assertEquals("晨检", text(lists, R.id.title_bar_title));
        // Both tabs use the same list id, so each list is looked up inside its own fragment's view
        // rather than in the activity.
        ListView abnormal = (ListView) AbnormalFragment.getInstance().getView().findViewById(R.id.lv_normal_list);
        ListView normal = (ListView) NormalInspectionFragment.getInstance().getView().findViewById(R.id.lv_normal_list);
        // signed in today: 王子涵 of 大一班, 刘欣怡 and 杨梓萱 of 中二班 (and 周子轩, not of this teacher's classes)
        assertTrue(waitUntil(() -> AppDriver.rows(abnormal).size() == 1 && AppDriver.rows(normal).size() == 2, 5_000));
        assertEquals(Arrays.asList("王子涵", "大一班"), AppDriver.rows(abnormal).get(0));
        assertEquals(Arrays.asList("刘欣怡", "中二班"), AppDriver.rows(normal).get(0));

        // Adapter position 1 is clicked, and the record that opens must belong to the kid that
        // AppDriver.rows lists first, as the name check below confirms.
        abnormal.performItemClick(abnormal.getAdapter().getView(1, null, abnormal), 1, 1);
        Activity record = AppDriver.next(5_000);
        assertTrue(record instanceof ExceptionDetailsActivity);
        // The record's fields load from the server, so the name is polled before the other six
        // fields are read in order.
        assertTrue(waitUntil(() -> "王子涵".equals(text(record, R.id.tv_name)), 5_000));
        assertEquals(Arrays.asList("晨检", "大一班", "呼吸道", "早上咳嗽，精神尚可", "入园观察", "需要观察"),
                Arrays.asList(text(record, R.id.tv_check_type), text(record, R.id.tv_class),
                        text(record, R.id.tv_exceptionType), text(record, R.id.tv_Remarks),
                        text(record, R.id.tv_solution), text(record, R.id.tv_exhort)));
    }

    @Test
    public void aRecordedCheckShowsInTheOverviewAndTheLists() throws Exception {
        Activity overview = openOverview();
        click(overview, R.id.title_bar_right);
        // The right title button closes the overview while it opens the class chooser, so the test
        // holds on to each later activity instead of returning to the overview.
        assertTrue(overview.isFinishing());
        Activity chooseClass = AppDriver.next(5_000);
        assertTrue(chooseClass instanceof ChooseClassActivity);
        ListView classes = (ListView) chooseClass.findViewById(R.id.lv_class_list);
        assertTrue(waitUntil(() -> AppDriver.rows(classes).size() == 2, 5_000));
        assertEquals(Arrays.asList("大一班", "1/3"), AppDriver.rows(classes).get(0)); // kids signed in today of all
        assertEquals(Arrays.asList("中二班", "2/2"), AppDriver.rows(classes).get(1));
        // Position 1 picks 中二班, as the class field on the add screen confirms later.
        classes.performItemClick(classes.getAdapter().getView(1, null, classes), 1, 1);

        Activity chooseKid = AppDriver.next(5_000);
        assertTrue(chooseKid instanceof ChooseKidActivity);
        ListView kids = (ListView) chooseKid.findViewById(R.id.lv_class_list);
        assertTrue(waitUntil(() -> AppDriver.rows(kids).size() == 2, 5_000));
        // Position 1 of the kid list is the kid whose name the add screen shows next.
        kids.performItemClick(kids.getAdapter().getView(1, null, kids), 1, 1);

        Activity add = AppDriver.next(5_000);
        assertTrue(add instanceof AddTodayCheckActivity);
        assertEquals("中二班", text(add, R.id.tv_choose_class));
        assertEquals("杨梓萱", text(add, R.id.tv_choose_kid));
        click(add, R.id.title_bar_right_send);
        // Sending without a symptom only raises a toast, and the add screen stays open for the
        // rest of the flow.
        assertEquals("请选择症状", ShadowToast.getTextOfLatestToast());

        click(add, R.id.tv_symptom);
        Activity symptoms = AppDriver.next(5_000);
        assertTrue(symptoms instanceof SymptomActivity);
        ExpandableListView list = (ExpandableListView) symptoms.findViewById(R.id.exlistview);
        // The flat positions 2 and up are clicked next, so the adapter must exist and hold more
        // than three rows first.
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3, 5_000));
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2); // 发热 / 体温38℃以上
        click(symptoms, R.id.title_bar_right_send);
        // Confirming closes the symptom screen and returns to the same add activity instance, and
        // the chosen child's text fills the symptom field.
        assertTrue(AppDriver.next(5_000) == add);
        assertTrue(symptoms.isFinishing());
        assertEquals("体温38℃以上", text(add, R.id.tv_symptom));

        ((Spinner) add.findViewById(R.id.sp_one)).setSelection(1); // 午检
        ((Spinner) add.findViewById(R.id.sp_three)).setSelection(1); // 委托吃药
        AppDriver.type(add, R.id.et_Remarks, "午饭后体温38.2℃，已通知家长");
        click(add, R.id.title_bar_right_send);
        // Saving goes through the server, so finishing is polled. Afterwards the toast and the
        // closing of both chooser screens show that the whole chain has closed.
        assertTrue(waitUntil(add::isFinishing, 5_000));
        assertEquals("添加三检成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(chooseClass.isFinishing() && chooseKid.isFinishing());
        // The newest daycheck entry is the saved check. For example, spinner position 1 (午检) is
        // stored as checkType "2", and the chosen class and kid are stored as their ids "202" and
        // "3005".
        JSONObject stored = last(server.store().list("daycheck"));
        assertEquals(Arrays.asList(LocalDate.now().toString(), "2", "202", "3005", "1", "午饭后体温38.2℃，已通知家长", "1", "2"),
                Arrays.asList(stored.get("date"), stored.get("checkType"), stored.get("classId"), stored.get("kidId"),
                        stored.get("exceptionType"), stored.get("exceptionDescription"), stored.get("solution"),
                        stored.get("entrust")));

        // A fresh sign-in reloads everything from the server, so the noon count of 1 shows that
        // the record persisted beyond the screens that created it.
        Activity again = AppDriver.openModule(AppDriver.signInToHome("13800000001", "123456"), "每日三检");
        assertTrue(waitUntil(() -> "异常人数 :1人".equals(text(again, R.id.tv_noon_check_num)), 5_000));
        click(again, R.id.rl_noon);
        AppDriver.next(5_000);
        ListView abnormal = (ListView) AbnormalFragment.getInstance().getView().findViewById(R.id.lv_normal_list);
        // The noon abnormal tab now lists only the kid just recorded.
        assertTrue(waitUntil(() -> AppDriver.rows(abnormal).size() == 1, 5_000));
        assertEquals(Arrays.asList("杨梓萱", "中二班"), AppDriver.rows(abnormal).get(0));
    }

    @Test
    public void symptomsFromSeveralGroupsAndAWholeGroupAreAllTaken() {
        click(openOverview(), R.id.title_bar_right);
        ListView classes = (ListView) AppDriver.next(5_000).findViewById(R.id.lv_class_list);
        assertTrue(waitUntil(() -> AppDriver.rows(classes).size() == 2, 5_000));
        classes.performItemClick(classes.getAdapter().getView(1, null, classes), 1, 1);
        ListView kids = (ListView) AppDriver.next(5_000).findViewById(R.id.lv_class_list);
        assertTrue(waitUntil(() -> AppDriver.rows(kids).size() == 2, 5_000));
        kids.performItemClick(kids.getAdapter().getView(1, null, kids), 1, 1);
        Activity add = AppDriver.next(5_000);
        click(add, R.id.tv_symptom);
        Activity symptoms = AppDriver.next(5_000);
        ExpandableListView list = (ExpandableListView) symptoms.findViewById(R.id.exlistview);
        assertTrue(waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3, 5_000));
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2); // 发热 / 体温38℃以上
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3); // opens 呼吸道
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4); // 呼吸道 / 咳嗽
        // A group's checkbox takes every child of that group. Flat positions count expanded
        // children, so position 7 is 皮肤's row only because 呼吸道 was expanded above.
        list.getAdapter().getView(7, null, list).findViewById(R.id.id_group_checkbox).performClick(); // all of 皮肤
        click(symptoms, R.id.title_bar_right_send);
        assertTrue(AppDriver.next(5_000) == add);
        // The field joins the names with 、 in an order the test does not fix, so both sides become
        // sets; Set.of throws on a repeated name, so a duplicate in the field also fails the test.
        assertEquals(Set.of("体温38℃以上", "咳嗽", "皮疹", "手足疱疹"), Set.of(text(add, R.id.tv_symptom).split("、")));
    }

    private static Activity openOverview() {
        // Every test signs in with the same teacher account, whose classes are 大一班 and 中二班.
        Activity overview = AppDriver.openModule(AppDriver.signInToHome("13800000001", "123456"), "每日三检");
        assertTrue(overview instanceof DailyThreeInspectionsActivity);
        return overview;
    }

    private static String text(Activity screen, int id) {
        // The view behind the id must be a TextView, or the cast throws ClassCastException.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The last element is read while holding the store's lock, so the read does not interleave
     * with other code synchronized on the store; an empty list throws IndexOutOfBoundsException.
     */
    private JSONObject last(List<JSONObject> list) {
        synchronized (server.store()) {
            return list.get(list.size() - 1);
        }
    }
}
