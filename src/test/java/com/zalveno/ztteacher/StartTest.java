/*
 * Exercises the app's entry path: the splash and its network check, sign-in and its error toasts,
 * SMS confirmation of a new device, password reset, and the notices shown when the account signs
 * in elsewhere or loses its device. Tests start from AppDriver.launch or openLogin, type into the
 * login fields, and then wait for the next activity or toast. Server state lives in the store held
 * by AppTest's server, and some tests change it under its lock to force a branch. Stored
 * preferences are checked after sign-in to confirm what the app kept.
 */
package com.zalveno.ztteacher;

import static com.zalveno.ztteacher.AppDriver.click;
import static com.zalveno.ztteacher.AppDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.ForgetPasswordActivity;
import com.zalveno.ztteacher.activity.LoginActivity;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.activity.RePasswordActivity;
import com.zalveno.ztteacher.activity.VerificationEquipmentActivity;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** The start: splash, sign-in and its checks, a new device's SMS confirmation, password recovery, signed-out notices. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void splashShowsVersionThenSignInWithNoStoredAccount() {
        Activity welcome = AppDriver.launch();
        assertEquals("v 1.0", ((TextView) welcome.findViewById(R.id.top_version_content)).getText().toString());
        // With no stored account, the splash must hand over to LoginActivity within the 10 s
        // allowed.
        assertTrue(AppDriver.next(10_000) instanceof LoginActivity);
    }

    @Test
    public void splashWithoutNetworkOffersTheNetworkSettings() {
        // Every network the ConnectivityManager reports is marked disconnected before launch, so
        // the splash finds no connection.
        for (NetworkInfo network : ((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        Activity welcome = AppDriver.launch();
        // The condition never holds, so this is a 2.5 s pause that gives the splash time to reach
        // its network check.
        AppDriver.waitUntil(() -> false, 2_500);
        assertEquals(app().getString(R.string.login_noNetwork), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.dialogTexts().contains("网络不可用，如果继续，请先设置网络！"));
        AppDriver.clickDialogButton("设置");
        // The settings button must start the Wi-Fi settings action, read from the app shadow's
        // started-activity queue, and finish the splash.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(AppDriver.app()).getNextStartedActivity().getAction());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void signInStartsMainWithClassesAndTheNextStartSignsInByItself() {
        Activity main = AppDriver.signIn(AppDriver.openLogin(), "13800000001", "123456");
        assertTrue(main instanceof MainActivity);
        // The classes reach MainActivity as a serializable list of maps; the all-classes entry
        // comes first, so the three entries are it and two classes.
        List<Map> classes = (List<Map>) main.getIntent().getSerializableExtra("classList");
        assertEquals(3, classes.size());
        assertEquals("全部班级", classes.get(0).get("className"));
        assertEquals("大一班", classes.get(1).get("className"));
        // Sign-in stores the user and school ids in preferences, where the other tests' server
        // data expect 101 and 1001.
        assertEquals("101", prefs().getString(PreferenceKeys.userId, ""));
        assertEquals("1001", prefs().getString(PreferenceKeys.schoolId, ""));

        // A second launch with the stored account goes straight to MainActivity, yet the server
        // counts two login calls, so the automatic sign-in still calls login.
        AppDriver.launch();
        assertTrue(AppDriver.next(15_000) instanceof MainActivity);
        assertEquals(2, server.store().calls.stream().filter("login"::equals).count());
    }

    @Test
    public void signInMistakesGetTheCodesOwnMessages() {
        // Each case opens a fresh login screen and waits for its own toast: a wrong password, an
        // unknown account, and a disabled account.
        assertLoginToast("13800000001", "wrong-pass", app().getString(R.string.login_wrong));
        assertLoginToast("13800009999", "123456", "账号信息不存在！");
        assertLoginToast("13800000003", "123456", "您的账号存在风险，已停止使用，请尽快联系园所！");
        LoginActivity login = AppDriver.openLogin();
        type(login, R.id.zhanghao, "12345");
        type(login, R.id.mima, "123456");
        login.findViewById(R.id.login_btn).performClick();
        // The toast for a five-digit account is checked without waiting, so it must be shown
        // synchronously on the click.
        assertEquals(app().getString(R.string.login_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newDeviceIsConfirmedWithAnSmsCodeThenSignsIn() {
        synchronized (server.store()) {
            // Giving the teacher a known device other than this phone sends the sign-in to device
            // confirmation instead of the home screen.
            server.store().teacher("13800000001").devices.add("the-teacher-s-old-phone");
        }
        LoginActivity login = AppDriver.openLogin();
        type(login, R.id.zhanghao, "13800000001");
        type(login, R.id.mima, "123456");
        click(login, R.id.login_btn);
        Activity confirm = AppDriver.next(10_000);
        assertTrue(confirm instanceof VerificationEquipmentActivity);

        type(confirm, R.id.et_phonenum, "13800000001");
        click(confirm, R.id.tv_code);
        String code = AppDriver.smsCode("13800000001");
        // A wrong code is built to differ from the real one: 1111 when the code is 0000, otherwise
        // 0000.
        type(confirm, R.id.et_code, code.equals("0000") ? "1111" : "0000");
        click(confirm, R.id.bt_next);
        // The mismatch is checked at once, before the real code is typed into the same field.
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());
        type(confirm, R.id.et_code, code);
        click(confirm, R.id.bt_next);

        assertTrue(AppDriver.next(10_000) instanceof MainActivity);
        synchronized (server.store()) {
            // Confirmation adds this phone, so the old phone plus this one make two devices.
            assertEquals(2, server.store().teacher("13800000001").devices.size());
        }
    }

    @Test
    public void forgottenPasswordIsResetWithAnSmsCode() {
        LoginActivity login = AppDriver.openLogin();
        click(login, R.id.forget_password);
        Activity forget = AppDriver.next(5_000);
        assertTrue(forget instanceof ForgetPasswordActivity);
        type(forget, R.id.et_phonenum, "13800000002");
        click(forget, R.id.tv_code);
        // AppDriver.smsCode reads the code issued for that number, so the reset flow gets past the
        // code step.
        type(forget, R.id.et_code, AppDriver.smsCode("13800000002"));
        click(forget, R.id.bt_next);
        Activity reset = AppDriver.next(5_000);
        assertTrue(reset instanceof RePasswordActivity);

        type(reset, R.id.et_new_password, "12345");
        type(reset, R.id.et_second_password, "12345");
        click(reset, R.id.bt_finish);
        // Five characters fail the six-character minimum, and no reset takes place.
        assertEquals("新密码不能少于6位", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.et_new_password, "newpass1");
        type(reset, R.id.et_second_password, "newpass1");
        click(reset, R.id.bt_finish);
        assertTrue(AppDriver.waitUntil(() -> "重置密码成功".equals(ShadowToast.getTextOfLatestToast()), 10_000));

        // Signing in with the new password proves the reset reached the server.
        assertTrue(AppDriver.signIn(AppDriver.openLogin(), "13800000002", "newpass1") instanceof MainActivity);
    }

    /** The user asks a code for one number, then types another number with that code: "请勿修改手机号", no reset. */
    @Test
    public void forgottenPasswordRefusesANumberChangedAfterTheCode() {
        LoginActivity login = AppDriver.openLogin();
        click(login, R.id.forget_password);
        Activity forget = AppDriver.next(5_000);
        type(forget, R.id.et_phonenum, "13800000002");
        click(forget, R.id.tv_code);
        String code = AppDriver.smsCode("13800000002");
        type(forget, R.id.et_phonenum, "13800000001");
        type(forget, R.id.et_code, code);
        click(forget, R.id.bt_next);
        // The toast is checked at once, because the number check is expected to happen on the
        // screen itself.
        assertEquals("请勿修改手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(forget.isFinishing());
        assertFalse(AppDriver.next(2_000) instanceof RePasswordActivity);
        // The changed number must not have been stored as the username.
        assertFalse("13800000001".equals(prefs().getString(PreferenceKeys.username, "")));
    }

    @Test
    public void signInWhileTheServerCannotBeReachedSaysSo() {
        LoginActivity login = AppDriver.openLogin();
        // The server is stopped only after the login screen is open, so it is the sign-in request
        // that fails.
        server.stop();
        type(login, R.id.zhanghao, "13800000001");
        type(login, R.id.mima, "123456");
        click(login, R.id.login_btn);
        assertTrue(AppDriver.waitUntil(() -> "服务器正在升级，请稍后重新登录！".equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    @Test
    public void noAccountDialogAndSignedOutNotices() {
        LoginActivity login = AppDriver.openLogin();
        click(login, R.id.tv_noAccount);
        assertTrue(AppDriver.dialogTexts().contains("当前还没有开通在线注册服务，请联系园所获取账号！"));

        MainActivity main = (MainActivity) AppDriver.signIn(AppDriver.openLogin(), "13800000001", "123456");
        // the same account signs in on another phone: this one is told when it next asks the server
        synchronized (server.store()) {
            server.store().teacher("13800000001").devices.add("another-phone");
        }
        // Signs the same account in directly through the API as another phone, bypassing the UI;
        // the test expects status 0 from this request.
        assertEquals("0", AppDriver.post("login", "{\"username\":\"13800000001\",\"password\":\"123456\","
                + "\"mobileInfo\":\"Pixel\",\"mobileSerialnumber\":\"another-phone\"}").optString("status"));
        AppDriver.reopen(main);
        // Reopening lets the app reach the server again, and the dialog that follows must name the
        // other device's model, Pixel.
        assertTrue(AppDriver.waitUntil(() -> String.join("", AppDriver.dialogTexts()).contains("在Pixel设备上登录"), 10_000));
        // Push stays running until the notice is confirmed; confirming stops JPush and returns to
        // the login screen.
        assertFalse(JPushInterface.isStopped());
        AppDriver.clickDialogButton("确定");
        assertTrue(JPushInterface.isStopped());
        assertTrue(AppDriver.next(5_000) instanceof LoginActivity);

        // a device taken off the account: "设备认证失效", and sign-in again
        main = (MainActivity) AppDriver.signIn(AppDriver.openLogin(), "13800000001", "123456");
        synchronized (server.store()) {
            // Clearing the device list takes this phone off the account.
            server.store().teacher("13800000001").devices.clear();
        }
        AppDriver.reopen(main);
        assertTrue(AppDriver.waitUntil(() -> "设备认证失效".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        assertTrue(AppDriver.next(5_000) instanceof LoginActivity);
        // The autoLogin preference must no longer hold 1 after the device is rejected.
        assertFalse("1".equals(prefs().getString(PreferenceKeys.autoLogin, "")));
    }

    /**
     * Opens a fresh login screen, submits the phone and password, and waits up to 10 s for exactly
     * this toast. The expected message doubles as the assertion's failure text.
     */
    private void assertLoginToast(String phone, String password, String message) {
        LoginActivity login = AppDriver.openLogin();
        type(login, R.id.zhanghao, phone);
        type(login, R.id.mima, password);
        click(login, R.id.login_btn);
        assertTrue(message, AppDriver.waitUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()), 10_000));
    }

    private static Context app() {
        return AppDriver.app();
    }

    private static android.content.SharedPreferences prefs() {
        return AppDriver.prefs();
    }
}
