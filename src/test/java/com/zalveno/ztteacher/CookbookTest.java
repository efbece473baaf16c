/*
 * Robolectric tests that drive the weekly cookbook screens through AppDriver and check both what
 * the screens show and what lands in the server's store. openBook logs in, waits for the first
 * get_cookbook fetch and records thisMonday from the stored text week; week() then finds stored
 * weeks by type and by offset from that Monday. loaded(n) counts get_cookbook calls made so far in
 * the test, so each test passes it a rising n, one step per fetch it expects. Every read or edit
 * of the store here holds the store's monitor. The list helpers draw rows through the adapter
 * rather than reading laid-out children.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.EverdayRecipeActivity;
import com.zalveno.ztteacher.fragment.recipefragment.EverydayRecipeFragment;
import com.zalveno.ztteacher.fragment.recipefragment.ui.ChooseRecipeActivity;
import com.zalveno.ztteacher.fragment.recipefragment.ui.UpdateRecipeActivity;
import com.zalveno.ztteacher.server.Store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** The weekly cookbook (每周食谱): viewing, editing and publishing it, its photo version, and the dish library. */
@RunWith(RobolectricTestRunner.class)
public class CookbookTest extends AppTest {
    /** The Monday of the week the cookbook opens on (the seeded text week). */
    private LocalDate thisMonday;

    @Test
    public void weekCookbookOpensOnTodayAndShowsEachDaysMeals() throws JSONException {
        EverdayRecipeActivity book = openBook("13800000001", "123456");
        // ViewPager pages run Monday to Sunday while getDayOfWeek().getValue() runs 1 to 7, so
        // subtracting one gives the page index; on a Wednesday the value is 3 and page 2 should
        // show.
        assertEquals(LocalDate.now().getDayOfWeek().getValue() - 1, pager(book).getCurrentItem());
        // The week header joins the first and seventh stored dates of this week's text cookbook
        // with 至.
        JSONArray days = week(1, 0).getJSONArray("data");
        assertEquals(days.getJSONObject(0).getString("date") + "至" + days.getJSONObject(6).getString("date"),
                text(book, R.id.tv_week));

        click(book, R.id.ll_monday);
        assertTrue(page(book).containsAll(List.of("早餐", "07:30-08:10", "小米粥", "煮鸡蛋", "午餐", "番茄炒蛋")));
        // Sunday has no meals stored, so its page holds the placeholder text and nothing else.
        click(book, R.id.ll_sunday);
        assertEquals(List.of("当天未设置食谱"), page(book));
    }

    @Test
    public void pagingBackReachesLastWeeksPhotoCookbookAndNoFurtherAndForwardAWeekWithoutOne() throws JSONException {
        EverdayRecipeActivity book = openBook("13800000001", "123456");
        // Read from the store before paging: the photo week (type 2) starting seven days before
        // thisMonday.
        String lastMonday = week(2, -1).getJSONArray("data").getJSONObject(0).getString("date");
        click(book, R.id.btn_prev_week);
        // Opening the book was fetch 1, so stepping back one week must produce fetch 2.
        loaded(2);
        assertEquals(lastMonday + "至" + LocalDate.parse(lastMonday).plusDays(6), text(book, R.id.tv_week));
        // A photo week hides the day strip, and its page carries an iv_recipe_photo view instead
        // of meal rows.
        assertEquals(View.GONE, book.findViewById(R.id.ll_date).getVisibility());
        assertTrue(currentPage(book).findViewById(R.id.iv_recipe_photo) != null);

        click(book, R.id.btn_prev_week);
        // Last week is the earliest stored, so a further step back is refused with a toast.
        assertEquals("无更早数据", ShadowToast.getTextOfLatestToast());
        click(book, R.id.btn_next_week);
        // Forward from last week reaches this week (fetch 3), and forward again reaches next week
        // (fetch 4).
        loaded(3);
        click(book, R.id.btn_next_week);
        loaded(4);
        // lastMonday plus 14 days is next week's Monday; LocalDate.toString gives yyyy-MM-dd,
        // which is ten characters, so substring(0, 10) cuts the start date off the header.
        assertEquals(LocalDate.parse(lastMonday).plusDays(14).toString(), text(book, R.id.tv_week).substring(0, 10));
        assertEquals(List.of("本周未设置食谱"), page(book));
        // One fetch on opening, one back and two forward make 4, which proves the refused step
        // back issued no get_cookbook call.
        assertEquals(4, calls("get_cookbook"));
    }

    @Test
    public void aTeacherWithoutTheAddRoleOnlyReadsTheCookbook() {
        EverdayRecipeActivity book = openBook("13800000002", "abc12345");
        // This account reaches the cookbook but the edit entry in the title bar stays hidden,
        // while the page still shows stored meals.
        assertEquals(View.GONE, book.findViewById(R.id.title_bar_right).getVisibility());
        assertTrue(page(book).size() > 0);
    }

    @Test
    public void editingReplacesRemovesAndAddsDishesAndPublishesTheWeek() throws JSONException {
        EverdayRecipeActivity book = openBook("13800000001", "123456");
        click(book, R.id.title_bar_right);
        UpdateRecipeActivity editor = (UpdateRecipeActivity) AppDriver.next(5_000);
        click(editor, R.id.ll_monday);
        View monday = fragment(editor, EverydayRecipeFragment.class).getView();

        // Tapping a dish's name, not its delete button, opens a list of dishes; choosing 南瓜饼 there
        // replaces 小米粥 in breakfast, as the texts checked below show.
        dish(monday, "早餐", "小米粥").findViewById(R.id.recipe_list_item_name).performClick();
        tapRow((ListView) AppDriver.next(5_000).findViewById(R.id.lv_class_list), "南瓜饼");
        dish(monday, "午餐", "番茄炒蛋").findViewById(R.id.recipe_delete).performClick();
        // Lunch's add button opens the chooser, whose title names the meal it adds to.
        meal(monday, "午餐").findViewById(R.id.bt_recipe_add).performClick();
        ChooseRecipeActivity chooser = (ChooseRecipeActivity) AppDriver.next(5_000);
        assertEquals("选择午餐菜品", text(chooser, R.id.title_bar_title));
        tapRow((ListView) chooser.findViewById(R.id.lv_dishes_list), "红烧鸡翅");
        tapRow((ListView) chooser.findViewById(R.id.lv_dishes_list), "香蕉");
        click(chooser, R.id.shopping_cart_layout);
        List<String> cart = AppDriver.dialogTexts();
        // The cart dialog lists what was picked in this chooser, and none of the dishes the meal
        // already holds.
        assertTrue(cart.containsAll(List.of("红烧鸡翅", "香蕉")) && !cart.contains("小米粥"));
        AppDriver.latestDialog().dismiss();
        click(chooser, R.id.tv_add_dishes);
        // Nothing delivers the chooser's result on its own, so it is handed to the editor here.
        returnResult(chooser, editor);
        // The condition is never true, so this is a fixed 300 ms pause while the editor redraws.
        AppDriver.waitUntil(() -> false, 300);
        // Each meal row shows its name, its 添加 button, then its dishes: breakfast has 南瓜饼 in place
        // of 小米粥, and lunch keeps 米饭, loses 番茄炒蛋 and gains the two picks.
        assertEquals(List.of("早餐", "添加", "南瓜饼", "煮鸡蛋", "午餐", "添加", "米饭", "红烧鸡翅", "香蕉"),
                AppDriver.texts(monday));

        click(editor, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "编辑食谱成功！".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        // The whole week is stored as seven days of three meals each. Monday holds the edits, its
        // third meal 香蕉 is untouched, Tuesday is as seeded and Sunday has three empty meals.
        JSONArray days = week(1, 0).getJSONArray("data");
        assertEquals("[[南瓜饼, 煮鸡蛋], [米饭, 红烧鸡翅, 香蕉], [香蕉]]", dishes(days.getJSONObject(0)));
        assertEquals("[[小米粥], [米饭, 红烧鸡翅], [南瓜饼]]", dishes(days.getJSONObject(1)));
        assertEquals("[[], [], []]", dishes(days.getJSONObject(6)));
        // Publishing closes the editor, and the book fetches again, which is fetch 2.
        assertTrue(editor.isFinishing());
        loaded(2);
        click(book, R.id.ll_monday);
        assertTrue(page(book).containsAll(List.of("南瓜饼", "红烧鸡翅", "香蕉")));
    }

    @Test
    public void withAnEmptyDishLibraryAMealGetsNoDishes() {
        EverdayRecipeActivity book = openBook("13800000001", "123456");
        // The library is emptied under the store's monitor before the editor asks for any dishes.
        synchronized (server.store()) {
            server.store().list("dishes").clear();
        }
        // Next week has no stored cookbook, so the editor opens with three empty meals for Monday.
        click(book, R.id.btn_next_week);
        loaded(2);
        click(book, R.id.title_bar_right);
        UpdateRecipeActivity editor = (UpdateRecipeActivity) AppDriver.next(5_000);
        click(editor, R.id.ll_monday);
        View monday = fragment(editor, EverydayRecipeFragment.class).getView();
        assertEquals(List.of("早餐", "添加", "午餐", "添加", "午加餐", "添加"), AppDriver.texts(monday));
        meal(monday, "午餐").findViewById(R.id.bt_recipe_add).performClick();
        assertEquals("请先在后台网站添加食品库", ShadowToast.getTextOfLatestToast());
        // With no dishes in the library the add button shows a toast, and no chooser is started
        // within 500 ms.
        assertEquals(null, AppDriver.next(500));
    }

    @Test
    public void aPhotoFromTheCameraIsCroppedUploadedAndPublishedAsNextWeeksCookbook() throws Exception {
        // Camera and storage permissions are granted up front, so taking and cropping the picture
        // is not held back by a permission request.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        EverdayRecipeActivity book = openBook("13800000001", "123456");
        click(book, R.id.btn_next_week);
        loaded(2);
        click(book, R.id.title_bar_right);
        UpdateRecipeActivity editor = (UpdateRecipeActivity) AppDriver.next(5_000);
        click(editor, R.id.ll_transform_recipe);
        // After the switch the editor is in photo mode, and its label now offers the way back to
        // text.
        assertEquals("切换到文字版", text(editor, R.id.tv_transform_recipe));
        // Sending in photo mode before any picture exists is refused.
        click(editor, R.id.title_bar_right_send);
        assertEquals("请先拍照或者选择照片", ShadowToast.getTextOfLatestToast());

        click(editor, R.id.iv_recipe_cover);
        AppDriver.clickDialogButton("拍照");
        AppDriver.takePicture(editor, 0xcc8833);
        crop(editor);
        click(editor, R.id.title_bar_right_send);
        // The longer 10 s wait covers both the picture upload and the publish call.
        assertTrue(AppDriver.waitUntil(() -> "编辑食谱成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // The published photo week is type 2 starting one week after thisMonday, and its first
        // day's first mdata entry carries the picture.
        JSONObject picture = week(2, 1).getJSONArray("data").getJSONObject(0).getJSONArray("mdata").getJSONObject(0);
        Store.StoredFile file = AppDriver.uploaded(picture.getString("attachmentUrl"));
        assertEquals("cookbook", file.params.get("x:module"));
        // The stored week links to the uploaded file by its fileId, and that upload was tagged
        // with module cookbook.
        assertEquals(String.valueOf(file.fileId), picture.getString("attachmentID"));
        // Closing the editor makes the book fetch again (fetch 3); it shows next week as a photo
        // week.
        loaded(3);
        assertEquals(View.GONE, book.findViewById(R.id.ll_date).getVisibility());
        assertTrue(currentPage(book).findViewById(R.id.iv_recipe_photo) != null);
    }

    @Test
    public void aPhotoCookbookIsCopiedToNextWeekAndDeletedAfterAPictureFromTheAlbum() throws Exception {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        EverdayRecipeActivity book = openBook("13800000001", "123456");
        // Kept before copying, so the copy below can be compared against last week's picture URL.
        String url = week(2, -1).getJSONArray("data").getJSONObject(0).getJSONArray("mdata").getJSONObject(0)
                .getString("attachmentUrl");
        click(book, R.id.btn_prev_week);
        loaded(2);
        click(book, R.id.title_bar_right);
        UpdateRecipeActivity editor = (UpdateRecipeActivity) AppDriver.next(5_000);
        // An editor opened on a photo week starts with the cover area shown.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ll_recipe_cover).getVisibility());
        click(editor, R.id.ll_copy_recipe);
        AppDriver.clickDialogButton("确定");
        assertTrue(AppDriver.waitUntil(() -> "复制食谱成功！".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        // Copying targets the week after the one shown, so last week's photo lands in the week
        // starting thisMonday and keeps the same picture URL.
        assertEquals(url, week(2, 0).getJSONArray("data").getJSONObject(0).getJSONArray("mdata").getJSONObject(0)
                .getString("attachmentUrl"));

        click(editor, R.id.iv_recipe_cover);
        // At this point the cover dialog offers no 删除 entry.
        assertFalse(AppDriver.dialogTexts().contains("删除"));
        AppDriver.clickDialogButton("从相册中选择");
        album(editor);
        crop(editor);
        // Once a picture has been picked and cropped, the cover dialog also offers 删除.
        click(editor, R.id.iv_recipe_cover);
        AppDriver.clickDialogButton("删除");
        // Deleting the picture cookbook closes the editor, and the book's fetch 3 finds no
        // cookbook for the week it shows.
        assertTrue(AppDriver.waitUntil(() -> "删除图片菜品成功".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertTrue(editor.isFinishing());
        loaded(3);
        assertEquals(List.of("本周未设置食谱"), page(book));
        // A single stored week remains, and it is the copied photo week at thisMonday. week()
        // takes the same monitor again, which Java allows because the lock is reentrant.
        synchronized (server.store()) {
            assertEquals(1, server.store().list("cookbookWeeks").size());
            assertEquals(2, week(2, 0).getInt("type"));
        }
    }

    @Test
    public void copyingSavesThisWeeksEditsAndPublishesThemAgainForNextWeek() throws JSONException {
        EverdayRecipeActivity book = openBook("13800000001", "123456");
        click(book, R.id.title_bar_right);
        UpdateRecipeActivity editor = (UpdateRecipeActivity) AppDriver.next(5_000);
        click(editor, R.id.ll_transform_recipe);
        click(editor, R.id.ll_copy_recipe);
        // In photo mode with no picture, copying is refused with the same toast as sending.
        assertEquals("请先拍照或者选择照片", ShadowToast.getTextOfLatestToast());
        click(editor, R.id.ll_transform_recipe);
        click(editor, R.id.ll_monday);
        View monday = fragment(editor, EverydayRecipeFragment.class).getView();
        // This deletion is only in the editor; it is not yet saved when the copy is asked for.
        dish(monday, "早餐", "小米粥").findViewById(R.id.recipe_delete).performClick();

        click(editor, R.id.ll_copy_recipe);
        // Copying with unsaved edits first asks whether to save the current week and then copy it.
        assertTrue(AppDriver.dialogTexts().contains("是否保存对当前周的修改，并复制到下周?"));
        AppDriver.clickDialogButton("确定");
        // Confirming makes two send_cookbook calls: one saves this week and one publishes next
        // week.
        assertTrue(AppDriver.waitUntil(() -> calls("send_cookbook") == 2, 5_000));
        JSONArray now = week(1, 0).getJSONArray("data");
        JSONArray next = week(1, 1).getJSONArray("data");
        // Each of the seven copied days is dated exactly seven days after its source day and holds
        // the same dishes per meal.
        for (int i = 0; i < 7; i++) {
            assertEquals(LocalDate.parse(now.getJSONObject(i).getString("date")).plusDays(7).toString(),
                    next.getJSONObject(i).getString("date"));
            assertEquals(dishes(now.getJSONObject(i)), dishes(next.getJSONObject(i)));
        }
        // Monday's breakfast in the copy lacks 小米粥, so the unsaved deletion was saved before the
        // week was copied.
        assertEquals("[[煮鸡蛋], [米饭, 番茄炒蛋], [香蕉]]", dishes(next.getJSONObject(0)));
        click(book, R.id.btn_next_week);
        loaded(3);
        click(book, R.id.ll_monday);
        assertTrue(page(book).containsAll(List.of("煮鸡蛋", "番茄炒蛋")) && !page(book).contains("小米粥"));
    }

    @Test
    public void theDishLibraryIsSearchedAddedToEditedAndDeletedFrom() throws Exception {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EverdayRecipeActivity book = openBook("13800000001", "123456");
        click(book, R.id.title_bar_right);
        UpdateRecipeActivity editor = (UpdateRecipeActivity) AppDriver.next(5_000);
        click(editor, R.id.ll_monday);
        View monday = fragment(editor, EverydayRecipeFragment.class).getView();
        meal(monday, "早餐").findViewById(R.id.bt_recipe_add).performClick();
        ChooseRecipeActivity chooser = (ChooseRecipeActivity) AppDriver.next(5_000);

        // The chooser's title bar button opens the screen for adding a dish to the library.
        click(chooser, R.id.title_bar_right);
        Activity add = AppDriver.next(5_000);
        assertEquals("添加菜品", text(add, R.id.title_bar_title));
        click(add, R.id.bt_save);
        // Saving without a name is refused before anything is uploaded.
        assertEquals("请输入菜品名称", ShadowToast.getTextOfLatestToast());
        click(add, R.id.iv_dishes_cover);
        AppDriver.clickDialogButton("拍照");
        AppDriver.takePicture(add, 0xcc8833);
        crop(add);
        AppDriver.type(add, R.id.edit_dishes_name, "紫薯饼");
        click(add, R.id.bt_save);
        // The wait is longer here because saving uploads the cropped picture before the dish is
        // stored.
        assertTrue(AppDriver.waitUntil(() -> "添加菜品信息成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        JSONObject dish = storedDish("紫薯饼");
        // The new dish's picture was uploaded with module dishes, unlike cookbook pictures, which
        // use cookbook.
        assertEquals("dishes", AppDriver.uploaded(dish.getString("attachmentUrl")).params.get("x:module"));
        ListView dishes = (ListView) chooser.findViewById(R.id.lv_dishes_list);
        // The chooser's list, drawn through its adapter, picks up the new dish without reopening.
        assertTrue(AppDriver.waitUntil(() -> shown(dishes).contains("紫薯饼"), 5_000));

        synchronized (server.store()) { // added on the school's website meanwhile
            // The round trip through toString makes an independent copy, so putting a new ID and
            // name on it leaves the stored 煮鸡蛋 record unchanged.
            server.store().list("dishes").add(new JSONObject(storedDish("煮鸡蛋").toString()).put("ID", "8109").put("meal_name", "鸡蛋羹"));
        }
        click(chooser, R.id.tv_search);
        Activity search = AppDriver.next(5_000);
        AppDriver.type(search, R.id.et_search, "牛排");
        // A query with no match shows the not-found text instead of results.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(search).contains("没有搜索到该菜品"), 5_000));
        ListView found = (ListView) search.findViewById(R.id.lv_choose_recipe);
        AppDriver.type(search, R.id.et_search, "薯");
        assertTrue(AppDriver.waitUntil(() -> found.getVisibility() == View.VISIBLE
                && List.of("紫薯饼").equals(AppDriver.texts(found)), 5_000));
        AppDriver.type(search, R.id.et_search, "鸡");
        // 鸡蛋羹 appears although it was stored after the chooser had drawn its list, so results
        // reflect the store at the time of the search.
        assertTrue(AppDriver.waitUntil(() -> List.of("煮鸡蛋", "红烧鸡翅", "鸡蛋羹").equals(AppDriver.texts(found)), 5_000));
        tapRow(found, "鸡蛋羹");
        click(search, R.id.ll_bottom_yes);
        // The search screen's result is handed back to the chooser by hand, as the chooser's was
        // earlier to the editor.
        returnResult(search, chooser);

        click(chooser, R.id.title_bar_rights);
        // The row comes from the adapter's getView, so its edit button is reached even if the row
        // is not laid out.
        row(dishes, "南瓜饼").findViewById(R.id.bt_edit).performClick();
        Activity edit = AppDriver.next(5_000);
        assertEquals("编辑菜品", text(edit, R.id.title_bar_title));
        AppDriver.type(edit, R.id.edit_dishes_name, "南瓜小饼");
        click(edit, R.id.bt_save);
        assertTrue(AppDriver.waitUntil(() -> "编辑菜品信息成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // No new picture is taken while renaming, so the stored dish keeps picture id 8207.
        assertEquals("8207", storedDish("南瓜小饼").getString("meal_pic_id"));
        assertTrue(AppDriver.waitUntil(() -> shown(dishes).contains("南瓜小饼") && !shown(dishes).contains("南瓜饼"), 5_000));

        row(dishes, "香蕉").findViewById(R.id.bt_delete).performClick();
        // Deletion first asks for confirmation in a dialog that names the dish.
        assertTrue(AppDriver.dialogTexts().contains("确定删除香蕉?"));
        AppDriver.clickDialogButton("确认");
        assertTrue(AppDriver.waitUntil(() -> "删除菜品成功".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        // After confirmation the dish is gone from the store, so storedDish returns null.
        assertEquals(null, storedDish("香蕉"));
        assertTrue(AppDriver.waitUntil(() -> !shown(dishes).contains("香蕉"), 5_000));
        click(chooser, R.id.tv_add_dishes);
        returnResult(chooser, editor);
        // 鸡蛋羹, picked through search, reaches Monday's breakfast once the chooser's result is
        // returned to the editor.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.texts(monday).contains("鸡蛋羹"), 5_000));
    }

    /** Picking 红烧鸡翅 under "鸡", then 番茄炒蛋 under "蛋" adds 番茄炒蛋 alone to Monday's breakfast. */
    @Test
    public void aSecondSearchAddsOnlyTheDishChosenInItsResults() {
        EverdayRecipeActivity book = openBook("13800000001", "123456");
        click(book, R.id.title_bar_right);
        UpdateRecipeActivity editor = (UpdateRecipeActivity) AppDriver.next(5_000);
        click(editor, R.id.ll_monday);
        View monday = fragment(editor, EverydayRecipeFragment.class).getView();
        meal(monday, "早餐").findViewById(R.id.bt_recipe_add).performClick();
        ChooseRecipeActivity chooser = (ChooseRecipeActivity) AppDriver.next(5_000);
        click(chooser, R.id.tv_search);
        Activity search = AppDriver.next(5_000);
        ListView found = (ListView) search.findViewById(R.id.lv_choose_recipe);
        AppDriver.type(search, R.id.et_search, "鸡");
        // Both library names containing 鸡 show, in this order, before the first pick is made.
        assertTrue(AppDriver.waitUntil(() -> List.of("煮鸡蛋", "红烧鸡翅").equals(AppDriver.texts(found)), 5_000));
        tapRow(found, "红烧鸡翅");
        // Typing a new query replaces the results with the dishes matching 蛋.
        AppDriver.type(search, R.id.et_search, "蛋");
        assertTrue(AppDriver.waitUntil(() -> List.of("煮鸡蛋", "番茄炒蛋").equals(AppDriver.texts(found)), 5_000));
        tapRow(found, "番茄炒蛋");
        click(search, R.id.ll_bottom_yes);
        returnResult(search, chooser);
        // These never-true waits are fixed 300 ms pauses that let each returned result be applied
        // before the next step.
        AppDriver.waitUntil(() -> false, 300);
        click(chooser, R.id.tv_add_dishes);
        returnResult(chooser, editor);
        AppDriver.waitUntil(() -> false, 300);
        // Breakfast holds its two seeded dishes plus 番茄炒蛋; 红烧鸡翅, picked under the earlier query,
        // is absent.
        assertEquals(List.of("早餐", "添加", "小米粥", "煮鸡蛋", "番茄炒蛋"), AppDriver.texts(meal(monday, "早餐")));
    }

    // ---- helpers ----

    private EverdayRecipeActivity openBook(String phone, String password) {
        // The module is opened by its title under the given account, and the method waits for
        // fetch 1 before reading the store.
        EverdayRecipeActivity book = (EverdayRecipeActivity) AppDriver.openModule(phone, password, "每周食谱");
        loaded(1);
        synchronized (server.store()) {
            for (JSONObject w : server.store().list("cookbookWeeks")) {
                // thisMonday comes from the first day of a type-1 week; if several exist the last
                // one in the list wins, and if none exists it stays null, so a later week() call
                // fails with NullPointerException.
                if (w.optInt("type") == 1) {
                    thisMonday = LocalDate.parse(w.optJSONArray("data").optJSONObject(0).optString("date"));
                }
            }
        }
        return book;
    }

    /** Waits for the n-th get_cookbook answer to show. */
    private void loaded(int n) {
        // Waiting for the count to reach n is not enough, because a counted call need not have
        // been drawn yet.
        assertTrue(AppDriver.waitUntil(() -> calls("get_cookbook") >= n, 5_000));
        // The never-true condition turns this into a fixed 500 ms pause so the answer can reach
        // the screen.
        AppDriver.waitUntil(() -> false, 500);
    }

    private int calls(String act) {
        synchronized (server.store()) {
            // Collections.frequency counts how many times act appears among all calls recorded in
            // the test so far.
            return Collections.frequency(server.store().calls, act);
        }
    }

    /** The stored cookbook week of this type (1 text, 2 photo) that starts this many weeks from the current one. */
    private JSONObject week(int type, int weeksOn) throws JSONException {
        synchronized (server.store()) {
            for (JSONObject w : server.store().list("cookbookWeeks")) {
                // A week matches when its type agrees and its first day's date equals thisMonday
                // moved by weeksOn weeks; weeksOn -1 means the Monday seven days earlier. The
                // first match in the list is returned.
                if (w.getInt("type") == type && thisMonday.plusWeeks(weeksOn).toString()
                        .equals(w.getJSONArray("data").getJSONObject(0).getString("date"))) {
                    return w;
                }
            }
        }
        // Failing as an AssertionError lets a missing week show as a test failure that names the
        // type and offset.
        throw new AssertionError("no week of type " + type + " " + weeksOn + " weeks on");
    }

    /** The library's dish of this name, or null. */
    private JSONObject storedDish(String name) {
        synchronized (server.store()) {
            for (JSONObject d : server.store().list("dishes")) {
                // optString yields an empty string for a dish with no meal_name, so such a dish
                // never matches a non-empty name.
                if (name.equals(d.optString("meal_name"))) {
                    // The store's own object is returned, not a copy, and it is read after the
                    // monitor is released.
                    return d;
                }
            }
        }
        return null;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static ViewPager pager(Activity screen) {
        return (ViewPager) screen.findViewById(R.id.myviewpager);
    }

    private static View currentPage(EverdayRecipeActivity book) {
        ViewPager pager = pager(book);
        // The pager's current index picks the page view out of the adapter's views list, which is
        // the day or photo page the user sees.
        return ((EverdayRecipeActivity.WeekPagerAdapter) pager.getAdapter()).views.get(pager.getCurrentItem());
    }

    /** The texts of the day page that shows. */
    private static List<String> page(EverdayRecipeActivity book) {
        return AppDriver.texts(currentPage(book));
    }

    private static Fragment fragment(UpdateRecipeActivity editor, Class<? extends Fragment> type) {
        // The first fragment of the given class in the editor's support FragmentManager is
        // returned; none of that class is an AssertionError.
        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type);
    }

    /** The editor's row of a meal on a day page. */
    private static View meal(View day, String name) {
        ListView meals = (ListView) day.findViewById(R.id.lv_everday_recipe);
        // Only rows the ListView has laid out are child views, so a meal whose row is not laid out
        // is reported as missing.
        for (int i = 0; i < meals.getChildCount(); i++) {
            View row = meals.getChildAt(i);
            // getText returns a CharSequence, which contentEquals compares by characters.
            if (name.contentEquals(((TextView) row.findViewById(R.id.tv_recipe_name)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no meal " + name);
    }

    /** The row of a dish in a meal on an editor's day page. */
    private static View dish(View day, String meal, String dish) {
        // A meal's dishes are read as plain child views of recipe_listview inside that meal's row.
        ViewGroup dishes = (ViewGroup) meal(day, meal).findViewById(R.id.recipe_listview);
        for (int i = 0; i < dishes.getChildCount(); i++) {
            View row = dishes.getChildAt(i);
            if (dish.contentEquals(((TextView) row.findViewById(R.id.recipe_list_item_name)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no dish " + dish + " in " + meal);
    }

    /** The dish names of a stored day, per meal. */
    private static String dishes(JSONObject day) throws JSONException {
        List<List<String>> meals = new ArrayList<>();
        JSONArray mdata = day.getJSONArray("mdata");
        for (int i = 0; i < mdata.length(); i++) {
            List<String> names = new ArrayList<>();
            // Each mdata entry is one meal, and its meal_list gives the dish names in stored
            // order.
            JSONArray list = mdata.getJSONObject(i).getJSONArray("meal_list");
            for (int j = 0; j < list.length(); j++) {
                names.add(list.getJSONObject(j).getString("meal_name"));
            }
            meals.add(names);
        }
        // List.toString gives the nested form used in the assertions, such as "[[煮鸡蛋], [米饭, 番茄炒蛋],
        // [香蕉]]"; a meal with an empty meal_list prints as [].
        return meals.toString();
    }

    /** The screen that finished hands its result to the screen that started it, as the system does. */
    private static void returnResult(Activity finished, Activity caller) {
        // The caller gets the intent that started the finished screen, plus the result code and
        // data it set, both read through its Robolectric shadow.
        AppDriver.answer(caller, finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Plays the gallery the screen started: the album's first picture is picked. */
    private static void album(Activity screen) {
        // A picture with this colour is put in the album first, so the media URI handed back below
        // has a picture to point to.
        AppDriver.album("Camera", 0x66aa33);
        // The screen's pending ACTION_PICK request is answered with RESULT_OK and the first media
        // item's URI.
        AppDriver.answer(screen, AppDriver.startedForResult(screen, Intent.ACTION_PICK), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
    }

    /** Plays the crop screen the screen started: a square picture written where it asked. */
    private static void crop(Activity screen) throws IOException {
        Intent crop = AppDriver.startedForResult(screen, "com.android.camera.action.CROP");
        // The crop request's outputX sets the square's edge; a request without it gives 0, and
        // BufferedImage rejects a zero size.
        int size = crop.getIntExtra("outputX", 0);
        BufferedImage square = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        // The picture is written as a JPEG to the file behind the request's EXTRA_OUTPUT URI,
        // which is where the screen expects the cropped result.
        ImageIO.write(square, "jpg", AppDriver.file((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        // The answer carries an empty intent because the cropped picture is already in the output
        // file.
        AppDriver.answer(screen, crop, Activity.RESULT_OK, new Intent());
    }

    /** The row of a list that shows this text, as its adapter draws it. */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convertView makes the adapter draw a fresh view for every
            // position, so rows off screen are found too; the view returned is not attached to the
            // list.
            View row = list.getAdapter().getView(i, null, list);
            if (AppDriver.texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The texts of a list's rows, as its adapter draws them. */
    private static List<String> shown(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Texts of all rows are concatenated in position order, with no separation between
            // rows.
            out.addAll(AppDriver.texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    /** Taps the row of a list that shows this text. */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppDriver.texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                // The row is tapped by its adapter position, the first position whose drawn texts
                // contain the text.
                AppDriver.tapItem(list, i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
