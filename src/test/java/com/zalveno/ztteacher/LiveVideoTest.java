/*
 * Robolectric tests for the live camera list and player, the phone video picker, a video inside a
 * class-circle post's viewer, and the baby album, run against the test server's store. Tests that
 * need special data edit the store before signing in, so the app loads the changed data. The
 * helpers read list rows straight from the adapters, shifting positions past header views, and
 * find pager pages and fragments by what they show or by their type. Tests that depend on the live
 * hours choose their time windows from the current hour, so they hold whatever time they run. The
 * picker test resets BitmapUtil's static selection before it starts and clears it afterwards,
 * because that state outlives a single test.
 */
package com.zalveno.ztteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.ImageDetailGalleryActivity;
import com.zalveno.ztteacher.activity.KidOnlineActivity;
import com.zalveno.ztteacher.activity.KidOnlineLorreNo2Activity;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.VideoItemActivity;
import com.zalveno.ztteacher.activity.VideoListActivity;
import com.zalveno.ztteacher.fragment.VideoDetailFragment;
import com.zalveno.ztteacher.fragment.babyalbum.ui.AlbumActivity;
import com.zalveno.ztteacher.fragment.babyalbum.ui.BabyAlbumActivity;
import com.zalveno.ztteacher.fragment.babyalbum.ui.KidGalleryDetailActivity;
import com.zalveno.ztteacher.fragment.babyalbum.ui.VideoPlayActivity;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.view.FllScreenVideoView;
import com.zalveno.ztteacher.view.LorreNoProgressDialog;
import com.zalveno.ztteacher.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

/** Live class cameras, picking and playing videos, the baby album. */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoTest extends AppTest {

    @Test
    public void theCameraListShowsTheServiceEndTheStatesAndMorePages() {
        Activity cameras = openCameras();
        // The service end date from the store heads the list.
        assertTrue(AppDriver.texts(cameras).contains("服务到期时间：2099-12-31"));
        ListView list = (ListView) cameras.findViewById(R.id.lv_kid_online);
        // Each row gives the camera name and its state in parentheses; 户外操场 is the one offline
        // camera.
        assertEquals("[大一班教室(在线), 中二班教室(在线), 小三班教室(在线), 户外操场(离线), 午睡室(在线)]", names(list).toString());

        // The adapter's last view carries the 查看更多 link, which loads the next page and appends it.
        AppDriver.find(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), "查看更多").performClick();
        assertTrue(AppDriver.waitUntil(() -> names(list).size() == 6, 5_000));
        assertEquals("食堂(在线)", names(list).get(5)); // the next page comes after the first, once
        // Refreshing loads the first page again and replaces what was there, so the list goes back
        // from six rows to five.
        cameras.findViewById(R.id.title_bar_right_send).performClick(); // 刷新列表: the first page again, once
        assertTrue(AppDriver.waitUntil(() -> names(list).size() == 5, 5_000));

        // Tapping a row's time opens a dialog titled with the camera name; its hours arrive
        // afterwards, so the wait is on the dialog's text.
        row(list, 0).findViewById(R.id.kid_online_item_time).performClick();
        assertTrue(AppDriver.dialogTexts().contains("大一班教室直播时段"));
        assertTrue(AppDriver.waitUntil(() -> AppDriver.dialogTexts().contains("00:00-24:00"), 2_000));
    }

    @Test
    public void aCameraPlaysLiveAndTheNextIsASwipeAway() {
        Activity cameras = openCameras();
        ListView list = (ListView) cameras.findViewById(R.id.lv_kid_online);
        ((XListView) list).startLoadMore();
        assertTrue(AppDriver.waitUntil(() -> names(list).size() == 6, 5_000));
        // The pager opens at the tapped row's index, so row 1, 中二班教室, is page 1.
        row(list, 1).findViewById(R.id.kid_online_item_iv).performClick();
        Activity live = AppDriver.next(5_000);
        assertTrue(live instanceof KidOnlineLorreNo2Activity);
        ViewPager pager = (ViewPager) live.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        // A page exists only once the pager has built it, so the null check comes before playing
        // is tested.
        assertTrue(AppDriver.waitUntil(() -> page(pager, "中二班教室") != null && playing(page(pager, "中二班教室")), 5_000));

        // Moving to page 2 starts 小三班教室 playing with no return to the list.
        pager.setCurrentItem(2);
        assertTrue(AppDriver.waitUntil(() -> page(pager, "小三班教室") != null && playing(page(pager, "小三班教室")), 5_000));
        page(pager, "小三班教室").findViewById(R.id.title_bar_back).performClick();
        assertTrue(live.isFinishing());
        // Returning to the list reloads its first page, so the sixth camera loaded earlier is
        // dropped again.
        AppDriver.reopen(cameras); // back on the list while the pager closes: the first page again, once
        assertTrue(AppDriver.waitUntil(() -> names(list).size() == 5, 5_000));

        row(list, 3).findViewById(R.id.kid_online_item_iv).performClick();
        // An offline camera only raises a toast.
        assertEquals("摄像头离线", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outsideItsWindowOrPastTheServiceEndNoCameraPlays() throws Exception {
        // the first camera's only window today lies away from now
        String window = LocalTime.now().getHour() >= 12 ? "00:00-01:00" : "23:00-24:00";
        synchronized (server.store()) {
            // substring(0, 5) takes the start and substring(6) takes the end, skipping the dash.
            server.store().list("monitors").get(0).put("timelist", new JSONArray().put(new JSONObject()
                    .put("start", window.substring(0, 5)).put("end", window.substring(6))));
        }
        Activity cameras = openCameras();
        ListView list = (ListView) cameras.findViewById(R.id.lv_kid_online);
        assertEquals("大一班教室(该摄像头不在直播时间段)", names(list).get(0));
        row(list, 0).findViewById(R.id.kid_online_item_iv).performClick();
        // The row's label and the toast both report the closed window, and the 500 ms wait
        // confirms that no player opened.
        assertEquals("该摄像头直播时段已结束", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.next(500));

        // the school's camera service ended yesterday: the list says so and no camera is live
        synchronized (server.store()) {
            // Moving the service end to yesterday makes every camera count as out of hours,
            // including 中二班教室, whose own window was not changed.
            server.store().list("monitorService").get(0).put("end", LocalDate.now().minusDays(1).toString());
        }
        cameras.findViewById(R.id.title_bar_right_send).performClick(); // 刷新列表
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(cameras)
                .contains("服务到期时间：" + LocalDate.now().minusDays(1)), 5_000));
        assertEquals("中二班教室(该摄像头不在直播时间段)", names(list).get(1));
        row(list, 1).findViewById(R.id.kid_online_item_iv).performClick();
        assertEquals("该摄像头不在直播时间段", ShadowToast.getTextOfLatestToast());
        assertNull(AppDriver.next(500));
    }

    @Test
    public void aCameraInTheFirstOfItsWindowsPlays() throws Exception {
        JSONObject am = new JSONObject().put("start", "00:00").put("end", "12:00");
        JSONObject pm = new JSONObject().put("start", "12:00").put("end", "24:00");
        // At 09:00 the order is am then pm, and at 15:00 it is pm then am; either way only the
        // first window contains now, so playing shows that the first window is honoured.
        boolean morning = LocalTime.now().getHour() < 12; // now lies in the first window, not in the last
        synchronized (server.store()) {
            server.store().list("monitors").get(0).put("timelist", new JSONArray().put(morning ? am : pm).put(morning ? pm : am));
        }
        ListView list = (ListView) openCameras().findViewById(R.id.lv_kid_online);
        row(list, 0).findViewById(R.id.kid_online_item_iv).performClick();
        Activity live = AppDriver.next(5_000);
        assertTrue(live instanceof KidOnlineLorreNo2Activity);
        ViewPager pager = (ViewPager) live.findViewById(R.id.viewpager);
        assertTrue(AppDriver.waitUntil(() -> page(pager, "大一班教室") != null && playing(page(pager, "大一班教室")), 5_000));
    }

    @Test
    public void aPhoneVideoIsPickedToAttach() {
        AppDriver.signInToHome("13800000001", "123456");
        // The picker reads videos from external storage, so the storage state is set to mounted
        // first.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File mp4 = phoneVideos();
        // BitmapUtil's selection is static and shared, so it is reset to empty before the picker
        // starts.
        BitmapUtil.selectedVideoPaths.clear();
        BitmapUtil.selectedIndex = 0;
        // the posting screens open the picker this way
        Activity picker = AppDriver.start(new android.content.Intent(AppDriver.app(), VideoListActivity.class));
        GridView grid = (GridView) picker.findViewById(R.id.gridview);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter() != null, 5_000));
        // Only the video/mp4 rows are offered, so the 3gp entry is left out.
        assertEquals(1, grid.getAdapter().getCount()); // the .3gp is not offered
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("运动会", ((TextView) cell.findViewById(R.id.name)).getText().toString());
        // Tapping a video closes the picker and opens a player for that file.
        AppDriver.tapItem(grid, 0);
        assertTrue(picker.isFinishing());
        Activity player = AppDriver.next(5_000);
        assertTrue(player instanceof VideoItemActivity);
        org.robolectric.shadows.ShadowVideoView video = shadowOf((FllScreenVideoView) player.findViewById(R.id.videoView));
        // The player gets a file URI built from the media store path and is already started.
        assertEquals("file://" + mp4.getPath(), video.getVideoURIString());
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, video.getCurrentVideoState());
        try {
            // The player's confirm button puts the path into the static selection and closes the
            // player.
            player.findViewById(R.id.bt).performClick();
            assertEquals(mp4.getPath(), BitmapUtil.selectedVideoPaths.get(0));
            assertTrue(player.isFinishing());
        } finally { // the posting screen that asked would take the choice
            // Clearing here stops the chosen video leaking into later tests.
            BitmapUtil.selectedVideoPaths.clear();
            BitmapUtil.selectedVideoNames.clear();
        }
    }

    @Test
    public void aVideoAmongAPostsPicturesPlaysInTheViewer() throws Exception {
        String video = server.baseUrl() + "files/sports-day.mp4";
        synchronized (server.store()) {
            // A class-circle post with one picture and one video is stored before sign-in, so the
            // feed loads it.
            server.store().list("showclass").add(new JSONObject().put("ContentID", "5901").put("FromWhereID", "1")
                    .put("ContentType", "1").put("classID", "201").put("PosterID", "4001").put("PosterType", "1")
                    .put("Poster", "王建国").put("PosterPhoto", server.baseUrl() + "img/parent-4001.png")
                    .put("Content", "运动会").put("AddTime", "2024-09-21 18:00:00")
                    .put("Attachments", new JSONArray()
                            .put(new JSONObject().put("sType", "1").put("attachmentUrl", server.baseUrl() + "img/sports-day.png").put("attachmentcoverUrl", ""))
                            .put(new JSONObject().put("sType", "2").put("attachmentUrl", video).put("attachmentcoverUrl", "")))
                    .put("commentList", new JSONArray()).put("zanBy", new JSONArray()).put("readBy", new JSONArray())
                    .put("forward", "0").put("isShielding", "0"));
        }
        MainActivity main = AppDriver.signInToHome("13800000001", "123456");
        AppDriver.click(main, R.id.id_tab_bottom_classCricle);
        ListView feed = (ListView) main.findViewById(R.id.xv_class);
        // The lambda can only assign through an effectively final array; the loop stops at the
        // first row showing the post's time and leaves a null if none matches.
        View[] post = new View[1]; // the list's headers and footer count before the posts come
        assertTrue(AppDriver.waitUntil(() -> {
            for (int i = 0; feed.getAdapter() != null && i < feed.getAdapter().getCount() && post[0] == null; i++) {
                View v = feed.getAdapter().getView(i, null, feed);
                post[0] = AppDriver.texts(v).contains("2024-09-21 18:00:00") ? v : null;
            }
            return post[0] != null;
        }, 5_000));
        // Tapping the post's second attachment opens the image viewer on its video page.
        post[0].findViewById(R.id.class_dongtai_item_g2).performClick();
        Activity viewer = AppDriver.next(5_000);
        assertTrue(viewer instanceof ImageDetailGalleryActivity);
        assertTrue(AppDriver.waitUntil(() -> videoPage(viewer) != null && videoPage(viewer).getView() != null, 5_000));
        FllScreenVideoView view = (FllScreenVideoView) videoPage(viewer).getView().findViewById(R.id.videoView);
        // The video page plays the server URL as stored, with nothing added.
        assertEquals(video, shadowOf(view).getVideoURIString());
        // the photo beside it has come (no load left running past the test)
        assertTrue(AppDriver.waitUntil(() -> imagePageLoaded(viewer), 5_000));
    }

    @Test
    public void theBabyAlbumRanksKidsAndShowsAKidsPhotosVideosAndDays() {
        MainActivity main = AppDriver.signInToHome("13800000001", "123456");
        Activity ranking = AppDriver.openModule(main, "宝贝相册");
        assertTrue(ranking instanceof BabyAlbumActivity);
        ListView kids = (ListView) ranking.findViewById(R.id.lv_baby_album);
        // Five kids are listed, ranked with the highest photo count first, which is 14.
        assertTrue(AppDriver.waitUntil(() -> names(kids, R.id.tv_kid_name).size() == 5, 5_000));
        assertEquals("[王子涵, 李一诺, 刘欣怡, 陈浩宇, 杨梓萱]", names(kids, R.id.tv_kid_name).toString());
        assertEquals("14", text(row(kids, 0), R.id.tv_photo_num));
        assertEquals("1", text(row(kids, 0), R.id.tv_serial_number));

        // tapItem counts the list's header, so position 1 is the first kid, 王子涵.
        AppDriver.tapItem(kids, 1);
        Activity album = AppDriver.next(5_000);
        assertTrue(album instanceof AlbumActivity);
        assertTrue(AppDriver.texts(album).contains("王子涵"));
        ListView photos = month(album, 0);
        assertTrue(AppDriver.waitUntil(() -> names(photos, R.id.kid_gallery_time).size() == 2, 5_000));
        // Months run newest first, and the September row shows the kid's age and a count of 10.
        assertEquals("[2024年10月, 2024年9月]", names(photos, R.id.kid_gallery_time).toString());
        View september = row(photos, 1);
        assertEquals("宝宝5岁5个月", text(september, R.id.kid_gallery_kid_age));
        assertEquals("10", text(september, R.id.kid_gallery_item_btn));
        september.findViewById(R.id.kid_gallery_item_btn).performClick();
        Activity days = AppDriver.next(5_000);
        assertTrue(days instanceof KidGalleryDetailActivity);
        assertTrue(AppDriver.texts(days).contains("王子涵 照片"));
        ListView byDay = (ListView) days.findViewById(R.id.lv_kid_gallery_detail);
        assertTrue(AppDriver.waitUntil(() -> names(byDay, R.id.kid_gallery_detail_time).size() == 3, 5_000));
        // Days run newest first; the 2024-09-02 row holds four pictures, and tapping the fourth
        // opens the viewer.
        assertEquals("[2024-09-18, 2024-09-10, 2024-09-02]", names(byDay, R.id.kid_gallery_detail_time).toString());
        GridView day = (GridView) row(byDay, 2).findViewById(R.id.gv_kid_gallery_detail);
        assertEquals(4, day.getAdapter().getCount());
        day.getAdapter().getView(3, null, day).findViewById(R.id.home_kid_iv).performClick();
        assertTrue(AppDriver.next(5_000) instanceof ImageDetailGalleryActivity);

        ListView videos = month(album, 1);
        assertTrue(AppDriver.waitUntil(() -> names(videos, R.id.kid_gallery_time).size() == 2, 5_000));
        // The first item of the video tab's September row opens a player whose intent data is the
        // video URL.
        row(videos, 1).findViewById(R.id.kid_gallery_item_g1).performClick();
        Activity play = AppDriver.next(5_000);
        assertTrue(play instanceof VideoPlayActivity);
        assertEquals(server.baseUrl() + "video/album-3001-v1.mp4", play.getIntent().getDataString());
        assertTrue(AppDriver.texts(play).contains("视频播放"));
    }

    @Test
    public void aKidWithoutPicturesHasAnEmptyAlbumWhicheverAlbumCameBefore() {
        MainActivity main = AppDriver.signInToHome("13800000001", "123456");
        ListView kids = (ListView) AppDriver.openModule(main, "宝贝相册").findViewById(R.id.lv_baby_album);
        assertTrue(AppDriver.waitUntil(() -> names(kids, R.id.tv_kid_name).size() == 5, 5_000));
        // Row 3 is 陈浩宇, who has no photos.
        assertEquals("0", text(row(kids, 3), R.id.tv_photo_num));
        // Opening 陈浩宇 twice after a full album shows that his empty album keeps no leftover
        // content from the album opened before it.
        for (int kid : new int[]{1, 4, 4}) { // 王子涵 (photos and videos), then 陈浩宇 (none) twice
            AppDriver.tapItem(kids, kid);
            Activity album = AppDriver.next(5_000);
            // For kid 1 the condition stops at its first part, so only the empty albums are
            // checked.
            assertTrue(kid == 1 || AppDriver.waitUntil(() -> AppDriver.texts(album)
                    .containsAll(java.util.Arrays.asList("当前宝贝相册没有照片！", "当前宝贝相册没有视频！")), 5_000));
            AppDriver.click(album, R.id.title_bar_back);
        }
    }

    // ---- helpers ----

    private static Activity openCameras() {
        MainActivity main = AppDriver.signInToHome("13800000001", "123456");
        Activity cameras = AppDriver.openModule(main, "园所直播");
        assertTrue(cameras instanceof KidOnlineActivity);
        ListView list = (ListView) cameras.findViewById(R.id.lv_kid_online);
        // Returns only once the first page of five cameras has arrived.
        assertTrue(AppDriver.waitUntil(() -> names(list).size() == 5, 5_000));
        return cameras;
    }

    /** The row of a list with a header (XListView), without it. */
    private static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Adding the header count makes position 0 the first data row; a null convertView makes
        // the adapter build a fresh row view.
        return adapter.getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<String> names(ListView cameras) {
        // The text used here is the camera's address view, which carries the name and its state.
        return names(cameras, R.id.kid_online_item_address);
    }

    /** The texts of this view in each row. */
    private static List<String> names(ListView list, int id) {
        List<String> out = new ArrayList<>();
        // Before the adapter is set, the list counts as empty.
        if (list.getAdapter() == null) {
            return out;
        }
        // Header and footer views are taken away from the count: an adapter holding 7 views with
        // one header and one footer yields 5 rows.
        int rows = list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
        for (int i = 0; i < rows; i++) {
            out.add(text(row(list, i), id));
        }
        return out;
    }

    /** The page of the live pager that shows this camera, once made. */
    private static View page(ViewPager pager, String camera) {
        // Only pages the pager has already built are its children, so a page that has not been
        // built yet gives null.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (camera.equals(((TextView) child.findViewById(R.id.title_bar_title)).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    /** The picture shows: the loading note and the cover are gone. */
    private static boolean playing(View page) {
        // The player page counts as playing when both the loading view and the cover view are
        // hidden.
        return ((LorreNoProgressDialog) page.findViewById(R.id.live_play_load)).getVisibility() == View.GONE
                && page.findViewById(R.id.bg).getVisibility() == View.GONE;
    }

    /** The month list of the album's tab (0 photos, 1 videos). */
    private static ListView month(Activity album, int tab) {
        ((ViewPager) album.findViewById(R.id.category_vp_content)).setCurrentItem(tab);
        // Switching the tab comes first; the 300 ms pause lets the tab's fragment build its view
        // before it is read.
        AppDriver.waitUntil(() -> false, 300);
        // The fragment's index in the manager is taken to be the tab number.
        Fragment f = ((AlbumActivity) album).getSupportFragmentManager().getFragments().get(tab);
        return (ListView) f.getView().findViewById(R.id.lv_kid_gallery_photo);
    }

    private static boolean imagePageLoaded(Activity viewer) {
        // Looks at the first image page that has a view and reports whether its loading view is
        // hidden.
        for (Fragment f : ((ImageDetailGalleryActivity) viewer).getSupportFragmentManager().getFragments()) {
            if (f instanceof com.zalveno.ztteacher.fragment.ImageDetailFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.loading).getVisibility() == View.GONE;
            }
        }
        return false;
    }

    private static VideoDetailFragment videoPage(Activity viewer) {
        for (Fragment f : ((ImageDetailGalleryActivity) viewer).getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoDetailFragment) {
                return (VideoDetailFragment) f;
            }
        }
        return null;
    }

    /** The phone's media store holds an mp4 and a 3gp video; returns the mp4. */
    private static File phoneVideos() {
        // Only the folder is created; the two files are listed in the media store but never
        // written.
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File mp4 = new File(dir, "VID_sports.mp4");
        File other = new File(dir, "VID_old.3gp");
        // Media store rows of type video/mp4 carry a title, a path, a size and a duration; the
        // picker test then sees only the first of them offered.
        AppDriver.mediaStore("video/mp4", new String[]{MediaStore.Video.VideoColumns.TITLE,
                MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.DURATION}, java.util.Arrays.asList(
                new Object[]{"运动会", mp4.getPath(), 2048L, 15_000}, new Object[]{"旧视频", other.getPath(), 1024L, 8_000}));
        return mp4;
    }
}
