/*
 * Exercises the tuition assistant (学费助手) as the signed-in teacher: the two tabs of open bills, the
 * class switch, confirming a bill on its detail screen, and the record screens of closed bills.
 * openTuition signs in, opens the module and waits until either tab has rows. After that, refunds
 * and payments fetch each tab's list through its fragment, and rows flattens each item to one
 * string of its texts. Server effects are checked against the store's chargeplan entries, its
 * uploaded files and its call log, read under the store's lock.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zalveno.ztteacher.activity.TuitionAssistantActivity;
import com.zalveno.ztteacher.activity.TuitionAssistantDetailActivity;
import com.zalveno.ztteacher.activity.TuitionAssistantNotesActivity;
import com.zalveno.ztteacher.fragment.TuitionPaymentFragment;
import com.zalveno.ztteacher.fragment.TuitionRefundFragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tuition assistant (学费助手): open refunds and charges, confirming them, the records. */
@RunWith(RobolectricTestRunner.class)
public class TuitionTest extends AppTest {

    /** Job a: both tabs list the open bills of all the teacher's classes; the class switch reloads both. */
    @Test
    public void aListsTheOpenBillsOfTheChosenClass() {
        Activity tuition = openTuition();
        assertEquals("全部班级的学费助手", AppDriver.texts(tuition).get(0));
        // rows joins each item's texts with spaces, so a name-and-bill text, an amount and a
        // status become one string such as "…账单 400元 待退费".
        assertEquals(Arrays.asList("李一诺账单 400元 待退费", "杨梓萱账单 200元 待退费"), rows(refunds()));
        assertEquals(Arrays.asList("王子涵账单 2600元 待交费", "李一诺账单 2600元 待交费", "陈浩宇账单 300元 待补费",
                "刘欣怡账单 2600元 待交费"), rows(payments()));

        click(tuition, R.id.title_bar_pull_down);
        ((ListView) AppDriver.popup().getContentView().findViewById(R.id.pull_down_listview)).performItemClick(null, 2, 2);
        assertTrue(AppDriver.waitUntil(() -> rows(payments()).size() == 1 && rows(refunds()).size() == 1, 5_000));
        assertEquals(Arrays.asList("刘欣怡账单 2600元 待交费"), rows(payments()));
        assertEquals(Arrays.asList("杨梓萱账单 200元 待退费"), rows(refunds()));
    }

    @Test
    public void aNoOpenRefundsSaysSo() {
        synchronized (server.store()) {
            // The store is changed under its lock. Removing every bill whose chargeType is "2"
            // empties the refund tab, which then shows its empty message.
            server.store().list("chargeplan").removeIf(b -> b.optString("chargeType").equals("2"));
        }
        openTuition();
        View tab = TuitionRefundFragment.getInstance().getView();
        // Payments still load, so openTuition returns; the refund tab's empty text is then polled
        // separately.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(tab).contains("当前没有需要退的学费!"), 5_000));
        assertTrue(rows(refunds()).isEmpty());
    }

    /** Job b: a charge confirmed with its pay type and a receipt photo leaves the open bills. */
    @Test
    public void bConfirmsAChargeWithAReceiptPhoto() throws JSONException {
        // Granting camera and storage up front lets the photo flow run without a permission
        // prompt.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity tuition = openTuition();
        Activity bill = openBill(payments(), 0);
        assertTrue(AppDriver.texts(bill).containsAll(Arrays.asList("王子涵账单明细", "待收费", "SF20240901", "保育费", "伙食费",
                "￥ 2600 元", "确认收费")));
        // The fourth pay type option; the assertion on the stored bill below expects Paystate "4"
        // for it.
        click(bill, R.id.ll_tuition_paytype_four);
        GridView photos = (GridView) bill.findViewById(R.id.noScrollgridview);
        // Tapping grid position 0 opens the choice dialog for adding a photo.
        photos.performItemClick(null, 0, 0);
        AppDriver.clickDialogButton("拍照");
        AppDriver.takePicture(bill, 0x55AA77);
        // The grid reaches two items once the taken photo has been added to it.
        assertTrue(AppDriver.waitUntil(() -> photos.getAdapter().getCount() == 2, 5_000));
        click(bill, R.id.btn_tuition_submit);
        // Confirming uploads the photo and then sends the bill, so the success toast gets a longer
        // ten-second wait.
        assertTrue(AppDriver.waitUntil(() -> "确认成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertTrue(bill.isFinishing());

        // Bill 5601 is the first payment row that was opened above.
        JSONObject stored = bill("5601");
        assertEquals("1", stored.getString("chargeStatus"));
        assertEquals("4", stored.getString("Paystate"));
        String receipt = stored.getJSONArray("Photos").getJSONObject(0).getString("photoUrl");
        // The first stored photo URL must match an uploaded file whose x:module parameter is
        // "charge".
        assertTrue(server.store().files.values().stream().anyMatch(f -> f.url.equals(receipt) && "charge".equals(f.params.get("x:module"))));
        AppDriver.reopen(tuition);
        // Reopening reloads the tab, and the confirmed charge is gone: four open payments become
        // three.
        assertTrue(AppDriver.waitUntil(() -> rows(payments()).size() == 3, 5_000));
    }

    /** A bill is not sent without a pay type and stays open; with one, a refund is confirmed. */
    @Test
    public void bAPayTypeIsNeededToConfirm() throws JSONException {
        openTuition();
        Activity bill = openBill(refunds(), 0);
        assertTrue(AppDriver.texts(bill).containsAll(Arrays.asList("李一诺账单明细", "待退费", "确认退费")));
        click(bill, R.id.btn_tuition_submit);
        assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
        // The condition is never true, so this waits the full second and gives any request that
        // was started time to reach the server before the store is checked.
        AppDriver.waitUntil(() -> false, 1_000);
        assertFalse(server.store().calls.contains("confirm_planpay"));
        // The refund bill keeps chargeStatus "2" until a pay type is chosen.
        assertEquals("2", bill("5605").getString("chargeStatus"));

        click(bill, R.id.ll_tuition_paytype_one);
        click(bill, R.id.btn_tuition_submit);
        assertTrue(AppDriver.waitUntil(() -> "确认成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertEquals("1", bill("5605").getString("Paystate"));
        // Pay type one is stored as Paystate "1", and the bill's chargeStatus moves from "2" to
        // "1".
        assertEquals("1", bill("5605").getString("chargeStatus"));
    }

    /** Job c: the payment and refund records, and a closed bill with how and when it was paid. */
    @Test
    public void cBrowsesTheRecordsAndOpensAClosedBill() {
        openTuition();
        Activity paid = openRecords(payments());
        assertEquals("全部班级的收费记录", AppDriver.texts(paid).get(0));
        ListView list = (ListView) paid.findViewById(R.id.lv_school_news);
        // The records load from the server, so the whole list is polled until it is exactly one
        // paid bill.
        assertTrue(AppDriver.waitUntil(() -> rows(list).equals(Arrays.asList("王子涵账单 2500元 已收费")), 5_000));
        Activity bill = openBill(list, 0);
        assertTrue(AppDriver.texts(bill).containsAll(Arrays.asList("已收费", "(收费生效时间：2024-03-01至2024-07-31)",
                "支付时间:  2024-03-01 09:30:00", "支付方式:  微信")));
        assertEquals(1, ((GridView) bill.findViewById(R.id.gv_photos)).getAdapter().getCount());
        // A closed bill shows one photo, and its submit button is not shown.
        assertTrue(!bill.findViewById(R.id.btn_tuition_submit).isShown());

        // The refund tab's fragment view is still reachable after the payment records screen
        // opens, so its records row can be tapped directly.
        Activity refunded = openRecords(refunds());
        ListView refundList = (ListView) refunded.findViewById(R.id.lv_school_news);
        assertTrue(AppDriver.waitUntil(() -> rows(refundList).equals(Arrays.asList("陈浩宇账单 200元 已退费")), 5_000));
        assertTrue(AppDriver.texts(openBill(refundList, 0)).containsAll(Arrays.asList("已退费", "(退费时间：2024-07-05 15:00:00)",
                "退费单据")));
    }

    @Test
    public void cAClassWithoutRecordsSaysSo() {
        openTuition();
        Activity paid = openRecords(payments());
        click(paid, R.id.title_bar_pull_down);
        ((ListView) AppDriver.popup().getContentView().findViewById(R.id.pull_down_listview)).performItemClick(null, 2, 2);
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(paid).contains("当前暂无交费记录"), 5_000));
        assertEquals("中二班的收费记录", AppDriver.texts(paid).get(0));
    }

    private static Activity openTuition() {
        Activity tuition = AppDriver.openModule(AppDriver.signInToHome("13800000001", "123456"), "学费助手");
        assertTrue(tuition instanceof TuitionAssistantActivity);
        // Either tab having rows is enough, so a test that empties one tab still gets past this
        // wait.
        assertTrue(AppDriver.waitUntil(() -> !rows(payments()).isEmpty() || !rows(refunds()).isEmpty(), 5_000));
        return tuition;
    }

    private static ListView refunds() {
        return tab(TuitionRefundFragment.getInstance());
    }

    private static ListView payments() {
        return tab(TuitionPaymentFragment.getInstance());
    }

    private static ListView tab(Fragment tab) {
        // Both fragments use the same list id, so each list is taken from its own fragment's view.
        return (ListView) tab.getView().findViewById(R.id.lv_jiaofei);
    }

    /** The rows of a list, each as its texts joined by spaces. */
    private static List<String> rows(ListView list) {
        // The cast needs a list wrapped by HeaderViewListAdapter, which a list with header views
        // has. The wrapped adapter excludes header rows, and each item is built fresh by getView
        // with no reused view.
        ListAdapter items = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            out.add(String.join(" ", AppDriver.texts(items.getView(i, null, list))));
        }
        return out;
    }

    private static Activity openBill(ListView list, int row) {
        // tapItem counts header rows in its positions, so the header count is added to turn a data
        // row index into a list position.
        AppDriver.tapItem(list, list.getHeaderViewsCount() + row);
        Activity bill = AppDriver.next(5_000);
        assertTrue(bill instanceof TuitionAssistantDetailActivity);
        return bill;
    }

    /** Taps the tab's "查看…记录" row above its list. */
    private static Activity openRecords(ListView tab) {
        ((View) tab.getParent()).findViewById(R.id.ll_look_tuiton_notes).performClick();
        Activity records = AppDriver.next(5_000);
        assertTrue(records instanceof TuitionAssistantNotesActivity);
        return records;
    }

    private JSONObject bill(String id) {
        synchronized (server.store()) {
            // get() throws NoSuchElementException when no stored bill has that ID.
            return server.store().list("chargeplan").stream().filter(b -> id.equals(b.optString("ID"))).findFirst().get();
        }
    }
}
