/*
 * Checks the teacher's own attendance against the server's prepared data: the month calendar with
 * its totals and punch list, leave applications through the date-time picker, the leave records,
 * and binding an attendance card by scan. The open helpers chain together: openLeave first opens
 * the attendance screen, and records starts from a leave screen, so every screen is reached by the
 * taps a user would make. Pickers are driven by collecting a dialog's NumberPickers in order.
 * Scans are typed into the capture screen, and its result is handed back to the card screen
 * through the activity shadow. Reads of the server store take its lock.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static com.zalveno.ztteacher.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.RequestLeaveActivity;
import com.zalveno.ztteacher.activity.RequestLeaveDetailActivity;
import com.zalveno.ztteacher.activity.SignCardDetailActivity;
import com.zalveno.ztteacher.activity.SimpleCaptureActivity;
import com.zalveno.ztteacher.activity.TeacherAttendanceActivity;
import com.zalveno.ztteacher.adapter.CalendarAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The teacher's own attendance: the month calendar and punches, leave and its records, the attendance card. */
@RunWith(RobolectricTestRunner.class)
public class TeacherAttendanceTest extends AppTest {

    @Test
    public void myAttendanceShowsTheMonthItsTotalsAndADaysPunches() {
        Activity screen = openMyAttendance();
        LocalDate today = LocalDate.now();
        ListView punches = (ListView) screen.findViewById(R.id.lv_attendance);
        assertTrue(waitUntil(() -> AppDriver.rows(punches).size() == 1, 5_000));
        // The list opens on today, showing today's single punch as name and time.
        assertEquals(List.of("李晓梅", today + " 07:52"), AppDriver.rows(punches).get(0));
        // seeded punches: today, yesterday and 35 days ago
        int days = today.minusDays(1).getMonth() == today.getMonth() ? 2 : 1;
        // Only the prefix up to the absence label is checked; the absence count after it is not.
        assertTrue(text(screen, R.id.tv_this_month_date).startsWith("出勤" + days + "天   请假0天   缺勤"));
        // The month title is the year, then the month padded to two digits, for example 2024年03月.
        assertTrue(text(screen, R.id.tv_month).startsWith(String.format("%d年%02d月", today.getYear(), today.getMonthValue())));
        click(screen, R.id.btn_next_month);
        // The toast is read at once, so the refusal must be decided on the screen without a
        // request.
        assertEquals("还未到达下个月", ShadowToast.getTextOfLatestToast());

        LocalDate first = today.minusDays(35);
        // A day 35 days back is at most two months earlier, so at most three presses bring its
        // month into the title; the loop stops as soon as the title matches.
        for (int i = 0; i < 3 && !text(screen, R.id.tv_month).startsWith(
                String.format("%d年%02d月", first.getYear(), first.getMonthValue())); i++) {
            click(screen, R.id.btn_prev_month);
        }
        GridView calendar = (GridView) screen.findViewById(R.id.attendance_gridview);
        int cell = cell(calendar, first);
        // The punched-day colour is read with the single-argument getColor and compared with the
        // text colour of the day's cell.
        int punched = screen.getResources().getColor(R.color.chuqin_text);
        assertTrue(waitUntil(() -> dayColor(calendar, cell) == punched, 5_000));
        assertTrue(text(screen, R.id.tv_this_month_date).startsWith("出勤1天   请假0天"));
        // performItemClick is given the cell's view and uses the cell index as both position and
        // id, which selects that day.
        calendar.performItemClick(calendar.getAdapter().getView(cell, null, calendar), cell, cell);
        // The list must be visible and hold that day's single punch, at 07:55.
        assertTrue(waitUntil(() -> punches.getVisibility() == View.VISIBLE && AppDriver.rows(punches).size() == 1
                && AppDriver.rows(punches).get(0).get(1).equals(first + " 07:55"), 5_000));
        click(screen, R.id.btn_prev_month);
        // One month earlier than the oldest data is refused.
        assertEquals("无更早数据", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLeaveIsAppliedForWithItsTypeTimesAndReason() {
        Activity leave = openLeave();
        click(leave, R.id.send_leave);
        assertEquals("请选择请假开始日期", ShadowToast.getTextOfLatestToast());
        // A null day keeps the dialog's current date, which the stored record shows is today, and
        // sets 08:00.
        pick(leave, R.id.time_began, null, 8, 0);
        click(leave, R.id.send_leave);
        assertEquals("请选择请假结束日期", ShadowToast.getTextOfLatestToast());
        pick(leave, R.id.time_end, null, 17, 30);
        ((Spinner) leave.findViewById(R.id.sp_leave_type)).setSelection(6); // 年休假
        AppDriver.type(leave, R.id.ed_leave_reason, "回老家休年假");
        click(leave, R.id.send_leave);

        // The screen closes once the submission succeeds.
        assertTrue(waitUntil(leave::isFinishing, 5_000));
        assertEquals("请假提交成功！", ShadowToast.getTextOfLatestToast());
        JSONObject stored = last(server.store().list("teacherleave"));
        String today = LocalDate.now().toString();
        // The selected spinner index 6 is stored as leave type 7, and a new leave is stored with
        // isAgree 0 and the teacher's user id, 101.
        assertEquals(List.of("101", "7", today + " 08:00", today + " 17:30", "回老家休年假", "0"),
                List.of(stored.optString("userid"), stored.optString("leaveType"), stored.optString("startTime"),
                        stored.optString("endTime"), stored.optString("leaveReason"), stored.optString("isAgree")));
        ListView records = records(openLeave());
        // Reopening the records lists four: the three prepared ones plus this one, which is at the
        // top with the annual-leave reason.
        assertTrue(waitUntil(() -> AppDriver.rows(records).size() == 4, 5_000));
        assertTrue(AppDriver.rows(records).get(0).contains("原因：年休假"));
    }

    @Test
    public void aLeaveOverlappingAnotherIsRefused() {
        Activity leave = openLeave();
        int before = server.store().list("teacherleave").size();
        pick(leave, R.id.time_began, LocalDate.of(2024, 10, 9), 9, 0); // the seeded granted leave: 10-08 to 10-09
        pick(leave, R.id.time_end, LocalDate.of(2024, 10, 10), 17, 0);
        click(leave, R.id.send_leave);
        assertTrue(waitUntil(() -> "请假时间冲突，请勿重复提交".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        // The screen stays open after the conflict.
        assertFalse(leave.isFinishing());
        // The unchanged count shows that nothing was stored.
        assertEquals(before, server.store().list("teacherleave").size());
    }

    @Test
    public void leaveRecordsShowTheirStateAndWhoDecided() {
        ListView list = records(openLeave());
        // The three prepared records come in the order waiting, refused, granted; only the decided
        // ones show the approver and the decision time.
        assertTrue(waitUntil(() -> AppDriver.rows(list).size() == 3, 5_000));
        String waiting = String.join("|", AppDriver.rows(list).get(0));
        String refused = String.join("|", AppDriver.rows(list).get(1));
        String granted = String.join("|", AppDriver.rows(list).get(2));
        assertTrue(waiting.contains("2024-12-20 08:00") && !waiting.contains("张园长"));
        assertTrue(refused.contains("2024-11-15 13:00") && refused.contains("张园长") && refused.contains("2024-11-14 11:40"));
        assertTrue(granted.contains("2024-10-08 08:00") && granted.contains("张园长") && granted.contains("2024-10-07 21:02"));
    }

    @Test
    public void theAttendanceCardIsBoundByScanningIt() {
        Activity card = openCard("13800000001", "123456");
        // An unbound card shows the scan prompt in place of a number.
        assertTrue(waitUntil(() -> "请扫描考勤卡二维码".equals(text(card, R.id.sign_card_detail_kahao)), 5_000));
        click(card, R.id.btn_bangding);
        // Binding before any scan fails with the invalid-number toast.
        assertTrue(waitUntil(() -> "您输入的卡号无效，请联系400-000-0000".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        scan(card, "12345");
        // A five-digit scan is rejected at once with the prompt to scan the card's code.
        assertEquals("请扫描考勤卡上的二维码或者条形码", ShadowToast.getTextOfLatestToast());
        scan(card, "2024000102"); // another teacher's card
        click(card, R.id.btn_bangding);
        // A number bound to another teacher is refused by the server.
        assertTrue(waitUntil(() -> "该卡号已经被注册".equals(ShadowToast.getTextOfLatestToast()), 5_000));

        scan(card, "2024000101");
        assertEquals("2024000101", text(card, R.id.sign_card_detail_kahao));
        click(card, R.id.btn_bangding);
        assertTrue(waitUntil(card::isFinishing, 5_000));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        // Binding stores 101's number and leaves 102's card as it was.
        assertEquals("2024000101", card(server.store().list("teachercard"), "101"));
        assertEquals("2024000102", card(server.store().list("teachercard"), "102"));
    }

    @Test
    public void rescanningABoundCardAsksFirst() {
        Activity card = openCard("13800000002", "abc12345");
        // The second teacher already has card 2024000102, so scanning again first asks for
        // confirmation.
        assertTrue(waitUntil(() -> "2024000102".equals(text(card, R.id.sign_card_detail_kahao)), 5_000));
        click(card, R.id.sign_card_detail_saoyidao);
        assertTrue(AppDriver.dialogTexts().contains("重新扫描绑定考勤卡则会导致原考勤卡号失效，请慎重选择"));
        AppDriver.clickDialogButton("确定");
        assertTrue(AppDriver.next(5_000) instanceof SimpleCaptureActivity);
    }

    private static Activity openMyAttendance() {
        // The cast check fails if the module name leads anywhere but TeacherAttendanceActivity.
        Activity screen = AppDriver.openModule(AppDriver.signInToHome("13800000001", "123456"), "我的考勤");
        assertTrue(screen instanceof TeacherAttendanceActivity);
        return screen;
    }

    private static Activity openLeave() {
        // The attendance screen's title-bar send button opens the leave form.
        click(openMyAttendance(), R.id.title_bar_right_send);
        Activity leave = AppDriver.next(5_000);
        assertTrue(leave instanceof RequestLeaveActivity);
        return leave;
    }

    private static ListView records(Activity leave) {
        // The leave form's title-bar button opens the records, whose list id is lv_school_news.
        click(leave, R.id.title_bar_right);
        Activity records = AppDriver.next(5_000);
        assertTrue(records instanceof RequestLeaveDetailActivity);
        return (ListView) records.findViewById(R.id.lv_school_news);
    }

    /** The me tab's transfer card row. */
    private static Activity openCard(String phone, String password) {
        MainActivity main = AppDriver.signInToHome(phone, password);
        click(main, R.id.id_tab_bottom_myinfo);
        // The card row exists only once the me tab has been built, so the test waits until it is
        // present and shown.
        assertTrue(waitUntil(() -> main.findViewById(R.id.sign_card) != null && main.findViewById(R.id.sign_card).isShown(), 5_000));
        click(main, R.id.sign_card);
        Activity card = AppDriver.next(5_000);
        assertTrue(card instanceof SignCardDetailActivity);
        return card;
    }

    /** Taps the scan button (confirming a rescan) and lets the scanner read this number, which goes back to the card screen. */
    private static void scan(Activity card, String number) {
        click(card, R.id.sign_card_detail_saoyidao);
        // The confirmation dialog appears only when a card is already bound, and it is answered
        // only if present.
        if (AppDriver.dialogTexts().contains("重新扫描绑定考勤卡则会导致原考勤卡号失效，请慎重选择")) {
            AppDriver.clickDialogButton("确定");
        }
        Activity capture = AppDriver.next(5_000);
        assertTrue(capture instanceof SimpleCaptureActivity);
        AppDriver.type(capture, R.id.capture_code, number);
        click(capture, R.id.capture_ok);
        assertTrue(capture.isFinishing());
        // The capture result is handed to the card screen by hand through the shadow, then the
        // main looper is idled so the result is handled before returning.
        shadowOf(card).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the time picker of the field, sets the day (null: today), hour and minute, and confirms. */
    private static void pick(Activity screen, int field, LocalDate day, int hour, int minute) {
        click(screen, field);
        List<NumberPicker> wheels = new ArrayList<>();
        collect(AppDriver.latestDialog().getWindow().getDecorView(), wheels);
        // With a null day, the first three wheels keep their current values; otherwise year, month
        // and day come from it. The wheels are taken in order: year, month, day, hour, minute.
        int[] values = day == null ? new int[]{wheels.get(0).getValue(), wheels.get(1).getValue(), wheels.get(2).getValue(), hour, minute}
                : new int[]{day.getYear(), day.getMonthValue(), day.getDayOfMonth(), hour, minute};
        for (int i = 0; i < 5; i++) {
            wheels.get(i).setValue(values[i]);
        }
        AppDriver.clickDialogButton("确定");
    }

    private static void collect(View view, List<NumberPicker> out) {
        if (view instanceof NumberPicker) {
            out.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The calendar cell of a day of the month shown. */
    private static int cell(GridView calendar, LocalDate day) {
        CalendarAdapter month = (CalendarAdapter) calendar.getAdapter();
        for (int i = 0; i < month.getCount(); i++) {
            // Labels are matched by the prefix year-month-dd followed by a dot, with the month
            // unpadded and the day padded. For example, 5 March 2024 gives 2024-3-05.; the dot
            // ends the day field.
            if (month.getDayLabel(i).startsWith(day.getYear() + "-" + day.getMonthValue() + String.format("-%02d.", day.getDayOfMonth()))) {
                return i;
            }
        }
        throw new AssertionError("no cell for " + day);
    }

    private static int dayColor(GridView calendar, int cell) {
        // The text colour of the cell's day label shows whether the day was punched.
        return ((TextView) calendar.getAdapter().getView(cell, null, calendar).findViewById(R.id.tvtext)).getCurrentTextColor();
    }

    private JSONObject last(List<JSONObject> list) {
        // The last element is read under the store's lock.
        synchronized (server.store()) {
            return list.get(list.size() - 1);
        }
    }

    private String card(List<JSONObject> cards, String userid) {
        // Returns the card number stored for the user id, or null when the user has none.
        synchronized (server.store()) {
            for (JSONObject card : cards) {
                if (userid.equals(card.optString("userid"))) {
                    return card.optString("cardno");
                }
            }
            return null;
        }
    }
}
