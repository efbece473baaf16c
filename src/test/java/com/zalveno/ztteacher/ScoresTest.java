/*
 * Drives the app's points features end to end under Robolectric, against the test server that
 * AppTest holds: the store grid and its paging, goods search and details, the task and rules
 * pages, the points history by tab and by day, and the micro website with sharing. Each test signs
 * in through AppDriver, usually by way of store(), and reaches its screen by module name. It then
 * polls with AppDriver.waitUntil for asynchronous loads rather than asserting at once. Some tests
 * change the server's store partway through, under its lock, to reach a failure path. The private
 * helpers read grid cells and list rows by binding views straight from the adapters.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static com.zalveno.ztteacher.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.UsingHelpActivity;
import com.zalveno.ztteacher.fragment.scores.AllScoresFragment;
import com.zalveno.ztteacher.fragment.scores.ExpenditureScoresFragment;
import com.zalveno.ztteacher.fragment.scores.IncomeScoresFragment;
import com.zalveno.ztteacher.fragment.scores.ui.GoodsDetailActivity;
import com.zalveno.ztteacher.fragment.scores.ui.MyScoresActivity;
import com.zalveno.ztteacher.fragment.scores.ui.PointTaskDescriptionActivity;
import com.zalveno.ztteacher.fragment.scores.ui.ScoresStoreActivity;
import com.zalveno.ztteacher.fragment.scores.ui.ScoresTaskActivity;
import com.zalveno.ztteacher.fragment.scores.ui.SearchGoodsActivity;
import com.zalveno.ztteacher.view.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** The points store, points tasks and history, and the school's micro website. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest extends AppTest {
    @Test
    public void storeShowsTheBannerAndPagesOfGoods() {
        ScoresStoreActivity store = store();
        // The banner's first child is cast to ViewPager, so the pager must stay the first child of
        // R.id.banner. The count of 2 is the number of banner pages expected.
        ViewPager banner = (ViewPager) ((ViewGroup) store.findViewById(R.id.banner)).getChildAt(0);
        assertEquals(2, banner.getAdapter().getCount());
        RecyclerView grid = store.findViewById(R.id.scores_recyclerview);
        // cell binds a fresh holder, so position 0 is read whether or not it is on screen; its
        // texts come in the order name, then points.
        assertEquals(List.of("儿童绘本《好饿的毛毛虫》", "120"), cell(grid, 0));

        // A loaded second page is appended to the first: 10 goods plus 2 gives the 12 awaited
        // below, and index 11 is the last of them.
        loadMore(grid);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getItemCount() == 12, 5_000));
        assertEquals(List.of("跳绳", "30"), cell(grid, 11));
    }

    @Test
    public void searchStartsANewListForEachKeyword() {
        ScoresStoreActivity store = store();
        click(store, R.id.tv_search);
        SearchGoodsActivity search = (SearchGoodsActivity) AppDriver.next(5_000);
        RecyclerView grid = search.findViewById(R.id.search_recyclerview);
        // A keyword starts a new query; three goods match, and the third of them is at index 2.
        type(search, R.id.et_search, "绘本");
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getItemCount() == 3, 5_000));
        assertEquals("儿童绘本《小熊很忙》", cell(grid, 2).get(0));
        click(search, R.id.iv_DeleteText); // every goods, and the next page of them
        // Cleared text brings back the unfiltered first page of 10, which loadMore then extends to
        // 12.
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getItemCount() == 10, 5_000));
        loadMore(grid);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getItemCount() == 12, 5_000));
        type(search, R.id.et_search, "飞机"); // nothing found: the last results go
        // A count of zero proves the 12 earlier rows were replaced, not kept alongside the new
        // results.
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getItemCount() == 0, 5_000));
        type(search, R.id.et_search, "书包");
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getItemCount() == 1, 5_000));
        assertEquals("小书包", cell(grid, 0).get(0));

        // The tap shows a toast and then opens the detail screen, so both are checked in that
        // order.
        tap(grid, 0);
        assertEquals("物品详情", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.next(5_000) instanceof GoodsDetailActivity);
        search.finish(); // back in the store, its own goods open
        // Position 2 of the store's own grid is the 60-point goods, the same item the next test
        // opens.
        tap(store.findViewById(R.id.scores_recyclerview), 2);
        Activity detail = AppDriver.next(5_000);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(detail).contains("60积分"), 5_000));
    }

    @Test
    public void aGoodsItemShowsItsPointsExchangesAndIntroduction() {
        ScoresStoreActivity store = store();
        RecyclerView grid = store.findViewById(R.id.scores_recyclerview);
        tap(grid, 2);
        Activity detail = AppDriver.next(5_000);
        assertTrue(detail instanceof GoodsDetailActivity);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(detail).contains("60积分"), 5_000));
        assertTrue(AppDriver.texts(detail).contains("已兑换51件"));
        assertTrue(AppDriver.texts(detail).contains("可水洗，粗杆好握。"));

        // The server's store is changed only while holding its monitor, the same lock the tests
        // take when they read it.
        synchronized (server.store()) {
            server.store().list("scoresgoods").remove(0); // taken off the shelf meanwhile
        }
        // The grid was not reloaded, so position 0 still shows the removed goods; its detail
        // request fails and the failure toast is awaited.
        tap(grid, 0);
        // The detail screen is taken only to move past it; the check is on the toast.
        AppDriver.next(5_000);
        assertTrue(AppDriver.waitUntil(() -> "获取货物详情失败".equals(ShadowToast.getTextOfLatestToast()), 5_000));
    }

    @Test
    public void taskPageShowsMyPointsAndTheRulesPages() throws IOException {
        ScoresStoreActivity store = store();
        click(store, R.id.ll_get_scores);
        ScoresTaskActivity tasks = (ScoresTaskActivity) AppDriver.next(5_000);
        TextView points = tasks.findViewById(R.id.tv_myscores_num);
        // contentEquals compares with the CharSequence the TextView returns, so no String
        // conversion is needed; 220 is the teacher's points total.
        assertTrue(AppDriver.waitUntil(() -> "220".contentEquals(points.getText()), 5_000));
        click(tasks, R.id.tv_task);
        PointTaskDescriptionActivity rules = (PointTaskDescriptionActivity) AppDriver.next(5_000);
        // The WebView's last loaded URL is fetched directly with get, because the shadow WebView
        // does not render pages; the body must contain the daily-task rule.
        String taskUrl = shadowOf((WebView) rules.findViewById(R.id.help_webwiew)).getLastLoadedUrl();
        assertTrue(get(taskUrl).contains("每日任务每天可得一次积分"));
        // The rules screen's title-bar button opens a second help screen, titled with the level
        // description, whose page must mention the silver level.
        click(rules, R.id.title_bar_right_send);
        Activity levels = AppDriver.next(5_000);
        assertTrue(levels instanceof UsingHelpActivity);
        assertTrue(AppDriver.texts(levels).contains("等级说明"));
        assertTrue(get(shadowOf((WebView) levels.findViewById(R.id.help_webwiew)).getLastLoadedUrl()).contains("白银"));
    }

    @Test
    public void historyShowsAllIncomeAndSpendingOfAChosenDay() {
        ScoresStoreActivity store = store();
        click(store, R.id.ll_scores);
        MyScoresActivity history = (MyScoresActivity) AppDriver.next(5_000);
        // list finds a fragment's ListView only once that fragment has a view, so a tab must have
        // been created before the call.
        ListView all = list(history, AllScoresFragment.class);
        assertTrue(AppDriver.waitUntil(() -> rows(all).size() == 3, 5_000));
        // Three records today: the 60-point spending first, then two incomes of 10 and 5.
        assertEquals("-60", rows(all).get(0).get(2)); // newest first
        assertEquals(List.of("+10", "+5"), List.of(rows(all).get(1).get(2), rows(all).get(2).get(2)));

        ((ViewPager) history.findViewById(R.id.category_vp_content)).setCurrentItem(2);
        // The spending fragment can be found only after the pager has moved to tab index 2.
        ListView spending = list(history, ExpenditureScoresFragment.class);
        assertTrue(AppDriver.waitUntil(() -> rows(spending).size() == 1, 5_000));
        // A row's texts are task, time and change; the expected time is built from today's date,
        // so the record must be dated today at 15:02:33.
        assertEquals(List.of("兑换彩色蜡笔24色", LocalDate.now() + " 15:02:33", "-60"), rows(spending).get(0));
        // The adapter position is offset by the header count, because the adapter's first
        // positions are the list's header views.
        ImageView cover = (ImageView) spending.getAdapter().getView(spending.getHeaderViewsCount(), null, spending)
                .findViewById(R.id.iv_school_news_list_item_photo);
        assertTrue(AppDriver.waitUntil(() -> cover.getDrawable() != null, 5_000)); // the goods' cover
        // With tab 2 current, the income fragment at tab 1 is expected to have a view as well,
        // holding the two incoming records.
        ListView income = list(history, IncomeScoresFragment.class);
        assertTrue(AppDriver.waitUntil(() -> rows(income).size() == 2, 5_000));

        LocalDate yesterday = LocalDate.now().minusDays(1);
        // Picking yesterday reloads for that day; the date label shows the ISO form, for example
        // 2024-05-06.
        pickDay(history, yesterday);
        assertEquals(yesterday.toString(), ((TextView) history.findViewById(R.id.tv_date)).getText().toString());
        assertTrue(AppDriver.waitUntil(() -> rows(all).size() == 1, 5_000));
        assertEquals(yesterday + " 08:10:03", rows(all).get(0).get(1));
        ((XListView) all).startRefresh(); // the chosen day stays, in every tab
        ((XListView) income).startRefresh();
        // The condition never holds, so this is a plain one-second pause that lets both refreshes
        // finish, since their end leaves nothing new to wait for.
        AppDriver.waitUntil(() -> false, 1_000);
        // After the refreshes both lists still show yesterday's single login record, so the chosen
        // day survived the refresh in each tab.
        assertEquals(List.of(List.of("每日登录", yesterday + " 08:10:03", "+5")), rows(all));
        assertEquals(rows(all), rows(income));
        // There was no spending yesterday, so that tab stays empty.
        assertEquals(0, rows(spending).size());

        pickDay(history, yesterday.minusDays(1)); // a day without records
        // Both lists must empty; stale rows from yesterday would fail the check.
        assertTrue(AppDriver.waitUntil(() -> rows(all).isEmpty() && rows(income).isEmpty(), 5_000));
    }

    /**
     * Opens the date dialog from the pull-down arrow, then sets the first three NumberPickers
     * found, depth first, as year, month and day. The dialog must therefore lay its wheels out in
     * that order. The choice is confirmed with the button labelled 确定.
     */
    private static void pickDay(MyScoresActivity history, LocalDate day) {
        click(history, R.id.iv_pull_down);
        List<NumberPicker> wheels = new ArrayList<>();
        collect(AppDriver.latestDialog().getWindow().getDecorView(), wheels);
        wheels.get(0).setValue(day.getYear());
        wheels.get(1).setValue(day.getMonthValue());
        wheels.get(2).setValue(day.getDayOfMonth());
        AppDriver.clickDialogButton("确定");
    }

    @Test
    public void microWebsiteShowsTheSchoolsPageAndIsShared() throws IOException {
        MainActivity main = AppDriver.signInToHome("13800000001", "123456");
        Activity site = AppDriver.openModule(main, "微官网");
        WebView page = site.findViewById(R.id.official_webwiew);
        // The page loads asynchronously, so the test waits for a URL before fetching it.
        assertTrue(AppDriver.waitUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 5_000));
        assertTrue(get(shadowOf(page).getLastLoadedUrl()).contains("秋季招生进行中"));
        click(site, R.id.title_bar_right);
        // The share menu is taken as the latest PopupWindow the application shadow tracks, so no
        // other popup may open between the click and this line.
        PopupWindow share = shadowOf(AppDriver.app()).getLatestPopupWindow();
        share.getContentView().findViewById(R.id.share_wechat).performClick();
        assertTrue(AppDriver.waitUntil(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 5_000));

        synchronized (server.store()) {
            server.store().list("sitepage").clear(); // a school without a site yet
        }
        // With the site page list emptied, opening the module gives a toast instead of a page.
        AppDriver.openModule(main, "微官网");
        assertTrue(AppDriver.waitUntil(() -> "还没有开始招生".equals(ShadowToast.getTextOfLatestToast()), 5_000));
    }

    /**
     * Signs in as the first test teacher, opens the points store and waits up to 5 s for the first
     * page of ten goods, so callers can read the grid at once. The cast fails if the module opens
     * any other screen.
     */
    private static ScoresStoreActivity store() {
        MainActivity main = AppDriver.signInToHome("13800000001", "123456");
        ScoresStoreActivity store = (ScoresStoreActivity) AppDriver.openModule(main, "积分商城");
        RecyclerView grid = store.findViewById(R.id.scores_recyclerview);
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getItemCount() == 10, 5_000));
        return store;
    }

    /** Scrolls to the end of the grid, which asks for the next page. */
    private static void loadMore(RecyclerView grid) {
        // The grid jumps to the last item and pauses for layout, then receives an idle scroll
        // state directly, the event that ends a real user scroll.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        AppDriver.waitUntil(() -> false, 200);
        grid.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
    }

    /** The texts of one goods cell: name and points. */
    private static List<String> cell(RecyclerView grid, int position) {
        // Each call creates and binds a new holder of view type 0 that is never attached to the
        // grid, so any position can be read, including off-screen ones.
        RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
        grid.getAdapter().bindViewHolder(holder, position);
        return AppDriver.texts(holder.itemView);
    }

    private static void tap(RecyclerView grid, int position) {
        // Unlike cell, a click needs the grid's real holder: scroll, pause for layout, then click.
        // findViewHolderForAdapterPosition gives null for an item that is not laid out, which
        // would end in a NullPointerException.
        grid.scrollToPosition(position);
        AppDriver.waitUntil(() -> false, 200);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static ListView list(MyScoresActivity history, Class<? extends Fragment> type) {
        // Fragments are searched by class, because the pager creates them itself; one without a
        // view yet is skipped.
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return f.getView().findViewById(R.id.lv_school_news);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The texts of each record row (task, date, change) below the list's header. */
    private static List<List<String>> rows(ListView list) {
        List<List<String>> out = new ArrayList<>();
        // Rows run from after the headers to before the footers. With 1 header, 3 records and 1
        // footer, the count is 5 and i runs from 1 to 3.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // Each row view is built fresh with no convertView, so it reflects the adapter's
            // current data.
            out.add(AppDriver.texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /**
     * A depth-first walk that collects NumberPickers in child order; the children of a
     * NumberPicker are not searched.
     */
    private static void collect(View view, List<NumberPicker> out) {
        if (view instanceof NumberPicker) {
            out.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String get(String url) throws IOException {
        // Reads the whole body at the URL as UTF-8, so the test server must still be running;
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
