/*
 * Drives the medicine module: a calendar of days, two tabs of kids (to give and given), a kid's
 * detail with foldable request sections and photos, and the button that marks requests given. Each
 * test opens the module through open, which waits until today's count is shown, then finds the
 * visible page of a tab and reads its kid grid as text. Marking given is checked on screen and in
 * the server's stored "drug" list, and the tests depend on days counted back from LocalDate.now().
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static com.zalveno.ztteacher.AppDriver.tapItem;
import static com.zalveno.ztteacher.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;

import com.zalveno.ztteacher.activity.GetMedicineActivity;
import com.zalveno.ztteacher.activity.ImageDetailGalleryActivity;
import com.zalveno.ztteacher.fragment.MedicineListFragment;
import com.zalveno.ztteacher.fragment.NoMedicineFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Medicine requests from parents: the class's days and kids, a kid's requests with photos, marking them given. */
@RunWith(RobolectricTestRunner.class)
public class MedicineTest extends AppTest {
    // today: 王子涵 two requests to give, 刘欣怡 one given; yesterday: 陈浩宇 one never given; two days ago: 李一诺 one given
    private static final String PHONE = "13800000001", PASSWORD = "123456";

    @Test
    public void theDaysRequestsShowInTwoTabsAndTheCalendarSteps() {
        FragmentActivity medicine = open();
        // The tab headers count the kids of today in each state; the to-give tab is shown first.
        assertTrue(AppDriver.texts(medicine).containsAll(List.of("全部班级的服药管理", "需服药(1)", "已服药(1)")));
        assertEquals(List.of("王子涵"), kids(medicine, NoMedicineFragment.class));
        // Each tab tap adds a page, so grid looks for the shown page of the wanted type.
        click(medicine, R.id.tv_yes_medicine);
        assertEquals(List.of("刘欣怡"), kids(medicine, MedicineListFragment.class));

        View screen = medicine.getWindow().getDecorView();
        LocalDate twoDaysAgo = LocalDate.now().minusDays(2);
        AppDriver.tapDay(screen, R.id.medicine_gridview, twoDaysAgo);
        // Two days back has one kid, already given, so only the given count is 1.
        assertTrue(waitUntil(() -> AppDriver.texts(medicine).containsAll(List.of("当天服药人数：1人", "需服药(0)", "已服药(1)")), 5_000));
        assertTrue(AppDriver.texts(medicine).contains(String.format("%d年%02d月%02d日",
                twoDaysAgo.getYear(), twoDaysAgo.getMonthValue(), twoDaysAgo.getDayOfMonth())));
        click(medicine, R.id.tv_yes_medicine);
        assertEquals(List.of("李一诺"), kids(medicine, MedicineListFragment.class));

        // On a day without requests the tab bar is hidden and the count is zero.
        AppDriver.tapDay(screen, R.id.medicine_gridview, LocalDate.now().minusDays(3)); // a day without requests
        assertEquals(View.GONE, medicine.findViewById(R.id.ll_tv_medicine).getVisibility());
        assertTrue(AppDriver.texts(medicine).contains("当天服药人数：0人"));

        // At most three presses, stopping once the toast shows; the edge is the month two days
        // back.
        for (int i = 0; i < 3 && !"无更早数据".equals(ShadowToast.getTextOfLatestToast()); i++) {
            click(medicine, R.id.btn_prev_month);
        }
        assertEquals("无更早数据", ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.texts(medicine).contains(String.format("%d年%02d月\t", twoDaysAgo.getYear(), twoDaysAgo.getMonthValue())));
        // Going forward stops at this month with its own toast.
        for (int i = 0; i < 3 && !"还未到达下个月".equals(ShadowToast.getTextOfLatestToast()); i++) {
            click(medicine, R.id.btn_next_month);
        }
        assertEquals("还未到达下个月", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aKidsRequestsShowDecodedWithTheirPhotos() {
        FragmentActivity medicine = open();
        Activity detail = openKid(medicine, NoMedicineFragment.class, 0);
        assertTrue(AppDriver.texts(detail).containsAll(List.of("王子涵的服药详情", "小儿感冒颗粒", "维生素D滴剂")));
        // The kid has two requests, so the third section stays hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.ll_medicine_Three).getVisibility());

        // Both sections start folded; a tap opens each so its fields become visible texts.
        click(detail, R.id.ll_medicine_one);
        click(detail, R.id.ll_medicine_two);
        assertTrue(AppDriver.texts(detail).containsAll(List.of("1袋", "午饭后", "12:30", "口服", "感冒流鼻涕",
                "饭后用温水冲服，谢谢老师！", "1粒 (400IU)", "午睡后", "未设置", "补充维生素", "100%按说明书服用")));
        AdapterView<?> photos = (AdapterView<?>) detail.findViewById(R.id.gv_medicine_photo_two);
        assertEquals(2, photos.getAdapter().getCount());
        // The photo is clicked through its image view, as the cell itself is not what opens the
        // gallery.
        photos.getAdapter().getView(1, null, photos).findViewById(R.id.home_kid_iv).performClick();
        Activity gallery = AppDriver.next(5_000);
        assertTrue(gallery instanceof ImageDetailGalleryActivity);
        // The gallery gets every photo of that request as a full URL on the server base, and the
        // index of the tapped one.
        assertEquals(List.of(server.baseUrl() + "img/drug-9102a.png", server.baseUrl() + "img/drug-9102b.png"),
                gallery.getIntent().getStringArrayListExtra("datas"));
        assertEquals(1, gallery.getIntent().getIntExtra("index", -1));

        // A second tap on the header folds the section again.
        click(detail, R.id.ll_medicine_one); // folded again
        assertEquals(View.GONE, detail.findViewById(R.id.rl_medicine_one).getVisibility());
    }

    @Test
    public void todaysRequestsAreMarkedGivenOnlyFromTheToGiveTabOfToday() throws Exception {
        FragmentActivity medicine = open();
        Activity detail = openKid(medicine, NoMedicineFragment.class, 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.send_medecine).getVisibility());
        // Sending marks all the kid's today requests given, shows a toast and closes the detail.
        click(detail, R.id.send_medecine);
        shows("服药成功！");
        assertTrue(detail.isFinishing());
        for (JSONObject d : stored("drug")) {
            // Only these ids may be given after the send; every other stored request must still be
            // "0".
            boolean given = List.of("9101", "9102", "9103", "9104").contains(d.getString("drugID"));
            assertEquals(d.getString("drugID"), given ? "1" : "0", d.getString("isdrug"));
        }
        // The to-give tab is now empty and the given tab counts both of today's kids.
        assertTrue(waitUntil(() -> AppDriver.texts(medicine).containsAll(List.of("需服药(0)", "已服药(2)")), 5_000));
        click(medicine, R.id.tv_yes_medicine);
        assertEquals(List.of("王子涵", "刘欣怡"), kids(medicine, MedicineListFragment.class));

        // Position 1 in the given tab is the kid given earlier; a given request shows no send bar.
        Activity given = openKid(medicine, MedicineListFragment.class, 1);
        assertTrue(AppDriver.texts(given).contains("止咳糖浆"));
        assertEquals(View.GONE, given.findViewById(R.id.rl_medicine_send).getVisibility());
        given.finish();

        AppDriver.tapDay(medicine.getWindow().getDecorView(), R.id.medicine_gridview, LocalDate.now().minusDays(1));
        assertTrue(waitUntil(() -> AppDriver.texts(medicine).contains("需服药(1)"), 5_000));
        Activity yesterday = openKid(medicine, NoMedicineFragment.class, 0);
        assertTrue(AppDriver.texts(yesterday).containsAll(List.of("陈浩宇的服药详情", "蒙脱石散")));
        // Yesterday's request was never given, yet the send button is hidden because the day is
        // not today.
        assertEquals(View.GONE, yesterday.findViewById(R.id.send_medecine).getVisibility());
    }

    // ---- helpers ----

    /** 服药管理, once the day's requests are in. */
    private static FragmentActivity open() {
        FragmentActivity medicine = (FragmentActivity) AppDriver.openModule(PHONE, PASSWORD, "服药管理");
        // Today has two kids with requests; waiting for this text means the first load is in.
        assertTrue(waitUntil(() -> AppDriver.texts(medicine).contains("当天服药人数：2人"), 5_000));
        return medicine;
    }

    /** Taps a kid of the shown tab and returns the kid's requests. */
    private static Activity openKid(FragmentActivity medicine, Class<? extends Fragment> tab, int position) {
        tapItem(grid(medicine, tab), position);
        Activity detail = AppDriver.next(5_000);
        assertTrue(detail instanceof GetMedicineActivity);
        return detail;
    }

    /** The kid grid of the tab shown last (each tab switch adds a new page and hides the others). */
    private static AdapterView<?> grid(FragmentActivity medicine, Class<? extends Fragment> tab) {
        // Pages hidden by a tab switch stay in the manager, so only a shown page of the type with
        // a view counts, the last found winning.
        Fragment shown = null;
        for (Fragment f : medicine.getSupportFragmentManager().getFragments()) {
            shown = tab.isInstance(f) && !f.isHidden() && f.getView() != null ? f : shown;
        }
        assertTrue(tab.getSimpleName(), shown != null);
        return (AdapterView<?>) shown.getView().findViewById(R.id.gv_everday_medicine);
    }

    private static List<String> kids(FragmentActivity medicine, Class<? extends Fragment> tab) {
        AdapterView<?> grid = grid(medicine, tab);
        List<String> out = new ArrayList<>();
        // The adapter can still be null on a page that has not loaded, which gives an empty list.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            out.addAll(AppDriver.texts(grid.getAdapter().getView(i, null, grid)));
        }
        return out;
    }

    private static void shows(String toast) {
        assertTrue(toast, waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    private List<JSONObject> stored(String list) {
        // The list is copied under the store's lock, so the test reads a snapshot while the server
        // side may still write it.
        synchronized (server.store()) {
            return new ArrayList<>(server.store().list(list));
        }
    }
}
