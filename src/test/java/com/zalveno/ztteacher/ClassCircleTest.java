/*
 * Drives the class circle tab of MainActivity through its UI under Robolectric and checks both the
 * screens and the server's store. Each test signs in through AppDriver, opens the tab with
 * openCircle, then acts on views found by id or by their shown text and waits for toasts, row
 * counts or store changes. The feed is an XListView whose adapter wraps the posts adapter in a
 * HeaderViewListAdapter. posts, rows and row read the wrapped adapter, so indices count posts
 * only, while onScreen adds the header count to reach the live child view that can be clicked.
 * Reads of server.store() are made while holding its lock, as the post helper requires.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.ImageDetailGalleryActivity;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.ShareActivity;
import com.zalveno.ztteacher.fragment.ClassCircleFragment;
import com.zalveno.ztteacher.server.Store;
import com.zalveno.ztteacher.util.BitmapUtil;
import com.zalveno.ztteacher.videorecording.SendSmallVideoActivity;
import com.zalveno.ztteacher.view.XListView;

import cn.jzvd.JZMediaManager;
import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The class circle tab: the feed, publishing with photos and videos, likes, comments, shielding, sharing, "related to me". */
@RunWith(RobolectricTestRunner.class)
public class ClassCircleTest extends AppTest {

    @Test
    public void aFeedPagesAndPullsInNewPosts() throws Exception {
        // openCircle has already waited for the first page, so the poster order below is the first
        // page exactly as the adapter holds it.
        MainActivity main = openCircle("13800000001", "123456");
        assertEquals(List.of("王建国", "陈刚", "李娜", "张丽", "刘欣怡妈妈"), posters(main));
        // row builds the view straight from the adapter, and withoutContent drops the post text,
        // so the row reduces to poster, time and three counters.
        assertEquals(List.of("王建国", "2024-09-07 17:30:00", "1", "0", "0"), withoutContent(AppDriver.texts(row(feed(main), 0))));

        // The load-more text is found only while shown, so the list is scrolled to its end first;
        // the second page adds one row, for six in all.
        scrollToEnd(feed(main));
        tapText(main, "查看更多");
        assertTrue(AppDriver.waitUntil(() -> rows(main) == 6, 5_000));
        assertEquals("李晓梅", posters(main).get(5));

        // The post is sent straight to the server, outside the UI, so the feed only learns of it
        // when it refreshes.
        AppDriver.post("send_show_class", new JSONObject().put("userid", "102").put("classid", "202")
                .put("content", "下午的户外活动").put("data", new JSONArray()).toString());
        pullDown(feed(main));
        // After the pull the new post heads the feed and the count is back to 5, not 7, so a
        // refresh reloads one first page instead of adding to the six rows already loaded.
        assertTrue(AppDriver.waitUntil(() -> posters(main).get(0).equals("王芳"), 5_000));
        assertEquals(5, rows(main));
    }

    @Test
    public void aAClassWithoutPostsSaysSo() {
        // The class's posts are removed before sign-in, so the tab's first load finds none.
        synchronized (server.store()) {
            server.store().list("showclass").removeIf(p -> "202".equals(p.optString("classID")));
        }
        // Signs in by hand instead of with openCircle, which waits for at least one row and would
        // spend its whole 10 seconds here.
        MainActivity main = (MainActivity) AppDriver.signIn(AppDriver.openLogin(), "13800000002", "abc12345");
        click(main, R.id.id_tab_bottom_classCricle);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(main).contains("当前班级圈暂无内容，快去发布吧！"), 5_000));
    }

    @Test
    public void bSwitchingTheClassShowsThatClassesPosts() {
        MainActivity main = openCircle("13800000001", "123456");
        // This account starts on all classes, and the title joins that label with the class circle
        // string.
        assertEquals("全部班级" + main.getString(R.string.ClassCircles), title(main));
        circle(main).findViewById(R.id.title_bar_pull_down).performClick();
        // The class picker opens in a PopupWindow, which the shadow application keeps as its
        // latest popup.
        ListView classes = (ListView) shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pull_down_listview);
        // Picking item 2 leaves one post, retitles the tab and stores 2 under classTag, so the
        // saved choice is the item's position.
        classes.performItemClick(null, 2, 2);
        assertTrue(AppDriver.waitUntil(() -> rows(main) == 1, 5_000));
        assertEquals(List.of("刘欣怡妈妈"), posters(main));
        assertEquals("中二班的班级圈", title(main));
        assertEquals(2, AppDriver.prefs().getInt(PreferenceKeys.classTag, -1));
    }

    @Test
    public void bWithOneClassThereIsNothingToSwitch() {
        MainActivity main = openCircle("13800000002", "abc12345");
        // With one class the title is the plain string and the pull-down arrow is not shown, so
        // nothing can be switched.
        assertEquals(main.getString(R.string.ClassCircle), title(main));
        assertFalse(circle(main).findViewById(R.id.title_bar_pull_down).isShown());
    }

    @Test
    public void cANewCoverIsUploadedAndShowsAfterTheNextSignIn() throws Exception {
        // Permissions go in before the tap, since the cover dialog leads to the album picker.
        grantMediaPermissions();
        MainActivity main = openCircle("13800000002", "abc12345");
        circle(main).findViewById(R.id.iv_class_bg).performClick();
        AppDriver.clickDialogButton("相册");
        // Seeds an album named Camera with one image of this colour.
        AppDriver.album("Camera", 0x3366cc);
        // Answers the pick with a content uri; the app then starts a crop on that same uri, which
        // the next assertion checks.
        AppDriver.answer(main, AppDriver.startedForResult(main, Intent.ACTION_PICK), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = AppDriver.startedForResult(main, "com.android.camera.action.CROP");
        assertEquals("content://media/external/images/media/1", crop.getData().toString());
        // No crop app runs, so the test writes a JPEG to the EXTRA_OUTPUT path the app put in the
        // crop intent before answering it.
        Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), AppDriver.jpeg(0x3366cc));
        AppDriver.answer(main, crop, Activity.RESULT_OK, new Intent());
        assertTrue(AppDriver.waitUntil(() -> "更新班级圈封面成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        // The cover is saved under classCircleCover plus the class index, here 0, and must match
        // the class record and carry the showclasscover module.
        String cover = AppDriver.prefs().getString(PreferenceKeys.classCircleCover + 0, "");
        synchronized (server.store()) {
            assertEquals(cover, server.store().classes.get("202").cover);
            assertEquals("showclasscover", AppDriver.uploaded(cover).params.get("x:module"));
        }
        // Dropping the local value and signing in again shows that the cover is loaded back from
        // the server's class record.
        AppDriver.prefs().edit().remove(PreferenceKeys.classCircleCover + 0).commit();
        openCircle("13800000002", "abc12345");
        assertEquals(cover, AppDriver.prefs().getString(PreferenceKeys.classCircleCover + 0, ""));
    }

    @Test
    public void cTheCoverOfAllClassesAtOnceIsRefused() {
        MainActivity main = openCircle("13800000001", "123456");
        circle(main).findViewById(R.id.iv_class_bg).performClick();
        // With all classes chosen, a tap on the cover only shows a toast and opens no dialog.
        assertEquals("请切换到班级", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.dialogTexts().isEmpty());
    }

    @Test
    public void dAPostWithAlbumAndCameraPhotosHeadsTheFeed() throws Exception {
        grantMediaPermissions();
        // Two images are seeded before the tab opens, so the album list counts them as 2.
        AppDriver.album("Camera", 0xcc3333, 0x33cc33);
        MainActivity main = openCircle("13800000001", "123456");
        circle(main).findViewById(R.id.title_bar_right).performClick();
        AppDriver.clickDialogButton(main.getString(R.string.pop_album));
        Activity albums = AppDriver.next(5_000);
        assertTrue(AppDriver.texts(albums).contains("2张"));
        ((ListView) albums.findViewById(R.id.lv_photo_list)).performItemClick(null, 0, 0);
        Activity grid = AppDriver.next(5_000);
        GridView photos = (GridView) grid.findViewById(R.id.gridview);
        // Waits until both grid cells are laid out before they are tapped; the result is not
        // asserted.
        AppDriver.waitUntil(() -> photos.getChildCount() == 2, 5_000);
        photos.getChildAt(0).findViewById(R.id.image).performClick();
        photos.getChildAt(1).findViewById(R.id.image).performClick();
        // The done button counts the selection: two taps give 2.
        assertEquals("完成(2)", ((TextView) grid.findViewById(R.id.bt)).getText().toString());
        click(grid, R.id.bt);
        ShareActivity share = (ShareActivity) AppDriver.next(5_000);
        GridView thumbs = (GridView) share.findViewById(R.id.noScrollgridview);
        // Three cells for two photos mean one more cell after them; tapping position 2 opens the
        // photo choice, and the camera shot brings the count to 4 for three photos.
        assertTrue(AppDriver.waitUntil(() -> thumbs.getAdapter().getCount() == 3, 5_000));

        thumbs.performItemClick(null, 2, 2);
        AppDriver.clickDialogButton(share.getString(R.string.pop_takePhoto));
        AppDriver.takePicture(share, 0x3333cc);
        assertTrue(AppDriver.waitUntil(() -> thumbs.getAdapter().getCount() == 4, 5_000));
        AppDriver.type(share, R.id.edit, "秋游的照片");
        click(share, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "分享班级圈成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        JSONObject post;
        synchronized (server.store()) {
            List<JSONObject> posts = server.store().list("showclass");
            // The newest stored post is the last one in the list.
            post = posts.get(posts.size() - 1);
            assertEquals("秋游的照片", post.getString("Content"));
            JSONArray attachments = post.getJSONArray("Attachments");
            assertEquals(3, attachments.length());
            // Each attachment's bytes go into a set as a string; a size of 3 proves three
            // different uploads, one per colour, rather than one file sent three times.
            java.util.Set<String> contents = new java.util.HashSet<>();
            for (int i = 0; i < 3; i++) {
                assertEquals("1", attachments.getJSONObject(i).getString("sType"));
                Store.StoredFile f = AppDriver.uploaded(attachments.getJSONObject(i).getString("attachmentUrl"));
                assertEquals("showclass", f.params.get("x:module"));
                contents.add(java.util.Arrays.toString(f.bytes));
            }
            assertEquals(3, contents.size());
        }
        assertTrue(AppDriver.waitUntil(() -> "李晓梅".equals(posters(main).get(0)), 5_000));
        View top = row(feed(main), 0);
        // A three-photo post shows the g3 group and hides g4.
        assertTrue(top.findViewById(R.id.class_dongtai_item_g3).getVisibility() == View.VISIBLE);
        assertFalse(top.findViewById(R.id.class_dongtai_item_g4).getVisibility() == View.VISIBLE);
    }

    @Test
    public void dAnEmptyPostIsNotSent() {
        MainActivity main = openCircle("13800000001", "123456");
        circle(main).findViewById(R.id.title_bar_right).performClick();
        // This entry opens the share screen with no media, so the whitespace-only text is refused
        // with a toast before any request is made.
        AppDriver.clickDialogButton(main.getString(R.string.more_share));
        ShareActivity share = (ShareActivity) AppDriver.next(5_000);
        AppDriver.type(share, R.id.edit, "   ");
        click(share, R.id.title_bar_right_send);
        assertEquals("分享不能为空哦", ShadowToast.getTextOfLatestToast());
        assertFalse(server.store().calls.contains("send_show_class"));
    }

    @Test
    public void eARecordedVideoIsPublishedAndPlaysFromTheFeed() throws Exception {
        grantMediaPermissions();
        MainActivity main = openCircle("13800000001", "123456");
        circle(main).findViewById(R.id.title_bar_right).performClick();
        AppDriver.clickDialogButton(main.getString(R.string.pop_video));
        Activity recorder = AppDriver.next(5_000);
        // The recorder's finish control is tapped by its text and leads to SendSmallVideoActivity.
        tapText(recorder, "完成");
        Activity send = AppDriver.next(5_000);
        assertTrue(send instanceof SendSmallVideoActivity);
        AppDriver.type(send, R.id.et_send_content, "跳绳比赛");
        click(send, R.id.tv_send);
        assertTrue(AppDriver.waitUntil(() -> "上传视频成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        String video;
        synchronized (server.store()) {
            List<JSONObject> posts = server.store().list("showclass");
            JSONObject post = posts.get(posts.size() - 1);
            assertEquals("跳绳比赛", post.getString("Content"));
            JSONObject attachment = post.getJSONArray("Attachments").getJSONObject(0);
            // A video attachment has sType 2, against 1 for the photos above, and its url ends in
            // .mp4.
            assertEquals("2", attachment.getString("sType"));
            video = attachment.getString("attachmentUrl");
            assertTrue(video.endsWith(".mp4"));
            assertEquals("showclass", AppDriver.uploaded(video).params.get("x:module"));
        }
        assertTrue(AppDriver.waitUntil(() -> "李晓梅".equals(posters(main).get(0)), 5_000));
        // Registers a 10-second media entry for the video's url so that ShadowMediaPlayer can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        // onScreen returns the attached child, so the player sits in a window and its start button
        // can act.
        JZVideoPlayerStandard player = (JZVideoPlayerStandard) onScreen(feed(main), 0).findViewById(R.id.videoplayer);
        assertEquals(View.VISIBLE, player.getVisibility());
        player.startButton.performClick();
        // The start tap raises a dialog first; this button lets playback go on.
        AppDriver.clickDialogButton("Resume");
        assertEquals(video, player.getCurrentUrl());
        // the display's surface comes up (Robolectric draws none), and the media player opens the video
        JZMediaManager.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(1), 480, 360);
        // Either state passes, since the player may reach the end within the wait.
        assertTrue(AppDriver.waitUntil(() -> player.currentState == JZVideoPlayer.CURRENT_STATE_PLAYING
                || player.currentState == JZVideoPlayer.CURRENT_STATE_AUTO_COMPLETE, 5_000));
    }

    @Test
    public void eAbandoningARecordingSendsNothing() {
        grantMediaPermissions();
        MainActivity main = openCircle("13800000001", "123456");
        circle(main).findViewById(R.id.title_bar_right).performClick();
        AppDriver.clickDialogButton(main.getString(R.string.pop_video));
        tapText(AppDriver.next(5_000), "完成");
        Activity send = AppDriver.next(5_000);
        click(send, R.id.tv_cancel);
        // Cancelling asks for confirmation; giving up finishes the screen, empties
        // BitmapUtil.selectedPaths and sends nothing.
        assertTrue(AppDriver.dialogTexts().contains("确定要放弃本次视频吗？"));
        AppDriver.clickDialogButton("放弃");
        assertTrue(send.isFinishing());
        assertTrue(BitmapUtil.selectedPaths.isEmpty());
        assertFalse(server.store().calls.contains("send_show_class"));
    }

    @Test
    public void fTheHeartTakesBackALike() throws Exception {
        MainActivity main = openCircle("13800000001", "123456");
        // Position 4 of the first page is taken to be the post this account has liked, and the
        // name check guards that.
        View row = onScreen(feed(main), 4); // 刘欣怡妈妈's post, which this teacher likes
        assertEquals("刘欣怡妈妈", ((TextView) row.findViewById(R.id.tv_parent_name)).getText().toString());
        ImageView heart = (ImageView) row.findViewById(R.id.home_detail_love_iv);
        heart.performClick();
        // icon reports the resource the drawable was made from, so the heart turns to btn_zan and
        // the post's zanBy list becomes empty.
        assertTrue(AppDriver.waitUntil(() -> icon(heart) == R.mipmap.btn_zan, 5_000));
        synchronized (server.store()) {
            assertEquals(0, post("5002").getJSONArray("zanBy").length());
        }
    }

    @Test
    public void fAPostDeletedMeanwhileKeepsItsHeart() {
        MainActivity main = openCircle("13800000001", "123456");
        ImageView heart = (ImageView) onScreen(feed(main), 4).findViewById(R.id.home_detail_love_iv);
        // Records the icon, then removes the post from the store so that the click's request meets
        // no post.
        int before = icon(heart);
        synchronized (server.store()) {
            server.store().list("showclass").remove(post("5002"));
        }
        heart.performClick();
        // A condition that never holds lets the app run for one second before the icon is
        // compared.
        AppDriver.waitUntil(() -> false, 1_000);
        assertEquals(before, icon(heart));
    }

    @Test
    public void gACommentIsStoredButTheFeedStopsDrawingIt() throws Exception {
        MainActivity main = openCircle("13800000001", "123456");
        onScreen(feed(main), 0).findViewById(R.id.home_detail_comment_iv).performClick();
        Activity comment = AppDriver.next(5_000);
        // The comment screen's hint names the post's author, and sending with no text only shows a
        // toast.
        assertEquals("评论王建国", ((TextView) comment.findViewById(R.id.comment_content)).getHint().toString());
        click(comment, R.id.comment_send);
        assertEquals("请输入评论!", ShadowToast.getTextOfLatestToast());
        AppDriver.type(comment, R.id.comment_content, "作品真棒");
        click(comment, R.id.comment_send);
        // waitUntil runs the main looper, so an exception thrown while the feed redraws surfaces
        // here; returning normally would mean the redraw finished.
        try {
            AppDriver.waitUntil(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()), 5_000);
            fail("the feed showed the comment");
        } catch (StringIndexOutOfBoundsException e) {
            // the feed draws the new comment's names in a colour the code hides (Color.parseColor("")): it stops there
        }
        // The success toast was already shown before the redraw threw.
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        synchronized (server.store()) {
            JSONObject stored = post("5006").getJSONArray("commentList").getJSONObject(0);
            assertEquals("作品真棒", stored.getString("Content"));
            assertEquals("101", stored.getString("UserID"));
            // A ReceiverID of 0 marks a comment on the post itself, not a reply to someone.
            assertEquals("0", stored.getString("ReceiverID"));
        }
    }

    @Test
    public void iMyOwnPostIsDeletedAndAParentsPostShieldedAndBack() throws Exception {
        MainActivity main = openCircle("13800000001", "123456");
        View parents = onScreen(feed(main), 0); // 王建国's post
        // On another user's post the delete icon is gone and the shield icon can be used; on this
        // account's own post it is the other way round.
        assertEquals(View.GONE, parents.findViewById(R.id.iv_delete).getVisibility());
        parents.findViewById(R.id.iv_pingbi).performClick();
        assertTrue(AppDriver.dialogTexts().contains("是否屏蔽本条动态?"));
        AppDriver.clickDialogButton("确定");
        assertTrue(AppDriver.waitUntil(() -> "屏蔽动态成功！".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        // Shielding sets isShielding to 1 and shows btn_pingbi; the second tap sets it back to 0.
        assertEquals("1", post("5006").getString("isShielding"));
        // The row is fetched again because the list redraws after the shield request.
        ImageView shield = (ImageView) onScreen(feed(main), 0).findViewById(R.id.iv_pingbi);
        assertEquals(R.mipmap.btn_pingbi, icon(shield));
        shield.performClick();
        AppDriver.clickDialogButton("确定");
        assertTrue(AppDriver.waitUntil(() -> "取消屏蔽动态成功！".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertEquals("0", post("5006").getString("isShielding"));

        scrollToEnd(feed(main));
        tapText(main, "查看更多");
        AppDriver.waitUntil(() -> rows(main) == 6, 5_000);
        // This account's own post comes on the second page, at index 5.
        View mine = onScreen(feed(main), 5); // 李晓梅's post
        assertEquals(View.GONE, mine.findViewById(R.id.iv_pingbi).getVisibility());
        mine.findViewById(R.id.iv_delete).performClick();
        assertTrue(AppDriver.dialogTexts().contains("是否删除本条动态?"));
        AppDriver.clickDialogButton("确定");
        // Deleting drops the feed to five rows and removes post 5001 from the store.
        assertTrue(AppDriver.waitUntil(() -> rows(main) == 5, 5_000));
        assertFalse(posters(main).contains("李晓梅"));
        synchronized (server.store()) {
            assertTrue(server.store().list("showclass").stream().noneMatch(p -> "5001".equals(p.optString("ContentID"))));
        }
    }

    @Test
    public void iADeletionCancelledKeepsThePost() {
        MainActivity main = openCircle("13800000002", "abc12345");
        // The new post is sent as JSON text this time; after the refresh it is the first of two
        // rows, and its delete icon is tapped.
        AppDriver.post("send_show_class", "{\"userid\":\"102\",\"classid\":\"202\",\"content\":\"午睡\",\"data\":[]}");
        pullDown(feed(main));
        AppDriver.waitUntil(() -> rows(main) == 2, 5_000);
        onScreen(feed(main), 0).findViewById(R.id.iv_delete).performClick();
        AppDriver.clickDialogButton("取消");
        // Half a second lets a request go out if one were made; cancelling sends no del_show and
        // keeps both rows.
        AppDriver.waitUntil(() -> false, 500);
        assertFalse(server.store().calls.contains("del_show"));
        assertEquals(2, rows(main));
    }

    @Test
    public void jASharedPostCountsTheForward() throws Exception {
        MainActivity main = openCircle("13800000001", "123456");
        // The share icon opens a popup of targets; choosing one raises the row's counter and the
        // stored forward count from 0 to 1.
        onScreen(feed(main), 0).findViewById(R.id.home_detail_share_iv).performClick();
        View popup = shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView();
        popup.findViewById(R.id.share_wechat).performClick();
        assertTrue(AppDriver.waitUntil(() -> "1".equals(((TextView) onScreen(feed(main), 0)
                .findViewById(R.id.home_detail_share_tv)).getText().toString()), 5_000));
        assertEquals("1", post("5006").getString("forward"));
    }

    @Test
    public void jAShareLeftInThePopupCountsNothing() {
        MainActivity main = openCircle("13800000001", "123456");
        onScreen(feed(main), 0).findViewById(R.id.home_detail_share_iv).performClick();
        // Cancelling the popup sends no send_forward request.
        shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView().findViewById(R.id.share_cancel).performClick();
        AppDriver.waitUntil(() -> false, 500);
        assertFalse(server.store().calls.contains("send_forward"));
    }

    @Test
    public void kAPhotoOpensFullScreenAndIsSaved() {
        // Only write permission is granted here, enough for the save to write to public storage.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openCircle("13800000001", "123456");
        onScreen(feed(main), 0).findViewById(R.id.class_dongtai_item_g1).performClick();
        Activity gallery = AppDriver.next(5_000);
        assertTrue(gallery instanceof ImageDetailGalleryActivity);
        // The gallery shows index over total, 1/1 for a post with one photo.
        assertEquals("1/1", ((TextView) gallery.findViewById(R.id.image_gallery_tvinfo)).getText().toString());
        click(gallery, R.id.iv_save);
        shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_save).performClick();
        assertTrue(AppDriver.waitUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        // Exactly one non-empty file lands in the public Pictures directory.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void lRelatedToMeListsAParentsLikeAndSharesThePost() {
        MainActivity main = openCircle("13800000001", "123456");
        // Position -1 plus the header count gives the last header: with one header, -1 + 1 = 0,
        // the row that holds the related-to-me button.
        onScreen(feed(main), -1).findViewById(R.id.tv_about_me).performClick();
        Activity related = AppDriver.next(5_000);
        ListView list = (ListView) related.findViewById(R.id.xv_class);
        assertTrue(AppDriver.waitUntil(() -> posts(list).getCount() == 1, 5_000));
        View item = onScreen(list, 0);
        // tv_related_name holds the user who acted on the post, and tv_parent_name the post's
        // author.
        assertEquals("王建国", ((TextView) item.findViewById(R.id.tv_related_name)).getText().toString());
        assertEquals("李晓梅", ((TextView) item.findViewById(R.id.tv_parent_name)).getText().toString());
        item.findViewById(R.id.home_detail_share_iv).performClick();
        shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView().findViewById(R.id.share_qq).performClick();
        assertTrue(AppDriver.waitUntil(() -> "1".equals(((TextView) onScreen(list, 0)
                .findViewById(R.id.home_detail_share_tv)).getText().toString()), 5_000));
        synchronized (server.store()) {
            // optString reads the forward count even where the field was never set.
            assertEquals("1", post("5001").optString("forward"));
        }
    }

    // ---- helpers ----

    /** The stored post with this id (lock the store). */
    private JSONObject post(String contentId) {
        // A linear scan by ContentID; the caller holds the store lock, and an unknown id fails the
        // test with that id.
        for (JSONObject p : server.store().list("showclass")) {
            if (contentId.equals(p.optString("ContentID"))) {
                return p;
            }
        }
        throw new AssertionError("no post " + contentId);
    }

    /** The resource an ImageView shows. */
    private static int icon(ImageView view) {
        // Reads the resource id through the shadow of the view's drawable, so icons compare as
        // R.mipmap ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void grantMediaPermissions() {
        // Camera plus read and write storage, enough for the album, camera, crop and video paths
        // above.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The class circle tab's own views. */
    private static View circle(MainActivity main) {
        // Returns null until the tab's fragment has been added, which lets feed and openCircle
        // wait instead of failing.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ClassCircleFragment) {
                return f.getView();
            }
        }
        return null;
    }

    private static String title(MainActivity main) {
        return ((TextView) circle(main).findViewById(R.id.title_bar_title)).getText().toString();
    }

    /** Taps the visible view that shows this text. */
    private static void tapText(Activity screen, String text) {
        // A short pause lets pending UI work settle before the search; the looper idle after the
        // click runs whatever the click posted.
        AppDriver.waitUntil(() -> true, 200);
        findText(screen.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        // Depth-first, in child order, taking the first shown TextView with equal text; hidden
        // copies are skipped, and no match gives null, so the click then throws.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The post at this position as the list shows it, scrolled into sight. */
    private static View onScreen(ListView list, int position) {
        // Positions skip the headers, so the header count is added: with one header, post 4 is
        // list item 5. Each step scrolls a third of the height toward it, at most 50 times.
        int item = position + list.getHeaderViewsCount();
        for (int i = 0; i < 50 && (item < list.getFirstVisiblePosition() || item > list.getLastVisiblePosition()); i++) {
            list.scrollListBy((item < list.getFirstVisiblePosition() ? -1 : 1) * list.getHeight() / 3);
            AppDriver.waitUntil(() -> false, 50);
        }
        // Children are indexed from the first visible item, so the item must be on screen or this
        // returns null.
        return list.getChildAt(item - list.getFirstVisiblePosition());
    }

    /** A finger scrolls the list to its end. */
    private static void scrollToEnd(ListView list) {
        // At most 30 full-height scrolls, each followed by a pause so that the list can load and
        // lay out.
        for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight());
            AppDriver.waitUntil(() -> false, 50);
        }
    }

    /** A row's texts without the post's text, which the adapter decodes with a hidden pattern (an empty literal). */
    private static List<String> withoutContent(List<String> texts) {
        // Removes in place any text starting with % and returns the same list.
        texts.removeIf(t -> t.startsWith("%"));
        return texts;
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(ListView list) {
        // Down at y 50, eight moves from 100 to 450 in steps of 50, then up at 450; each event's
        // time is offset by its y.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 100; y <= 450; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 450, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in and opens the class circle tab; waits for its first page. */
    private MainActivity openCircle(String phone, String password) {
        MainActivity main = (MainActivity) AppDriver.signIn(AppDriver.openLogin(), phone, password);
        click(main, R.id.id_tab_bottom_classCricle);
        // Waits up to 10 seconds for the fragment's list and a first row; the outcome is not
        // asserted, so later assertions show a failed load.
        AppDriver.waitUntil(() -> feed(main) != null && rows(main) > 0, 10_000);
        return main;
    }

    private static XListView feed(MainActivity main) {
        return circle(main) == null ? null : (XListView) circle(main).findViewById(R.id.xv_class);
    }

    private static int rows(MainActivity main) {
        // The adapter stays null until the first load, which counts as zero rows.
        return feed(main).getAdapter() == null ? 0 : posts(feed(main)).getCount();
    }

    private static android.widget.ListAdapter posts(ListView list) {
        // The cast holds only for lists that have header or footer views.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The post at this position as the feed draws it. */
    private static View row(ListView list, int position) {
        // getView with no convertView builds a new row outside any window, good for reading texts;
        // onScreen is the one to use for clicks.
        return posts(list).getView(position, null, list);
    }

    private static List<String> posters(MainActivity main) {
        List<String> out = new ArrayList<>();
        // rows and feed are looked up again on every pass.
        for (int i = 0; i < rows(main); i++) {
            out.add(((TextView) row(feed(main), i).findViewById(R.id.tv_parent_name)).getText().toString());
        }
        return out;
    }
}
