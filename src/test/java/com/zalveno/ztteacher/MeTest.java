/*
 * Exercises the me tab and the account screens behind it: the profile card and its refresh, the
 * avatar from camera and crop, cache clearing, help, the customer service call, the version check,
 * feedback with photos, sign-out, password and phone changes, the device list, and the class and
 * kid pickers. Most tests enter through meTab, which signs in and switches to the me tab, and
 * accountSafe, which opens the account security screen from there. Camera, crop and album results
 * are played back through Robolectric's ShadowActivity, with photo writing the JPEG each outside
 * app would leave. Outcomes are checked through toasts, view text, shared preferences and the
 * server's store.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static com.zalveno.ztteacher.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.AboutProductActivity;
import com.zalveno.ztteacher.activity.AccountSafeActivity;
import com.zalveno.ztteacher.activity.ClassListActivity;
import com.zalveno.ztteacher.activity.DeviceLisActivity;
import com.zalveno.ztteacher.activity.FeedBackActivity;
import com.zalveno.ztteacher.activity.KidListActivity;
import com.zalveno.ztteacher.activity.LoginActivity;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.ModifyPasswordActivity;
import com.zalveno.ztteacher.activity.UpdatePhoneNumActivity;
import com.zalveno.ztteacher.activity.UsingHelpActivity;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.server.Store;
import com.zalveno.ztteacher.view.XListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The me tab and the account screens behind it. */
@RunWith(RobolectricTestRunner.class)
public class MeTest extends AppTest {
    /**
     * The card shows the name and account from sign-in, and the avatar URL is saved to
     * preferences. A pull refresh then re-reads the name and asks the server for another update
     * check.
     */
    @Test
    public void profileCardShowsNameAndAccountAndPullRefreshes() {
        MainActivity main = meTab("13800000001", "123456");
        assertEquals("李晓梅", text(main, R.id.mine_name_txt));
        assertEquals("账号：13800000001", text(main, R.id.mine_tel_txt));
        assertEquals(server.store().teacher("13800000001").photo, AppDriver.prefs().getString(PreferenceKeys.AVATAR_URL, ""));

        // The new name is written only to preferences, so the card showing it proves the refresh
        // reads the name from there.
        AppDriver.prefs().edit().putString(PreferenceKeys.TEACHERNAME, "李晓梅老师").commit(); // as the personal page saves it
        // Counts the update checks made so far, since sign-in already made one; the refresh must
        // push the count above this.
        long checks = server.store().calls.stream().filter("check_update"::equals).count();
        ((XListView) main.findViewById(R.id.xl_myinfo)).startRefresh();
        assertEquals("李晓梅老师", text(main, R.id.mine_name_txt));
        assertTrue(AppDriver.waitUntil(() -> server.store().calls.stream().filter("check_update"::equals).count() > checks, 5_000));
    }

    @Test
    public void avatarFromTheCameraIsCroppedUploadedAndShown() throws IOException {
        // Both permissions are granted so that choosing the camera starts the capture at once
        // rather than asking first.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = meTab("13800000001", "123456");
        click(main, R.id.iv_mine);
        AppDriver.clickDialogButton("拍照");
        ShadowActivity screen = shadowOf(main);
        // Pops the capture request that the dialog choice started.
        Intent capture = screen.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes the files the camera and then the crop screen would leave under images on
        // external storage, each just before its result is played back.
        File images = new File(Environment.getExternalStorageDirectory(), "images");
        photo(new File(images, "tmphead.jpg"));
        // The camera result carries no data intent; the crop result further on gets an empty one.
        screen.receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = screen.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        photo(new File(images, "tmpheadcrop.jpg"));
        screen.receiveResult(crop, Activity.RESULT_OK, new Intent());

        assertTrue(AppDriver.waitUntil(() -> "修改头像成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        String photo = server.store().teacher("13800000001").photo;
        // The upload is served under the server's files/ path, and the same URL is saved to
        // preferences for the card.
        assertTrue(photo.startsWith(server.baseUrl() + "files/"));
        assertEquals(photo, AppDriver.prefs().getString(PreferenceKeys.AVATAR_URL, ""));
    }

    @Test
    public void clearingTheCacheAsksFirst() throws IOException {
        MainActivity main = meTab("13800000001", "123456");
        // A file in the external cache directory stands for cached data that clearing must remove.
        File cached = new File(main.getExternalCacheDir(), "old.jpg");
        assertTrue(cached.createNewFile());
        click(main, R.id.clear_cache);
        // Cancelling leaves the file in place; only the confirm button deletes.
        AppDriver.clickDialogButton("取消");
        assertTrue(cached.exists());
        click(main, R.id.clear_cache);
        assertTrue(AppDriver.dialogTexts().contains(main.getString(R.string.clearTheLocalCacheData)));
        AppDriver.clickDialogButton("确认");
        assertFalse(cached.exists());
        assertEquals(main.getString(R.string.ClearSuccessfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usingHelpShowsTheHelpPageAndLeadsToFeedback() throws Exception {
        MainActivity main = meTab("13800000001", "123456");
        click(main, R.id.using_help);
        Activity help = AppDriver.next(5_000);
        assertTrue(help instanceof UsingHelpActivity);
        assertTrue(AppDriver.texts(help).contains(help.getString(R.string.mine_usingHelp)));
        // Robolectric's WebView loads nothing, so the test checks the URL it was given and fetches
        // that page itself to check its content.
        assertEquals(HttpApi.QA_URL, shadowOf((WebView) help.findViewById(R.id.help_webwiew)).getLastLoadedUrl());
        assertTrue(get(HttpApi.QA_URL).contains("忘记密码怎么办"));
        click(help, R.id.tv_feedback);
        assertTrue(AppDriver.next(5_000) instanceof FeedBackActivity);
    }

    @Test
    public void customerServiceIsDialledAfterConfirming() {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        MainActivity main = meTab("13800000001", "123456");
        click(main, R.id.contact_customer);
        // The confirm dialog shows the number that the call intent then dials.
        assertTrue(AppDriver.dialogTexts().contains("400-555-0100"));
        AppDriver.clickDialogButton("确认");
        // The call is started through the application, so its shadow's queue holds the intent.
        Intent call = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:400-555-0100"), call.getData());
    }

    @Test
    public void aboutTheProductShowsTheVersionAndItIsTheLatest() {
        MainActivity main = meTab("13800000001", "123456");
        click(main, R.id.about_product);
        Activity about = AppDriver.next(5_000);
        assertTrue(about instanceof AboutProductActivity);
        assertTrue(AppDriver.texts(about).contains("当前版本：v1.0"));
        // Lets the version check started by the me tab finish before the tap reads its result.
        AppDriver.waitUntil(() -> false, 500);
        click(main, R.id.detection_update);
        assertEquals(main.getString(R.string.CurrentlyTheLatestVersion), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackWithACameraAndAnAlbumPhotoShowsAndSendsBoth() throws Exception {
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Seeds an album named Camera for the album picker opened later in this test.
        AppDriver.album("Camera", 0x3366cc);
        MainActivity main = meTab("13800000001", "123456");
        click(main, R.id.feedback);
        FeedBackActivity feedback = (FeedBackActivity) AppDriver.next(5_000);
        // An empty text is refused before anything else is checked.
        click(feedback, R.id.title_bar_right_send);
        assertEquals("反馈内容不能为空哦", ShadowToast.getTextOfLatestToast());

        type(feedback, R.id.tv_mail_content, "班级圈的视频有时放不出来");
        // 12/2000: the typed sentence has twelve characters.
        assertTrue(AppDriver.texts(feedback).contains("12/2000"));
        // btn2 picks the feedback type that the stored feedback carries as type 2.
        click(feedback, R.id.btn2);
        // Flipping the switch makes the stored feedback anonymous, isAnonymity 1.
        click(feedback, R.id.switch_anonymous);
        GridView grid = feedback.findViewById(R.id.noScrollgridview);
        // With no photos yet, position 0 is the add-photo cell.
        grid.performItemClick(null, 0, 0);
        AppDriver.clickDialogButton("拍照");
        Intent capture = shadowOf(feedback).getNextStartedActivityForResult().intent;
        String shot = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(); // FileProvider's "external" root
        // Stripping the provider root from the Uri path gives the file, relative to external
        // storage, that the app expects the camera to write.
        photo(new File(Environment.getExternalStorageDirectory(), shot.substring("/external/".length())));
        shadowOf(feedback).receiveResult(capture, Activity.RESULT_OK, null);
        AppDriver.reopen(feedback); // back from the camera
        // After the camera the grid has two cells, the shot and the add cell, so the add cell
        // moves to position 1.
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 2, 5_000));
        grid.performItemClick(null, 1, 1);
        AppDriver.clickDialogButton(feedback.getString(R.string.pop_album));
        ((ListView) AppDriver.next(5_000).findViewById(R.id.lv_photo_list)).performItemClick(null, 0, 0);
        Activity picker = AppDriver.next(5_000);
        GridView photos = picker.findViewById(R.id.gridview);
        // The wait's result is ignored; if the picture never appears, getChildAt(0) is null and
        // the click fails there.
        AppDriver.waitUntil(() -> photos.getChildCount() == 1, 5_000);
        photos.getChildAt(0).findViewById(R.id.image).performClick();
        click(picker, R.id.bt);
        AppDriver.reopen(feedback); // back from the album
        assertTrue(AppDriver.waitUntil(() -> grid.getAdapter().getCount() == 3, 5_000));
        ImageView second = grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_grida_image);
        // photo() writes 60-pixel-wide pictures, so a width of 64 marks the album picture.
        assertEquals(64, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth()); // the album's, not the camera's again
        click(feedback, R.id.title_bar_right_send);
        assertTrue(AppDriver.waitUntil(() -> "意见反馈成功!".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertTrue(feedback.isFinishing());
        JSONObject sent = server.store().list("feedback").get(0);
        assertEquals("班级圈的视频有时放不出来", sent.getString("content"));
        assertEquals(2, sent.getInt("type"));
        assertEquals(1, sent.getInt("isAnonymity"));
        // Two attachments, one from the camera and one from the album, match the three grid cells
        // minus the add cell.
        assertEquals(2, sent.getJSONArray("attachments").length());
    }

    @Test
    public void versionCheckOffersTheNewerVersion() {
        // Set under the store's lock before sign-in, so the check made on the me tab already sees
        // version 1.1.
        synchronized (server.store()) {
            server.store().latestVersionCode = 2;
            server.store().latestVersion = "1.1";
        }
        MainActivity main = meTab("13800000001", "123456");
        assertTrue(AppDriver.waitUntil(() -> server.store().calls.contains("check_update"), 5_000));
        AppDriver.waitUntil(() -> false, 500);
        click(main, R.id.detection_update);
        List<String> dialog = AppDriver.dialogTexts();
        assertTrue(dialog.contains(main.getString(R.string.update_title) + " 1.1"));
        assertTrue(dialog.contains(main.getString(R.string.update_later))); // the sign-in said: not forced

        AppDriver.clickDialogButton(main.getString(R.string.update_now));
        Intent[] install = new Intent[1];
        // The intent is kept in a one-element array because a lambda may capture only effectively
        // final variables. Each poll takes the next started intent, and any that is not
        // ACTION_VIEW is passed over.
        assertTrue(AppDriver.waitUntil(() -> (install[0] = shadowOf(AppDriver.app()).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()), 10_000));
        assertEquals("application/vnd.android.package-archive", install[0].getType()); // handed to the installer
        // The downloaded package file must not be empty.
        assertTrue(AppDriver.file(install[0].getData()).length() > 0);
    }

    @Test
    public void signOutForgetsThePasswordAndTheNextStartAsksForIt() {
        MainActivity main = meTab("13800000001", "123456");
        click(main, R.id.exit);
        AppDriver.clickDialogButton("取消");
        assertFalse(main.isFinishing());
        click(main, R.id.exit);
        // The dialog text starts with a space, and the comparison needs it.
        assertTrue(AppDriver.dialogTexts().contains(" 确定退出？"));
        AppDriver.clickDialogButton("确认");
        Activity login = AppDriver.next(5_000);
        assertTrue(login instanceof LoginActivity);
        assertTrue(main.isFinishing());
        assertTrue(AppDriver.waitUntil(() -> "退出成功!".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        // No session maps to the teacher's id 101 after sign-out.
        assertFalse(server.store().sessions.containsValue("101"));
        // The sign-in screen keeps the account but clears the password field.
        assertEquals("13800000001", text(login, R.id.zhanghao));
        assertEquals("", text(login, R.id.mima));

        // A fresh start lands on the sign-in screen because no password is kept.
        AppDriver.launch();
        assertTrue(AppDriver.next(10_000) instanceof LoginActivity);
    }

    @Test
    public void passwordIsChangedThenSignInTakesTheNewOne() {
        AccountSafeActivity safe = accountSafe(meTab("13800000001", "123456"));
        assertEquals("13800000001", text(safe, R.id.update_tel));
        click(safe, R.id.modify_password);
        ModifyPasswordActivity change = (ModifyPasswordActivity) AppDriver.next(5_000);
        // ed_health, ed_weight and ed_temperature take the old password, the new one and its
        // repeat, as the refusal messages in accountScreensRejectMistakes show.
        type(change, R.id.ed_health, "123456");
        type(change, R.id.ed_weight, "spring2024");
        type(change, R.id.ed_temperature, "spring2024");
        click(change, R.id.bt_send);
        assertTrue(AppDriver.waitUntil(() -> "修改密码成功！".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        // A changed password sends the teacher back to the sign-in screen.
        Activity login = AppDriver.next(5_000);
        assertTrue(login instanceof LoginActivity);
        assertEquals("spring2024", server.store().teacher("13800000001").password);
        assertTrue(AppDriver.signIn((LoginActivity) login, "13800000001", "spring2024") instanceof MainActivity);
    }

    @Test
    public void phoneNumberIsChangedWithAnSmsCodeAndShowsOnTheMeTab() {
        MainActivity main = meTab("13800000001", "123456");
        AccountSafeActivity safe = accountSafe(main);
        click(safe, R.id.rl_modifyNumber);
        Activity change = AppDriver.next(5_000);
        assertTrue(change instanceof UpdatePhoneNumActivity);
        // The tip is the screen's string followed by the currently bound number.
        assertEquals(change.getString(R.string.updatePhoneNum) + "13800000001", text(change, R.id.tv_tip));
        type(change, R.id.et_phonenum, "13900001111");
        click(change, R.id.tv_code);
        // smsCode reads the code the server made for that number, so the test types what a text
        // message would carry.
        type(change, R.id.et_code, AppDriver.smsCode("13900001111"));
        assertEquals("发送验证码成功", ShadowToast.getTextOfLatestToast());
        click(change, R.id.bt_next);
        assertTrue(AppDriver.waitUntil(() -> "更换绑定手机成功".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        // The already open me tab updates its account line as well.
        assertEquals("账号：13900001111", text(main, R.id.mine_tel_txt));
        assertEquals("13900001111", text(safe, R.id.update_tel));
        // The store now finds the teacher under the new number.
        assertNotNull(server.store().teacher("13900001111"));
    }

    @Test
    public void otherDevicesAreListedAndOneIsTakenOff() throws Exception {
        MainActivity first = meTab("13800000001", "123456");
        // the teacher's tablet, confirmed by SMS, signs this phone out; it signs in again
        AppDriver.post("getMsgCodeAddDevice", "{\"mobile\":\"13800000001\"}");
        AppDriver.post("login", "{\"username\":\"13800000001\",\"password\":\"123456\",\"mobileSerialnumber\":\"pad-0001\","
                + "\"mobileInfo\":\"HUAWEI\",\"addDevice\":\"1\"}");
        first.finish(); // the sign-in screen clears the task
        AccountSafeActivity safe = accountSafe(meTab("13800000001", "123456"));
        click(safe, R.id.rl_DeviceLis);
        DeviceLisActivity devices = (DeviceLisActivity) AppDriver.next(5_000);
        ListView list = devices.findViewById(R.id.lv_device_list);
        assertTrue(AppDriver.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 5_000));
        // Row 0 is this phone and row 1 the added device, whose texts list name, then status at
        // index 2.
        List<String> tablet = AppDriver.texts(list.getAdapter().getView(1, null, list));
        assertEquals("设备名称: HUAWEI (Android设备)", tablet.get(0));
        assertEquals("正常", tablet.get(2));

        // Row 0 is this phone: deletion is refused even after confirming.
        list.performItemClick(null, 0, 0);
        AppDriver.clickDialogButton("确认");
        assertEquals("不能删除本机设备", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        assertTrue(AppDriver.dialogTexts().contains(" 确定删除该设备？"));
        AppDriver.clickDialogButton("确认");
        assertTrue(AppDriver.waitUntil(() -> "删除设备成功！".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertTrue(devices.isFinishing());
        assertFalse(server.store().teacher("13800000001").devices.contains("pad-0001"));
        // A request sent from the removed serial now gets status "-12" back.
        assertEquals("-12", AppDriver.post("get_homepage", "{\"userid\":\"101\",\"mobileSerialnumber\":\"pad-0001\"}").getString("status"));
    }

    @Test
    public void accountScreensRejectMistakes() {
        AccountSafeActivity safe = accountSafe(meTab("13800000001", "123456"));
        click(safe, R.id.modify_password);
        Activity change = AppDriver.next(5_000);
        click(change, R.id.bt_send);
        assertEquals("原密码不能为空", ShadowToast.getTextOfLatestToast());
        type(change, R.id.ed_health, "123456");
        // "short" has five characters, below the six required.
        type(change, R.id.ed_weight, "short");
        click(change, R.id.bt_send);
        assertEquals("新密码不能少于6位", ShadowToast.getTextOfLatestToast());
        type(change, R.id.ed_weight, "spring2024");
        type(change, R.id.ed_temperature, "spring2025");
        click(change, R.id.bt_send);
        assertEquals("两次输入密码不一致", ShadowToast.getTextOfLatestToast());
        // A wrong old password passes the local checks, but the server refuses it and the stored
        // password stays the same.
        type(change, R.id.ed_health, "654321");
        type(change, R.id.ed_temperature, "spring2024");
        click(change, R.id.bt_send);
        assertTrue(AppDriver.waitUntil(() -> "修改密码失败！".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        assertEquals("123456", server.store().teacher("13800000001").password);

        click(safe, R.id.rl_modifyNumber);
        Activity phone = AppDriver.next(5_000);
        // Seven digits fail the local number check before any request is made.
        type(phone, R.id.et_phonenum, "1390000");
        click(phone, R.id.tv_code);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // The number of another account is refused by the server.
        type(phone, R.id.et_phonenum, "13800000002");
        click(phone, R.id.tv_code);
        assertTrue(AppDriver.waitUntil(() -> "该账户已经被注册".equals(ShadowToast.getTextOfLatestToast()), 5_000));
        // A wrong code is refused and the screen stays open.
        type(phone, R.id.et_code, "1234");
        click(phone, R.id.bt_next);
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(phone.isFinishing());
    }

    @Test
    public void classAndKidPickersHandBackTheChoice() {
        MainActivity main = (MainActivity) AppDriver.signIn(AppDriver.openLogin(), "13800000001", "123456");
        // An unchecked cast of the serializable class list passed at sign-in.
        List<Map> classes = (List<Map>) main.getIntent().getSerializableExtra("classList");
        // as the publishing screens open them: the class list with "全部班级" first, the chosen class's kids
        main.startActivityForResult(new Intent(main, ClassListActivity.class)
                .putExtra("classList", new ArrayList<>(classes)).putExtra("selectIndex", 1), 1); // a copy, as a parcel is
        Activity classPicker = AppDriver.next(5_000);
        ListView rows = classPicker.findViewById(R.id.lv_class_list);
        assertEquals(List.of("大一班"), AppDriver.texts(rows.getAdapter().getView(0, null, rows)));
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(null, 1, 1);
        click(classPicker, R.id.title_bar_right_send);
        // The class picker answers with result code 9 and the kid picker with 10.
        assertEquals(9, shadowOf(classPicker).getResultCode());
        int chosen = shadowOf(classPicker).getResultIntent().getIntExtra("selectIndex", -1) + 1; // the callers add one
        assertEquals("中二班", classes.get(chosen).get("className"));

        main.startActivityForResult(new Intent(main, KidListActivity.class)
                .putExtra("kidList", (Serializable) classes.get(1).get("kidList")).putExtra("chose", "more")
                .putIntegerArrayListExtra("listIndex", new ArrayList<>(List.of(0))), 2);
        Activity kidPicker = AppDriver.next(5_000);
        ListView kids = kidPicker.findViewById(R.id.lv_class_list);
        assertEquals(List.of("陈浩宇"), AppDriver.texts(kids.getAdapter().getView(2, null, kids)));
        kids.performItemClick(null, 2, 2);
        click(kidPicker, R.id.title_bar_right_send);
        assertEquals(10, shadowOf(kidPicker).getResultCode());
        assertEquals(List.of(0, 2), shadowOf(kidPicker).getResultIntent().getIntegerArrayListExtra("list"));

        // An empty kid list with "onlyone" shows the failure toast instead of a list.
        main.startActivityForResult(new Intent(main, KidListActivity.class).putExtra("kidList", new ArrayList<Map>())
                .putExtra("chose", "onlyone").putIntegerArrayListExtra("listIndex", new ArrayList<>()), 2);
        AppDriver.next(5_000);
        assertEquals("获取孩子列表失败", ShadowToast.getTextOfLatestToast());
    }

    private static AccountSafeActivity accountSafe(MainActivity main) {
        click(main, R.id.account_safe);
        return (AccountSafeActivity) AppDriver.next(5_000);
    }

    private static MainActivity meTab(String phone, String password) {
        MainActivity main = (MainActivity) AppDriver.signIn(AppDriver.openLogin(), phone, password);
        click(main, R.id.id_tab_bottom_myinfo);
        // The me tab's view is built after the tab switch, so the test waits for its name field.
        assertTrue(AppDriver.waitUntil(() -> main.findViewById(R.id.mine_name_txt) != null, 5_000));
        return main;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** What a camera or crop screen writes: a small JPEG. */
    private static void photo(File file) throws IOException {
        // mkdirs creates the images folder if needed. The 60 by 80 bitmap is compressed at JPEG
        // quality 90.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static String get(String url) throws IOException {
        // Fetches the page over a plain connection and decodes it as UTF-8, so its Chinese text
        // compares correctly.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
