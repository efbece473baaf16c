/*
 * Drives the routing inspection and observation note screens of the teacher app. It seeds the test
 * server through AppDriver.post, as another teacher's phone would, and then checks what the
 * screens show and what the store holds. Inspection tests open the point list, go into a point's
 * projects, and record or browse results; a row counts as checked or unchecked by the text colour
 * of its status view. Note tests page through the list, open a note, and compose one after picking
 * a class and then a kid on child screens, whose results the test hands back to the compose
 * screen. Helpers reach rows by laid-out child index, so those rows must be on screen.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.ClassListActivity;
import com.zalveno.ztteacher.activity.KidListActivity;
import com.zalveno.ztteacher.activity.ObservationalNotesActivity;
import com.zalveno.ztteacher.activity.ObservationalNotesDetailActivity;
import com.zalveno.ztteacher.activity.RoutingInspectionActivity;
import com.zalveno.ztteacher.activity.RoutingInspectionDetailActivity;
import com.zalveno.ztteacher.activity.RoutingInspectionNotesActivity;
import com.zalveno.ztteacher.activity.RoutingInspectionNotesDetailActivity;
import com.zalveno.ztteacher.activity.SendObservationalNotesActivity;
import com.zalveno.ztteacher.activity.SendRoutingInspectionActivity;
import com.zalveno.ztteacher.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

/** Routing inspections (巡检) and observation notes (观察记录), from the home grid. */
@RunWith(RobolectricTestRunner.class)
public class InspectionTest extends AppTest {

    /** Job a: today's points, one of them checked; a point's projects and which are checked. */
    @Test
    public void showsTodaysPointsAndTheirProjects() throws JSONException {
        // Records a result for point 8002's project 8201, so the second point shows as checked
        // while the first stays unchecked.
        postRecord("8002", "8201", "滑梯螺丝已紧固");
        Activity points = openInspection();
        assertTrue(AppDriver.texts(points).containsAll(Arrays.asList("大门及围墙", "户外活动场地")));
        assertTrue(unchecked(status(points, 0)));
        assertTrue(!unchecked(status(points, 1)));

        Activity point = openPoint(points, 0, RoutingInspectionDetailActivity.class);
        assertTrue(AppDriver.texts(point).containsAll(Arrays.asList("大门及围墙", "门卫值守", "围墙护栏")));
        // Point 8001's first project has no record yet.
        assertTrue(unchecked((TextView) project(point, 0).findViewById(R.id.is_inspection)));
    }

    /** Job b: a project's result recorded with text, 合格 and a photo; the project then shows as checked. */
    @Test
    public void recordsAnInspectionResultWithAPhoto() throws JSONException {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity point = openPoint(openInspection(), 0, RoutingInspectionDetailActivity.class);
        Activity record = openProject(point, 0, SendRoutingInspectionActivity.class);
        assertTrue(AppDriver.texts(record).containsAll(Arrays.asList("大门及围墙", "门卫值守")));
        AppDriver.type(record, R.id.et_routing_inspection_content, "门卫在岗，来访登记完整");
        click(record, R.id.iv_hege);
        GridView photos = (GridView) record.findViewById(R.id.noScrollgridview);
        // The photo grid starts with one cell; tapping it opens the popup, and a taken photo
        // raises the count to two.
        photos.performItemClick(photos.getChildAt(0), 0, 0);
        AppDriver.popup().getContentView().findViewById(R.id.item_popupwindows_camera).performClick();
        AppDriver.takePicture(record, 0x78AADC);
        assertTrue(AppDriver.waitUntil(() -> photos.getAdapter().getCount() == 2, 5_000));
        click(record, R.id.submit);
        assertTrue(AppDriver.waitUntil(() -> "提交巡检成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        // The first stored record has today's date, project 8101, Result "1" from iv_hege, the
        // typed content, and the photo as its one attachment.
        JSONObject stored = server.store().list("inspectionrecords").get(0);
        assertEquals(LocalDate.now().toString(), stored.getString("date"));
        assertEquals("8101", stored.getString("InspectionprojectID"));
        assertEquals("1", stored.getString("Result"));
        assertEquals("门卫在岗，来访登记完整", stored.getString("Content"));
        assertEquals(1, stored.getJSONArray("Attachments").length());
        // The project row turns to the checked colour once the point screen reloads.
        assertTrue(AppDriver.waitUntil(() -> !unchecked((TextView) project(point, 0).findViewById(R.id.is_inspection)), 5_000));
    }

    /** Job c: the history of today, all checked, with a project's record; the day before unchecked; no day after today. */
    @Test
    public void browsesTheInspectionHistoryByDay() throws JSONException {
        // These three records cover both projects of point 8001 and one of point 8002; the content
        // containing "松动" is stored as a failed result, 0.
        postRecord("8001", "8101", "门卫在岗");
        postRecord("8001", "8102", "东侧护栏有一处松动");
        postRecord("8002", "8201", "滑梯螺丝已紧固");
        Activity points = openInspection();
        click(points, R.id.title_bar_right_send);
        Activity history = AppDriver.next(5_000);
        assertTrue(history instanceof RoutingInspectionNotesActivity);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(history).contains("大门及围墙"), 5_000));

        Activity point = openPoint(history, 0, RoutingInspectionDetailActivity.class);
        // Project 1 of point 8001 is 8102, whose result 0 shows as 不合格.
        Activity past = openProject(point, 1, RoutingInspectionNotesDetailActivity.class);
        assertTrue(AppDriver.texts(past).containsAll(Arrays.asList("围墙护栏", "东侧护栏有一处松动", "不合格")));

        // The previous day has no records, so its points show 未检查完毕; the next button returns to
        // today.
        click(history, R.id.btn_prev_day);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(history).contains("未检查完毕"), 5_000));
        click(history, R.id.btn_next_day);
        assertTrue(AppDriver.waitUntil(() -> !AppDriver.texts(history).contains("未检查完毕"), 5_000));
        // Today is the last day, so moving forward only toasts.
        click(history, R.id.btn_next_day);
        assertEquals("还未到达明天", ShadowToast.getTextOfLatestToast());
    }

    /** A record needs text or a photo, and a verdict; a project checked today does not open again. */
    @Test
    public void anInspectionRecordNeedsContentAndAVerdict() throws JSONException {
        Activity points = openInspection();
        Activity record = openProject(openPoint(points, 0, RoutingInspectionDetailActivity.class), 0,
                SendRoutingInspectionActivity.class);
        // A verdict with neither text nor photo is refused.
        click(record, R.id.iv_buhege);
        click(record, R.id.submit);
        assertEquals("巡检记录不能为空哦", ShadowToast.getTextOfLatestToast());
        // Project 1 is opened fresh from the same point list: text without a verdict is refused,
        // and neither attempt reaches the store.
        Activity another = openProject(openPoint(points, 0, RoutingInspectionDetailActivity.class), 1,
                SendRoutingInspectionActivity.class);
        AppDriver.type(another, R.id.et_routing_inspection_content, "护栏完好");
        click(another, R.id.submit);
        assertEquals("请选择合格或者不合格", ShadowToast.getTextOfLatestToast());
        assertTrue(server.store().list("inspectionrecords").isEmpty());

        postRecord("8002", "8201", "滑梯螺丝已紧固");
        AppDriver.reopen(points);
        // After the posted record, the reopened list shows point 1 as checked.
        assertTrue(AppDriver.waitUntil(() -> !unchecked(status(points, 1)), 5_000));
        Activity checked = openPoint(points, 1, RoutingInspectionDetailActivity.class);
        ((ListView) checked.findViewById(R.id.item_lv_routing_inspection)).performItemClick(project(checked, 0), 0, 0);
        // Tapping a project already checked today opens no screen, so next returns null within its
        // wait.
        assertNull(AppDriver.next(1_000));
    }

    /** Job d: the notes of all the teacher's classes, ten a page, the next page; one note with its photo and caption; back, the first page again. */
    @Test
    public void browsesTheObservationNotesPagedAndOpensOne() throws JSONException {
        // Ten notes about kid 3002 of class 201 join the one note the store already holds, eleven
        // in all: the first page shows ten, and loading more adds the eleventh.
        for (int i = 1; i <= 10; i++) {
            postNote("201", "3002", "积木区", "第" + i + "次观察");
        }
        Activity notes = openNotes();
        ListView list = (ListView) notes.findViewById(R.id.lv_school_news);
        assertEquals(10, shown(list));
        assertTrue(AppDriver.texts(notes).contains("观察对象 :  李一诺"));
        ((XListView) list).startLoadMore();
        assertTrue(AppDriver.waitUntil(() -> shown(list) == 11, 5_000));

        // The position is offset by the header rows; index 10 is the eleventh data row, the note
        // not posted here, which has a photo.
        list.performItemClick(null, list.getHeaderViewsCount() + 10, 10);
        Activity note = AppDriver.next(5_000);
        assertTrue(note instanceof ObservationalNotesDetailActivity);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(note).contains("搭好的桥"), 5_000));
        assertTrue(AppDriver.texts(note).containsAll(Arrays.asList("观察对象 :  刘欣怡", "观察者 :  王芳", "观察地点 :  建构区",
                "欣怡用积木搭了一座桥，还主动邀请同伴一起玩。")));
        note.finish(); // back on the list: the first page again, once
        AppDriver.reopen(notes);
        // Reopening loads the first page again instead of appending to it, so the count goes back
        // to ten.
        assertTrue(AppDriver.waitUntil(() -> shown(list) == 10, 5_000));
    }

    /** Job e: a note about a kid of a chosen class, with place, text and a captioned photo; it shows in the list. */
    @Test
    public void writesAnObservationNoteWithACaptionedPhoto() throws JSONException {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity notes = openNotes();
        Activity compose = openCompose(notes);
        pickKid(compose);
        AppDriver.type(compose, R.id.et_observational_notes_address, "美工区");
        AppDriver.type(compose, R.id.et_observational_notes_content, "子涵独立完成了一幅手指画。");
        // The add button opens a dialog, and choosing 拍照 starts the camera.
        click(compose, R.id.add);
        AppDriver.clickDialogButton("拍照");
        AppDriver.takePicture(compose, 0x78AADC);
        ListView gallery = (ListView) compose.findViewById(R.id.observational_notes_gallary_list);
        // Each photo gets one row in the gallery list, with its own caption field.
        assertTrue(AppDriver.waitUntil(() -> gallery.getChildCount() == 1, 5_000));
        ((EditText) gallery.getChildAt(0).findViewById(R.id.ed_photo)).setText("手指画：秋天的树");
        click(compose, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "上传观察记录成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        List<JSONObject> stored = server.store().list("observe");
        // The new note is the last one stored; it names the picked kid and carries the caption as
        // its attachment's remark.
        JSONObject note = stored.get(stored.size() - 1);
        assertEquals("王子涵", note.getString("ObserveKidName"));
        assertEquals("手指画：秋天的树", note.getJSONArray("Attachments").getJSONObject(0).getString("remark"));
        AppDriver.reopen(notes);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(notes).contains("观察对象 :  王子涵"), 5_000));
        ListView list = (ListView) notes.findViewById(R.id.lv_school_news);
        // The newest note is the list's first data row.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Activity opened = AppDriver.next(5_000);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(opened).containsAll(Arrays.asList("手指画：秋天的树",
                "观察地点 :  美工区", "子涵独立完成了一幅手指画。")), 5_000));
    }

    /** A note needs a class before a kid, a place, and text or a photo. */
    @Test
    public void anObservationNoteNeedsAClassAPlaceAndContent() {
        Activity compose = openCompose(openNotes());
        // Tapping the kid field before a class is chosen only toasts.
        click(compose, R.id.rl_kid_name);
        assertEquals("请先选择班级", ShadowToast.getTextOfLatestToast());
        pickKid(compose);
        click(compose, R.id.title_bar_right_send);
        assertEquals("观察地点不能为空哦", ShadowToast.getTextOfLatestToast());
        AppDriver.type(compose, R.id.et_observational_notes_address, "美工区");
        click(compose, R.id.title_bar_right_send);
        assertEquals("请编辑内容或者上传图片", ShadowToast.getTextOfLatestToast());
        // The store still holds only the note it started with, so none of the refused sends was
        // stored.
        assertEquals(1, server.store().list("observe").size());
    }

    private static Activity openInspection() {
        // Signs in with the same fixed phone and password as the other tests, then waits for the
        // first point's name to show.
        Activity points = AppDriver.openModule(AppDriver.signInToHome("13800000001", "123456"), "巡检");
        assertTrue(points instanceof RoutingInspectionActivity);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(points).contains("大门及围墙"), 5_000));
        return points;
    }

    /**
     * Clicks the row's name area rather than making an item click, then checks the type of the
     * screen that opens.
     */
    private static Activity openPoint(Activity points, int position, Class<?> type) {
        ((ListView) points.findViewById(R.id.lv_routing_inspection)).getChildAt(position)
                .findViewById(R.id.ll_inspection_name).performClick();
        Activity point = AppDriver.next(5_000);
        assertTrue(type.isInstance(point));
        return point;
    }

    private static View project(Activity point, int position) {
        ListView projects = (ListView) point.findViewById(R.id.item_lv_routing_inspection);
        // Returns a laid-out child, which is null when that row is not on screen.
        return projects.getChildAt(position);
    }

    /**
     * Makes an item click with the project row, using the position as both position and id.
     */
    private static Activity openProject(Activity point, int position, Class<?> type) {
        ((ListView) point.findViewById(R.id.item_lv_routing_inspection)).performItemClick(project(point, position), position, position);
        Activity screen = AppDriver.next(5_000);
        assertTrue(type.isInstance(screen));
        return screen;
    }

    private static TextView status(Activity points, int position) {
        return (TextView) ((ListView) points.findViewById(R.id.lv_routing_inspection)).getChildAt(position)
                .findViewById(R.id.is_inspection);
    }

    /** Unchecked states show in the warning colour, checked ones in the text colour. */
    private static boolean unchecked(TextView status) {
        // A match with tuition_assistant_done means unchecked; any other colour counts as checked.
        return status.getCurrentTextColor() == AppDriver.app().getResources().getColor(R.color.tuition_assistant_done);
    }

    private static Activity openNotes() {
        Activity notes = AppDriver.openModule(AppDriver.signInToHome("13800000001", "123456"), "观察记录");
        assertTrue(notes instanceof ObservationalNotesActivity);
        // Waits until at least one data row has loaded.
        assertTrue(AppDriver.waitUntil(() -> shown((ListView) notes.findViewById(R.id.lv_school_news)) > 0, 5_000));
        return notes;
    }

    /** The rows a list shows, its header and footer aside. */
    private static int shown(ListView list) {
        // Example: a count of 12 with one header and one footer gives 10 rows.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static Activity openCompose(Activity notes) {
        click(notes, R.id.title_bar_right);
        Activity compose = AppDriver.next(5_000);
        assertTrue(compose instanceof SendObservationalNotesActivity);
        return compose;
    }

    /** Chooses 大一班 in the class list, then 王子涵 in its kid list. */
    private static void pickKid(Activity compose) {
        click(compose, R.id.rl_class_name);
        Activity classes = AppDriver.next(5_000);
        assertTrue(classes instanceof ClassListActivity);
        ListView classRows = (ListView) classes.findViewById(R.id.lv_class_list);
        // Picks the first class row and confirms it with the title-bar send button.
        classRows.performItemClick(classRows.getChildAt(0), 0, 0);
        click(classes, R.id.title_bar_right_send);
        // The class screen's result code and intent are handed to the compose screen through
        // AppDriver.answer; only then does compose show the class name.
        AppDriver.answer(compose, classes.getIntent(), shadowOf(classes).getResultCode(), shadowOf(classes).getResultIntent());
        assertTrue(AppDriver.texts(compose).contains("大一班"));
        click(compose, R.id.rl_kid_name);
        Activity kids = AppDriver.next(5_000);
        assertTrue(kids instanceof KidListActivity);
        ListView kidRows = (ListView) kids.findViewById(R.id.lv_class_list);
        // The first kid row is picked and confirmed the same way.
        kidRows.performItemClick(kidRows.getChildAt(0), 0, 0);
        click(kids, R.id.title_bar_right_send);
        AppDriver.answer(compose, kids.getIntent(), shadowOf(kids).getResultCode(), shadowOf(kids).getResultIntent());
        assertTrue(AppDriver.texts(compose).contains("王子涵"));
    }

    /** What another teacher's phone posts: a text-only result of a project, today. */
    private static void postRecord(String inspectionId, String projectId, String content) throws JSONException {
        // Result is 0 when the content contains "松动" and 1 otherwise; the empty data array means
        // no attachments.
        JSONObject record = new JSONObject().put("userid", "101").put("inspectionid", inspectionId).put("projectid", projectId)
                .put("content", content).put("result", content.contains("松动") ? 0 : 1).put("data", new JSONArray());
        // Status "0" is the reply the test expects for an accepted post, so a failed seed stops
        // the test here.
        assertEquals("0", AppDriver.post("send_inspection_days", record.toString()).getString("status"));
    }

    /** What another teacher's phone posts: a text-only note about a kid. */
    private static void postNote(String classId, String kidId, String address, String content) throws JSONException {
        JSONObject note = new JSONObject().put("userid", "101").put("classid", classId).put("kidid", kidId)
                .put("address", address).put("content", content).put("data", new JSONArray());
        // Same check as for inspection records: a note the server does not accept stops the test.
        assertEquals("0", AppDriver.post("send_observe", note.toString()).getString("status"));
    }
}
