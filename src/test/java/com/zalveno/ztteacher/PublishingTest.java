/*
 * Drives the teacher app's news, notice and homework screens end to end under Robolectric, against
 * the backend stub held in the inherited server field. The stub's store is read after each action
 * to check what a publish, read or delete left behind. Each test signs in through AppDriver with
 * one of two accounts. The first account is user 101 and may publish news and notices. The second
 * is user 102 with class 202; it publishes homework but has no publish button for news or notices.
 * Screens are chained by taking each newly started activity from AppDriver.next, and results of
 * screens started for a result are handed back by hand with AppDriver.answer.
 */
package com.zalveno.ztteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.NewsDetailActivity;
import com.zalveno.ztteacher.fragment.CommonHomeWorkFragment;
import com.zalveno.ztteacher.fragment.CommonNoticeFragment;
import com.zalveno.ztteacher.fragment.LinkHomeWorkFragment;
import com.zalveno.ztteacher.fragment.LinkNewsFragment;
import com.zalveno.ztteacher.fragment.LinkNoticeFragment;
import com.zalveno.ztteacher.fragment.notice.SchoolNoticeFragment;
import com.zalveno.ztteacher.fragment.notice.SendSchoolNoticeFragment;
import com.zalveno.ztteacher.util.BitmapUtil;

import mabeijianxi.camera.views.SurfaceVideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** School news, notices and homework: lists, an item's page, publishing with media and links, covers, recipients, read statistics. */
@RunWith(RobolectricTestRunner.class)
public class PublishingTest extends AppTest {

    /**
     * The backend already holds one seeded news item, so ten more posts make eleven. That shows
     * the list's page size: the first load gives ten, and "查看更多" adds the eleventh, the seeded
     * one.
     */
    @Test
    public void aNewsComePageByPageAndAnItemOpensOnItsPage() throws Exception {
        // Posted through the backend as user 101, so every item is the signed-in teacher's own and
        // is newer than the seeded item.
        for (int i = 1; i <= 10; i++) {
            AppDriver.post("send_news", new JSONObject().put("userid", "101").put("title", "园所新闻" + i).put("content", "第" + i + "条")
                    .put("contentnewType", 1).put("data", new JSONArray()).toString());
        }
        Activity news = AppDriver.openModule("13800000001", "123456", "校园新闻");
        ListView list = (ListView) news.findViewById(R.id.lv_school_news);
        // The newest post comes first, so after the first load index 0 is the tenth one posted.
        assertTrue(AppDriver.waitUntil(() -> titles(list).size() == 10, 5_000));
        assertEquals("园所新闻10", titles(list).get(0));
        loadMore(list);
        assertTrue(AppDriver.waitUntil(() -> titles(list).size() == 11, 5_000));
        assertEquals("秋季亲子运动会圆满举行", titles(list).get(10));
        // The seeded item has not been read by this teacher yet, so its row shows the new-item
        // dot.
        assertEquals(View.VISIBLE, row(list, 10).findViewById(R.id.iv_new).getVisibility());

        // Tap positions count the list's header view, while row() and titles() read the wrapped
        // adapter without it; so position 11 here is the seeded item at index 10.
        AppDriver.tapItem(list, 11);
        NewsDetailActivity detail = (NewsDetailActivity) AppDriver.next(5_000);
        WebView page = (WebView) detail.findViewById(R.id.new_webwiew);
        // The detail page loads its content as a URL into the WebView; the test fetches that URL
        // from the stub to check the body rather than trusting the shadow to render it.
        assertTrue(AppDriver.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 5_000));
        String url = shadowOf(page).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("全园小朋友和家长一起参加了秋季亲子运动会"));
        }
        // These are the seeded item's unread counts as the stub reports them: 4 children and 1
        // teacher.
        assertEquals("4", text(detail, R.id.tv_kid_noread));
        assertEquals("1", text(detail, R.id.tv_teacher_noread));
        // The stub serves requests on another thread, so its store is read under the store's own
        // monitor, as latest() also does.
        synchronized (server.store()) {
            // Opening the item marked it read on the backend: the seeded item is the first one
            // stored, and user 101 now appears in its readBy list.
            assertTrue(server.store().list("new").get(0).getJSONArray("readBy").toString().contains("101"));
        }
        detail.finish(); // back on the list: the first page again, once; the item read has lost its dot
        AppDriver.reopen(news);
        // Coming back reloads the first page of ten rather than keeping the eleven already shown.
        assertTrue(AppDriver.waitUntil(() -> titles(list).size() == 10, 5_000));
        loadMore(list);
        assertTrue(AppDriver.waitUntil(() -> titles(list).size() == 11, 5_000));
        assertEquals(View.GONE, row(list, 10).findViewById(R.id.iv_new).getVisibility());
    }


    /**
     * The second account has no news publishing right, and the stored news list is emptied first
     * so the list's empty-state text appears.
     */
    @Test
    public void aWithoutNewsTheListSaysSoAndWithoutTheRightNothingIsPublished() {
        synchronized (server.store()) {
            server.store().list("new").clear();
        }
        Activity news = AppDriver.openModule("13800000002", "abc12345", "校园新闻");
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(news).contains("还没有新闻，快去发布吧！"), 5_000));
        // Without the right, the title bar's publish button is not shown.
        assertFalse(news.findViewById(R.id.title_bar_right).isShown());
    }

    /**
     * Builds a draft with two album photos and one recorded clip, picks the second gallery row as
     * cover, publishes, and checks the stored item field by field.
     */
    @Test
    public void bNewsWithAlbumPhotosAndARecordedClipHeadTheListUnderTheChosenCover() throws Exception {
        grantMediaPermissions();
        // Puts two one-colour photos into an album folder named Camera, for pickFromAlbum to
        // select from.
        AppDriver.album("Camera", 0xcc3333, 0x33cc33);
        Activity news = AppDriver.openModule("13800000001", "123456", "校园新闻");
        AppDriver.click(news, R.id.title_bar_right);
        Activity send = AppDriver.next(5_000);
        AppDriver.type(send, R.id.et_news_title, "秋游 & 野餐");
        AppDriver.type(send, R.id.et_news_content, "大家在公园里野餐。");
        AppDriver.click(send, R.id.add);
        AppDriver.clickDialogButton(send.getString(R.string.pop_album));
        pickFromAlbum(2);
        // Returning from the album screens requires the editor to be resumed by hand before the
        // next tap.
        AppDriver.reopen(send);
        AppDriver.click(send, R.id.add_second);
        AppDriver.clickDialogButton(send.getString(R.string.pop_video));
        Activity clip = record();
        AppDriver.click(clip, R.id.textview_common_send);
        AppDriver.reopen(send);
        ListView gallery = (ListView) send.findViewById(R.id.news_gallary_list);
        // Two photos plus one clip give the three gallery rows; the caption of row 1 is set on the
        // next line.
        assertTrue(AppDriver.waitUntil(() -> gallery.getChildCount() == 3, 5_000));
        ((TextView) gallery.getChildAt(1).findViewById(R.id.ed_photo)).setText("草地上的午餐");

        AppDriver.click(send, R.id.update_cover);
        Activity covers = AppDriver.next(5_000);
        // Cover choice index 1 matches gallery row 1, and the iv_cover check below shows that
        // mapping.
        AppDriver.tapItem((android.widget.GridView) covers.findViewById(R.id.news_cover_gridview), 1);
        AppDriver.reopen(send);
        assertTrue(AppDriver.waitUntil(() -> gallery.getChildAt(1).findViewById(R.id.iv_cover).getVisibility() == View.VISIBLE, 5_000));
        AppDriver.click(send, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "发布校园新闻成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        // Attachments are stored in gallery order: row 1 keeps its caption and its attachment URL
        // becomes the item's coverPhoto.
        JSONObject item = latest("new");
        assertEquals("秋游 & 野餐", item.getString("Title"));
        assertEquals("大家在公园里野餐。", item.getString("Content"));
        JSONArray media = item.getJSONArray("Attachments");
        assertEquals(3, media.length());
        // The two rows carry different sType codes; only their values as stored are checked here,
        // not what each code stands for.
        assertEquals("2", media.getJSONObject(0).getString("sType"));
        assertEquals("1", media.getJSONObject(1).getString("sType"));
        assertEquals("草地上的午餐", media.getJSONObject(1).getString("remark"));
        assertEquals(media.getJSONObject(1).getString("attachmentUrl"), item.getString("coverPhoto"));
        AppDriver.reopen(news);
        ListView list = (ListView) news.findViewById(R.id.lv_school_news);
        // The new item heads the list after the publish.
        assertTrue(AppDriver.waitUntil(() -> titles(list).get(0).equals("秋游 & 野餐"), 5_000));
    }


    /**
     * A title alone is refused with a toast, and no send_news call reaches the backend.
     */
    @Test
    public void bNewsNeedTextOrMedia() {
        Activity news = AppDriver.openModule("13800000001", "123456", "校园新闻");
        AppDriver.click(news, R.id.title_bar_right);
        Activity send = AppDriver.next(5_000);
        AppDriver.type(send, R.id.et_news_title, "秋游");
        AppDriver.click(send, R.id.title_bar_right_send);
        assertEquals("请编辑新闻内容或者上传新闻图片", ShadowToast.getTextOfLatestToast());
        assertFalse(server.store().calls.contains("send_news"));
    }

    /**
     * A link news item is a title and an address, with a cover picked from the album and then
     * cropped.
     */
    @Test
    public void cALinkNewsItemWithAnAlbumCoverOpensOnItsAddress() throws Exception {
        grantMediaPermissions();
        AppDriver.album("Camera", 0x3366cc);
        Activity news = AppDriver.openModule("13800000001", "123456", "校园新闻");
        AppDriver.click(news, R.id.title_bar_right);
        FragmentActivity send = (FragmentActivity) AppDriver.next(5_000);
        AppDriver.click(send, R.id.tv_link_news);
        View link = page(send, LinkNewsFragment.class);
        String address = server.baseUrl() + "page/new/7001";
        ((TextView) link.findViewById(R.id.et_news_title)).setText("运动会精彩回顾");
        ((TextView) link.findViewById(R.id.et_news_link)).setText(address);
        // The cover flow goes through two results: the album pick returns a content Uri, then the
        // crop screen writes its output to the file named in EXTRA_OUTPUT.
        link.findViewById(R.id.update_cover).performClick();
        AppDriver.clickDialogButton(send.getString(R.string.pop_album));
        AppDriver.answer(send, AppDriver.startedForResult(send, Intent.ACTION_PICK), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = AppDriver.startedForResult(send, "com.android.camera.action.CROP");
        // The crop result carries no data, so the JPEG must already sit in that output file before
        // the answer is delivered, or the app finds no cropped image.
        Files.write(AppDriver.file((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), AppDriver.jpeg(0x3366cc));
        AppDriver.answer(send, crop, Activity.RESULT_OK, new Intent());
        AppDriver.click(send, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "发布校园新闻成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        JSONObject item = latest("new");
        // Link items are stored with type "2": the address goes in Content, there are no
        // attachments, and the cover is uploaded under the news module.
        assertEquals("2", item.getString("type"));
        assertEquals(address, item.getString("Content"));
        assertEquals(0, item.getJSONArray("Attachments").length());
        assertEquals("news", AppDriver.uploaded(item.getString("coverPhoto")).params.get("x:module"));
        AppDriver.reopen(news);
        ListView list = (ListView) news.findViewById(R.id.lv_school_news);
        assertTrue(AppDriver.waitUntil(() -> titles(list).get(0).equals("运动会精彩回顾"), 5_000));
        // Position 1 is index 0 past the header; tapping a link item loads its address itself in
        // the WebView, rather than the stub's own item page.
        AppDriver.tapItem(list, 1);
        WebView page = (WebView) AppDriver.next(5_000).findViewById(R.id.new_webwiew);
        assertTrue(AppDriver.waitUntil(() -> address.equals(shadowOf(page).getLastLoadedUrl()), 5_000));
    }

    /**
     * Two checks in order: an empty address gives one toast, and text that is not a web address
     * gives another. Neither sends anything.
     */
    @Test
    public void cALinkNewsItemNeedsAnAddress() {
        Activity news = AppDriver.openModule("13800000001", "123456", "校园新闻");
        AppDriver.click(news, R.id.title_bar_right);
        FragmentActivity send = (FragmentActivity) AppDriver.next(5_000);
        AppDriver.click(send, R.id.tv_link_news);
        View link = page(send, LinkNewsFragment.class);
        ((TextView) link.findViewById(R.id.et_news_title)).setText("运动会精彩回顾");
        AppDriver.click(send, R.id.title_bar_right_send);
        assertEquals("请编辑新闻链接网址", ShadowToast.getTextOfLatestToast());
        ((TextView) link.findViewById(R.id.et_news_link)).setText("运动会照片");
        AppDriver.click(send, R.id.title_bar_right_send);
        assertEquals("请编辑正确的链接网址", ShadowToast.getTextOfLatestToast());
        assertFalse(server.store().calls.contains("send_news"));
    }


    /**
     * The item is posted as user 101 and is newest, so openItem's index 0 opens the signed-in
     * teacher's own item. The title-bar menu then shares it and deletes it.
     */
    @Test
    public void dMyOwnNewsIsSharedFromItsPageAndDeleted() throws Exception {
        AppDriver.post("send_news", new JSONObject().put("userid", "101").put("title", "明天停水").put("content", "明天上午停水。")
                .put("contentnewType", 1).put("data", new JSONArray()).toString());
        Activity detail = openItem("校园新闻", 0);
        AppDriver.click(detail, R.id.title_bar_right);
        // The popup's share entry ends in a success toast, without leaving the detail screen.
        AppDriver.popup().getContentView().findViewById(R.id.share_wechat).performClick();
        assertTrue(AppDriver.waitUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 5_000));

        AppDriver.click(detail, R.id.title_bar_right);
        AppDriver.popup().getContentView().findViewById(R.id.rl_read_delete).performClick();
        assertTrue(AppDriver.dialogTexts().contains(detail.getString(R.string.news_detail_share_delete_dialog)));
        AppDriver.clickDialogButton(detail.getString(R.string.dialog_ok));
        // Deleting after confirming closes the detail screen.
        assertTrue(AppDriver.waitUntil(() -> detail.isFinishing(), 5_000));
        assertEquals(detail.getString(R.string.news_detail_share_delete_success), ShadowToast.getTextOfLatestToast());
        // The last stored item is the seeded one again, so the delete removed the item from the
        // store.
        assertEquals("秋季亲子运动会圆满举行", latest("new").getString("Title"));
    }

    /**
     * With no extra posts, index 0 is the seeded item, which is not user 101's. Its menu shows the
     * read count entry but hides delete.
     */
    @Test
    public void dNewsOfOthersCannotBeDeleted() {
        Activity detail = openItem("校园新闻", 0);
        AppDriver.click(detail, R.id.title_bar_right);
        View popup = AppDriver.popup().getContentView();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.rl_read_count).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.rl_read_delete).getVisibility());
    }


    /**
     * Follows the seeded item's statistics down to single children and teachers; the remind
     * buttons end in the system SMS screen.
     */
    @Test
    public void eReadStatisticsPerClassKidAndTeacherWithSmsReminders() {
        Activity detail = openItem("校园新闻", 0);
        AppDriver.click(detail, R.id.ll_kid_noread);
        Activity stats = AppDriver.next(5_000);
        ListView classes = (ListView) stats.findViewById(R.id.lv_new_count);
        // Three class rows. Row 0 shows the class name, then its two counts as the adapter draws
        // them.
        assertTrue(AppDriver.waitUntil(() -> classes.getAdapter() != null && classes.getAdapter().getCount() == 3, 5_000));
        assertEquals(List.of("大一班", "2", "1"), AppDriver.texts(classes.getAdapter().getView(0, null, classes)));
        // Whole-school totals: 2 read and 4 unread; the unread figure matches the detail screen's
        // child count.
        assertEquals(List.of("2", "4"), List.of(text(stats, R.id.tv_all_garden_yidu), text(stats, R.id.tv_all_garden_weidu)));
        AppDriver.tapItem(classes, 0);
        Activity kids = AppDriver.next(5_000);
        assertEquals(List.of("陈浩宇"), AppDriver.texts(((GridView) kids.findViewById(R.id.kid_noread_gridview)).getChildAt(0)));
        // Starts from a child in the read grid; that child's parent rows show each parent's read
        // state.
        AppDriver.tapItem((GridView) kids.findViewById(R.id.kid_yesread_gridview), 0);
        Activity kid = AppDriver.next(5_000);
        ListView parents = (ListView) kid.findViewById(R.id.lv_noread_parent_list);
        // The result is not asserted; the getChildAt reads below need the rows laid out.
        AppDriver.waitUntil(() -> parents.getChildCount() == 2, 5_000);
        // Row 0 is the main contact who has already read, so the row offers no reminder; the
        // reminder is sent from row 1.
        assertEquals(List.of("王建国", "13900000001", "主联系人", "已读", "无需提醒"), AppDriver.texts(parents.getChildAt(0)));
        parents.getChildAt(1).findViewById(R.id.btn_remind).performClick();
        assertTrue(AppDriver.dialogTexts().contains("确定给家长张丽发送短信?"));
        AppDriver.clickDialogButton(kid.getString(R.string.dialog_ok));
        // The reminder leaves the app as an ACTION_SENDTO intent; sms() looks for it among the
        // started intents.
        assertEquals("smsto:13900000002", sms().getData().toString());

        AppDriver.click(detail, R.id.ll_teacher_noread);
        Activity teachers = AppDriver.next(5_000);
        GridView unread = (GridView) teachers.findViewById(R.id.kid_noread_gridview);
        assertTrue(AppDriver.waitUntil(() -> unread.getAdapter() != null, 5_000));
        // The teacher screen reuses the child grid ids, with its read count prefixed by a label.
        assertEquals("已读：2", text(teachers, R.id.tv_kid_yesread));
        AppDriver.tapItem(unread, 0);
        Activity teacher = AppDriver.next(5_000);
        assertEquals(List.of("赵强", "小三班"), List.of(text(teacher, R.id.tv_teacher_name), text(teacher, R.id.tv_teacher_class)));
        AppDriver.click(teacher, R.id.btn_remind);
        AppDriver.clickDialogButton(teacher.getString(R.string.dialog_ok));
        Intent sms = sms();
        assertEquals("smsto:13800000003", sms.getData().toString());
        // The SMS text given to the system app names the sender's office and that a school news
        // item was published.
        assertTrue(sms.getStringExtra("sms_body").contains("园务办公室老师发布了一条新的校园新闻内容"));
    }

    /**
     * The item is deleted on the backend after its page is open, so the statistics request that
     * follows finds nothing and shows a failure toast.
     */
    @Test
    public void eStatisticsOfAnItemTakenDownMeanwhileFailToLoad() throws Exception {
        AppDriver.post("send_news", new JSONObject().put("userid", "101").put("title", "明天停水").put("content", "明天上午停水。")
                .put("contentnewType", 1).put("data", new JSONArray()).toString());
        Activity detail = openItem("校园新闻", 0);
        // Posted directly to the delete endpoint, with content type "2", using the stored
        // ContentID of the item just opened.
        AppDriver.post("del_dongtai", new JSONObject().put("userid", "101").put("contentid", latest("new").getString("ContentID"))
                .put("contenttype", "2").toString());
        AppDriver.click(detail, R.id.ll_kid_noread);
        // The statistics screen still opens; only its data load fails.
        AppDriver.next(5_000);
        assertTrue(AppDriver.waitUntil(() -> "获取宝贝阅读统计失败".equals(ShadowToast.getTextOfLatestToast()), 5_000));
    }


    /**
     * The notice module has two tab pages whose lists share one view id, so each list is found
     * through its own fragment with page().
     */
    @Test
    public void fReceivedAndSentNoticesAndOneReadOnItsPage() throws Exception {
        MainActivity main = AppDriver.signInToHome("13800000001", "123456");
        FragmentActivity notices = (FragmentActivity) AppDriver.openModule(main, "校园通知");
        ListView received = (ListView) page(notices, SchoolNoticeFragment.class).findViewById(R.id.xv_get_school_notice);
        ListView sent = (ListView) page(notices, SendSchoolNoticeFragment.class).findViewById(R.id.xv_get_school_notice);
        // Before any filter: received holds the school-wide holiday notice, sent holds the notice
        // for one class.
        assertTrue(AppDriver.waitUntil(() -> titles(received).equals(List.of("国庆节放假通知"))
                && titles(sent).equals(List.of("大一班家长开放日")), 5_000));
        assertEquals(List.of("收到的通知", "发出的通知"), tabs(notices));
        // 中二班's notices: the school's holiday, not 大一班's open day
        AppDriver.click(notices, R.id.title_bar_pull_down);
        ((ListView) AppDriver.popup().getContentView().findViewById(R.id.pull_down_listview)).performItemClick(null, 2, 2);
        // Choosing row 2 of the title's drop-down filters both tabs to that class. Its sent list
        // becomes empty, the received list keeps the school-wide notice, and the title names the
        // class.
        assertTrue(AppDriver.waitUntil(() -> titles(sent).isEmpty() && titles(received).equals(List.of("国庆节放假通知")), 5_000));
        assertEquals("中二班的校园通知", text(notices, R.id.title_bar_title));
        AppDriver.click(notices, R.id.title_bar_pull_down);
        ((ListView) AppDriver.popup().getContentView().findViewById(R.id.pull_down_listview)).performItemClick(null, 0, 0);
        assertTrue(AppDriver.waitUntil(() -> titles(sent).equals(List.of("大一班家长开放日")), 5_000));

        // Position 1 is the first received notice, counting the list header.
        AppDriver.tapItem(received, 1);
        Activity detail = AppDriver.next(5_000);
        WebView page = (WebView) detail.findViewById(R.id.new_webwiew);
        assertTrue(AppDriver.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 5_000));
        assertEquals(detail.getString(R.string.home_NotificationDetails), text(detail, R.id.title_bar_title));
        // A notice page is the stub's page address for that notice id, loaded into the WebView.
        assertEquals(server.baseUrl() + "page/notify/6001", shadowOf(page).getLastLoadedUrl());
        synchronized (server.store()) {
            // Opening the notice left this teacher with no unread notices on the backend.
            assertEquals(0, server.store().unread(server.store().teacher("13800000001"), "notify"));
        }
    }

    /**
     * The second account cannot publish notices, so its sent tab shows the empty text and the
     * publish button is hidden.
     */
    @Test
    public void fATeacherWhoMayNotPublishHasNoSentNotices() {
        MainActivity main = AppDriver.signInToHome("13800000002", "abc12345");
        FragmentActivity notices = (FragmentActivity) AppDriver.openModule(main, "校园通知");
        View sent = page(notices, SendSchoolNoticeFragment.class);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(sent).contains("还没有通知内容，快去发布吧！"), 5_000));
        assertFalse(notices.findViewById(R.id.title_bar_right).isShown());
    }


    /**
     * Sends a notice with a photo to one whole class plus a single teacher picked from the teacher
     * row's own chooser.
     */
    @Test
    public void gANoticeWithAPhotoGoesToAWholeClassAndAChosenTeacher() throws Exception {
        grantMediaPermissions();
        FragmentActivity send = composeNotice();
        View common = page(send, CommonNoticeFragment.class);
        ((TextView) common.findViewById(R.id.et_news_title)).setText("周五家长开放日");
        ((TextView) common.findViewById(R.id.et_news_content)).setText("欢迎家长来园观摩半日活动。");
        common.findViewById(R.id.add).performClick();
        AppDriver.clickDialogButton(send.getString(R.string.pop_takePhoto));
        AppDriver.takePicture(send, 0x66aa33);
        // recipients() returns once every row of the recipients list is laid out, because
        // getChildAt below needs the views.
        Activity recipients = recipients(send, common);
        ListView rows = (ListView) recipients.findViewById(R.id.lv_class_list);
        assertEquals(List.of("全部", "老师", "大一班", "中二班", "小三班"), rowNames(rows));
        // Selecting row 2 through its selector icon chooses the whole first class; tapping row 1,
        // the teacher row, opens the teacher chooser.
        rows.getChildAt(2).findViewById(R.id.iv_selected).performClick();
        AppDriver.tapItem(rows, 1);
        Activity teachers = AppDriver.next(5_000);
        AppDriver.tapItem((ListView) teachers.findViewById(R.id.lv_class_list), 0);
        AppDriver.click(teachers, R.id.title_bar_right_send);
        // The teacher chooser's result is not routed back by the test runner, so it is handed to
        // the recipients screen by hand.
        AppDriver.answer(recipients, teachers.getIntent(), shadowOf(teachers).getResultCode(), shadowOf(teachers).getResultIntent());
        // One teacher plus the chosen class's three children give the 4 shown, matching the three
        // kidIDs and one teacherID stored.
        assertEquals("确定(4人)", text(recipients, R.id.title_bar_right_send));
        // The next class row shows none of its two children as chosen.
        assertEquals("0/2", AppDriver.texts(rows.getAdapter().getView(3, null, rows)).get(1));
        chooseRecipients(send, recipients);
        assertEquals("已选择发送：@老师(王芳) @大一班", ((TextView) common.findViewById(R.id.tv_send_object)).getText().toString());
        AppDriver.click(send, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "发布校园通知成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        JSONObject notice = latest("notify");
        assertEquals("周五家长开放日", notice.getString("Title"));
        assertEquals("[\"102\"]", notice.getJSONArray("teacherIDs").toString());
        assertEquals("[\"3001\",\"3002\",\"3003\"]", notice.getJSONArray("kidIDs").toString());
        // The photo was uploaded under the notify module.
        assertEquals("notify", AppDriver.uploaded(notice.getJSONArray("Attachments").getJSONObject(0).getString("attachmentUrl")).params.get("x:module"));
    }

    /**
     * A link notice with the "全部" row selected reaches the whole school; it is stored with type
     * "2" and every teacher and child id.
     */
    @Test
    public void gALinkNoticeGoesToTheWholeSchool() throws Exception {
        FragmentActivity send = composeNotice();
        AppDriver.click(send, R.id.tv_link_news);
        View link = page(send, LinkNoticeFragment.class);
        ((TextView) link.findViewById(R.id.et_news_title)).setText("秋季运动会报名");
        ((TextView) link.findViewById(R.id.et_news_link)).setText(server.baseUrl() + "page/new/7001");
        Activity recipients = recipients(send, link);
        ((ListView) recipients.findViewById(R.id.lv_class_list)).getChildAt(0).findViewById(R.id.iv_selected).performClick();
        assertEquals("确定(8人)", text(recipients, R.id.title_bar_right_send));
        chooseRecipients(send, recipients);
        assertEquals("已选择发送：@全部 ", ((TextView) link.findViewById(R.id.tv_send_object)).getText().toString());
        AppDriver.click(send, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "发布校园通知成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        JSONObject notice = latest("notify");
        assertEquals("2", notice.getString("type"));
        assertEquals(3, notice.getJSONArray("teacherIDs").length());
        assertEquals(6, notice.getJSONArray("kidIDs").length());
    }

    /**
     * A notice with a title and text but no recipients is refused, and no send_notifyto call is
     * made.
     */
    @Test
    public void gANoticeNeedsRecipients() {
        FragmentActivity send = composeNotice();
        View common = page(send, CommonNoticeFragment.class);
        ((TextView) common.findViewById(R.id.et_news_title)).setText("周五家长开放日");
        ((TextView) common.findViewById(R.id.et_news_content)).setText("欢迎家长来园观摩半日活动。");
        AppDriver.click(send, R.id.title_bar_right_send);
        assertEquals("请选择发布对象", ShadowToast.getTextOfLatestToast());
        assertFalse(server.store().calls.contains("send_notifyto"));
    }


    /**
     * The second account sees only its class's homework, which starts with one seeded unread item.
     * A new homework with a camera photo is stored for class 202.
     */
    @Test
    public void hAClassesHomeworkAndNewHomeworkWithAPhoto() throws Exception {
        grantMediaPermissions();
        Activity homework = AppDriver.openModule("13800000002", "abc12345", "每日作业");
        ListView list = (ListView) homework.findViewById(R.id.lv_school_news);
        assertTrue(AppDriver.waitUntil(() -> titles(list).equals(List.of("数一数家里有几把椅子")), 5_000));
        // The seeded homework shows the new-item dot for this teacher.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.iv_new).getVisibility());
        AppDriver.click(homework, R.id.title_bar_right);
        FragmentActivity send = (FragmentActivity) AppDriver.next(5_000);
        View common = page(send, CommonHomeWorkFragment.class);
        ((TextView) common.findViewById(R.id.et_news_title)).setText("画一画秋天");
        ((TextView) common.findViewById(R.id.et_news_content)).setText("用蜡笔画一幅秋天的画。");
        common.findViewById(R.id.add).performClick();
        AppDriver.clickDialogButton(send.getString(R.string.pop_takePhoto));
        AppDriver.takePicture(send, 0xddaa33);
        AppDriver.click(send, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "发布校园作业成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        JSONObject item = latest("homework");
        assertEquals("202", item.getString("classID"));
        // The photo was uploaded under the homework module.
        assertEquals("homework", AppDriver.uploaded(item.getJSONArray("Attachments").getJSONObject(0).getString("attachmentUrl")).params.get("x:module"));
        AppDriver.reopen(homework);
        // The new homework appears ahead of the seeded one after coming back.
        assertTrue(AppDriver.waitUntil(() -> titles(list).equals(List.of("画一画秋天", "数一数家里有几把椅子")), 5_000));
    }

    /**
     * Ten posts plus the seeded homework make eleven, more than one page. After loading the second
     * page, coming back shows only the first page of ten again.
     */
    @Test
    public void hHomeworkPagedStartsAgainFromTheFirstPageOnComingBack() throws Exception {
        for (int i = 1; i <= 10; i++) {
            AppDriver.post("send_homework", new JSONObject().put("userid", "102").put("classid", "202").put("title", "作业" + i)
                    .put("content", "第" + i + "项").put("contenthomeworkType", 1).put("data", new JSONArray()).toString());
        }
        Activity homework = AppDriver.openModule("13800000002", "abc12345", "每日作业");
        ListView list = (ListView) homework.findViewById(R.id.lv_school_news);
        assertTrue(AppDriver.waitUntil(() -> titles(list).size() == 10, 5_000));
        loadMore(list);
        assertTrue(AppDriver.waitUntil(() -> titles(list).size() == 11, 5_000));
        AppDriver.reopen(homework);
        assertTrue(AppDriver.waitUntil(() -> titles(list).size() == 10, 5_000));
    }

    /**
     * Link homework is stored with type "2", the teacher's class 202, and the address in Content.
     */
    @Test
    public void hLinkHomeworkForTheClass() throws Exception {
        Activity homework = AppDriver.openModule("13800000002", "abc12345", "每日作业");
        AppDriver.click(homework, R.id.title_bar_right);
        FragmentActivity send = (FragmentActivity) AppDriver.next(5_000);
        AppDriver.click(send, R.id.tv_link_news);
        View link = page(send, LinkHomeWorkFragment.class);
        ((TextView) link.findViewById(R.id.et_news_title)).setText("亲子阅读：小熊过冬");
        ((TextView) link.findViewById(R.id.et_news_link)).setText(server.baseUrl() + "page/new/7001");
        AppDriver.click(send, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "发布校园作业成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        JSONObject item = latest("homework");
        assertEquals(List.of("2", "202", server.baseUrl() + "page/new/7001"),
                List.of(item.getString("type"), item.getString("classID"), item.getString("Content")));
    }

    /**
     * Text without a title is refused with a toast before any send_homework call.
     */
    @Test
    public void hHomeworkNeedsATitle() {
        Activity homework = AppDriver.openModule("13800000002", "abc12345", "每日作业");
        AppDriver.click(homework, R.id.title_bar_right);
        FragmentActivity send = (FragmentActivity) AppDriver.next(5_000);
        ((TextView) page(send, CommonHomeWorkFragment.class).findViewById(R.id.et_news_content)).setText("用蜡笔画一幅秋天的画。");
        AppDriver.click(send, R.id.title_bar_right_send);
        assertEquals("作业标题不能为空哦", ShadowToast.getTextOfLatestToast());
        assertFalse(server.store().calls.contains("send_homework"));
    }


    /**
     * The clip screen shows a screenshot of the recording; tapping it plays the file, and sending
     * it puts the file into the shared draft list.
     */
    @Test
    public void iARecordedClipIsPlayedBeforeItJoinsTheDraft() {
        grantMediaPermissions();
        Activity clip = recordForNews();
        String video = clip.getIntent().getStringExtra("video_uri");
        assertTrue(((ImageView) clip.findViewById(R.id.imageview_video_common_screenshot)).getDrawable() != null);
        // ShadowMediaPlayer only prepares data sources it has media info for, so the clip is
        // registered first: 10_000 ms long, no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(10_000, 0));
        AppDriver.click(clip, R.id.imageview_video_common_screenshot);
        Activity player = AppDriver.next(5_000);
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.videoview);
        // The fake surface holder never creates a surface by itself, so each registered callback
        // is called by hand; the player starts only once its surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue(AppDriver.waitUntil(() -> player.findViewById(R.id.loading).getVisibility() == View.GONE, 5_000));
        assertTrue(((SurfaceVideoView) surface).isPlaying());
        player.finish();
        AppDriver.click(clip, R.id.textview_common_send);
        // After send, BitmapUtil.imagePaths holds exactly the clip's path, the static list the
        // editor's draft reads.
        assertEquals(List.of(video), BitmapUtil.imagePaths);
    }

    /**
     * Cancelling asks for confirmation; confirming "放弃" closes the clip screen and leaves the
     * draft list empty.
     */
    @Test
    public void iAnAbandonedClipStaysOutOfTheDraft() {
        grantMediaPermissions();
        Activity clip = recordForNews();
        AppDriver.click(clip, R.id.textview_common_cancel);
        assertTrue(AppDriver.dialogTexts().contains("确定要放弃本次视频吗？"));
        AppDriver.clickDialogButton("放弃");
        assertTrue(clip.isFinishing());
        assertTrue(BitmapUtil.imagePaths.isEmpty());
    }

    // ---- helpers ----

    private static void grantMediaPermissions() {
        // Camera and both storage permissions are granted on the shadowed application before any
        // capture or album screen is opened.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** In the album screens the app opened: the first folder, its first n photos, done. */
    private static void pickFromAlbum(int n) {
        // The album folder list opens first; row 0 opens that folder's photo grid.
        Activity albums = AppDriver.next(5_000);
        ((ListView) albums.findViewById(R.id.lv_photo_list)).performItemClick(null, 0, 0);
        Activity grid = AppDriver.next(5_000);
        android.widget.GridView photos = (android.widget.GridView) grid.findViewById(R.id.gridview);
        // The grid's children must exist before their image views can be clicked; the wait's
        // result is not checked, so fewer photos fail at getChildAt.
        AppDriver.waitUntil(() -> photos.getChildCount() >= n, 5_000);
        for (int i = 0; i < n; i++) {
            photos.getChildAt(i).findViewById(R.id.image).performClick();
        }
        AppDriver.click(grid, R.id.bt);
    }

    /** The recorder the app opened records a clip; returns the screen the clip goes to. */
    private static Activity record() {
        Activity recorder = AppDriver.next(5_000);
        // The recorder's finish control is found by its text "完成".
        AppDriver.find(recorder.getWindow().getDecorView(), "完成").performClick();
        return AppDriver.next(5_000);
    }

    /** The item the backend stored last in this list. */
    private JSONObject latest(String list) {
        // Taken under the store's monitor, since the stub writes the list from another thread; the
        // last element is taken as the newest stored item. An empty list throws.
        synchronized (server.store()) {
            List<JSONObject> items = server.store().list(list);
            return items.get(items.size() - 1);
        }
    }

    /** The view of the editor's page of this class (the common or the link page). */
    private static View page(FragmentActivity screen, Class<?> type) {
        // Looks through the support fragment manager's fragments for the first instance of the
        // class. If none matches, the test fails with the class name.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Signs in as the teacher with every module, opens the module and the item at this position of its list; waits for its page. */
    private static Activity openItem(String module, int position) {
        Activity screen = AppDriver.openModule("13800000001", "123456", module);
        ListView list = (ListView) screen.findViewById(R.id.lv_school_news);
        // Waits until the list holds more rows than the position asked for. The tap then adds the
        // header count, because titles() indexes skip headers.
        AppDriver.waitUntil(() -> titles(list).size() > position, 5_000);
        AppDriver.tapItem(list, position + list.getHeaderViewsCount());
        Activity detail = AppDriver.next(5_000);
        WebView page = (WebView) detail.findViewById(R.id.new_webwiew);
        // Returns once the WebView has a loaded URL, so callers start from a filled detail page.
        AppDriver.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 5_000);
        return detail;
    }

    /** The SMS screen the app opened last (the system's, so no screen of the app starts). */
    private static Intent sms() {
        // The started-activity queue is drained as it is read, keeping the last ACTION_SENDTO
        // intent; it returns null if there is none.
        Intent found = null;
        for (Intent i = shadowOf(AppDriver.app()).getNextStartedActivity(); i != null; i = shadowOf(AppDriver.app()).getNextStartedActivity()) {
            found = Intent.ACTION_SENDTO.equals(i.getAction()) ? i : found;
        }
        return found;
    }

    /**
     * Reads the tab titles in order from the TabLayout.
     */
    private static List<String> tabs(Activity screen) {
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) screen.findViewById(R.id.category_tab_top);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return out;
    }

    /** Signs in as the teacher with every module and opens the notice editor. */
    private static FragmentActivity composeNotice() {
        MainActivity main = AppDriver.signInToHome("13800000001", "123456");
        Activity notices = AppDriver.openModule(main, "校园通知");
        // The publish button of the notice list opens the editor, a FragmentActivity holding the
        // common and link pages.
        AppDriver.click(notices, R.id.title_bar_right);
        return (FragmentActivity) AppDriver.next(5_000);
    }

    /** Taps the editor page's recipients row; returns the recipients screen once its rows show. */
    private static Activity recipients(Activity send, View page) {
        page.findViewById(R.id.rl_send_object).performClick();
        // The click's work is posted to the main looper, so the looper is idled before the started
        // activity is taken.
        shadowOf(Looper.getMainLooper()).idle();
        Activity recipients = AppDriver.next(5_000);
        ListView rows = (ListView) recipients.findViewById(R.id.lv_class_list);
        // Waits until every adapter row has a child view, since callers reach rows with
        // getChildAt.
        AppDriver.waitUntil(() -> rows.getAdapter() != null && rows.getChildCount() == rows.getAdapter().getCount(), 5_000);
        return recipients;
    }

    /** Confirms the recipients; the editor gets them back. */
    private static void chooseRecipients(Activity send, Activity recipients) {
        AppDriver.click(recipients, R.id.title_bar_right_send);
        // Hands the recipients screen's result to the editor, which fills tv_send_object from it.
        AppDriver.answer(send, recipients.getIntent(), shadowOf(recipients).getResultCode(), shadowOf(recipients).getResultIntent());
    }

    /**
     * Builds each row from the adapter instead of reading laid-out children, so it covers rows off
     * screen too.
     */
    private static List<String> rowNames(ListView rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            out.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.tv_class_name)).getText().toString());
        }
        return out;
    }

    /** Opens the news editor and records a clip for it; returns the clip's screen. */
    private static Activity recordForNews() {
        Activity news = AppDriver.openModule("13800000001", "123456", "校园新闻");
        AppDriver.click(news, R.id.title_bar_right);
        Activity send = AppDriver.next(5_000);
        // The draft's add button opens the media choice dialog; its video entry starts the
        // recorder.
        AppDriver.click(send, R.id.add);
        AppDriver.clickDialogButton(send.getString(R.string.pop_video));
        return record();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static ListAdapter items(ListView list) {
        // A null adapter gives null, which titles() reads as no rows. Otherwise the
        // header-and-footer wrapper is removed, so indexes count only items.
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** A news, notice or homework row as the list draws it. */
    private static View row(ListView list, int position) {
        // The row is built fresh through getView, not taken from the screen, so positions off
        // screen work too.
        return items(list).getView(position, null, list);
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        // The loop checks items() on each pass, so a list whose adapter is not set yet gives an
        // empty list instead of failing.
        for (int i = 0; items(list) != null && i < items(list).getCount(); i++) {
            // Titles are trimmed, so the comparisons ignore surrounding spaces the row may add.
            out.add(((TextView) row(list, i).findViewById(R.id.tv_school_news_list_item_title)).getText().toString().trim());
        }
        return out;
    }

    /** Taps the list's "查看更多" footer. */
    private static void loadMore(ListView list) {
        // The last position of the full adapter, with headers and footers, is the footer row
        // holding the "查看更多" control.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        AppDriver.find(footer, "查看更多").performClick();
        // The load triggered by the click starts on the main looper, so the looper is idled before
        // callers wait for the new row.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
