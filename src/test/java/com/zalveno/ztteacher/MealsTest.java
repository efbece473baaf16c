package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static com.zalveno.ztteacher.AppDriver.tapItem;
import static com.zalveno.ztteacher.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.zalveno.ztteacher.activity.EatingManageActivity;
import com.zalveno.ztteacher.activity.TakeEatingActivity;
import com.zalveno.ztteacher.fragment.EatingDayFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Meals: a class's meals, who eats them today, the eating records of a day and a month, a kid's month, the school's reports. */
@RunWith(RobolectricTestRunner.class)
public class MealsTest extends AppTest {
    // two classes (大一班: 王子涵 李一诺 陈浩宇, 中二班: 刘欣怡 杨梓萱); halal: 李一诺 刘欣怡; meal fees unpaid: 陈浩宇
    private static final String PHONE = "13800000001", PASSWORD = "123456";

    @Test
    public void theClassesMealsAreListedAndTheClassSwitched() {
        Activity meals = AppDriver.openModule(PHONE, PASSWORD, "餐点管理");
        AdapterView<?> grid = (AdapterView<?>) meals.findViewById(R.id.mealset_gridview);
        loaded(grid, 4);
        assertTrue(AppDriver.texts(meals).contains("大一班的餐点管理"));
        assertEquals(List.of("早餐", "早点", "午餐", "午点"), names(grid));

        click(meals, R.id.title_bar_pull_down);
        AdapterView<?> classes = (AdapterView<?>) popup().getContentView().findViewById(R.id.pull_down_listview);
        tapItem(classes, 1);
        assertTrue(waitUntil(() -> grid.getAdapter().getCount() == 3, 5_000));
        assertEquals(List.of("早餐", "午餐", "午点"), names(grid));
        assertTrue(AppDriver.texts(meals).contains("中二班的餐点管理"));

        tapItem(grid, 1);
        Activity eating = AppDriver.next(5_000);
        assertTrue(AppDriver.texts(eating).contains("午餐就餐名单"));
        AdapterView<?> eaters = (AdapterView<?>) eating.findViewById(R.id.is_eating_gridview);
        loaded(eaters, 2);
        assertEquals(List.of("刘欣怡"), row(eaters, 0));
    }

    @Test
    public void whoEatsTodayIsSentAndShownAgain() throws Exception {
        Activity eating = takeEating();
        AdapterView<?> eaters = (AdapterView<?>) eating.findViewById(R.id.is_eating_gridview);
        AdapterView<?> others = (AdapterView<?>) eating.findViewById(R.id.not_eating_gridview);
        loaded(eaters, 3);
        assertTrue(AppDriver.texts(eating).containsAll(List.of("在园就餐宝宝名单(3人)", "不在园就餐宝宝名单(0人)", "最后发送时间：")));
        tapItem(eaters, 2); // 陈浩宇 stays home, and 李一诺 too, then eats after all
        tapItem(eaters, 1);
        tapItem(others, 1);
        assertTrue(AppDriver.texts(eating).containsAll(List.of("在园就餐宝宝名单(2人)", "不在园就餐宝宝名单(1人)")));
        assertEquals(List.of("陈浩宇"), row(others, 0));

        click(eating, R.id.btn_send_eating);
        shows("午餐就餐名单发布成功");
        JSONObject sent = stored("mealrecord").get(stored("mealrecord").size() - 1);
        assertEquals(today(), sent.getString("date"));
        assertEquals("[\"3001\",\"3002\"]|[\"3003\"]|李晓梅", sent.get("yes") + "|" + sent.get("no") + "|" + sent.get("submitname"));
        assertTrue(waitUntil(() -> AppDriver.texts(eating).contains("最后发送时间：" + sent.optString("submittime")), 5_000));

        click(eating, R.id.title_bar_right); // the records, from the title bar as from 就餐记录
        FragmentActivity records = (FragmentActivity) AppDriver.next(5_000);
        assertTrue(records instanceof EatingManageActivity);
        View day = page(records, EatingDayFragment.class);
        assertTrue(waitUntil(() -> AppDriver.texts(day).contains("今日就餐名单(共2人  清真餐:1人 非清真餐:1人)"), 5_000));
    }

    // ---- helpers ----

    /** 餐点管理, then 午餐 of 大一班. */
    private static Activity takeEating() {
        Activity meals = AppDriver.openModule(PHONE, PASSWORD, "餐点管理");
        AdapterView<?> grid = (AdapterView<?>) meals.findViewById(R.id.mealset_gridview);
        loaded(grid, 4);
        tapItem(grid, 2);
        Activity eating = AppDriver.next(5_000);
        assertTrue(eating instanceof TakeEatingActivity);
        return eating;
    }

    private static PopupWindow popup() {
        return shadowOf(AppDriver.app()).getLatestPopupWindow();
    }

    private static void loaded(AdapterView<?> list, int count) {
        assertTrue("list of " + count, waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 10_000));
    }

    private static void shows(String toast) {
        assertTrue(toast, waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    private static List<String> row(AdapterView<?> list, int position) {
        return AppDriver.texts(list.getAdapter().getView(position, null, list));
    }

    private static List<String> names(AdapterView<?> grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.addAll(row(grid, i));
        }
        return out;
    }

    /** The view of the page of this type, once the screen has it. */
    private static View page(FragmentActivity screen, Class<? extends Fragment> type) {
        Fragment[] found = new Fragment[1];
        assertTrue(type.getSimpleName(), waitUntil(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                found[0] = type.isInstance(f) && f.getView() != null ? f : found[0];
            }
            return found[0] != null;
        }, 5_000));
        return found[0].getView();
    }

    private List<JSONObject> stored(String list) {
        synchronized (server.store()) {
            return new ArrayList<>(server.store().list(list));
        }
    }

    private static String today() {
        return java.time.LocalDate.now().toString();
    }
}
