/*
 * Drives the app under Robolectric through the meal screens: a class's meal grid and class picker,
 * today's eating roll and its sending, the day and month eating records, a kid's month calendar,
 * and the school's per-meal reports. Each test signs in through AppDriver, opens a module by its
 * label, and waits until a list's adapter reaches an expected count before reading its rows as
 * text. Expected values are derived from LocalDate.now(), so helpers such as days and title
 * compute them from the clock instead of fixed dates. Sent data is checked against the server's
 * stored lists.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static com.zalveno.ztteacher.AppDriver.tapItem;
import static com.zalveno.ztteacher.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.EatingManageActivity;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.TakeEatingActivity;
import com.zalveno.ztteacher.adapter.CalendarAdapter;
import com.zalveno.ztteacher.fragment.EatingDayFragment;
import com.zalveno.ztteacher.fragment.EatingMonthFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

/** Meals: a class's meals, who eats them today, the eating records of a day and a month, a kid's month, the school's reports. */
@RunWith(RobolectricTestRunner.class)
public class MealsTest extends AppTest {
    // two classes (大一班: 王子涵 李一诺 陈浩宇, 中二班: 刘欣怡 杨梓萱); halal: 李一诺 刘欣怡; meal fees unpaid: 陈浩宇
    private static final String PHONE = "13800000001", PASSWORD = "123456";

    @Test
    public void theClassesMealsAreListedAndTheClassSwitched() {
        Activity meals = AppDriver.openModule(PHONE, PASSWORD, "餐点管理");
        AdapterView<?> grid = (AdapterView<?>) meals.findViewById(R.id.mealset_gridview);
        // The grid may fill after the screen opens, so reading it before loaded returns would see
        // an empty or stale adapter.
        loaded(grid, 3);
        assertTrue(AppDriver.texts(meals).contains("大一班的餐点管理"));
        assertEquals(List.of("早餐", "午餐", "午点"), names(grid));

        // The pull-down shows a PopupWindow; popup() returns the latest one, so it must be read
        // right after this click.
        click(meals, R.id.title_bar_pull_down);
        AdapterView<?> classes = (AdapterView<?>) popup().getContentView().findViewById(R.id.pull_down_listview);
        // Position 1 is the second class, whose grid has two meals instead of three.
        tapItem(classes, 1);
        assertTrue(waitUntil(() -> grid.getAdapter().getCount() == 2, 5_000));
        assertEquals(List.of("早餐", "午餐"), names(grid));
        assertTrue(AppDriver.texts(meals).contains("中二班的餐点管理"));
        // A choice from the picker must leave the window alpha back at full.
        assertEquals(1f, meals.getWindow().getAttributes().alpha, 0f);

        click(meals, R.id.title_bar_pull_down);
        // While the picker is open the window is dimmed to half alpha.
        assertEquals(0.5f, meals.getWindow().getAttributes().alpha, 0f);
        View picker = popup().getContentView().getRootView();
        // Back is sent as a down then an up event on the popup's root view; closing it this way
        // must also restore the alpha to 1.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(popup().isShowing());
        assertEquals(1f, meals.getWindow().getAttributes().alpha, 0f);

        // Position 1 of the second class's grid is lunch; next waits up to 5 s for the screen it
        // starts.
        tapItem(grid, 1);
        Activity eating = AppDriver.next(5_000);
        assertTrue(AppDriver.texts(eating).contains("午餐就餐名单"));
        AdapterView<?> eaters = (AdapterView<?>) eating.findViewById(R.id.is_eating_gridview);
        loaded(eaters, 2);
        assertEquals(List.of("刘欣怡"), row(eaters, 0));
    }

    @Test
    public void leavingTheMealsKeepsAllClassesChosen() {
        MainActivity main = AppDriver.signInToHome(PHONE, PASSWORD);
        // The meal screen is opened from the same home screen and left at once with its default
        // class chosen.
        AppDriver.openModule(main, "餐点管理").onBackPressed();
        Activity night = AppDriver.openModule(main, "晚检");
        // The evening-check title must still name all classes, so the class chosen in the meal
        // screen does not carry over.
        assertTrue(waitUntil(() -> AppDriver.texts(night).contains("全部班级的晚上"), 5_000));
    }

    @Test
    public void whoEatsTodayIsSentAndShownAgain() throws Exception {
        Activity eating = takeEating();
        AdapterView<?> eaters = (AdapterView<?>) eating.findViewById(R.id.is_eating_gridview);
        AdapterView<?> others = (AdapterView<?>) eating.findViewById(R.id.not_eating_gridview);
        // All three kids of the first class start as eaters and none as absent.
        loaded(eaters, 3);
        assertTrue(AppDriver.texts(eating).containsAll(List.of("在园就餐宝宝名单(3人)", "不在园就餐宝宝名单(0人)", "最后发送时间：")));
        // After the tap at index 2 the absent list holds that kid at 0, so the kid tapped next
        // lands at index 1 there and is tapped back.
        tapItem(eaters, 2); // 陈浩宇 stays home, and 李一诺 too, then eats after all
        tapItem(eaters, 1);
        tapItem(others, 1);
        assertTrue(AppDriver.texts(eating).containsAll(List.of("在园就餐宝宝名单(2人)", "不在园就餐宝宝名单(1人)")));
        assertEquals(List.of("陈浩宇"), row(others, 0));

        // Sending must show a success toast and store a new record on the server.
        click(eating, R.id.btn_send_eating);
        shows("午餐就餐名单发布成功");
        // The last stored record is the newest, the one this send created.
        JSONObject sent = stored("mealrecord").get(stored("mealrecord").size() - 1);
        assertEquals(today(), sent.getString("date"));
        // The eaters' two ids, the absent kid's id and the submitter name are joined with "|" so
        // one assertion checks all three fields.
        assertEquals("[\"3001\",\"3002\"]|[\"3003\"]|李晓梅", sent.get("yes") + "|" + sent.get("no") + "|" + sent.get("submitname"));
        // The shown time must be the submit time the server stored, so the screen refreshes after
        // the send.
        assertTrue(waitUntil(() -> AppDriver.texts(eating).contains("最后发送时间：" + sent.optString("submittime")), 5_000));

        click(eating, R.id.title_bar_right); // the records, from the title bar as from 就餐记录
        FragmentActivity records = (FragmentActivity) AppDriver.next(5_000);
        assertTrue(records instanceof EatingManageActivity);
        View day = page(records, EatingDayFragment.class);
        // The day page of the records now counts the two eaters just sent, one halal and one not.
        assertTrue(waitUntil(() -> AppDriver.texts(day).contains("今日就餐名单(共2人  清真餐:1人 非清真餐:1人)"), 5_000));
    }

    @Test
    public void theDaysEatersFollowTheCalendarWithinTheRecordedMonths() {
        FragmentActivity records = records();
        View day = page(records, EatingDayFragment.class);
        // Nothing has been sent today in this test, so today's counts start at zero.
        assertTrue(waitUntil(() -> AppDriver.texts(day).contains("今日就餐名单(共0人  清真餐:0人 非清真餐:0人)"), 5_000));
        LocalDate yesterday = LocalDate.now().minusDays(1);
        AppDriver.tapDay(day, R.id.attendance_gridview, yesterday);
        // Tapping a day puts its two-digit day of month into the header.
        assertTrue(AppDriver.texts(day).contains(String.format("%02d日", yesterday.getDayOfMonth())));
        assertTrue(waitUntil(() -> AppDriver.texts(day).contains("今日就餐名单(共2人  清真餐:1人 非清真餐:1人)"), 5_000));
        assertTrue(AppDriver.texts(day).contains("不就餐名单(1人)"));
        AdapterView<?> eaters = (AdapterView<?>) day.findViewById(R.id.is_eating_gridview);
        assertEquals(List.of("王子涵", "李一诺"), names(eaters));
        // Only the halal eater's cell shows the halal mark; the other's mark is gone.
        assertEquals(View.VISIBLE, eaters.getAdapter().getView(1, null, eaters).findViewById(R.id.iv_qingzhen).getVisibility());
        assertEquals(View.GONE, eaters.getAdapter().getView(0, null, eaters).findViewById(R.id.iv_qingzhen).getVisibility());

        // The earliest record is 40 days back, so stepping back must stop at the month holding
        // that date.
        stepMonths(day, LocalDate.now().minusDays(40));
    }

    @Test
    public void theMonthReportCountsEachKidsDays() {
        FragmentActivity records = records();
        View month = page(records, EatingMonthFragment.class);
        AdapterView<?> kids = (AdapterView<?>) month.findViewById(R.id.lv_month_reports);
        loaded(kids, 3);
        YearMonth now = YearMonth.now();
        // Each row is the kid's name, whether meal fees are paid, and the days eaten in this
        // month; days keeps only the record days that fall in it.
        assertEquals(List.of("王子涵", "是", days(now, 1, 2, 40)), row(kids, 0));
        assertEquals(List.of("李一诺", "是", days(now, 1, 2)), row(kids, 1));
        assertEquals(List.of("陈浩宇", "未", days(now, 2)), row(kids, 2));

        // Stepping back one month must recount each kid's days for that month.
        AppDriver.press(month, R.id.btn_prev_month);
        assertTrue(waitUntil(() -> days(now.minusMonths(1), 1, 2, 40).equals(row(kids, 0).get(2)), 5_000));
        // Index 1 of the page's texts is the month title.
        assertEquals(title(now.minusMonths(1)), AppDriver.texts(month).get(1));
        stepMonths(month, LocalDate.now().minusDays(40));
    }

    @Test
    public void aKidsMonthShowsTheDaysEatenAndSteps() {
        FragmentActivity records = records();
        View day = page(records, EatingDayFragment.class);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        AppDriver.tapDay(day, R.id.attendance_gridview, yesterday);
        AdapterView<?> eaters = (AdapterView<?>) day.findViewById(R.id.is_eating_gridview);
        loaded(eaters, 2);
        // Position 0 of yesterday's eaters is the first kid, whose records fall 1, 2 and 40 days
        // ago.
        tapItem(eaters, 0);
        Activity kid = AppDriver.next(5_000);
        YearMonth now = YearMonth.now();
        assertTrue(waitUntil(() -> AppDriver.texts(kid).contains("当月就餐情况： 实际就餐" + days(now, 1, 2, 40) + "天"), 5_000));
        assertTrue(AppDriver.texts(kid).containsAll(List.of("就餐记录：王子涵", "是否缴纳餐费：是", "是否是清真餐：否", title(now))));
        AdapterView<?> calendar = (AdapterView<?>) kid.findViewById(R.id.attendance_gridview);
        // On the first of a month yesterday lies in the previous month and is not on this
        // calendar, so its colour is checked only when both share a month.
        if (YearMonth.from(yesterday).equals(now)) {
            assertEquals(kid.getResources().getColor(R.color.chuqin_text), dayColour(calendar, yesterday));
        }

        click(kid, R.id.btn_prev_month);
        assertTrue(waitUntil(() -> AppDriver.texts(kid).contains("当月就餐情况： 实际就餐" + days(now.minusMonths(1), 1, 2, 40) + "天"), 5_000));
        // After stepping back, the calendar adapter reports the shown month as two digits.
        assertEquals(String.format("%02d", now.minusMonths(1).getMonthValue()), ((CalendarAdapter) calendar.getAdapter()).getHolidayInfo());
        // The first press returns to this month; the second goes past it and only shows a toast.
        click(kid, R.id.btn_next_month);
        click(kid, R.id.btn_next_month);
        assertEquals("还未到达下个月", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSchoolsEatersOfADayAreSummedPerMeal() {
        Activity reports = AppDriver.openModule(PHONE, PASSWORD, "就餐人数");
        AdapterView<?> meals = (AdapterView<?>) reports.findViewById(R.id.lv_meal_reports);
        loaded(meals, 3);
        // Each row is a meal name and three counts, the first the total; today has no reports yet,
        // so lunch is all zeros.
        assertEquals(List.of("午餐", "0", "0", "0"), row(meals, 1));
        // Here the month buttons step by day, so going past today shows the no-report-for-tomorrow
        // toast.
        click(reports, R.id.btn_next_month);
        assertEquals("还没有明日就餐汇报", ShadowToast.getTextOfLatestToast());

        click(reports, R.id.btn_prev_month);
        // One step back is yesterday, where lunch sums to 4, split 2 and 2.
        assertTrue(waitUntil(() -> List.of("午餐", "4", "2", "2").equals(row(meals, 1)), 5_000));
        assertEquals(List.of("早餐", "1", "0", "1"), row(meals, 0));

        LocalDate twoDaysAgo = LocalDate.now().minusDays(2);
        // The month area opens the date wheels; pick turns them and OK must hide them again.
        click(reports, R.id.ll_month);
        pick(reports, twoDaysAgo);
        click(reports, R.id.tv_wheelview_ok);
        assertEquals(View.GONE, reports.findViewById(R.id.ll_wheelView).getVisibility());
        // The chosen date is shown without zero padding, as year-month-day.
        assertTrue(AppDriver.texts(reports).contains(twoDaysAgo.getYear() + "-" + twoDaysAgo.getMonthValue() + "-" + twoDaysAgo.getDayOfMonth()));
        assertTrue(waitUntil(() -> List.of("午餐", "3", "1", "2").equals(row(meals, 1)), 5_000));
    }

    @Test
    public void aMealIsReportedPerClassAndTypeThenAClassesEatersListed() {
        Activity reports = AppDriver.openModule(PHONE, PASSWORD, "就餐人数");
        AdapterView<?> meals = (AdapterView<?>) reports.findViewById(R.id.lv_meal_reports);
        loaded(meals, 3);
        click(reports, R.id.btn_prev_month);
        // Yesterday's lunch must be shown before its row is tapped, or the per-class screen would
        // open for today.
        assertTrue(waitUntil(() -> "4".equals(row(meals, 1).get(1)), 5_000));
        tapItem(meals, 1);
        Activity perClass = AppDriver.next(5_000);
        AdapterView<?> classes = (AdapterView<?>) perClass.findViewById(R.id.lv_meal_class_reports);
        loaded(classes, 3);
        String time = LocalDate.now().minusDays(1) + " ";
        // A reported class shows type, count, submitter and submit time; a class with no report
        // has only three texts.
        assertEquals(List.of("大一班", "全部", "2", "李晓梅", time + "10:30:00"), row(classes, 0));
        assertEquals(List.of("中二班", "全部", "2", "自动报送", time + "11:00:00"), row(classes, 1));
        assertEquals(List.of("小三班", "全部", "0"), row(classes, 2));
        assertTrue(AppDriver.texts(perClass).containsAll(List.of("午餐", "4", "2")));

        Spinner type = (Spinner) perClass.findViewById(R.id.sp_type);
        // The listener is called by hand so the change of type is handled now; index 2 is the
        // halal type.
        type.setSelection(2);
        type.getOnItemSelectedListener().onItemSelected(type, null, 2, 2);
        // Both classes now count only their halal eaters, one each.
        assertTrue(waitUntil(() -> List.of("大一班", "清真餐", "1", "李晓梅", time + "10:30:00").equals(row(classes, 0)), 5_000));
        assertEquals("1", row(classes, 1).get(2));

        tapItem(classes, 0);
        Activity detail = AppDriver.next(5_000);
        AdapterView<?> halal = (AdapterView<?>) detail.findViewById(R.id.is_qingzhen_gridview);
        AdapterView<?> other = (AdapterView<?>) detail.findViewById(R.id.no_qingzhen_gridview);
        loaded(other, 1);
        assertEquals(List.of("李一诺"), names(halal));
        assertEquals(List.of("王子涵"), names(other));
        assertTrue(AppDriver.texts(detail).containsAll(List.of("大一班", "午餐", "清真餐(1人)", "非清真餐(1人)")));

        // Position 1 in the class popup is the second class.
        click(detail, R.id.class_pull_down);
        tapItem((AdapterView<?>) popup().getContentView().findViewById(R.id.pull_down_listview), 1);
        assertTrue(waitUntil(() -> names(halal).equals(List.of("刘欣怡")), 5_000));
        assertEquals(List.of("杨梓萱"), names(other));
        // The detail is on yesterday, which is the second class's first lunch report, so stepping
        // back only toasts.
        click(detail, R.id.btn_prev_month); // 中二班's first lunch report was yesterday's
        assertEquals("无更早数据", ShadowToast.getTextOfLatestToast());
        click(detail, R.id.btn_next_month);
        // Today has no reports, so both grids are empty.
        assertTrue(waitUntil(() -> names(halal).isEmpty() && names(other).isEmpty(), 5_000));
        click(detail, R.id.btn_next_month);
        assertEquals("还没有明日就餐汇报", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** 餐点管理, then 午餐 of 大一班. */
    private static Activity takeEating() {
        // The meal screen opens on the first class, and position 1 of its grid is lunch.
        Activity meals = AppDriver.openModule(PHONE, PASSWORD, "餐点管理");
        AdapterView<?> grid = (AdapterView<?>) meals.findViewById(R.id.mealset_gridview);
        loaded(grid, 3);
        tapItem(grid, 1);
        Activity eating = AppDriver.next(5_000);
        assertTrue(eating instanceof TakeEatingActivity);
        return eating;
    }

    /** 餐点管理, 午餐 of 大一班, then its records (就餐记录). */
    private static FragmentActivity records() {
        Activity eating = takeEating();
        // The records link on the eating screen opens the day and month record pages.
        click(eating, R.id.tv_eating_note);
        return (FragmentActivity) AppDriver.next(5_000);
    }

    private static int dayColour(AdapterView<?> calendar, LocalDate date) {
        // AppDriver.cell gives the adapter position of the date, and the cell view is read as a
        // TextView for its text colour.
        return ((TextView) calendar.getAdapter().getView(AppDriver.cell(calendar, date), null, calendar)).getCurrentTextColor();
    }

    /** Steps back to the first recorded month ("无更早数据" past it), then forward to this month ("还未到达下个月" past it). */
    private static void stepMonths(View page, LocalDate first) {
        // Presses stop once the toast shows or after 4, enough to go back two months and hit the
        // edge; a matching toast left from earlier in the test would end the loop early.
        for (int i = 0; i < 4 && !"无更早数据".equals(ShadowToast.getTextOfLatestToast()); i++) {
            AppDriver.press(page, R.id.btn_prev_month);
        }
        assertEquals("无更早数据", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.texts(page).contains(title(YearMonth.from(first))));
        // The first loop's toast differs from this one, so this loop runs until it passes this
        // month or reaches 4 presses.
        for (int i = 0; i < 4 && !"还未到达下个月".equals(ShadowToast.getTextOfLatestToast()); i++) {
            AppDriver.press(page, R.id.btn_next_month);
        }
        assertTrue(AppDriver.texts(page).contains(title(YearMonth.now())));
    }

    /** Turns the date wheels (year, month, day) from today to this date, as a finger drags each. */
    private static void pick(Activity screen, LocalDate date) {
        LocalDate today = LocalDate.now();
        // Each wheel is assumed to start at today's value, so the difference is the number of
        // items to move; a negative difference drags down.
        drag(screen.findViewById(R.id.year), date.getYear() - today.getYear());
        drag(screen.findViewById(R.id.month), date.getMonthValue() - today.getMonthValue());
        drag(screen.findViewById(R.id.day), date.getDayOfMonth() - today.getDayOfMonth());
    }

    /** Drags a wheel up by this many items (down when negative). */
    private static void drag(View wheel, int items) {
        // Measuring with unspecified specs gives the wheel its own height before any layout.
        wheel.measure(0, 0);
        // The wheel is taken as five rows high, so a step is one row and the touch starts on the
        // third row; with a height of 500 and items of -2 the finger goes down at 300 and lifts at
        // 500.
        float step = wheel.getMeasuredHeight() / 5f, y = 3 * step;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Only the down event sits at the start; move and up both sit at the end, making one
            // straight drag.
            float at = action == MotionEvent.ACTION_DOWN ? y : y - items * step;
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, at, 0));
        }
        // Running the main looper's pending work lets the wheel settle before the next wheel or
        // the OK tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The days of this month among those so many days ago. */
    private static String days(YearMonth month, int... daysAgo) {
        int n = 0;
        for (int d : daysAgo) {
            // Example: today the 2nd with days 1, 2 and 40 gives one day in this month, the 1st,
            // so "1".
            n += YearMonth.from(LocalDate.now().minusDays(d)).equals(month) ? 1 : 0;
        }
        return String.valueOf(n);
    }

    private static String title(YearMonth month) {
        // The trailing tab is part of the month title on screen, so a contains check needs it;
        // year Y and month 3 give "Y年03月" plus a tab.
        return String.format("%d年%02d月\t", month.getYear(), month.getMonthValue());
    }


    private static PopupWindow popup() {
        // Robolectric keeps the last popup window the app showed, dismissed or not.
        return shadowOf(AppDriver.app()).getLatestPopupWindow();
    }

    private static void loaded(AdapterView<?> list, int count) {
        // The adapter can be null before the first load, so it is checked before its count.
        assertTrue("list of " + count, waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 10_000));
    }

    private static void shows(String toast) {
        assertTrue(toast, waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    private static List<String> row(AdapterView<?> list, int position) {
        // Each call renders the row afresh with no view to reuse and returns all its texts.
        return AppDriver.texts(list.getAdapter().getView(position, null, list));
    }

    private static List<String> names(AdapterView<?> grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Rows are joined in adapter order, so a grid whose cells each show a name gives the
            // names in order.
            out.addAll(row(grid, i));
        }
        return out;
    }

    /** The view of the page of this type, once the screen has it. */
    private static View page(FragmentActivity screen, Class<? extends Fragment> type) {
        Fragment[] found = new Fragment[1];
        // The one-item array lets the lambda keep the match; the last fragment of the type that
        // has a view wins.
        assertTrue(type.getSimpleName(), waitUntil(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                found[0] = type.isInstance(f) && f.getView() != null ? f : found[0];
            }
            return found[0] != null;
        }, 5_000));
        return found[0].getView();
    }

    private List<JSONObject> stored(String list) {
        // The list is copied under the store's lock, so the test reads a snapshot while the server
        // side may still add to it.
        synchronized (server.store()) {
            return new ArrayList<>(server.store().list(list));
        }
    }

    private static String today() {
        // ISO form, year-month-day, as the stored record's date field is compared with it.
        return LocalDate.now().toString();
    }
}
