package com.zalveno.ztteacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

    // ---- helpers ----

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
