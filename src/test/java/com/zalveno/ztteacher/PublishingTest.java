package com.zalveno.ztteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.NewsDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** School news, notices and homework: lists, an item's page, publishing with media and links, covers, recipients, read statistics. */
@RunWith(RobolectricTestRunner.class)
public class PublishingTest extends AppTest {

    @Test
    public void aNewsComePageByPageAndAnItemOpensOnItsPage() throws Exception {
        for (int i = 1; i <= 10; i++) {
            AppDriver.post("send_news", new JSONObject().put("userid", "101").put("title", "园所新闻" + i).put("content", "第" + i + "条")
                    .put("contentnewType", 1).put("data", new JSONArray()).toString());
        }
        Activity news = AppDriver.openModule("13800000001", "123456", "校园新闻");
        ListView list = (ListView) news.findViewById(R.id.lv_school_news);
        assertTrue(AppDriver.waitUntil(() -> titles(list).size() == 10, 5_000));
        assertEquals("园所新闻10", titles(list).get(0));
        loadMore(list);
        assertTrue(AppDriver.waitUntil(() -> titles(list).size() == 11, 5_000));
        assertEquals("秋季亲子运动会圆满举行", titles(list).get(10));
        assertEquals(View.VISIBLE, row(list, 10).findViewById(R.id.iv_new).getVisibility());

        AppDriver.tapItem(list, 11);
        NewsDetailActivity detail = (NewsDetailActivity) AppDriver.next(5_000);
        WebView page = (WebView) detail.findViewById(R.id.new_webwiew);
        assertTrue(AppDriver.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 5_000));
        String url = shadowOf(page).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("全园小朋友和家长一起参加了秋季亲子运动会"));
        }
        assertEquals("4", text(detail, R.id.tv_kid_noread));
        assertEquals("1", text(detail, R.id.tv_teacher_noread));
        synchronized (server.store()) {
            assertTrue(server.store().list("new").get(0).getJSONArray("readBy").toString().contains("101"));
        }
    }


    @Test
    public void bNewsWithAlbumPhotosAndARecordedClipHeadTheListUnderTheChosenCover() throws Exception {
        grantMediaPermissions();
        AppDriver.album("Camera", 0xcc3333, 0x33cc33);
        Activity news = AppDriver.openModule("13800000001", "123456", "校园新闻");
        AppDriver.click(news, R.id.title_bar_right);
        Activity send = AppDriver.next(5_000);
        AppDriver.type(send, R.id.et_news_title, "秋游 & 野餐");
        AppDriver.type(send, R.id.et_news_content, "大家在公园里野餐。");
        AppDriver.click(send, R.id.add);
        AppDriver.clickDialogButton(send.getString(R.string.pop_album));
        pickFromAlbum(2);
        AppDriver.reopen(send);
        AppDriver.click(send, R.id.add_second);
        AppDriver.clickDialogButton(send.getString(R.string.pop_video));
        Activity clip = record();
        AppDriver.click(clip, R.id.textview_common_send);
        AppDriver.reopen(send);
        ListView gallery = (ListView) send.findViewById(R.id.news_gallary_list);
        assertTrue(AppDriver.waitUntil(() -> gallery.getChildCount() == 3, 5_000));
        ((TextView) gallery.getChildAt(1).findViewById(R.id.ed_photo)).setText("草地上的午餐");

        AppDriver.click(send, R.id.update_cover);
        Activity covers = AppDriver.next(5_000);
        AppDriver.tapItem((android.widget.GridView) covers.findViewById(R.id.news_cover_gridview), 1);
        AppDriver.reopen(send);
        assertTrue(AppDriver.waitUntil(() -> gallery.getChildAt(1).findViewById(R.id.iv_cover).getVisibility() == View.VISIBLE, 5_000));
        AppDriver.click(send, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "发布校园新闻成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        JSONObject item = latest("new");
        assertEquals("秋游 & 野餐", item.getString("Title"));
        assertEquals("大家在公园里野餐。", item.getString("Content"));
        JSONArray media = item.getJSONArray("Attachments");
        assertEquals(3, media.length());
        assertEquals("2", media.getJSONObject(0).getString("sType"));
        assertEquals("1", media.getJSONObject(1).getString("sType"));
        assertEquals("草地上的午餐", media.getJSONObject(1).getString("remark"));
        assertEquals(media.getJSONObject(1).getString("attachmentUrl"), item.getString("coverPhoto"));
        AppDriver.reopen(news);
        ListView list = (ListView) news.findViewById(R.id.lv_school_news);
        assertTrue(AppDriver.waitUntil(() -> titles(list).get(0).equals("秋游 & 野餐"), 5_000));
    }

    // ---- helpers ----

    private static void grantMediaPermissions() {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** In the album screens the app opened: the first folder, its first n photos, done. */
    private static void pickFromAlbum(int n) {
        Activity albums = AppDriver.next(5_000);
        ((ListView) albums.findViewById(R.id.lv_photo_list)).performItemClick(null, 0, 0);
        Activity grid = AppDriver.next(5_000);
        android.widget.GridView photos = (android.widget.GridView) grid.findViewById(R.id.gridview);
        AppDriver.waitUntil(() -> photos.getChildCount() >= n, 5_000);
        for (int i = 0; i < n; i++) {
            photos.getChildAt(i).findViewById(R.id.image).performClick();
        }
        AppDriver.click(grid, R.id.bt);
    }

    /** The recorder the app opened records a clip; returns the screen the clip goes to. */
    private static Activity record() {
        Activity recorder = AppDriver.next(5_000);
        AppDriver.find(recorder.getWindow().getDecorView(), "完成").performClick();
        return AppDriver.next(5_000);
    }

    /** The item the backend stored last in this list. */
    private JSONObject latest(String list) {
        synchronized (server.store()) {
            List<JSONObject> items = server.store().list(list);
            return items.get(items.size() - 1);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static ListAdapter items(ListView list) {
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** A news, notice or homework row as the list draws it. */
    private static View row(ListView list, int position) {
        return items(list).getView(position, null, list);
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; items(list) != null && i < items(list).getCount(); i++) {
            out.add(((TextView) row(list, i).findViewById(R.id.tv_school_news_list_item_title)).getText().toString().trim());
        }
        return out;
    }

    /** Taps the list's "查看更多" footer. */
    private static void loadMore(ListView list) {
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        AppDriver.find(footer, "查看更多").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
