/*
 * Drives the kids' attendance module in Robolectric as the seeded teacher, who has two classes and
 * has all classes chosen, and checks each screen against the fake backend's store. Each test opens
 * a screen through AppDriver, acts on views, broadcasts or direct backend posts, then waits with
 * waitUntil for the asynchronous loads. It then asserts list rows, toasts, dialogs, started
 * intents and the stored punch and leave records. Tests that edit the store do so under the
 * store's lock and before opening the screen, so the first load sees the edit. Helpers turn
 * adapters into rows of texts so whole lists can be compared, find the visible fragment of a type,
 * and play the camera and crop steps.
 */
package com.zalveno.ztteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.iflytek.cloud.SpeechSynthesizer;
import com.zalveno.ztteacher.activity.ConfirmDaijiesongActivity;
import com.zalveno.ztteacher.activity.ImageDetailGalleryActivity;
import com.zalveno.ztteacher.activity.KidAttendanceActivity;
import com.zalveno.ztteacher.activity.LeaveExamActivity;
import com.zalveno.ztteacher.activity.MonthReportsActivity;
import com.zalveno.ztteacher.activity.MoreClassAttendanceActivity;
import com.zalveno.ztteacher.activity.TodayAttendanceActivity;
import com.zalveno.ztteacher.activity.TodayAttendanceDetailActivity;
import com.zalveno.ztteacher.fragment.FragmentQianTui;
import com.zalveno.ztteacher.fragment.TodayAbsenceFragment;
import com.zalveno.ztteacher.fragment.TodayQingjiaFragment;
import com.zalveno.ztteacher.fragment.TodayQingjiaOutFragment;
import com.zalveno.ztteacher.fragment.TodayShidaoFragment;
import com.zalveno.ztteacher.fragment.TodayShituiFragment;
import com.zalveno.ztteacher.fragment.TodayWeidaoFragment;
import com.zalveno.ztteacher.server.Store;
import com.zalveno.ztteacher.view.XListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Kids' attendance, as 李晓梅 (two classes, "全部班级" chosen) sees it: the school's day, a class's sign-in and sign-out,
 * leave, late sign-in, pick-up by others, monthly reports, leave review. The seed's punches are relative to today.
 */
@RunWith(RobolectricTestRunner.class)
public class KidAttendanceTest extends AppTest {

    /**
     * Runs before every test so the photo flows reach the camera without a permission prompt; one
     * pick-up test later denies the camera on purpose to exercise the request path.
     */
    @Before
    public void camera() {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void aTheSchoolsDayShowsClassRatesAndPunchesWithPhotosDayByDay() {
        // openAttendance returns only after the day feed has at least one row, so the summary and
        // feed asserted below are already loaded.
        KidAttendanceActivity screen = openAttendance();
        // Each summary row is a class name, two counts and their ratio as a percent: 1 of 3 shows
        // 33%, 2 of 2 shows 100%.
        assertEquals(List.of(List.of("大一班", "3", "1", "33%"), List.of("中二班", "2", "2", "100%")),
                rows(list(screen, R.id.lv_class_attendance)));
        assertTrue(screen.findViewById(R.id.tv_more_class).isShown());
        // The red dot's text is a count, compared as the string "2".
        assertTrue(screen.findViewById(R.id.btnRedDot).isShown());
        assertEquals("2", text(screen, R.id.btnRedDot));
        // Rows come from the adapter in order, including rows off the screen, so index 3 is the
        // fourth punch of today whether or not it is laid out.
        List<List<String>> feed = rows(list(screen, R.id.lv_date_attendance));
        assertEquals(List.of("周子轩", "08:20"), feed.get(0));
        assertEquals(List.of("王子涵", "07:52"), feed.get(3));

        // child() looks only at rows currently laid out, so the first row's photo can be clicked
        // here.
        View photo = child(list(screen, R.id.lv_date_attendance), "周子轩").findViewById(R.id.iv_attendance_item_gallery);
        photo.performClick();
        // The gallery launch is read off the shadow application's queue of started activities.
        Intent gallery = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(ImageDetailGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery receives photo URLs under "datas"; startsWith allows anything the app
        // appends after the path.
        assertTrue(gallery.getStringArrayListExtra("datas").get(0).startsWith(server.baseUrl() + "img/punch-3006in0.png"));

        // Stepping back a day reloads the feed asynchronously, so the wait looks for a row that
        // only the previous day has.
        AppDriver.click(screen, R.id.btn_prev_day);
        assertTrue(AppDriver.waitUntil(() -> rows(list(screen, R.id.lv_date_attendance)).contains(List.of("陈浩宇", "16:50")), 5_000));
        // The day label has no zero padding (pattern yyyy-M-d), so parsing with that pattern
        // checks both the format and that it is yesterday.
        assertEquals(LocalDate.now().minusDays(1), LocalDate.parse(text(screen, R.id.tv_day), java.time.format.DateTimeFormatter.ofPattern("yyyy-M-d")));
    }

    @Test
    public void aDaysStopAtTheFirstPunchAndAtToday() {
        KidAttendanceActivity screen = openAttendance();
        // Today is the latest day: the next-day button only toasts and loads nothing.
        AppDriver.click(screen, R.id.btn_next_day);
        assertEquals("还没有明日考勤", ShadowToast.getTextOfLatestToast());
        AppDriver.click(screen, R.id.btn_prev_day);
        // Yesterday lists 9 punches and the day before 3; the day before is the earliest seeded
        // day.
        assertTrue(AppDriver.waitUntil(() -> rows(list(screen, R.id.lv_date_attendance)).size() == 9, 5_000));
        AppDriver.click(screen, R.id.btn_prev_day);
        assertTrue(AppDriver.waitUntil(() -> rows(list(screen, R.id.lv_date_attendance)).size() == 3, 5_000));
        AppDriver.click(screen, R.id.btn_prev_day);
        // The refused step leaves the earliest day's 3 rows in place, so its first row is still
        // there.
        assertEquals("无更早数据", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("李一诺", "08:12"), rows(list(screen, R.id.lv_date_attendance)).get(0));
    }

    @Test
    public void aADayWithoutPunchesShowsTheEmptyViewInPlaceOfAnotherDaysRows() {
        // ISO form of yesterday, the same form the records' "date" field is compared in.
        String yesterday = LocalDate.now().minusDays(1).toString();
        synchronized (server.store()) {
            // Drops yesterday's punches both where they are seeded by relative "day" -1 and where
            // they carry yesterday's date; the default 1 keeps records with no "day" field.
            server.store().list("punch").removeIf(p -> p.optInt("day", 1) == -1 || yesterday.equals(p.optString("date")));
        }
        KidAttendanceActivity screen = openAttendance();
        AdapterView<?> feed = list(screen, R.id.lv_date_attendance);
        AppDriver.click(screen, R.id.btn_prev_day);
        // With no punches the adapter has zero items, and the list view gives way to the empty
        // text.
        assertTrue(AppDriver.waitUntil(() -> rows(feed).isEmpty(), 5_000));
        assertFalse(feed.isShown());
        assertTrue(screen.findViewById(R.id.empty_text).isShown());
        assertEquals("当前还没有今日宝贝考勤详情", text(screen, R.id.empty_text));

        // One more step back reaches a day with 3 punches, and the list replaces the empty text
        // again.
        AppDriver.click(screen, R.id.btn_prev_day);
        assertTrue(AppDriver.waitUntil(() -> rows(feed).size() == 3, 5_000));
        assertTrue(feed.isShown());
        assertFalse(screen.findViewById(R.id.empty_text).isShown());
    }

    @Test
    public void aADayStepAfterMoreShowsThatDaysFirstPage() throws Exception {
        morePunches(-1, 4); // the day before 13 punches, two pages as today's
        // Today now has 12 punches and both pages, 10 plus 2, are listed before the day step.
        KidAttendanceActivity screen = openOnSecondPage();
        AdapterView<?> feed = list(screen, R.id.lv_date_attendance);
        AppDriver.click(screen, R.id.btn_prev_day);
        // A page holds 10 rows: the day before now has 9 plus 4 added, 13 in all, and only the
        // first page shows after the step, not the 12 rows of the page count that was reached
        // today.
        assertTrue(AppDriver.waitUntil(() -> rows(feed).size() == 10, 5_000));
        assertEquals(List.of("李一诺", "17:20"), rows(feed).get(0));
        ((XListView) feed).startLoadMore();
        assertTrue(AppDriver.waitUntil(() -> rows(feed).size() == 13, 5_000));
        // Going forward again reloads today from its first page, 10 rows and not the 12 shown
        // before.
        AppDriver.click(screen, R.id.btn_next_day);
        assertTrue(AppDriver.waitUntil(() -> rows(feed).size() == 10, 5_000));
        assertEquals(List.of("周子轩", "08:20"), rows(feed).get(0));
    }

    @Test
    public void aAClassSwitchAfterMoreStartsAgainFromTheFirstPage() throws Exception {
        KidAttendanceActivity screen = openOnSecondPage();
        AdapterView<?> feed = list(screen, R.id.lv_date_attendance);
        // what the class picker does on 大一班 (the screen's title shows no pull-down to open it)
        AppDriver.prefs().edit().putInt(PreferenceKeys.classTag, 1).commit();
        // The broadcast makes the screen reread the class index just written, so the preference
        // must be committed before it is sent.
        AppDriver.app().sendBroadcast(new Intent("change.class.kidattendanceactivity"));
        assertTrue(AppDriver.waitUntil(() -> rows(feed).size() == 10, 5_000));
        // The feed falls back to its first 10 rows and the title follows the class now chosen.
        assertEquals("大一班宝贝考勤", text(screen, R.id.title_bar_title));
    }

    @Test
    public void bArrivalsAndDeparturesFromAnotherPhoneAreAnnouncedWhileVoiceIsOn() {
        KidAttendanceActivity screen = openAttendance();
        // Taken first so that only texts spoken after this point are checked.
        int spoken = SpeechSynthesizer.getSpokenTexts().size();
        AppDriver.click(screen, R.id.iv_mike);
        assertEquals("语音播报已开启", ShadowToast.getTextOfLatestToast());
        // The sign-out is posted straight to the backend as another teacher; the screen learns of
        // it without any action by the test.
        signOutElsewhere("3004");
        assertTrue(AppDriver.waitUntil(() -> SpeechSynthesizer.getSpokenTexts().size() > spoken, 10_000));
        // Exactly one announcement, built from the kid's name, follows the sign-out.
        assertEquals(List.of("刘欣怡小朋友离园啦"), SpeechSynthesizer.getSpokenTexts().subList(spoken, spoken + 1));
        // The kid now has two rows in today's feed, the sign-in and the new sign-out.
        assertTrue(AppDriver.waitUntil(() -> rows(list(screen, R.id.lv_date_attendance)).stream()
                .filter(r -> r.get(0).equals("刘欣怡")).count() == 2, 5_000));

        // With voice turned off, a later sign-out still reloads the feed but adds no spoken text.
        AppDriver.click(screen, R.id.iv_mike);
        assertEquals("语音播报已关闭", ShadowToast.getTextOfLatestToast());
        signOutElsewhere("3005");
        // Today's 4 seeded punches plus two sign-outs give 6 rows; the spoken count stays at the
        // earlier one plus 1.
        assertTrue(AppDriver.waitUntil(() -> rows(list(screen, R.id.lv_date_attendance)).size() == 6, 10_000));
        assertEquals(spoken + 1, SpeechSynthesizer.getSpokenTexts().size());
    }

    @Test
    public void bAPushReloadsTodaysFirstPageUnderTodaysDate() throws Exception {
        // Starts on page two of today, 12 rows.
        KidAttendanceActivity screen = openOnSecondPage();
        AdapterView<?> feed = list(screen, R.id.lv_date_attendance);
        signOutElsewhere("3004");
        // The pushed sign-out makes 13 punches and reloads page one, so 10 rows remain.
        assertTrue(AppDriver.waitUntil(() -> rows(feed).size() == 10, 10_000));

        AppDriver.click(screen, R.id.btn_prev_day);
        // Yesterday's 9 rows replace today's.
        assertTrue(AppDriver.waitUntil(() -> rows(feed).size() == 9, 5_000));
        signOutElsewhere("3005");
        // A second push switches back to today (14 punches, first page of 10) even though
        // yesterday was shown.
        assertTrue(AppDriver.waitUntil(() -> rows(feed).size() == 10, 10_000));
        assertEquals(LocalDate.now(), LocalDate.parse(text(screen, R.id.tv_day), java.time.format.DateTimeFormatter.ofPattern("yyyy-M-d")));
    }

    @Test
    public void cMoreClassesShowsEveryClassesRate() {
        KidAttendanceActivity screen = openAttendance();
        // The more-classes screen lists a third class beside the two of the main summary, with the
        // same columns.
        AppDriver.click(screen, R.id.tv_more_class);
        Activity more = AppDriver.next(5_000);
        assertTrue(more instanceof MoreClassAttendanceActivity);
        assertEquals(List.of(List.of("大一班", "3", "1", "33%"), List.of("中二班", "2", "2", "100%"),
                List.of("小三班", "1", "1", "100%")), rows(list(more, R.id.lv_class_list)));
    }

    @Test
    public void dTheMonthlyReportCountsEachKidsDays() {
        KidAttendanceActivity screen = openAttendance();
        AppDriver.click(screen, R.id.month_report);
        MonthReportsActivity report = (MonthReportsActivity) AppDriver.next(5_000);
        // The monthly report is loaded after the screen opens, hence the wait for its 5 kids.
        assertTrue(AppDriver.waitUntil(() -> rows(list(report, R.id.lv_month_reports)).size() == 5, 5_000));
        assertEquals("全部班级的月度报表", text(report, R.id.title_bar_title));
        LocalDate today = LocalDate.now();
        // Seeded sign-ins fall on today and the two days before, and only those in the current
        // month count: on the 2nd of a month this gives 2. The leave covers today and tomorrow,
        // counted the same way.
        long in = Stream.of(0, 1, 2).filter(d -> today.minusDays(d).getMonth() == today.getMonth()).count();
        long leave = Stream.of(0, 1).filter(d -> today.plusDays(d).getMonth() == today.getMonth()).count();
        // The first kid's row reads name, days signed in, 0 days, 100%.
        assertEquals(List.of("王子涵", in + "天", "0天", "100%"), rows(list(report, R.id.lv_month_reports)).get(0));
        assertEquals("陈浩宇", rows(list(report, R.id.lv_month_reports)).get(2).get(0));
        // The third kid's third column is the days of leave inside this month.
        assertEquals(leave + "天", rows(list(report, R.id.lv_month_reports)).get(2).get(2));

        AppDriver.click(report, R.id.btn_next_month);
        // The report for the month after the current one is refused with a toast.
        assertEquals("还没有下月的报表", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eAClassSignInShowsCountsAndTheThreeLists() {
        // Opens the day's detail for all classes; openDetail waits until the expected-count line
        // has loaded.
        TodayAttendanceDetailActivity detail = openDetail(openAttendance(), R.id.taday_detail);
        // 5 expected and 3 arrived, with 1 not signed in and 1 on leave, so the tab counts match
        // the headline.
        assertTrue(AppDriver.texts(detail).containsAll(List.of("全部班级的每日详情", "应到5人 实到3人", "未签到(1人)", "已签到(3人)", "请假(1人)")));
        assertEquals("2", text(detail, R.id.btnRedDot));
        // The detail opens on the not-signed-in tab.
        assertEquals(List.of("李一诺"), kids(shown(detail, TodayWeidaoFragment.class), R.id.weidao_gridview));
        // Each tab click swaps the fragment shown, so shown() is called again after every click.
        AppDriver.click(detail, R.id.tv_yidao);
        assertEquals(List.of("王子涵", "刘欣怡", "杨梓萱"), kids(shown(detail, TodayShidaoFragment.class), R.id.yidao_gridview));
        AppDriver.click(detail, R.id.tv_qingjia);
        List<String> leave = AppDriver.texts(shown(detail, TodayQingjiaFragment.class).getView());
        // A pending leave card offers the late sign-in button too.
        assertTrue(leave.containsAll(List.of("宝宝姓名：陈浩宇", "原因：病假", "天数：2天", "请假人：爸爸陈刚", "待审核", "补签")));
    }

    @Test
    public void fLeaveIsRecordedForTheChosenKids() {
        TodayAttendanceDetailActivity detail = openDetail(openAttendance(), R.id.taday_detail);
        Fragment notIn = shown(detail, TodayWeidaoFragment.class);
        tapKid(notIn, R.id.weidao_gridview, "李一诺");
        // A second tap on the same kid clears the selection, so the leave button finds nobody
        // chosen.
        tapKid(notIn, R.id.weidao_gridview, "李一诺");
        notIn.getView().findViewById(R.id.iv_weidao_qingjia).performClick();
        assertEquals("请选择需要请假的宝宝", ShadowToast.getTextOfLatestToast());

        tapKid(notIn, R.id.weidao_gridview, "李一诺");
        notIn.getView().findViewById(R.id.iv_weidao_qingjia).performClick();
        // The dialog lists leave types; the chosen one is stored as leaveType "2".
        AppDriver.clickDialogButton("病假");
        // The kid moves from not signed in (1 to 0) to leave (1 to 2).
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(detail).contains("请假(2人)"), 5_000));
        assertEquals("请假成功", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.texts(detail).contains("未签到(0人)"));
        synchronized (server.store()) {
            // The newest leave record is the one just made: it names the kid's ID, the leave type,
            // the teacher-help flag and the teacher's name.
            JSONObject leave = last(server.store().list("kidleave"));
            assertEquals("3002", leave.optString("kidID"));
            assertEquals("2", leave.optString("leaveType"));
            assertEquals("1", leave.optString("teacherHelpLeave"));
            assertEquals("李晓梅", leave.optString("teacherName"));
        }
    }

    @Test
    public void gALateSignInTakesAPhotoAndCanBeTakenBack() throws Exception {
        TodayAttendanceDetailActivity detail = openDetail(openAttendance(), R.id.taday_detail);
        Fragment notIn = shown(detail, TodayWeidaoFragment.class);
        tapKid(notIn, R.id.weidao_gridview, "李一诺");
        // As with leave, the second tap deselects and the late sign-in button then toasts.
        tapKid(notIn, R.id.weidao_gridview, "李一诺");
        notIn.getView().findViewById(R.id.iv_weidao_buqian).performClick();
        assertEquals("请选择需要补签的宝宝", ShadowToast.getTextOfLatestToast());

        tapKid(notIn, R.id.weidao_gridview, "李一诺");
        notIn.getView().findViewById(R.id.iv_weidao_buqian).performClick();
        // The late sign-in starts the camera and crop steps and submits after the crop result.
        takePhoto(detail);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(detail).contains("已签到(4人)"), 10_000));
        assertEquals("补签成功", ShadowToast.getTextOfLatestToast());
        // The new sign-in punch (state "1") is type "2"; its photo URL names an upload stored with
        // module "attendance".
        JSONObject punch = punch("3002", "1");
        assertEquals("2", punch.optString("type"));
        assertEquals("attendance", uploaded(punch.optString("photo")).params.get("x:module"));

        AppDriver.click(detail, R.id.tv_yidao);
        Fragment in = shown(detail, TodayShidaoFragment.class);
        // The signed-in grid selects by long press, not by tap.
        holdKid(in, R.id.yidao_gridview, "李一诺");
        in.getView().findViewById(R.id.iv_yidao_chehui).performClick();
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(detail).contains("已签到(3人)"), 5_000));
        assertEquals("撤回签到成功", ShadowToast.getTextOfLatestToast());
        // Taking it back deletes the punch record, and the count returns to 3.
        assertNull(punch("3002", "1"));
    }

    @Test
    public void gTakingBackNeedsAChosenKid() {
        TodayAttendanceDetailActivity detail = openDetail(openAttendance(), R.id.taday_detail);
        AppDriver.click(detail, R.id.tv_yidao);
        Fragment in = shown(detail, TodayShidaoFragment.class);
        holdKid(in, R.id.yidao_gridview, "刘欣怡");
        // A second long press clears the selection.
        holdKid(in, R.id.yidao_gridview, "刘欣怡");
        in.getView().findViewById(R.id.iv_yidao_chehui).performClick();
        assertEquals("请选择宝宝", ShadowToast.getTextOfLatestToast());
        // The take-back request never reaches the backend when no kid is chosen.
        assertFalse(server.store().calls.contains("confirm_attendancesundo"));
    }

    @Test
    public void hALeaveRequestIsApprovedAndTheKidSignedInLate() throws Exception {
        // The leave link opens the same detail screen on its leave tab.
        TodayAttendanceDetailActivity detail = openDetail(openAttendance(), R.id.leave_exam);
        Fragment leave = shown(detail, TodayQingjiaFragment.class);
        leave.getView().findViewById(R.id.btn_shenhe).performClick();
        assertTrue(AppDriver.dialogTexts().contains("是否同意宝宝陈浩宇提交的请假申请？"));
        AppDriver.clickDialogButton("同意");
        // Approval rebuilds the leave tab, so the wait needs a new fragment instance as well as
        // the approved status; the old reference is left stale.
        assertTrue(AppDriver.waitUntil(() -> shown(detail, TodayQingjiaFragment.class) != leave
                && AppDriver.texts(shown(detail, TodayQingjiaFragment.class).getView()).contains("已审核"), 5_000));
        assertEquals("请假审批成功！", ShadowToast.getTextOfLatestToast());
        synchronized (server.store()) {
            // The first stored leave record is the pending one shown on the card.
            JSONObject request = server.store().list("kidleave").get(0);
            assertEquals("1", request.optString("isAgree"));
            assertEquals("李晓梅", request.optString("teacherName"));
        }

        // The rebuilt fragment is fetched again, since its buttons belong to the new view.
        Fragment approved = shown(detail, TodayQingjiaFragment.class);
        approved.getView().findViewById(R.id.btn_buqian).performClick();
        assertTrue(AppDriver.dialogTexts().contains("是否对宝宝陈浩宇进行补签操作？"));
        // After confirming, the same camera and crop steps as a grid late sign-in follow.
        AppDriver.clickDialogButton("确定");
        takePhoto(detail);
        assertTrue(AppDriver.waitUntil(() -> "陈浩宇补签成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // The approved kid's sign-in is stored as type "2", as for other late sign-ins.
        assertEquals("2", punch("3003", "1").optString("type"));
        // Once signed in, the card hides its late sign-in button.
        assertTrue(AppDriver.waitUntil(() -> !shown(detail, TodayQingjiaFragment.class).getView()
                .findViewById(R.id.btn_buqian).isShown(), 5_000));
    }

    @Test
    public void hRefusingTakesTheKidOffLeave() {
        TodayAttendanceDetailActivity detail = openDetail(openAttendance(), R.id.leave_exam);
        shown(detail, TodayQingjiaFragment.class).getView().findViewById(R.id.btn_shenhe).performClick();
        AppDriver.clickDialogButton("拒绝");
        // A refused leave returns the kid to the not-signed-in list: 1 plus the refused kid makes
        // 2.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(detail).contains("未签到(2人)"), 5_000));
        assertTrue(AppDriver.texts(shown(detail, TodayQingjiaFragment.class).getView()).contains("已拒绝"));
        // Refusal stores isAgree "2"; approval stored "1".
        assertEquals("2", server.store().list("kidleave").get(0).optString("isAgree"));
    }

    @Test
    public void iAKidsMonthShowsTheCalendarTotalsAndTheDaysPunches() {
        TodayAttendanceDetailActivity detail = openDetail(openAttendance(), R.id.taday_detail);
        AppDriver.click(detail, R.id.tv_yidao);
        Fragment in = shown(detail, TodayShidaoFragment.class);
        GridView grid = (GridView) in.getView().findViewById(R.id.yidao_gridview);
        // Tapping (not holding) a signed-in kid opens that kid's month.
        grid.performItemClick(null, 0, 0);
        TodayAttendanceActivity month = (TodayAttendanceActivity) AppDriver.next(5_000);
        LocalDate today = LocalDate.now();
        // Counted as in the monthly report: the kid's seeded sign-ins on today and the two days
        // before that fall in this month.
        long days = Stream.of(0, 1, 2).filter(d -> today.minusDays(d).getMonth() == today.getMonth()).count();
        // The summary line separates its three parts with two spaces.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(month).contains("签到" + days + "天  未签到0天  请假0天"), 5_000));
        assertEquals("王子涵的月度考勤", text(month, R.id.title_bar_title));
        // The day's punches list who brought the kid and when.
        assertEquals(List.of(List.of("王建国", "07:52")), rows(list(month, R.id.lv_attendance)));

        GridView calendar = (GridView) month.findViewById(R.id.attendance_gridview);
        // Calendar cells of attended days use this color resource, so matching it counts marked
        // days.
        int attended = month.getResources().getColor(R.color.chuqin_text);
        int marked = 0;
        for (int i = 0; i < calendar.getAdapter().getCount(); i++) {
            // Each cell is built fresh with a null convertView, so every day of the month is
            // checked, not only those laid out.
            marked += ((TextView) calendar.getAdapter().getView(i, null, calendar)).getCurrentTextColor() == attended ? 1 : 0;
        }
        assertEquals(days, marked);

        // The month view refuses to go past the current month with its own wording.
        AppDriver.click(month, R.id.btn_next_month);
        assertEquals("还未到达下个月", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jSignOutTakesAPhotoAndCanBeTakenBack() throws Exception {
        TodayAttendanceDetailActivity detail = openDetail(openAttendance(), R.id.taday_detail);
        AppDriver.click(detail, R.id.tv_qiantui);
        // The sign-out tab loads its own counts: 3 to sign out, none yet.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(detail).contains("应退3人 实退0人"), 5_000));
        // The not-out list reuses the not-signed-in grid's IDs; here the late sign-in button signs
        // the chosen kid out.
        Fragment notOut = shown(detail, TodayAbsenceFragment.class);
        assertEquals(List.of("王子涵", "刘欣怡", "杨梓萱"), kids(notOut, R.id.weidao_gridview));
        tapKid(notOut, R.id.weidao_gridview, "王子涵");
        // Tapping twice deselects, so the sign-out button toasts.
        tapKid(notOut, R.id.weidao_gridview, "王子涵");
        notOut.getView().findViewById(R.id.iv_weidao_buqian).performClick();
        assertEquals("请选择宝宝", ShadowToast.getTextOfLatestToast());

        tapKid(notOut, R.id.weidao_gridview, "王子涵");
        notOut.getView().findViewById(R.id.iv_weidao_buqian).performClick();
        takePhoto(detail);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(detail).contains("已签退(1人)"), 10_000));
        assertEquals("签退成功", ShadowToast.getTextOfLatestToast());
        // The sign-out punch (state "2") is stored as type "2".
        assertEquals("2", punch("3001", "2").optString("type"));

        AppDriver.click(detail, R.id.tv_yitui);
        Fragment out = shown(detail, TodayShituiFragment.class);
        assertEquals(List.of("王子涵"), kids(out, R.id.yidao_gridview));
        holdKid(out, R.id.yidao_gridview, "王子涵");
        // Long press plus the take-back button undoes the sign-out and deletes that punch.
        out.getView().findViewById(R.id.iv_yidao_chehui).performClick();
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(detail).contains("已签退(0人)"), 5_000));
        assertEquals("撤回签退成功", ShadowToast.getTextOfLatestToast());
        assertNull(punch("3001", "2"));
        // FragmentQianTui holds the sign-out tabs; its leave tab is a child fragment, which
        // shown() finds by walking child managers.
        shown(detail, FragmentQianTui.class).getView().findViewById(R.id.tv_qingjia).performClick();
        // A condition that never holds makes the wait run to its time limit, letting the leave-out
        // tab load.
        AppDriver.waitUntil(() -> false, 300);
        assertTrue(AppDriver.texts(shown(detail, TodayQingjiaOutFragment.class).getView()).containsAll(List.of("宝贝姓名：陈浩宇", "待审核")));
    }

    @Test
    public void kAnotherFamilyMemberPicksAKidUpWithAPhoto() throws Exception {
        TodayAttendanceDetailActivity detail = openDetail(openAttendance(), R.id.taday_detail);
        AppDriver.click(detail, R.id.tv_qiantui);
        AppDriver.waitUntil(() -> AppDriver.texts(detail).contains("应退3人 实退0人"), 5_000);
        Fragment notOut = shown(detail, TodayAbsenceFragment.class);
        tapKid(notOut, R.id.weidao_gridview, "王子涵");
        tapKid(notOut, R.id.weidao_gridview, "刘欣怡");
        // On the sign-out side the leave button starts a pick-up by someone else, which allows one
        // kid only.
        notOut.getView().findViewById(R.id.iv_weidao_qingjia).performClick();
        assertEquals("代接送只能选定一个宝宝", ShadowToast.getTextOfLatestToast());
        // Tapping the second kid again deselects it, leaving one chosen.
        tapKid(notOut, R.id.weidao_gridview, "刘欣怡");
        notOut.getView().findViewById(R.id.iv_weidao_qingjia).performClick();

        ConfirmDaijiesongActivity pickUp = (ConfirmDaijiesongActivity) AppDriver.next(5_000);
        // The confirm screen names the kid and the family members who may pick up.
        assertTrue(AppDriver.texts(pickUp).containsAll(List.of("代接送确认", "王子涵", "王建国", "张丽")));
        AppDriver.click(pickUp, R.id.title_bar_right_send);
        // Sending needs one receiver chosen from the grid.
        assertEquals("请选择一位接收人", ShadowToast.getTextOfLatestToast());
        ((GridView) pickUp.findViewById(R.id.daijiesong_parent_gridview)).performItemClick(null, 1, 1);
        AppDriver.click(pickUp, R.id.title_bar_right_send);
        // With a receiver but no photo, the send is refused.
        assertTrue(AppDriver.waitUntil(() -> "请添加代接送人照片".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        shadowOf(AppDriver.app()).denyPermissions(Manifest.permission.CAMERA);
        AppDriver.click(pickUp, R.id.iv_camera);
        // Clicking the camera while denied records a permission request on the activity's shadow.
        ShadowActivity.PermissionsRequest asked = shadowOf(pickUp).getLastRequestedPermission();
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA);
        // Each 0 is PackageManager.PERMISSION_GRANTED; the result is answered by hand because the
        // shadow never calls back.
        pickUp.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        takePhoto(pickUp);
        AppDriver.click(pickUp, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "代接送成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // A successful pick-up closes the confirm screen.
        assertTrue(pickUp.isFinishing());
        JSONObject out = punch("3001", "2");
        // The pick-up is stored as a sign-out punch of type "3", with the chosen member's name and
        // waitsend "0".
        assertEquals("3", out.optString("type"));
        assertEquals("张丽", out.optString("byName"));
        assertEquals("0", out.optString("waitsend"));

        // The detail is reopened to reload its counts after the other screen's change.
        AppDriver.reopen(detail);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(detail).contains("已签退(1人)"), 5_000));
        AppDriver.click(detail, R.id.tv_yitui);
        // The signed-out list marks the kid's pick-up as not yet handled.
        assertTrue(AppDriver.texts(shown(detail, TodayShituiFragment.class).getView()).containsAll(List.of("王子涵", "代接未处理")));
    }

    /** After one pick-up with a photo, the next kid's pick-up sent without a photo is refused: "请添加代接送人照片". */
    @Test
    public void kAPickUpWithoutItsOwnPhotoIsRefusedAfterAnEarlierOne() throws Exception {
        TodayAttendanceDetailActivity detail = openDetail(openAttendance(), R.id.taday_detail);
        AppDriver.click(detail, R.id.tv_qiantui);
        AppDriver.waitUntil(() -> AppDriver.texts(detail).contains("应退3人 实退0人"), 5_000);
        Fragment notOut = shown(detail, TodayAbsenceFragment.class);
        tapKid(notOut, R.id.weidao_gridview, "王子涵");
        notOut.getView().findViewById(R.id.iv_weidao_qingjia).performClick();
        // The first pick-up is made with a receiver and a photo, as in the test above.
        ConfirmDaijiesongActivity first = (ConfirmDaijiesongActivity) AppDriver.next(5_000);
        ((GridView) first.findViewById(R.id.daijiesong_parent_gridview)).performItemClick(null, 1, 1);
        AppDriver.click(first, R.id.iv_camera);
        takePhoto(first);
        AppDriver.click(first, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "代接送成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        // Reopening rebuilds the fragments, so the not-out fragment is fetched again.
        AppDriver.reopen(detail);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(detail).contains("已签退(1人)"), 5_000));
        notOut = shown(detail, TodayAbsenceFragment.class);
        tapKid(notOut, R.id.weidao_gridview, "刘欣怡");
        notOut.getView().findViewById(R.id.iv_weidao_qingjia).performClick();
        ConfirmDaijiesongActivity second = (ConfirmDaijiesongActivity) AppDriver.next(5_000);
        assertTrue(AppDriver.texts(second).contains("刘欣怡"));
        ((GridView) second.findViewById(R.id.daijiesong_parent_gridview)).performItemClick(null, 0, 0);
        AppDriver.click(second, R.id.title_bar_right_send);
        // A condition that never holds makes the wait last its full 2 seconds, so a send that went
        // through would have finished.
        AppDriver.waitUntil(() -> false, 2_000);
        assertEquals("请添加代接送人照片", ShadowToast.getTextOfLatestToast());
        assertFalse(second.isFinishing());
        // No sign-out punch exists for the second kid, and the screen stays open.
        assertNull(punch("3004", "2"));
    }

    @Test
    public void lAParentIsCalledFromTheList() {
        // Granted first, so the call starts without a permission request.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        TodayAttendanceDetailActivity detail = openDetail(openAttendance(), R.id.taday_detail);
        Fragment notIn = shown(detail, TodayWeidaoFragment.class);
        GridView grid = (GridView) notIn.getView().findViewById(R.id.weidao_gridview);
        // A long press on a not-signed-in kid offers to call that kid's parents.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        AlertDialog parents = (AlertDialog) AppDriver.latestDialog();
        assertTrue(AppDriver.dialogTexts().contains("确定拨打李一诺家长的电话?"));
        // The dialog's list has one parent for this kid.
        assertEquals(List.of(List.of("李娜")), rows(parents.getListView()));
        parents.getListView().performItemClick(null, 0, 0);
        // Idling the main looper lets the second dialog, with the parent's number, show.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(AppDriver.dialogTexts().contains("李娜13900000003"));
        AppDriver.clickDialogButton("拨打");
        Intent call = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes straight out with ACTION_CALL to a tel: URI of that number.
        assertEquals(Uri.parse("tel:13900000003"), call.getData());
    }

    @Test
    public void mLeaveRequestsAreReviewedPageByPage() {
        // Leave review is opened as its own module, not through the attendance screen.
        LeaveExamActivity review = (LeaveExamActivity) AppDriver.openModule("13800000001", "123456", "请假审核");
        // Three requests load: two pending and one already approved by this teacher.
        assertTrue(AppDriver.waitUntil(() -> rows(list(review, R.id.lv_school_news)).size() == 3, 5_000));
        List<List<String>> rows = rows(list(review, R.id.lv_school_news));
        assertEquals("宝宝姓名：杨梓萱", rows.get(0).get(0));
        assertTrue(rows.get(0).containsAll(List.of("原因：事假", "请假人：爸爸杨帆", "待审核")));
        assertEquals("宝宝姓名：陈浩宇", rows.get(1).get(0));
        assertTrue(rows.get(2).containsAll(List.of("宝宝姓名：刘欣怡", "已审核", "审批人：李晓梅")));

        // The review button lives in each row, so the row is found by its kid-name text.
        child(list(review, R.id.lv_school_news), "宝宝姓名：杨梓萱").findViewById(R.id.iv_shenhe).performClick();
        assertTrue(AppDriver.dialogTexts().contains("是否同意宝宝杨梓萱提交的请假申请？"));
        AppDriver.clickDialogButton("拒绝");
        assertTrue(AppDriver.waitUntil(() -> rows(list(review, R.id.lv_school_news)).get(0).contains("已拒绝"), 5_000));
        assertEquals("请假审批成功！", ShadowToast.getTextOfLatestToast());
        // The request shown first is the third stored record, so screen order is not store order.
        assertEquals("2", server.store().list("kidleave").get(2).optString("isAgree"));

        ((XListView) list(review, R.id.lv_school_news)).startLoadMore();
        // A further page is empty: the load-more only toasts, and the 3 rows stay.
        assertTrue(AppDriver.waitUntil(() -> "暂无更多内容".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertEquals(3, rows(list(review, R.id.lv_school_news)).size());
    }

    // ---- helpers ----

    private KidAttendanceActivity openAttendance() {
        // Signs in and opens the module from the app, then waits for the day feed so callers start
        // after the first load.
        Activity screen = AppDriver.openModule("13800000001", "123456", "宝贝考勤");
        assertTrue(AppDriver.waitUntil(() -> !rows(list(screen, R.id.lv_date_attendance)).isEmpty(), 5_000));
        return (KidAttendanceActivity) screen;
    }

    private static TodayAttendanceDetailActivity openDetail(KidAttendanceActivity screen, int link) {
        // The link starts the detail activity, which AppDriver.next returns once it is created.
        AppDriver.click(screen, link);
        TodayAttendanceDetailActivity detail = (TodayAttendanceDetailActivity) AppDriver.next(5_000);
        // Any text starting with "应到" is the expected-count line, which appears only after the
        // day's counts load.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(detail).stream().anyMatch(t -> t.startsWith("应到")), 5_000));
        return detail;
    }

    /** The newest fragment of this type that shows, among the screen's fragments and theirs. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(FragmentActivity screen, Class<T> type) {
        // Starts with the activity's own fragments.
        List<Fragment> all = new ArrayList<>(screen.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            // The list grows while it is read by index, so children of children are reached too.
            all.addAll(all.get(i).getChildFragmentManager().getFragments());
        }
        T found = null;
        for (Fragment f : all) {
            // Later matches replace earlier ones, so the last visible fragment in manager order
            // wins; null when none shows.
            found = type.isInstance(f) && f.isVisible() ? (T) f : found;
        }
        return found;
    }

    /** The names a kids' grid shows. */
    private static List<String> kids(Fragment fragment, int grid) {
        List<String> out = new ArrayList<>();
        // The first text of each grid item is taken as the kid's name.
        for (List<String> row : rows((AdapterView<?>) fragment.getView().findViewById(grid))) {
            out.add(row.get(0));
        }
        return out;
    }

    private static void tapKid(Fragment fragment, int grid, String name) {
        GridView view = (GridView) fragment.getView().findViewById(grid);
        // The name must be shown: indexOf gives -1 for a missing one. Position and id are both the
        // index.
        int i = kids(fragment, grid).indexOf(name);
        view.performItemClick(null, i, i);
    }

    private static void holdKid(Fragment fragment, int grid, String name) {
        GridView view = (GridView) fragment.getView().findViewById(grid);
        int i = kids(fragment, grid).indexOf(name);
        // The listener is called directly with a null view, so it must work from the position
        // alone.
        view.getOnItemLongClickListener().onItemLongClick(view, null, i, i);
    }

    /** The camera and the crop screens: a picture is taken, cropped into the file the screen names, and handed back. */
    private static void takePhoto(Activity screen) throws Exception {
        // The camera step is answered with a picture first; the screen then starts a crop for
        // result.
        AppDriver.takePicture(screen, 0x3366cc);
        Intent crop = AppDriver.startedForResult(screen, "com.android.camera.action.CROP");
        // The crop's output URI names the file the screen will read, so a JPEG is written there
        // before the crop is answered; the same value goes to both AppDriver calls.
        Files.write(AppDriver.file((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), AppDriver.jpeg(0x3366cc));
        // An empty intent is enough, as the picture is read from the output file.
        AppDriver.answer(screen, crop, Activity.RESULT_OK, new Intent());
    }

    /** 王芳 (中二班) signs the kid out on her phone. */
    private void signOutElsewhere(String kidId) {
        // Posted as another teacher's user ID with status "2", which is a sign-out, and leaveType
        // "0"; a reply status "0" is taken as success.
        assertEquals("0", AppDriver.post("confirm_attendances", "{\"userid\":\"102\",\"kididstr\":\"" + kidId
                + "\",\"status\":\"2\",\"leaveType\":\"0\",\"punchphoto\":\"" + server.baseUrl() + "img/out.png\"}").optString("status"));
    }

    /** 宝贝考勤 with today's 12 punches (8 added), both pages listed through 查看更多. */
    private KidAttendanceActivity openOnSecondPage() throws Exception {
        // Today has 4 seeded punches, so 8 more give 12: a full first page of 10 and 2 on the
        // second.
        morePunches(0, 8);
        KidAttendanceActivity screen = openAttendance();
        ((XListView) list(screen, R.id.lv_date_attendance)).startLoadMore();
        // After the load-more, all 12 rows are in the adapter.
        assertTrue(AppDriver.waitUntil(() -> rows(list(screen, R.id.lv_date_attendance)).size() == 12, 5_000));
        return screen;
    }

    /** Adds sign-ins of 王子涵 on the day this many days from today, at 06:00, 06:01…, so they list after the seed's. */
    private void morePunches(int day, int count) throws Exception {
        synchronized (server.store()) {
            for (int i = 0; i < count; i++) {
                // Times are built as "06:0" plus i, so a count above 10 would give times like
                // "06:010"; "day" is relative to today, like the seed's.
                server.store().list("punch").add(new JSONObject("{\"kidID\": \"3001\", \"day\": " + day + ", \"time\": \"06:0" + i
                        + "\", \"state\": \"1\", \"type\": \"1\", \"parentID\": \"4001\", \"photo\": \"img/punch-3001in0.png\"}"));
            }
        }
    }

    /** Today's punch of this kid in this state, as the backend keeps it; null when none. */
    private JSONObject punch(String kidId, String state) {
        synchronized (server.store()) {
            for (JSONObject p : server.store().list("punch")) {
                // Matches on the stored date string, so only punches written with today's date are
                // found; the first match is returned.
                if (kidId.equals(p.optString("kidID")) && state.equals(p.optString("state"))
                        && LocalDate.now().toString().equals(p.optString("date"))) {
                    return p;
                }
            }
            return null;
        }
    }

    private Store.StoredFile uploaded(String url) {
        synchronized (server.store()) {
            // The key is the URL with the base URL and "files/" removed; the URL must start with
            // that prefix.
            return server.store().files.get(url.substring((server.baseUrl() + "files/").length()));
        }
    }

    private static JSONObject last(List<JSONObject> list) {
        // Throws on an empty list, so callers use it only after a record was added.
        return list.get(list.size() - 1);
    }

    private static AdapterView<?> list(Activity screen, int id) {
        return (AdapterView<?>) screen.findViewById(id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Each item's texts, as the list's adapter draws it (rows off the screen too). */
    private static List<List<String>> rows(AdapterView<?> list) {
        // Header and footer views would add positions, so the wrapped adapter is used to get data
        // items alone.
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<List<String>> out = new ArrayList<>();
        // A null adapter yields an empty list rather than an error.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each item is drawn anew with a null convertView, so rows off the screen are read as
            // well.
            out.add(AppDriver.texts(adapter.getView(i, null, (ViewGroup) list)));
        }
        return out;
    }

    /** The row on the screen that shows this text. */
    private static View child(AdapterView<?> list, String text) {
        // Only rows currently laid out are searched, unlike rows().
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test, naming the text that was looked for.
        throw new AssertionError("no row " + text);
    }
}
