/*
 * Robolectric tests that drive the teacher app's kids' works module screen by screen against the
 * test server, whose store they read and sometimes change directly. Each test signs in and opens
 * the module through openWorks, then works either on the works grid or on the compose screen
 * reached through compose. pickKids steps through the class picker and then the kid picker,
 * passing each picker's result back to the compose screen with AppDriver.answer. Every read or
 * change of the server store happens inside a block synchronized on the store, so it does not
 * interleave with the server's own use of it.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zalveno.ztteacher.activity.ClassListActivity;
import com.zalveno.ztteacher.activity.KidListActivity;
import com.zalveno.ztteacher.activity.KidWorksActivity;
import com.zalveno.ztteacher.activity.KidWorksCoverActivity;
import com.zalveno.ztteacher.activity.NewsDetailActivity;
import com.zalveno.ztteacher.activity.SendKidWorksActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Kids' works (宝贝作品): the classes' works, publishing one with photos, a clip and a cover, a work's page, deleting. */
@RunWith(RobolectricTestRunner.class)
public class KidWorksTest extends AppTest {

    /** Job f: the works of all the teacher's classes, newest first, ten a page; unread ones carry the clock; a class switch starts again. */
    @Test
    public void fBrowsesTheWorksPaged() throws JSONException {
        // Nine new works are posted for class 202 before the list opens; with the works already
        // stored, the later asserts find ten on the first page and eleven in total, so exactly one
        // work is left for the second page.
        for (int i = 1; i <= 9; i++) {
            AppDriver.post("send_kidart", new JSONObject().put("userid", "102").put("kididstr", "3004").put("classid", "202")
                    .put("title", "涂鸦" + i).put("content", "自由涂鸦").put("coverPhoto", "").put("atlasFlag", 1)
                    .put("data", new JSONArray()).toString());
        }
        // openWorks returns only once the first page has arrived.
        Activity works = openWorks();
        RecyclerView grid = (RecyclerView) works.findViewById(R.id.kid_recyclerview);
        assertEquals(10, grid.getAdapter().getItemCount());
        // Newest first: the last work posted, 涂鸦9, heads the grid, and because no one has read it
        // yet its clock icon shows.
        assertEquals("涂鸦9", cell(grid, 0).get(0));
        assertEquals(View.VISIBLE, cellView(grid, 0).findViewById(R.id.iv_kid_work_clock).getVisibility());
        // The condition given to waitUntil never holds, so it is simply a 200 ms pause that lets
        // the grid lay out at its last row before the idle scroll state asks for the next page.
        grid.scrollToPosition(9);
        AppDriver.waitUntil(() -> false, 200);
        grid.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getItemCount() == 11, 5_000));
        // The single work on the second page is appended as position 10; cell returns its title,
        // teacher and day in that order.
        assertEquals(Arrays.asList("秋天的树叶画", "李晓梅", "2024-09-12"), cell(grid, 10));
        // This work has already been read, so its clock is hidden.
        assertEquals(View.GONE, cellView(grid, 10).findViewById(R.id.iv_kid_work_clock).getVisibility());

        // 大一班 after the second page, as the class picker sends it (the title shows no pull-down): its one work alone
        AppDriver.prefs().edit().putInt(PreferenceKeys.classTag, 1).commit();
        // The list reloads on this broadcast, reading the class index that was written to the
        // preferences just before it.
        AppDriver.app().sendBroadcast(new Intent("change.class.kidworksactivity"));
        // The count falls from eleven to one, so a class switch replaces the list rather than
        // appending to it.
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getItemCount() == 1, 5_000));
        assertEquals("秋天的树叶画", cell(grid, 0).get(0));
    }

    /** Job f: a work of two kids with a captioned photo and a recorded clip, the clip its cover; it heads the list. */
    @Test
    public void fPublishesAWorkWithAPhotoAClipAndACover() throws JSONException {
        // Granting these up front lets the camera, the gallery and the recorder open without any
        // permission prompt in the way.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Activity works = openWorks();
        Activity send = compose(works);
        pickKids(send);
        AppDriver.type(send, R.id.et_kid_works_title, "小小建筑师");
        AppDriver.type(send, R.id.et_kid_works_content, "用积木搭了一座城堡。");
        click(send, R.id.add);
        AppDriver.clickDialogButton(send.getString(R.string.pop_takePhoto));
        // The add button's choice dialog opens the camera, and AppDriver then hands a taken
        // picture back to the compose screen.
        AppDriver.takePicture(send, 0xAA5533);
        ListView gallery = (ListView) send.findViewById(R.id.kid_works_gallary_list);
        // The gallery list has one row per attachment, and each row has its own caption field.
        assertTrue(AppDriver.waitUntil(() -> gallery.getChildCount() == 1, 5_000));
        ((EditText) gallery.getChildAt(0).findViewById(R.id.ed_photo)).setText("城堡的正面");
        click(send, R.id.add);
        AppDriver.clickDialogButton(send.getString(R.string.pop_video));
        // The video choice opens a recorder; finishing it leads to a further screen whose send
        // button hands the clip back.
        Activity recorder = AppDriver.next(5_000);
        AppDriver.find(recorder.getWindow().getDecorView(), "完成").performClick();
        click(AppDriver.next(5_000), R.id.textview_common_send);
        // This returns to the compose screen, where the clip becomes a second gallery row.
        AppDriver.reopen(send);
        assertTrue(AppDriver.waitUntil(() -> gallery.getChildCount() == 2, 5_000));

        // The cover picker offers the attachments; the later CoverPhoto assert shows that its
        // first cell is the clip.
        click(send, R.id.update_cover);
        Activity covers = AppDriver.next(5_000);
        assertTrue(covers instanceof KidWorksCoverActivity);
        AppDriver.tapItem((GridView) covers.findViewById(R.id.kid_works_cover_gridview), 0);
        AppDriver.reopen(send);
        // The album switch is flipped, and the stored work later reads atlasFlag "0".
        click(send, R.id.switch_tuji);
        click(send, R.id.submit);
        // Publishing uploads files before it posts the work, so the toast gets a longer wait than
        // the other steps.
        assertTrue(AppDriver.waitUntil(() -> "上传宝贝作品成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        // A newly published work is the last entry in the store's kidart list.
        JSONObject work = last();
        assertEquals("小小建筑师", work.getString("Title"));
        assertEquals("用积木搭了一座城堡。", work.getString("Content"));
        // The kid IDs are those of the first two kids in 大一班, in the order they were picked.
        assertEquals(Arrays.asList("3001", "3002"), Arrays.asList(work.getJSONArray("kidIDs").getString(0),
                work.getJSONArray("kidIDs").getString(1)));
        assertEquals("0", work.getString("atlasFlag"));
        JSONArray files = work.getJSONArray("Attachments");
        // The clip is stored first (sType 2) and the photo second (sType 1), even though the photo
        // was added before the clip.
        assertEquals("2", files.getJSONObject(0).getString("sType"));
        // The cover is the clip's URL with a frame-grab query for the frame at offset 0.
        assertEquals(files.getJSONObject(0).getString("attachmentUrl") + "?vframe/jpg/offset/0", work.getString("CoverPhoto"));
        assertEquals("1", files.getJSONObject(1).getString("sType"));
        assertEquals("城堡的正面", files.getJSONObject(1).getString("remark"));
        // The photo's upload record is looked up by its final URL, and its form parameters tag it
        // as file type 1.
        assertEquals("1", AppDriver.uploaded(files.getJSONObject(1).getString("attachmentUrl")).params.get("x:fileType"));

        RecyclerView grid = (RecyclerView) works.findViewById(R.id.kid_recyclerview);
        // The list does not take in the new work until a pull-to-refresh reloads it.
        pullDown(grid);
        assertTrue(AppDriver.waitUntil(() -> "小小建筑师".equals(cell(grid, 0).get(0)), 5_000));
    }

    /** A work needs kids, a title of at most 100 characters, and text or files; kids come after a class. */
    @Test
    public void fAWorkNeedsKidsATitleAndContent() {
        Activity send = compose(openWorks());
        // Opening the kid list before any class has been chosen only raises a toast.
        click(send, R.id.rl_kid_name);
        assertEquals("请先选择班级", ShadowToast.getTextOfLatestToast());
        // The send button checks its fields in a fixed order: kids first, then whether a title is
        // there, then how long the title is.
        click(send, R.id.title_bar_right_send);
        assertEquals("请选择宝宝", ShadowToast.getTextOfLatestToast());
        pickKids(send);
        click(send, R.id.title_bar_right_send);
        assertEquals("作品名称不能为空哦", ShadowToast.getTextOfLatestToast());
        // This builds a string of 101 画 characters, one more than the 100 allowed.
        AppDriver.type(send, R.id.et_kid_works_title, new String(new char[101]).replace('\0', '画'));
        click(send, R.id.title_bar_right_send);
        assertEquals("作品标题字数超过100字符!", ShadowToast.getTextOfLatestToast());
        AppDriver.type(send, R.id.et_kid_works_title, "小画家");
        // The submit button with a title but with no text and no files is turned down as well.
        click(send, R.id.submit);
        assertEquals("请编辑作品内容或者上传作品图片", ShadowToast.getTextOfLatestToast());
        // None of the rejected attempts reached the server.
        assertFalse(server.store().calls.contains("send_kidart"));
    }

    /** Job f: a work's page is read and marked read; the teacher's own work is deleted from its page. */
    @Test
    public void fOpensAWorkAndDeletesOwnWork() {
        Activity works = openWorks();
        RecyclerView grid = (RecyclerView) works.findViewById(R.id.kid_recyclerview);
        // Position 0 is work 5702, which belongs to someone else, and position 1 is 5701, the
        // teacher's own work.
        Activity page = open(grid, 0, "5702");
        assertEquals("作品详情", AppDriver.texts(page).get(0));
        // Opening a work's page adds the signed-in teacher, 101, to that work's readBy on the
        // server.
        assertTrue(read("5702"));
        AppDriver.click(page, R.id.title_bar_right);
        // On another person's work, the menu's delete row is hidden.
        assertEquals(View.GONE, AppDriver.popup().getContentView().findViewById(R.id.rl_read_delete).getVisibility());

        Activity own = open(grid, 1, "5701");
        AppDriver.click(own, R.id.title_bar_right);
        AppDriver.popup().getContentView().findViewById(R.id.rl_read_delete).performClick();
        // Deleting asks for confirmation first, and only the OK button goes ahead.
        assertTrue(AppDriver.dialogTexts().contains(own.getString(R.string.kidworks_detail_share_delete_dialog)));
        AppDriver.clickDialogButton(own.getString(R.string.dialog_ok));
        // Once the delete has gone through, the detail page closes itself.
        assertTrue(AppDriver.waitUntil(own::isFinishing, 5_000));
        assertEquals(own.getString(R.string.kidworks_detail_share_delete_success), ShadowToast.getTextOfLatestToast());
        synchronized (server.store()) {
            assertTrue(server.store().list("kidart").stream().noneMatch(w -> "5701".equals(w.optString("ContentID"))));
        }
        // Coming back to the list reloads it from the server.
        AppDriver.reopen(works); // back on the list, the deleted work is gone
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getItemCount() == 1, 5_000));
        assertEquals("我的彩虹", cell(grid, 0).get(0));
        synchronized (server.store()) {
            // Emptying the stored works here stands for deletion from another device; the reload
            // that follows on return must then show an empty grid.
            server.store().list("kidart").clear(); // the last work is deleted elsewhere
        }
        AppDriver.reopen(works);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getItemCount() == 0, 5_000));
    }

    /**
     * Signs in with the teacher account, opens 宝贝作品 from home, and waits until the grid holds at
     * least one work.
     */
    private static Activity openWorks() {
        Activity works = AppDriver.openModule(AppDriver.signInToHome("13800000001", "123456"), "宝贝作品");
        assertTrue(works instanceof KidWorksActivity);
        RecyclerView grid = (RecyclerView) works.findViewById(R.id.kid_recyclerview);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getItemCount() > 0, 5_000));
        return works;
    }

    /**
     * The right-hand title button of the works list opens the compose screen.
     */
    private static Activity compose(Activity works) {
        click(works, R.id.title_bar_right);
        Activity send = AppDriver.next(5_000);
        assertTrue(send instanceof SendKidWorksActivity);
        return send;
    }

    /** Chooses 大一班, then its first two kids, 王子涵 and 李一诺. */
    private static void pickKids(Activity send) {
        click(send, R.id.rl_class_name);
        Activity classes = AppDriver.next(5_000);
        assertTrue(classes instanceof ClassListActivity);
        ListView classRows = (ListView) classes.findViewById(R.id.lv_class_list);
        // Class row 0 is 大一班.
        classRows.performItemClick(classRows.getChildAt(0), 0, 0);
        click(classes, R.id.title_bar_right_send);
        // The picker's result code and intent are handed back to the compose screen as the answer
        // to the request that started the picker.
        AppDriver.answer(send, classes.getIntent(), shadowOf(classes).getResultCode(), shadowOf(classes).getResultIntent());
        click(send, R.id.rl_kid_name);
        Activity kids = AppDriver.next(5_000);
        assertTrue(kids instanceof KidListActivity);
        ListView kidRows = (ListView) kids.findViewById(R.id.lv_class_list);
        kidRows.performItemClick(kidRows.getChildAt(0), 0, 0);
        // Kid rows 0 and 1 are both picked, and the compose screen shows their names joined with 、
        // and followed by an ellipsis.
        kidRows.performItemClick(kidRows.getChildAt(1), 1, 1);
        click(kids, R.id.title_bar_right_send);
        AppDriver.answer(send, kids.getIntent(), shadowOf(kids).getResultCode(), shadowOf(kids).getResultIntent());
        assertTrue(AppDriver.texts(send).containsAll(Arrays.asList("大一班", "王子涵、李一诺...")));
    }

    /**
     * Binds a freshly created holder of view type 0, so any position can be read, including one
     * that is not laid out on screen.
     */
    private static View cellView(RecyclerView grid, int position) {
        RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The texts of one work's cell: title, teacher, day. */
    private static List<String> cell(RecyclerView grid, int position) {
        return new ArrayList<>(AppDriver.texts(cellView(grid, position)));
    }

    /** Taps a work and waits for its page to load. */
    private static Activity open(RecyclerView grid, int position, String contentId) {
        // findViewHolderForAdapterPosition returns only holders that are laid out, so the grid is
        // scrolled and given 200 ms before the holder is fetched.
        grid.scrollToPosition(position);
        AppDriver.waitUntil(() -> false, 200);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        Activity page = AppDriver.next(5_000);
        assertTrue(page instanceof NewsDetailActivity);
        WebView web = (WebView) page.findViewById(R.id.new_webwiew);
        // Waits until the web view's last URL ends with the work's path; String.valueOf turns a
        // null URL into "null" until the first load, so the check simply fails until then.
        assertTrue(AppDriver.waitUntil(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("page/kidart/" + contentId), 5_000));
        return page;
    }

    /** Pulls the grid down from its top, far enough to refresh. */
    private static void pullDown(RecyclerView grid) {
        long t = SystemClock.uptimeMillis();
        // 400 dp turned into pixels, so the drag is the same physical distance whatever the screen
        // density.
        float y = 400 * grid.getResources().getDisplayMetrics().density;
        // Down near the top, a move 50 ms later and an up 50 ms after that, all at x 50, make one
        // downward drag.
        grid.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        grid.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, y, 0));
        grid.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y, 0));
    }

    private JSONObject last() {
        synchronized (server.store()) {
            List<JSONObject> works = server.store().list("kidart");
            // The store keeps works in the order they were added, so the last element is the
            // newest.
            return works.get(works.size() - 1);
        }
    }

    private boolean read(String contentId) {
        synchronized (server.store()) {
            // Quoting "101" matches that ID as a whole JSON string, so an ID such as 1010 would
            // not count.
            return server.store().list("kidart").stream().anyMatch(w -> contentId.equals(w.optString("ContentID"))
                    && w.optJSONArray("readBy").toString().contains("\"101\""));
        }
    }
}
