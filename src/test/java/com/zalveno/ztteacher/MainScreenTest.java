/*
 * Checks the home screen after sign-in: switching between the bottom tabs, the module grid built
 * from the server's modules, the update prompt, the push alias and tags, and the exit dialog. Most
 * tests start through signIn, which waits until the grid has cells. The grid helpers then locate a
 * cell by its label (position), read its badge, or tap it with performItemClick. Setups that
 * change the server's store, such as adding a module or raising latestVersionCode, come before
 * signing in so the home screen reads the changed data.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.EmptyActivity;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.fragment.ClassCircleFragment;
import com.zalveno.ztteacher.fragment.KidFragment;
import com.zalveno.ztteacher.fragment.MyInfoFragment;
import com.zalveno.ztteacher.fragment.babyalbum.ui.BabyAlbumActivity;
import com.zalveno.ztteacher.server.Store;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The main screen: its four tabs, the home grid of modules, the update check, the push alias, leaving the app. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTest {
    /**
     * Hidden tabs are kept rather than rebuilt. The same KidFragment instance comes back visible
     * after the other two tabs were shown, and its grid still holds one cell per stored module.
     */
    @Test
    public void tabsSwitchAndKeepTheirState() {
        MainActivity main = signIn("13800000001", "123456");
        Fragment home = fragment(main, KidFragment.class);
        assertTrue(home.isVisible());

        click(main, R.id.id_tab_bottom_classCricle);
        // The tab switch is not assumed to be immediate, so visibility is polled.
        assertTrue(AppDriver.waitUntil(() -> visible(main, ClassCircleFragment.class), 5_000));
        assertTrue(home.isHidden());
        click(main, R.id.id_tab_bottom_myinfo);
        assertTrue(AppDriver.waitUntil(() -> visible(main, MyInfoFragment.class), 5_000));
        assertTrue(fragment(main, ClassCircleFragment.class).isHidden());

        click(main, R.id.id_tab_bottom_kid);
        // assertSame proves the home fragment was reused, not created anew.
        assertSame(home, fragment(main, KidFragment.class));
        assertTrue(home.isVisible());
        assertEquals(server.store().modules.size(), grid(main).getAdapter().getCount());
    }

    /**
     * The grid draws one cell per stored module, shows an unread count only where there is one,
     * and every module opens a real screen.
     */
    @Test
    public void homeGridShowsTheTeachersModulesWithUnreadCountsAndOpensThem() {
        MainActivity main = signIn("13800000001", "123456");
        GridView grid = grid(main);
        assertEquals(server.store().modules.size(), grid.getAdapter().getCount());
        // Unread counts arrive with a later request, so the notices badge is polled until it reads
        // "1". A module with nothing unread has its badge hidden, which badge reports as "".
        assertTrue(AppDriver.waitUntil(() -> "1".equals(badge(grid, "校园通知")), 5_000));
        assertEquals("", badge(grid, "每日作业"));

        tap(grid, "宝贝相册");
        assertTrue(AppDriver.next(5_000) instanceof BabyAlbumActivity);
        // Taps every cell in turn; each must start some activity other than EmptyActivity, the
        // screen shown for an unknown module code.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The position also serves as the item id.
            grid.performItemClick(cell(grid, i), i, i);
            Activity screen = AppDriver.next(5_000);
            assertTrue("module " + i + " opens " + screen, screen != null && !(screen instanceof EmptyActivity));
        }
    }

    /**
     * A module code the app has no screen for still gets a grid cell, and tapping it opens
     * EmptyActivity with its not-yet-open message.
     */
    @Test
    public void aModuleTheAppDoesNotKnowOpensTheNotYetOpenPage() throws Exception {
        Store.Module module = new Store.Module();
        module.code = "newmodule";
        module.name = "新功能";
        server.store().modules.put(module.code, module);
        // Registered both among all modules and in this teacher's own modules, before sign-in, so
        // the home screen's data already includes it.
        server.store().teachers.get("13800000001").modules.put(module.code, new JSONObject());
        MainActivity main = signIn("13800000001", "123456");
        tap(grid(main), "新功能");
        Activity empty = AppDriver.next(5_000);
        assertTrue(empty instanceof EmptyActivity);
        assertTrue(AppDriver.texts(empty).contains("功能尚未开放，敬请期待"));
    }

    /**
     * The second account has ten modules and one class; classList is the class list MainActivity
     * received in its intent at sign-in.
     */
    @Test
    public void aTeacherWithFewerModulesSeesOnlyThose() {
        MainActivity main = signIn("13800000002", "abc12345");
        assertEquals(10, grid(main).getAdapter().getCount());
        assertEquals(1, ((List<?>) main.getIntent().getSerializableExtra("classList")).size());
    }

    @Test
    public void aNewerVersionIsOfferedAndTheSameVersionIsNot() {
        // Granting storage up front lets the update check run; the next test covers a denial.
        shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn("13800000001", "123456");
        // Waits for the check to reach the server, and then one more second, a condition that
        // never turns true, so a dialog would have time to appear before the test asserts that
        // none did.
        AppDriver.waitUntil(() -> server.store().calls.contains("check_update"), 5_000);
        AppDriver.waitUntil(() -> false, 1_000);
        assertFalse(String.join("", AppDriver.dialogTexts()).contains(AppDriver.app().getString(R.string.update_title)));

        // Raised under the store's lock, because the server thread reads it. The next sign-in then
        // sees a newer version code and shows the update dialog.
        synchronized (server.store()) {
            server.store().latestVersionCode = 2;
        }
        signIn("13800000001", "123456");
        assertTrue(AppDriver.waitUntil(() -> String.join("", AppDriver.dialogTexts())
                .contains(AppDriver.app().getString(R.string.update_title)), 10_000));
    }

    @Test
    public void withoutStoragePermissionTheUpdateCheckIsSkipped() {
        MainActivity main = signIn("13800000001", "123456");
        // Calls the permission callback directly with a denial for request code 110.
        main.onRequestPermissionsResult(110, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("未获取安装授权", ShadowToast.getTextOfLatestToast());
        // Gives a check that must not happen a second in which to happen, before asserting it
        // never reached the server.
        AppDriver.waitUntil(() -> false, 1_000);
        assertFalse(server.store().calls.contains("check_update"));
    }

    @Test
    public void pushAliasAndTagsNameTheTeacherSchoolAndClasses() {
        signIn("13800000001", "123456");
        // The push alias is the teacher id prefixed with "teacher", and the tags name the school
        // and each class, one tag per class id.
        assertTrue(AppDriver.waitUntil(() -> "teacher101".equals(JPushInterface.getAlias()), 5_000));
        assertTrue(JPushInterface.getTags().contains("school1001"));
        assertTrue(JPushInterface.getTags().contains("class201"));
        assertTrue(JPushInterface.getTags().contains("class202"));
    }

    @Test
    public void backKeyAsksBeforeLeaving() {
        MainActivity main = signIn("13800000001", "123456");
        // The back key opens a confirm dialog: cancelling keeps the activity, confirming finishes
        // it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(AppDriver.dialogTexts().contains("确定退出贝关怀？"));
        AppDriver.clickDialogButton("取消");
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppDriver.clickDialogButton("确认");
        assertTrue(main.isFinishing());
    }

    private static MainActivity signIn(String phone, String password) {
        MainActivity main = (MainActivity) AppDriver.signIn(AppDriver.openLogin(), phone, password);
        // grid(main) != null covers the moment before the home view exists. The wait's result is
        // ignored, so an empty grid surfaces in the caller's assertions instead.
        AppDriver.waitUntil(() -> grid(main) != null && grid(main).getAdapter().getCount() > 0, 5_000);
        return main;
    }

    private static Fragment fragment(MainActivity main, Class<? extends Fragment> type) {
        // Returns the first fragment of the given type held by the support fragment manager, or
        // null when none is.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        return null;
    }

    private static boolean visible(MainActivity main, Class<? extends Fragment> type) {
        Fragment f = fragment(main, type);
        return f != null && f.isVisible();
    }

    private static GridView grid(MainActivity main) {
        return (GridView) main.findViewById(R.id.gv_module);
    }

    /** The position of the grid cell that shows this module name. */
    private static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds each cell afresh and compares its ItemText label exactly. The first match
            // wins, and an absent name fails with an AssertionError that names it.
            if (name.equals(((TextView) cell(grid, i).findViewById(R.id.ItemText)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no module " + name);
    }

    private static View cell(GridView grid, int position) {
        // A null convertView makes the adapter inflate a new cell each call, so any position can
        // be read whether or not it is on screen.
        return grid.getAdapter().getView(position, null, grid);
    }

    private static void tap(GridView grid, String name) {
        int i = position(grid, name);
        grid.performItemClick(cell(grid, i), i, i);
    }

    private static String badge(GridView grid, String name) {
        TextView badge = (TextView) cell(grid, position(grid, name)).findViewById(R.id.tv_noread_num);
        // A hidden badge reads as "", so callers compare against the empty string rather than "0".
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }
}
