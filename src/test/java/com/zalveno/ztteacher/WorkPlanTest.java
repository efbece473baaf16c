/*
 * Covers two modules opened from the home grid: weekly plans (周计划) and kids' files (档案管理).
 * openPlans waits for the 本周没有数据！ text, so the signed-in teacher's default class must have no plan
 * for this week when it opens. Plans are edited through openEditor and then found in the store's
 * weekplans list by class id and week number. postTextPlan adds a plan through the same endpoint
 * that another client would use. The file tests go from openFiles to openFile to openFileEditor
 * and check saved kids in the store's kids map. lastStarted reads and drains the intents the app
 * started, while YEAR and WEEK fix the current year and week once for all tests.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.zalveno.ztteacher.activity.DocumentManageActivity;
import com.zalveno.ztteacher.activity.DocumentManageDetailActivity;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.UpdateDocumentManageActivity;
import com.zalveno.ztteacher.activity.UpdateWorkPlanActivity;
import com.zalveno.ztteacher.activity.WorkPlanActivity;
import com.zalveno.ztteacher.fragment.workplan.WorkPlanOneFragment;
import com.zalveno.ztteacher.server.Store;
import com.zalveno.ztteacher.util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Weekly work plans (周计划) and the kids' files (档案管理), from the home grid. */
@RunWith(RobolectricTestRunner.class)
public class WorkPlanTest extends AppTest {
    /**
     * Both values are computed once when the class loads, and every test matches and builds plans
     * against them.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * DateUtil's week number is the one the app stores as weekOrder, so storedPlan and
     * postTextPlan must use the same helper to match it.
     */
    private static final int WEEK = DateUtil.getWeekOfYear(new Date());

    /** Job a: a class without a plan, switching to one with this week's plan, the next week, back, no earlier week. */
    @Test
    public void viewsAClassesWeekStepsWeeksAndSwitchesClass() throws JSONException {
        // The plan is posted for class "202" before the screen opens. The default class stays
        // empty, so openPlans' wait still succeeds, and the posted plan appears only after the
        // class is switched.
        postTextPlan("202", WEEK, "认识秋天的树叶", "户外游戏：丢手绢");
        Activity plan = openPlans("13800000001", "123456");
        assertTrue(AppDriver.texts(plan).contains("大一班的周计划"));

        click(plan, R.id.title_bar_pull_down);
        ListView classes = (ListView) AppDriver.popup().getContentView().findViewById(R.id.pull_down_listview);
        // Position 1 of the class popup switches to the class that holds the posted plan.
        classes.performItemClick(null, 1, 1);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(plan).contains("认识秋天的树叶"), 5_000));
        assertTrue(AppDriver.texts(plan).containsAll(Arrays.asList("中二班的周计划", "上午", "户外游戏：丢手绢")));
        // Opening and immediately finishing the editor checks only that the + button still leads
        // to it after the switch.
        openEditor(plan).finish(); // the + still opens the editor after the switch

        click(plan, R.id.btn_next_week);
        // The following week has no plan, so its empty text is polled.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(plan).contains("本周没有数据！"), 5_000));
        click(plan, R.id.btn_prev_week);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(plan).contains("认识秋天的树叶"), 5_000));
        // A second step back from this week is refused with a toast and does not load anything.
        click(plan, R.id.btn_prev_week);
        assertEquals("无更早数据", ShadowToast.getTextOfLatestToast());
    }

    /** With 全部班级 chosen on home, leaving 周计划 leaves it chosen. */
    @Test
    public void leavingThePlansKeepsAllClassesChosen() {
        MainActivity main = AppDriver.signInToHome("13800000001", "123456");
        // The plans screen is left with back at once, and 晚检 is then opened from the same home
        // screen.
        AppDriver.openModule(main, "周计划").onBackPressed();
        Activity night = AppDriver.openModule(main, "晚检");
        // The 晚检 title still names 全部班级, which shows that the plans screen did not change the
        // class chosen on home.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(night).contains("全部班级的晚上"), 5_000));
    }

    /** Job b: Monday's morning and afternoon items typed in the editor and saved; the other days stay empty. */
    @Test
    public void editsTheWeekAsTextAndSavesIt() throws JSONException {
        Activity plan = openPlans("13800000001", "123456");
        Activity editor = openEditor(plan);
        // The Monday page is the editor's WorkPlanOneFragment, and its view must already exist for
        // addItem to find its rows.
        View monday = dayPage(editor, WorkPlanOneFragment.class);
        addItem(editor, monday, 0, "认识秋天的树叶");
        addItem(editor, monday, 1, "户外游戏：丢手绢");
        // Saving needs no further input once the items are typed, and the editor closes after the
        // success toast.
        click(editor, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "制定计划成功！".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertTrue(editor.isFinishing());

        // The default class's plan is stored under classID "201" for WEEK. Index 0 of data is
        // Monday, and each day's mdata holds the morning half first and the afternoon half second.
        JSONArray days = storedPlan("201", WEEK).getJSONArray("data");
        assertEquals("认识秋天的树叶", item(days, 0, 0));
        assertEquals("户外游戏：丢手绢", item(days, 0, 1));
        // Only Monday got items, so the morning half of each of the other six days must have an
        // empty list.
        for (int day = 1; day < 7; day++) {
            assertEquals(0, days.getJSONObject(day).getJSONArray("mdata").getJSONObject(0).getJSONArray("schoolbook_list").length());
        }
        AppDriver.reopen(plan);
        // After the reload the empty text disappears, and Monday's tab shows both typed items.
        assertTrue(AppDriver.waitUntil(() -> !AppDriver.texts(plan).contains("本周没有数据！"), 5_000));
        click(plan, R.id.ll_monday);
        assertTrue(AppDriver.texts(plan).containsAll(Arrays.asList("认识秋天的树叶", "户外游戏：丢手绢")));
    }

    /** Job c: the week set as one photo taken with the camera; the plan then shows that picture. */
    @Test
    public void setsTheWeekAsOnePicture() throws JSONException {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity plan = openPlans("13800000001", "123456");
        Activity editor = openEditor(plan);
        // Switching the editor to the picture form changes the toggle's label to offer the text
        // form again.
        click(editor, R.id.ll_transform_recipe);
        assertTrue(AppDriver.texts(editor).contains("切换到文字版"));
        click(editor, R.id.iv_recipe_cover);
        AppDriver.clickDialogButton("拍照");
        AppDriver.takePicture(editor, 0x78AADC);
        click(editor, R.id.title_bar_right_send);
        // The picture form's toast has no ！, unlike the text form's. The wait is longer because
        // the photo is uploaded before saving.
        assertTrue(AppDriver.waitUntil(() -> "制定计划成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        JSONObject stored = storedPlan("201", WEEK);
        // A picture plan is stored with type 2, and its image URL sits on the first half of the
        // first day.
        assertEquals(2, stored.getInt("type"));
        String url = stored.getJSONArray("data").getJSONObject(0).getJSONArray("mdata").getJSONObject(0).getString("attachmentUrl");
        assertEquals("studentcourse", AppDriver.uploaded(url).params.get("x:module"));
        AppDriver.reopen(plan);
        // After reopening, the plan screen shows the picture view and hides the date strip that
        // text plans use.
        assertTrue(AppDriver.waitUntil(() -> plan.findViewById(R.id.iv_recipe_photo) != null, 5_000));
        assertEquals(View.GONE, plan.findViewById(R.id.ll_date).getVisibility());
    }

    /** Job d: the edited week saved and copied to the next week, with that week's dates. */
    @Test
    public void copiesTheWeekToTheNextWeek() throws JSONException {
        Activity editor = openEditor(openPlans("13800000001", "123456"));
        addItem(editor, dayPage(editor, WorkPlanOneFragment.class), 0, "认识秋天的树叶");
        click(editor, R.id.ll_copy_recipe);
        AppDriver.clickDialogButton("确定");
        // Copying is confirmed in a dialog and posts a plan for the following week, so its arrival
        // in the store is polled.
        assertTrue(AppDriver.waitUntil(() -> storedPlan("201", WEEK + 1) != null, 5_000));
        JSONArray next = storedPlan("201", WEEK + 1).getJSONArray("data");
        assertEquals("认识秋天的树叶", item(next, 0, 0));
        // Copying also keeps the current week's edited item stored under WEEK.
        assertEquals("认识秋天的树叶", item(storedPlan("201", WEEK).getJSONArray("data"), 0, 0));
        // The copied week's first date is the Monday of WEEK + 1 from DateUtil, formatted as
        // yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(DateUtil.getMondayOfWeek(YEAR, WEEK + 1)),
                next.getJSONObject(0).getString("date"));
    }

    /** The picture form needs a photo to save and something to copy; without the add role the plan is read-only. */
    @Test
    public void aPictureWeekNeedsAPhotoAndOnlyTheAddRoleEdits() {
        Activity editor = openEditor(openPlans("13800000001", "123456"));
        click(editor, R.id.ll_transform_recipe);
        click(editor, R.id.title_bar_right_send);
        // Saving the picture form without a photo is stopped with a toast.
        assertEquals("请先拍照或者选择照片", ShadowToast.getTextOfLatestToast());
        click(editor, R.id.ll_copy_recipe);
        assertEquals("请添加内容后再复制", ShadowToast.getTextOfLatestToast());
        // Neither refused action stored a plan.
        assertTrue(server.store().list("weekplans").isEmpty());

        Activity readOnly = openPlans("13800000002", "abc12345");
        assertTrue(AppDriver.texts(readOnly).contains("周计划"));
        // The second account opens the plans read-only: the right title button that leads to the
        // editor is hidden.
        assertEquals(View.GONE, readOnly.findViewById(R.id.title_bar_right).getVisibility());
    }

    /** Job e: all the teacher's kids, then one class's after switching class. */
    @Test
    public void browsesTheKidsFilesAndSwitchesClass() {
        Activity files = openFiles();
        assertTrue(AppDriver.texts(files).containsAll(Arrays.asList("全部班级的档案", "王子涵", "陈浩宇", "杨梓萱")));
        click(files, R.id.title_bar_pull_down);
        ((ListView) AppDriver.popup().getContentView().findViewById(R.id.pull_down_listview)).performItemClick(null, 2, 2);
        assertTrue(AppDriver.waitUntil(() -> !AppDriver.texts(files).contains("王子涵"), 5_000));
        assertTrue(AppDriver.texts(files).containsAll(Arrays.asList("中二班的档案", "刘欣怡", "杨梓萱")));
    }

    /** Job f: a kid's file with the guardians; calling and texting the main one after confirming, cancelling does nothing. */
    @Test
    public void showsAKidsFileAndCallsOrTextsAGuardian() {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Row 0 of the grid is the seeded kid whose file, with id 3001, the editing tests change.
        Activity file = openFile(openFiles(), 0);
        assertTrue(AppDriver.texts(file).containsAll(Arrays.asList("王子涵", "2019-03-12", "男", "汉族", "否", "大一班",
                "阳光幼儿园", "阳光路1号3栋201", "爸爸：王建国", "13900000001", "妈妈：张丽")));
        // Child 0 of the guardian grid is the first guardian, whose phone number the call and text
        // intents must carry.
        View father = ((GridView) file.findViewById(R.id.parent_manage_gridview)).getChildAt(0);
        // This drains the intents started before this point, so that the later null check sees
        // only what cancelling starts.
        lastStarted();
        father.findViewById(R.id.iv_tel).performClick();
        assertTrue(AppDriver.dialogTexts().contains("确定拨打王建国的电话?"));
        AppDriver.clickDialogButton("取消");
        // Cancelling the dialog starts no intent at all.
        assertNull(lastStarted());

        father.findViewById(R.id.iv_tel).performClick();
        AppDriver.clickDialogButton("确定");
        Intent call = lastStarted();
        // Confirming starts ACTION_CALL with a tel: URI built from the guardian's number; the text
        // button does the same with ACTION_SENDTO and smsto:.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13900000001", call.getDataString());
        father.findViewById(R.id.iv_msg).performClick();
        assertTrue(AppDriver.dialogTexts().contains("确定给王建国发送短信?"));
        AppDriver.clickDialogButton("确定");
        Intent sms = lastStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13900000001", sms.getDataString());
    }

    /** Job g: name, head photo, birthday, sex, nation and halal changed and saved; the file shows them. */
    @Test
    public void editsAKidsFile() throws IOException {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity files = openFiles();
        Activity file = openFile(files, 0);
        Activity editor = openFileEditor(file);
        AppDriver.type(editor, R.id.tv_name, "王子轩");
        click(editor, R.id.tv_sex);
        // The sex choice is a dialog whose buttons carry the option names.
        AppDriver.clickDialogButton("女");
        ((Spinner) editor.findViewById(R.id.sp_min_zu)).setSelection(1);
        click(editor, R.id.switch_main);
        click(editor, R.id.tv_birth);
        List<NumberPicker> wheels = new ArrayList<>();
        // The date dialog's wheels are collected in layout order and used as year, month and day,
        // which gives the 2019-05-01 checked after saving.
        collectWheels(AppDriver.latestDialog().getWindow().getDecorView(), wheels);
        wheels.get(0).setValue(2019);
        wheels.get(1).setValue(5);
        wheels.get(2).setValue(1);
        AppDriver.clickDialogButton("确定");
        click(editor, R.id.iv_head);
        AppDriver.clickDialogButton("拍照");
        AppDriver.takePicture(editor, 0x78AADC);
        // Taking the head photo leads the app to start a crop intent for a result. The test writes
        // a JPEG itself to the file named by that intent's EXTRA_OUTPUT and then answers RESULT_OK
        // with an empty intent.
        Intent crop = AppDriver.startedForResult(editor, "com.android.camera.action.CROP");
        Files.write(AppDriver.file((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), AppDriver.jpeg(0x78AADC));
        AppDriver.answer(editor, crop, Activity.RESULT_OK, new Intent());
        click(editor, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "修改宝宝信息成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // Saving closes the editor and the file screen under it as well, so the test returns to
        // the list through reopen.
        assertTrue(file.isFinishing());

        Store.Kid kid = server.store().kids.get("3001");
        // The kid's stored photo URL must be an uploaded file with x:module "photo".
        assertEquals("photo", AppDriver.uploaded(kid.kidPhoto).params.get("x:module"));
        AppDriver.reopen(files);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(files).contains("王子轩"), 5_000));
        assertTrue(AppDriver.texts(openFile(files, 0)).containsAll(Arrays.asList("王子轩", "2019-05-01", "女", "回族", "是")));
    }

    /** A kid's file needs a name. */
    @Test
    public void aKidsFileIsNotSavedWithoutAName() {
        Activity editor = openFileEditor(openFile(openFiles(), 0));
        AppDriver.type(editor, R.id.tv_name, "");
        click(editor, R.id.title_bar_right_send);
        assertEquals("请输入宝宝姓名", ShadowToast.getTextOfLatestToast());
        // The refused save leaves the stored name of kid 3001 as it was.
        assertEquals("王子涵", server.store().kids.get("3001").kidName);
    }

    private static Activity openFiles() {
        Activity files = AppDriver.openModule(AppDriver.signInToHome("13800000001", "123456"), "档案管理");
        assertTrue(files instanceof DocumentManageActivity);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(files).contains("王子涵"), 5_000));
        return files;
    }

    private static Activity openFile(Activity files, int position) {
        GridView kids = (GridView) files.findViewById(R.id.kid_manage_gridview);
        // getChildAt only covers children already laid out, so the position must be visible in the
        // grid.
        kids.performItemClick(kids.getChildAt(position), position, position);
        Activity file = AppDriver.next(5_000);
        assertTrue(file instanceof DocumentManageDetailActivity);
        return file;
    }

    private static Activity openFileEditor(Activity file) {
        click(file, R.id.title_bar_right_send);
        Activity editor = AppDriver.next(5_000);
        assertTrue(editor instanceof UpdateDocumentManageActivity);
        return editor;
    }

    /** The intent the app started last (system screens included), none left after it; null when none. */
    private static Intent lastStarted() {
        Intent last = null;
        // Each call to getNextStartedActivity takes one intent off the queue, so the loop empties
        // it and keeps the last one, or null when the queue was empty.
        for (Intent i = shadowOf(AppDriver.app()).getNextStartedActivity(); i != null; i = shadowOf(AppDriver.app()).getNextStartedActivity()) {
            last = i;
        }
        return last;
    }

    /**
     * The search is depth first, so the pickers come out in the order they appear in the layout.
     */
    private static void collectWheels(View view, List<NumberPicker> out) {
        if (view instanceof NumberPicker) {
            out.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectWheels(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static Activity openPlans(String phone, String password) {
        Activity plan = AppDriver.openModule(AppDriver.signInToHome(phone, password), "周计划");
        assertTrue(plan instanceof WorkPlanActivity);
        // Plans load after the screen opens, and an empty current week is the state each plan test
        // starts from.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(plan).contains("本周没有数据！"), 5_000));
        return plan;
    }

    private static Activity openEditor(Activity plan) {
        click(plan, R.id.title_bar_right);
        Activity editor = AppDriver.next(5_000);
        assertTrue(editor instanceof UpdateWorkPlanActivity);
        return editor;
    }

    private static View dayPage(Activity editor, Class<? extends Fragment> day) {
        // The search checks the editor's support fragments by class, and it throws AssertionError
        // when no page of that class is attached.
        for (Fragment f : ((FragmentActivity) editor).getSupportFragmentManager().getFragments()) {
            if (day.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + day.getSimpleName());
    }

    /** Taps "+" on a half-day row (0 morning, 1 afternoon) of a day page and types the new item. */
    private static void addItem(Activity editor, View page, int row, String text) {
        // getChildAt reaches only rows already laid out, so the row must be 0 or 1 as documented.
        View half = ((ListView) page.findViewById(R.id.lv_everday_recipe)).getChildAt(row);
        half.findViewById(R.id.recipe_add).performClick();
        // The main looper is drained so that the list adds the new item row before the test looks
        // for it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = (ListView) half.findViewById(R.id.recipe_listview);
        ((EditText) items.getChildAt(items.getChildCount() - 1).findViewById(R.id.work_plan_list_item_name)).setText(text);
        // Draining again lets the app take up the typed text before the test moves on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the first item of the given half is read, and it throws JSONException when the list is
     * empty.
     */
    private static String item(JSONArray days, int day, int half) throws JSONException {
        return days.getJSONObject(day).getJSONArray("mdata").getJSONObject(half).getJSONArray("schoolbook_list")
                .getJSONObject(0).getString("schoolbookname");
    }

    /**
     * The lock keeps the scan from interleaving with other code synchronized on the store. The
     * first plan for that class and week is returned, or null when none is stored yet, which lets
     * the copy test poll for one.
     */
    private JSONObject storedPlan(String classId, int week) {
        synchronized (server.store()) {
            for (JSONObject p : server.store().list("weekplans")) {
                if (classId.equals(p.optString("classID")) && p.optInt("weekOrder") == week) {
                    return p;
                }
            }
            return null;
        }
    }

    /** What another teacher's phone posts: this class's plan for a week, the same two items every day. */
    private static void postTextPlan(String classId, int week, String morning, String afternoon) throws JSONException {
        JSONArray days = new JSONArray();
        // Seven days are built, with week values "1" to "7", an empty date, and the same morning
        // and afternoon halves.
        for (int i = 0; i < 7; i++) {
            days.put(new JSONObject().put("date", "").put("week", String.valueOf(i + 1)).put("mdata", new JSONArray()
                    .put(half("am", morning)).put(half("pm", afternoon))));
        }
        JSONObject plan = new JSONObject().put("userid", "101").put("classid", classId).put("studentbookType", 1)
                .put("weekOrder", week).put("year", YEAR).put("data", days);
        // The server answers a successful post with status "0", so any other status fails the test
        // before the screens are opened.
        assertEquals("0", AppDriver.post("send_studentbook", plan.toString()).getString("status"));
    }

    private static JSONObject half(String ampm, String item) throws JSONException {
        // One half of a day holds its ampm marker and a list of exactly one named item.
        return new JSONObject().put("ampm", ampm).put("schoolbook_list", new JSONArray().put(new JSONObject().put("schoolbookname", item)));
    }
}
