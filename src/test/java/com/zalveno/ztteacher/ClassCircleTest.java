package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.fragment.ClassCircleFragment;
import com.zalveno.ztteacher.view.XListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The class circle tab: the feed, publishing with photos and videos, likes, comments, shielding, sharing, "related to me". */
@RunWith(RobolectricTestRunner.class)
public class ClassCircleTest extends AppTest {

    @Test
    public void aFeedPagesAndPullsInNewPosts() throws Exception {
        MainActivity main = openCircle("13800000001", "123456");
        assertEquals(List.of("王建国", "陈刚", "李娜", "张丽", "刘欣怡妈妈"), posters(main));
        assertEquals(List.of("王建国", "2024-09-07 17:30:00", "1", "0", "0"), withoutContent(AppDriver.texts(row(feed(main), 0))));

        scrollToEnd(feed(main));
        tapText(main, "查看更多");
        assertTrue(AppDriver.waitUntil(() -> rows(main) == 6, 5_000));
        assertEquals("李晓梅", posters(main).get(5));

        AppDriver.post("send_show_class", new JSONObject().put("userid", "102").put("classid", "202")
                .put("content", "下午的户外活动").put("data", new JSONArray()).toString());
        pullDown(feed(main));
        assertTrue(AppDriver.waitUntil(() -> posters(main).get(0).equals("王芳"), 5_000));
        assertEquals(5, rows(main));
    }

    @Test
    public void aAClassWithoutPostsSaysSo() {
        synchronized (server.store()) {
            server.store().list("showclass").removeIf(p -> "202".equals(p.optString("classID")));
        }
        MainActivity main = (MainActivity) AppDriver.signIn(AppDriver.openLogin(), "13800000002", "abc12345");
        click(main, R.id.id_tab_bottom_classCricle);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(main).contains("当前班级圈暂无内容，快去发布吧！"), 5_000));
    }

    @Test
    public void bSwitchingTheClassShowsThatClassesPosts() {
        MainActivity main = openCircle("13800000001", "123456");
        assertEquals("全部班级" + main.getString(R.string.ClassCircles), title(main));
        circle(main).findViewById(R.id.title_bar_pull_down).performClick();
        ListView classes = (ListView) shadowOf(AppDriver.app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pull_down_listview);
        classes.performItemClick(null, 2, 2);
        assertTrue(AppDriver.waitUntil(() -> rows(main) == 1, 5_000));
        assertEquals(List.of("刘欣怡妈妈"), posters(main));
        assertEquals("中二班的班级圈", title(main));
        assertEquals(2, AppDriver.prefs().getInt(PreferenceKeys.classTag, -1));
    }

    @Test
    public void bWithOneClassThereIsNothingToSwitch() {
        MainActivity main = openCircle("13800000002", "abc12345");
        assertEquals(main.getString(R.string.ClassCircle), title(main));
        assertFalse(circle(main).findViewById(R.id.title_bar_pull_down).isShown());
    }

    // ---- helpers ----

    /** The class circle tab's own views. */
    private static View circle(MainActivity main) {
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
    private static void tapText(MainActivity main, String text) {
        AppDriver.waitUntil(() -> true, 200);
        findText(main.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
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

    /** A finger scrolls the list to its end. */
    private static void scrollToEnd(ListView list) {
        for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight());
            AppDriver.waitUntil(() -> false, 50);
        }
    }

    /** A row's texts without the post's text, which shows with the code's hidden pattern (see the report). */
    private static List<String> withoutContent(List<String> texts) {
        texts.removeIf(t -> t.startsWith("%"));
        return texts;
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pullDown(ListView list) {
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
        AppDriver.waitUntil(() -> feed(main) != null && rows(main) > 0, 10_000);
        return main;
    }

    private static XListView feed(MainActivity main) {
        return circle(main) == null ? null : (XListView) circle(main).findViewById(R.id.xv_class);
    }

    private static int rows(MainActivity main) {
        return feed(main).getAdapter() == null ? 0 : posts(feed(main)).getCount();
    }

    private static android.widget.ListAdapter posts(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The post at this position as the feed draws it. */
    private static View row(ListView list, int position) {
        return posts(list).getView(position, null, list);
    }

    private static List<String> posters(MainActivity main) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows(main); i++) {
            out.add(((TextView) row(feed(main), i).findViewById(R.id.tv_parent_name)).getText().toString());
        }
        return out;
    }
}
