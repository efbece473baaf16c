/*
 * Drives the teacher app's daily-care screens through Robolectric and checks two things: the
 * toasts and rows the UI shows, and the records the test server stores. Each test signs in with
 * one fixed phone and password and opens a module from the home screen. It then waits for the
 * module's list to load, taps rows and buttons, and reads lists such as logmood, lognoon,
 * activitytoday, lognight and kidstar back from server.store(). The helpers at the end do the
 * waiting: loaded and shows poll until a list count or toast matches, press and longPress run the
 * main looper, and page finds a visible fragment of a given type. Store reads take its lock and
 * return copies, so assertions work on snapshots.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static com.zalveno.ztteacher.AppDriver.tapItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.zalveno.ztteacher.activity.HuodongDescribeActivity;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.fragment.HuodongFragment;
import com.zalveno.ztteacher.fragment.LunchBreakFragment;
import com.zalveno.ztteacher.fragment.WufanFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/** Daily care: morning moods, lunch and nap, the day's class activities, evening favourites, stars, rankings. */
@RunWith(RobolectricTestRunner.class)
public class DailyCareTest extends AppTest {
    // two classes: the screens open on "全部班级" (大一班 王子涵 李一诺 陈浩宇, 中二班 刘欣怡 杨梓萱)
    private static final String PHONE = "13800000001", PASSWORD = "123456";

    /**
     * Rating the first kid with ll_kid_xiao closes the detail screen and leaves exactly one
     * logmood record on the server; a second tap on that kid is then refused.
     */
    @Test
    public void morningMoodIsRecordedOnceAndListed() throws Exception {
        Activity manage = AppDriver.openModule(PHONE, PASSWORD, "晨检");
        AdapterView<?> kids = (AdapterView<?>) manage.findViewById(R.id.moring_manage_gridview);
        loaded(kids, 5);
        tapItem(kids, 0);
        Activity detail = AppDriver.next(5_000);
        assertTrue(AppDriver.texts(detail).contains("王子涵"));
        click(detail, R.id.ll_kid_xiao);
        shows("王子涵宝宝提交成功");
        assertTrue(detail.isFinishing());
        // Compares the whole stored list as one JSON string, so any extra record or field makes it
        // fail; today() supplies the date in the same yyyy-MM-dd form.
        assertEquals("[{\"date\":\"" + today() + "\",\"kidID\":\"3001\",\"classID\":\"201\",\"mood\":\"1\"}]",
                stored("logmood").toString());

        // Reopening reloads the grid, so the row shows "已提交" only once the new data has arrived;
        // waitUntil polls for it instead of reading at once.
        AppDriver.reopen(manage);
        assertTrue(AppDriver.waitUntil(() -> row(kids, 0).contains("已提交"), 5_000));
        tapItem(kids, 0);
        assertEquals("该宝宝已经提交过了", ShadowToast.getTextOfLatestToast());

        // The title bar's right button opens today's notes, where mood "1" reads back as "很好".
        click(manage, R.id.title_bar_right);
        AdapterView<?> notes = (AdapterView<?>) AppDriver.next(5_000).findViewById(R.id.lv_moring_notes);
        loaded(notes, 1);
        assertEquals(List.of("王子涵", "很好"), row(notes, 0));
    }

    /**
     * Lunch marks for the class: ignoring a kid stores status -1, the rating button sets the
     * status of the picked kids, and every other kid gets the opposite status.
     */
    @Test
    public void lunchAndNapAreRecordedForTheClassThenStand() throws Exception {
        FragmentActivity noon = (FragmentActivity) AppDriver.openModule(PHONE, PASSWORD, "午间管理");
        // The noon screen opens on the lunch page with the first class, so three kids load.
        View lunch = page(noon, WufanFragment.class);
        AdapterView<?> kids = (AdapterView<?>) lunch.findViewById(R.id.wufan_gridview);
        loaded(kids, 3);
        assertTrue(AppDriver.texts(lunch).contains("大一班的午饭"));
        tapItem(kids, 2); // 陈浩宇 is ignored; ignoring him again is refused
        press(lunch, R.id.ll_hulue);
        tapItem(kids, 2);
        press(lunch, R.id.ll_hulue);
        assertEquals("陈浩宇宝宝已经被忽略了", ShadowToast.getTextOfLatestToast());
        // This tap unpicks row 2, leaving only row 1 picked when ll_bad is pressed.
        tapItem(kids, 2);
        tapItem(kids, 1); // 李一诺 ate poorly, the others well
        press(lunch, R.id.ll_bad);
        shows("午饭提交成功");
        // Worked example: row 2 (3003) was ignored, so -1; row 1 (3002) was picked for ll_bad, so
        // 0; row 0 (3001) was not picked and gets the opposite, 1. The list keeps the store's
        // order.
        assertEquals(List.of("3003:-1", "3002:0", "3001:1"), noon("1"));

        View nap = page(noon, LunchBreakFragment.class);
        AdapterView<?> napKids = (AdapterView<?>) nap.findViewById(R.id.wufan_gridview);
        loaded(napKids, 3);
        tapItem(napKids, 0);
        press(nap, R.id.ll_good);
        shows("午休提交成功");
        // On the nap page only row 0 was picked, so ll_good gives it 1 and rows 1 and 2 get 0;
        // noonType "2" keeps these records apart from the lunch ones.
        assertEquals(List.of("3001:1", "3002:0", "3003:0"), noon("2"));

        // Going back to the lunch tab after lunch is stored only warns that a record exists; the
        // page still opens its notes list from its own title bar.
        click(noon, R.id.id_tab_bottom_wufan);
        shows("已存在午饭记录，请勿重复操作");
        page(noon, WufanFragment.class).findViewById(R.id.title_bar_right).performClick();
        AdapterView<?> notes = (AdapterView<?>) AppDriver.next(5_000).findViewById(R.id.lv_moring_notes);
        // Only two note rows: the ignored kid's -1 record is not listed.
        loaded(notes, 2);
        assertEquals(List.of("王子涵", "很好"), row(notes, 0));
        assertEquals(List.of("李一诺", "一般"), row(notes, 1));
    }

    /**
     * Camera flow on the activities tab: both permissions are granted first, the camera result is
     * followed by a crop request, and the test writes each step's output file before delivering
     * that step's result.
     */
    @Test
    public void activitiesOfTheDayWithAPictureFromTheCamera() throws Exception {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentActivity noon = (FragmentActivity) AppDriver.openModule(PHONE, PASSWORD, "午间管理");
        click(noon, R.id.id_tab_bottom_huodong);
        View page = page(noon, HuodongFragment.class);
        AdapterView<?> pictures = (AdapterView<?>) page.findViewById(R.id.detail_activity_listview);
        loaded(pictures, 2); // 户外游戏: 滑滑梯, 拍皮球
        // Sending with nothing picked only toasts.
        press(page, R.id.title_bar_right_send);
        assertEquals("请选择今日要开展的活动", ShadowToast.getTextOfLatestToast());

        press(page, R.id.iv_activity_camera);
        ShadowActivity screen = shadowOf(noon);
        // The started intent is read from the shadow, since no camera app runs; it must be an
        // image-capture request.
        Intent camera = screen.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes a real JPEG where the capture is expected, images/activity.jpg on external
        // storage, before returning RESULT_OK.
        jpeg(new File(Environment.getExternalStorageDirectory(), "images/activity.jpg"));
        screen.receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent crop = screen.getNextStartedActivityForResult().intent;
        // The crop request names its output file in EXTRA_OUTPUT, and the JPEG is written to that
        // path so the upload has a file to send.
        jpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent());
        loaded(pictures, 3);
        // The uploaded picture is the third entry of category 801 and records teacher 101 as the
        // one who added it.
        JSONObject added = category("801").getJSONArray("activitydetailList").getJSONObject(2);
        assertEquals("101", added.getString("addTeacherID"));
        // Its URL must match a file the server received; the check holds the store's lock, as
        // stored() does.
        synchronized (server.store()) {
            assertTrue(server.store().files.values().stream().anyMatch(f -> f.url.equals(added.optString("activityPicUrl"))));
        }

        tapItem(pictures, 2); // the new picture and 拍皮球
        tapItem(pictures, 1);
        press(page, R.id.title_bar_right_send);
        Activity describe = AppDriver.next(5_000);
        assertTrue(describe instanceof HuodongDescribeActivity);
        // The describe screen gets the chosen pictures in its intent; their order decides which
        // typed remark goes with which stored record.
        List<Map> chosen = (List<Map>) describe.getIntent().getSerializableExtra("activitytodayList");
        AppDriver.type(describe, R.id.describe_one, "第一项");
        AppDriver.type(describe, R.id.describe_two, "第二项");
        click(describe, R.id.title_bar_right_send);
        shows("活动添加成功");
        assertTrue(AppDriver.waitUntil(noon::isFinishing, 5_000));
        // Two activitytoday records, both for class 201, each carrying its chosen activity id and
        // the remark typed for its position.
        List<JSONObject> today = stored("activitytoday");
        assertEquals(2, today.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("201", today.get(i).getString("classID"));
            assertEquals(chosen.get(i).get("activityid"), today.get(i).getString("activityid"));
            assertEquals(i == 0 ? "第一项" : "第二项", today.get(i).getString("remark"));
        }
        // Compared as a set: the uploaded picture's schoolactivityID and 812, whatever order the
        // records are in.
        assertEquals(Set.of(added.getString("schoolactivityID"), "812"),
                Set.of(today.get(0).getString("activityid"), today.get(1).getString("activityid")));
    }

    @Test
    public void onlyAPictureTheTeacherAddedIsDeletedAndAtMostThreeArePicked() throws Exception {
        // Posts a picture as teacher 101 under category 801; the reply's schoolactivityID is later
        // checked to be gone from the category.
        String mine = AppDriver.post("send_activity", "{\"userid\":\"101\",\"schoolid\":\"1001\",\"classid\":\"201\","
                + "\"activityfatherid\":\"801\",\"activitypicurl\":\"" + server.baseUrl() + "img/act-new.png\"}")
                .getJSONObject("data").getString("schoolactivityID");
        FragmentActivity noon = (FragmentActivity) AppDriver.openModule(PHONE, PASSWORD, "午间管理");
        click(noon, R.id.id_tab_bottom_huodong);
        AdapterView<?> pictures = (AdapterView<?>) page(noon, HuodongFragment.class).findViewById(R.id.detail_activity_listview);
        loaded(pictures, 3);
        // Row 0 is a picture the teacher did not upload, so the long press is refused.
        longPress(pictures, 0);
        assertEquals("该活动不是您上传的，无法删除", ShadowToast.getTextOfLatestToast());
        longPress(pictures, 2);
        assertTrue(AppDriver.dialogTexts().contains("确定删除户外游戏活动?"));
        AppDriver.clickDialogButton("确定");
        shows("活动删除成功");
        // Both the adapter and category 801 drop from three entries to two.
        assertEquals(2, pictures.getAdapter().getCount());
        assertEquals(2, category("801").getJSONArray("activitydetailList").length());
        assertTrue(!category("801").toString().contains("\"" + mine + "\""));

        // These three taps, one of them repeating row 0, reach the pick limit, so the next tap is
        // refused with the limit toast.
        for (int i : new int[]{0, 1, 0}) {
            tapItem(pictures, i);
        }
        tapItem(pictures, 1);
        assertEquals("选择今日开展活动数量已达上限", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Evening favourites: activities 811 and 821 are set for the first class, and a kid's detail
     * screen takes two picks and refuses a third; both picks are stored in one lognight record.
     */
    @Test
    public void eveningFavouritesAreRecordedPerKidAndListed() throws Exception {
        Activity manage = openEveningWithTwoActivities();
        AdapterView<?> kids = (AdapterView<?>) manage.findViewById(R.id.moring_manage_gridview);
        loaded(kids, 5);
        assertTrue(AppDriver.texts(manage).contains("亲爱的宝贝，你最喜欢今天的哪两项活动呢？"));
        tapItem(kids, 0);
        Activity detail = AppDriver.next(5_000);
        click(detail, R.id.title_bar_right_send);
        assertEquals("请选择喜欢的活动", ShadowToast.getTextOfLatestToast());
        // Tapping activity one again after two picks counts as a third pick and is refused; it
        // does not unpick.
        click(detail, R.id.iv_activity_one);
        click(detail, R.id.iv_activity_two);
        click(detail, R.id.iv_activity_one);
        assertEquals("选择喜欢活动数量已达上限", ShadowToast.getTextOfLatestToast());
        click(detail, R.id.title_bar_right_send);
        shows("喜欢活动添加成功");
        // The first lognight record holds both 811 and 821; their order is not checked.
        JSONArray liked = stored("lognight").get(0).getJSONArray("activities");
        assertEquals(2, liked.length());
        assertTrue(liked.toString().contains("\"811\"") && liked.toString().contains("\"821\""));

        AppDriver.reopen(manage);
        assertTrue(AppDriver.waitUntil(() -> row(kids, 0).contains("已提交"), 5_000));
        tapItem(kids, 0);
        assertEquals("该宝宝已经提交过了", ShadowToast.getTextOfLatestToast());
        click(manage, R.id.title_bar_right);
        AdapterView<?> notes = (AdapterView<?>) AppDriver.next(5_000).findViewById(R.id.lv_moring_notes);
        loaded(notes, 1);
        // The notes row joins the two activity names with "、" in either order.
        assertTrue(List.of(List.of("王子涵", "滑滑梯、折纸"), List.of("王子涵", "折纸、滑滑梯")).contains(row(notes, 0)));
    }

    /** The teacher picks two favourites, clears and re-picks slot one, clears it again: only activity two is sent. */
    @Test
    public void clearingARePickedFirstSlotKeepsTheSecondActivity() throws Exception {
        Activity manage = openEveningWithTwoActivities();
        AdapterView<?> kids = (AdapterView<?>) manage.findViewById(R.id.moring_manage_gridview);
        loaded(kids, 5);
        tapItem(kids, 0);
        Activity detail = AppDriver.next(5_000);
        // Trace: pick one (811), pick two (821), clear slot one, pick one again (811), clear slot
        // one; only 821 is left to send.
        for (int id : new int[]{R.id.iv_activity_one, R.id.iv_activity_two, R.id.iv_kid_chose_one,
                R.id.iv_activity_one, R.id.iv_kid_chose_one}) {
            click(detail, id);
        }
        click(detail, R.id.title_bar_right_send);
        shows("喜欢活动添加成功");
        JSONArray liked = stored("lognight").get(0).getJSONArray("activities");
        assertEquals(1, liked.length());
        assertEquals("821", liked.getJSONObject(0).getString("activityid"));
    }

    /** The teacher taps 王子涵, switches to 中二班, rates 杨梓萱 差: only she ate poorly, 刘欣怡 well. */
    @Test
    public void switchingTheLunchClassDropsTheKidsPickedBefore() throws Exception {
        FragmentActivity noon = (FragmentActivity) AppDriver.openModule(PHONE, PASSWORD, "午间管理");
        View lunch = page(noon, WufanFragment.class);
        AdapterView<?> kids = (AdapterView<?>) lunch.findViewById(R.id.wufan_gridview);
        loaded(kids, 3);
        tapItem(kids, 0); // 王子涵 of 大一班
        // The pull-down lists the classes, and row 1 is the second class, whose two kids replace
        // the three.
        press(lunch, R.id.title_bar_pull_down);
        tapItem((AdapterView<?>) AppDriver.popup().getContentView().findViewById(R.id.pull_down_listview), 1);
        loaded(kids, 2);
        assertTrue(AppDriver.texts(lunch).contains("中二班的午饭"));
        tapItem(kids, 1); // 杨梓萱
        press(lunch, R.id.ll_bad);
        shows("午饭提交成功");
        // Worked example: 3005 (row 1) was picked for ll_bad, so 0; 3004 gets the opposite, 1; kid
        // 3001, picked before the switch, has no record.
        assertEquals(List.of("3005:0", "3004:1"), noon("1")); // no 大一班 kid, 刘欣怡 not rated poorly
    }

    @Test
    public void leavingNoonManagementKeepsAllClassesOrTheClassChosenThere() {
        // The class chosen on the noon screen carries over to the evening screen. Left alone, the
        // evening screen shows all classes and five kids; once the first class is picked there, it
        // shows that class and three kids.
        MainActivity main = AppDriver.signInToHome(PHONE, PASSWORD);
        // Leaving the noon screen without choosing must not narrow the evening screen's class.
        AppDriver.openModule(main, "午间管理").onBackPressed();
        Activity manage = AppDriver.openModule(main, "晚检");
        loaded((AdapterView<?>) manage.findViewById(R.id.moring_manage_gridview), 5);
        assertTrue(AppDriver.texts(manage).contains("全部班级的晚上"));
        manage.onBackPressed();

        FragmentActivity noon = (FragmentActivity) AppDriver.openModule(main, "午间管理");
        AppDriver.press(page(noon, WufanFragment.class), R.id.title_bar_pull_down); // 大一班, first in its pull-down
        tapItem((AdapterView<?>) AppDriver.popup().getContentView().findViewById(R.id.pull_down_listview), 0);
        noon.onBackPressed();
        Activity night = AppDriver.openModule(main, "晚检");
        loaded((AdapterView<?>) night.findViewById(R.id.moring_manage_gridview), 3);
        assertTrue(AppDriver.texts(night).contains("大一班的晚上"));
    }

    @Test
    public void aStarIsAwardedToTheChosenKidsAndListed() throws Exception {
        Activity star = AppDriver.openModule(PHONE, PASSWORD, "今日小明星");
        AdapterView<?> kids = (AdapterView<?>) star.findViewById(R.id.moring_manage_gridview);
        loaded(kids, 5);
        tapItem(kids, 2); // chosen and unchosen again
        tapItem(kids, 2);
        click(star, R.id.ll_fenxiang);
        assertEquals("请选择宝宝", ShadowToast.getTextOfLatestToast());
        tapItem(kids, 0);
        tapItem(kids, 1);
        // ll_limao gives star type 1 to each picked kid, stored in grid order.
        click(star, R.id.ll_limao);
        shows("操作成功");
        List<String> awarded = new ArrayList<>();
        for (JSONObject s : stored("kidstar")) {
            awarded.add(s.getString("kidID") + ":" + s.getString("starType"));
        }
        assertEquals(List.of("3001:1", "3002:1"), awarded);
        // Icons appear on rows 0 and 1 once the grid reloads; row 2 was unpicked and has none.
        assertTrue(AppDriver.waitUntil(() -> icon(kids, 0, R.id.iv_limao) && icon(kids, 1, R.id.iv_limao), 5_000));
        assertTrue(!icon(kids, 2, R.id.iv_limao));

        click(star, R.id.title_bar_right);
        AdapterView<?> notes = (AdapterView<?>) AppDriver.next(5_000).findViewById(R.id.lv_star_notes);
        loaded(notes, 2);
        // The first notes row shows only the name, with the limao icon visible and the fenxiang
        // icon gone, to match star type 1.
        View first = notes.getAdapter().getView(0, null, notes);
        assertEquals(List.of("王子涵"), AppDriver.texts(first));
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_limao).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.iv_fenxiang).getVisibility());
    }

    @Test
    public void rankingsScreenOpensAsTheCodeBuildsIt() {
        Activity ranking = AppDriver.openModule(PHONE, PASSWORD, "排行榜");
        assertTrue(AppDriver.texts(ranking).containsAll(List.of("排行榜", "规则说明", "最美老师", "班级排行", "班级之星", "明星家长")));
        // The title-bar and "more" buttons only toast their own labels here.
        click(ranking, R.id.title_bar_right_send);
        assertEquals("规则说明", ShadowToast.getTextOfLatestToast());
        click(ranking, R.id.ll_beautiful_teacher_more);
        assertEquals("最美老师查看任务", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    /** Today's activities 811 and 821 set for 大一班, then 晚检 opened. */
    private static Activity openEveningWithTwoActivities() {
        // Posts today's activities straight to the server as teacher 101 of school 1001 for class
        // 201: activity 811 of category 801 and 821 of category 802, both with empty remarks.
        AppDriver.post("send_activitytoday", "{\"userid\":\"101\",\"schoolid\":\"1001\",\"classid\":\"201\",\"activitytodayList\":["
                + "{\"activityfatherid\":\"801\",\"activityid\":\"811\",\"remark\":\"\"},"
                + "{\"activityfatherid\":\"802\",\"activityid\":\"821\",\"remark\":\"\"}]}");
        return AppDriver.openModule(PHONE, PASSWORD, "晚检");
    }

    /** Taps a view of a page, as click does on a screen. */
    private static void press(View page, int id) {
        page.findViewById(id).performClick();
        // Running the main looper lets work posted by the click handler, such as toasts or list
        // updates, finish before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void loaded(AdapterView<?> list, int count) {
        // Waits up to 10_000 for an adapter with exactly count rows; a null adapter counts as not
        // loaded, and the failure message names the expected count.
        assertTrue("list of " + count, AppDriver.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 10_000));
    }

    private static void shows(String toast) {
        // Passes as soon as the latest toast has this text, so a matching toast from earlier also
        // passes if no newer toast replaced it.
        assertTrue(toast, AppDriver.waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    private static List<String> row(AdapterView<?> list, int position) {
        // Builds a fresh row view from the adapter with no convertView, so the texts come from the
        // current data even when the row is not laid out.
        return AppDriver.texts(list.getAdapter().getView(position, null, list));
    }

    private static boolean icon(AdapterView<?> grid, int position, int id) {
        // An icon counts as shown when its ImageView has a drawable set.
        return ((ImageView) grid.getAdapter().getView(position, null, grid).findViewById(id)).getDrawable() != null;
    }

    private static void longPress(AdapterView<?> list, int position) {
        // Calls the long-click listener directly with a freshly built row view, using the position
        // as the id too, then runs the looper so the dialog or toast appears.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the shown page of this type, once the screen has it. */
    private static View page(FragmentActivity screen, Class<? extends Fragment> type) {
        // The one-element array lets the polling lambda write its result.
        Fragment[] found = new Fragment[1];
        AppDriver.waitUntil(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                // Keeps the last visible fragment of the type in each scan; a match from an
                // earlier poll stays if a later scan finds none.
                found[0] = type.isInstance(f) && f.isVisible() ? f : found[0];
            }
            return found[0] != null;
        }, 5_000);
        // Fails and names the fragment type when none became visible within the wait.
        assertNotNull(type.getSimpleName(), found[0]);
        return found[0].getView();
    }

    private List<JSONObject> stored(String list) {
        synchronized (server.store()) {
            // Copies the list while holding the store's lock, so the caller iterates a snapshot.
            return new ArrayList<>(server.store().list(list));
        }
    }

    /** Today's lunch (1) or nap (2) records as kidID:status. */
    private List<String> noon(String type) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject r : stored("lognoon")) {
            if (type.equals(r.getString("noonType"))) {
                out.add(r.getString("kidID") + ":" + r.getString("status"));
            }
        }
        return out;
    }

    private JSONObject category(String id) throws Exception {
        for (JSONObject c : stored("noonactivity")) {
            if (id.equals(c.getString("schoolactivityID"))) {
                // Returns a copy parsed from the stored object's text, so callers cannot change
                // the stored category.
                return new JSONObject(c.toString());
            }
        }
        throw new AssertionError("no category " + id);
    }

    private static String today() {
        // Uses the default time zone and yyyy-MM-dd, the form of the date field in logmood.
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    }

    /** What a camera or a crop screen writes: a small JPEG. */
    private static void jpeg(File file) throws Exception {
        // Creates the parent directories first, since ImageIO.write fails when the directory does
        // not exist.
        file.getParentFile().mkdirs();
        // A 16 by 16 RGB image, black because a new BufferedImage starts with every pixel at zero.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }
}
