package com.zalveno.ztteacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalveno.ztteacher.activity.LoginActivity;
import com.zalveno.ztteacher.activity.MainActivity;
import com.zalveno.ztteacher.adapter.CalendarAdapter;
import com.zalveno.ztteacher.net.HttpApi;
import com.zalveno.ztteacher.server.Store;
import com.zalveno.ztteacher.server.StubServer;
import com.zalveno.ztteacher.util.BitmapUtil;

import io.rong.imlib.RongIMClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Drives the app as a user would: the backend stand-in, the launcher, the screens it moves through. */
public final class AppDriver {
    public static StubServer server;
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    private AppDriver() {
    }

    /**
     * Starts a fresh backend stand-in and points the app's base-URL setting at it: the App reads the setting when it
     * starts; one that has started already is pointed at it through HttpApi.setBaseUrl.
     */
    public static StubServer startServer() {
        if (server != null) {
            server.stop();
        }
        server = StubServer.start(0);
        System.setProperty(App.BASE_URL_PROPERTY, server.baseUrl());
        HttpApi.setBaseUrl(server.baseUrl());
        newProcess();
        return server;
    }

    /**
     * Each test's App is a new one, but the JVM keeps the statics of the one before: drop the process-wide singletons
     * that hold the old App (a phone starts a new process) and let the new App set them up again.
     */
    private static void newProcess() {
        try {
            for (String[] field : new String[][]{{"com.zalveno.ztteacher.net.HttpApi", "instance"},
                    {"com.zalveno.ztteacher.util.ToastUtils", "toast"},
                    {"com.zalveno.ztteacher.fragment.ClassCircleFragment", "instance"},
                    {"com.zalveno.ztteacher.fragment.notice.SchoolNoticeFragment", "instance"},
                    {"com.zalveno.ztteacher.fragment.notice.SendSchoolNoticeFragment", "instance"},
                    {"com.zalveno.ztteacher.view.ImageSelectManager", "instance"},
                    {"com.zalveno.ztteacher.fragment.TuitionRefundFragment", "instance"},
                    {"com.zalveno.ztteacher.fragment.TuitionPaymentFragment", "instance"},
                    {"android.support.v4.content.FileProvider", "sCache"}}) { // the old App's storage folders
                java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, f.getType() == java.util.HashMap.class ? new java.util.HashMap<>() : null);
            }
            for (java.lang.reflect.Field f : BitmapUtil.class.getDeclaredFields()) { // the photo pickers' shared choice
                f.setAccessible(true);
                Object value = f.get(null);
                if (value instanceof java.util.Collection) {
                    ((java.util.Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (!java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                    f.set(null, f.getType() == int.class ? (Object) 0 : (Object) false);
                }
            }
            RongIMClient chat = RongIMClient.getInstance(); // the chat client: no connection, no one watching, no polling
            chat.logout();
            ((List<?>) ReflectionHelpers.getField(chat, "observers")).clear();
            ReflectionHelpers.setField(chat, "polling", false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (app() != null) { // else the App, still to start, sets them up
            HttpApi.init(app());
        }
    }

    /**
     * Closes every screen this driver started, newest first, as leaving the app does; then the backend. The app's work
     * still under way (requests, uploads, image loads) ends first and its answers reach the screens that asked, and what
     * closing them starts ends too: none of it reaches the next test, whose main looper is this one.
     */
    public static void finishAll() {
        try {
            List<Thread> late = settle(10_000);
            closeAll();
            late.addAll(settle(10_000));
            if (!late.isEmpty()) {
                throw new AssertionError("the app's work outlived the test: " + late);
            }
        } finally {
            closeAll();
            if (server != null) {
                server.stop();
                server = null;
            }
        }
    }

    private static void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app itself
            }
        }
        started.clear();
    }

    /**
     * Runs the main looper (its clock stays) until no thread does the app's work and what they handed it has run;
     * returns the threads still at work after timeoutMs (none when the app is idle).
     */
    private static List<Thread> settle(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        for (int quiet = 0; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Thread> busy = working();
            quiet = busy.isEmpty() ? quiet + 1 : 0;
            if (quiet == 2 || System.currentTimeMillis() >= deadline) {
                return busy;
            }
            try {
                Thread.sleep(quiet == 1 ? 10 : 3); // a second look when quiet: a pool thread handed a task may not have started it
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return busy;
            }
        }
    }

    /**
     * The threads at the app's work: one just started, or one running the app's code, its image loaders' or the
     * stand-ins' it calls (not the backend stand-in's); a pool thread waiting for a task is idle. An AsyncTask waiting
     * in the serial queue counts as the main thread's.
     */
    private static List<Thread> working() {
        List<Thread> busy = new ArrayList<>();
        if (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null) {
            busy.add(Thread.currentThread());
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            boolean work = thread.getValue().length == 0 && !thread.getKey().isDaemon();
            for (StackTraceElement frame : thread.getValue()) {
                String type = frame.getClassName();
                if (type.equals("java.util.concurrent.ThreadPoolExecutor") && frame.getMethodName().equals("getTask")) {
                    work = false;
                    break;
                }
                work |= !type.startsWith("com.zalveno.ztteacher.server.") && (type.startsWith("com.zalveno.ztteacher.")
                        || type.startsWith("com.nostra13.") || type.startsWith("com.bumptech.")
                        || type.startsWith("com.qiniu.") || type.startsWith("io.rong.") || type.startsWith("cn.jpush."));
            }
            if (work && thread.getKey() != Thread.currentThread()) {
                busy.add(thread.getKey());
            }
        }
        return busy;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the manifest's launcher activity, as a phone's home screen does. */
    public static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    /**
     * Starts the intent's screen, as the system does: finished screens are destroyed first, and an intent with
     * FLAG_ACTIVITY_CLEAR_TOP for a screen that is open closes the screens above it and goes to that screen
     * (onNewIntent with FLAG_ACTIVITY_SINGLE_TOP). The screen gets a copy of the intent, its extras parcelled.
     */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        for (int i = started.size() - 1; i >= 0; i--) {
            if (started.get(i).get().isFinishing()) {
                close(started.remove(i));
            }
        }
        for (int i = started.size() - 1; i >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--) {
            if (started.get(i).get().getClass().getName().equals(intent.getComponent().getClassName())
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                while (started.size() > i + 1) {
                    close(started.remove(started.size() - 1));
                }
                return started.get(i).newIntent(intent).get();
            }
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void close(ActivityController<? extends Activity> controller) {
        try {
            controller.get().finish();
            controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // already destroyed
        }
    }

    /** Signs in as this teacher and waits for the home grid's modules. */
    public static MainActivity signInToHome(String phone, String password) {
        MainActivity main = (MainActivity) signIn(openLogin(), phone, password);
        waitUntil(() -> ((GridView) main.findViewById(R.id.gv_module)).getCount() > 0, 5_000);
        return main;
    }

    /** Taps the home grid's cell that shows this module name and returns the screen it opens. */
    public static Activity openModule(MainActivity main, String name) {
        GridView grid = (GridView) main.findViewById(R.id.gv_module);
        for (int i = 0; i < grid.getCount(); i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            if (name.contentEquals(((TextView) cell.findViewById(R.id.ItemText)).getText())) {
                grid.performItemClick(cell, i, i);
                return next(5_000);
            }
        }
        throw new AssertionError("no module " + name);
    }

    /**
     * Runs the main looper (fake clock in 100 ms steps) and real time for worker threads until the condition holds, for
     * at most timeoutMs on both clocks; then lets the app's work under way end (a busy machine is slower, not wrong).
     */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        long fakeDeadline = SystemClock.uptimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline || SystemClock.uptimeMillis() < fakeDeadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        settle(timeoutMs);
        return condition.getAsBoolean();
    }

    /**
     * Waits for the next screen of the app that it starts and starts it (system screens pass by; an implicit intent
     * goes to the app's activity whose intent filter takes it), and lets it load as a user does before touching it;
     * null when none.
     */
    public static Activity next(long timeoutMs) {
        final Intent[] next = new Intent[1];
        waitUntil(() -> {
            next[0] = shadowOf(app()).getNextStartedActivity();
            while (next[0] != null && next[0].getComponent() == null && !ownScreen(next[0])) {
                next[0] = shadowOf(app()).getNextStartedActivity();
            }
            return next[0] != null;
        }, timeoutMs);
        if (next[0] == null) {
            return null;
        }
        Activity screen = start(next[0]);
        settle(5_000);
        return screen;
    }

    private static boolean ownScreen(Intent intent) {
        android.content.pm.ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        if (info == null || !app().getPackageName().equals(info.activityInfo.packageName)) {
            return false;
        }
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return true;
    }

    /** The pop-up window (PopupWindow) shown last, e.g. a class picker. */
    public static PopupWindow popup() {
        return shadowOf(app()).getLatestPopupWindow();
    }

    /** Opens the sign-in screen (the launcher's way there is StartTest's first test). */
    public static LoginActivity openLogin() {
        return (LoginActivity) start(new Intent(app(), LoginActivity.class));
    }

    /** Types the account and password, taps sign-in and returns the screen it leads to. */
    public static Activity signIn(LoginActivity login, String phone, String password) {
        type(login, R.id.zhanghao, phone);
        type(login, R.id.mima, password);
        click(login, R.id.login_btn);
        return next(15_000);
    }

    /** Signs in, taps the module of this name on the home grid and returns the screen it opens. */
    public static Activity openModule(String phone, String password, String module) {
        AdapterView<?> grid = (AdapterView<?>) signIn(openLogin(), phone, password).findViewById(R.id.gv_module);
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 5_000);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (texts(grid.getAdapter().getView(i, null, grid)).contains(module)) {
                tapItem(grid, i);
                return next(5_000);
            }
        }
        throw new AssertionError("no module " + module);
    }

    /** Taps the item at this position of a list or grid. */
    public static void tapItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    public static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view of a page (a fragment's or a popup's), as click does on a screen. */
    public static void press(View page, int id) {
        page.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the calendar's cell of this day, stepping to its month first. */
    public static void tapDay(View page, int calendarId, LocalDate date) {
        AdapterView<?> calendar = (AdapterView<?>) page.findViewById(calendarId);
        for (int i = 0; i < 4 && !shown(calendar).equals(YearMonth.from(date)); i++) {
            press(page, shown(calendar).isAfter(YearMonth.from(date)) ? R.id.btn_prev_month : R.id.btn_next_month);
        }
        tapItem(calendar, cell(calendar, date));
    }

    private static YearMonth shown(AdapterView<?> calendar) {
        CalendarAdapter days = (CalendarAdapter) calendar.getAdapter();
        return YearMonth.of(Integer.parseInt(days.getAttendanceData()), Integer.parseInt(days.getHolidayInfo()));
    }

    public static int cell(AdapterView<?> calendar, LocalDate date) {
        CalendarAdapter days = (CalendarAdapter) calendar.getAdapter();
        String label = date.getYear() + "-" + date.getMonthValue() + String.format("-%02d", date.getDayOfMonth());
        for (int i = days.getFirstWeekEnd() - 7; i <= days.getGridLastIndex() - 7; i++) {
            if (days.getDayString(i).split("\\.")[0].equals(label)) {
                return i;
            }
        }
        throw new AssertionError("no cell " + label);
    }

    /** Leaves the screen and comes back to it (another app in front, then this one again). */
    public static void reopen(Activity screen) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == screen) {
                controller.pause().stop().restart().start().resume();
            }
        }
    }

    /** The SMS code the backend stand-in "sent" to this phone, once it has. */
    public static String smsCode(String mobile) {
        waitUntil(() -> {
            synchronized (server.store()) {
                return server.store().sms.containsKey(mobile);
            }
        }, 10_000);
        waitUntil(() -> false, 1_000); // and the app has had the answer
        synchronized (server.store()) {
            return server.store().sms.get(mobile).code;
        }
    }

    public static SharedPreferences prefs() {
        return app().getSharedPreferences("config_preferences", Context.MODE_PRIVATE);
    }

    /** What another phone posts to the backend: act and data, as the app's RequestTask sends them. */
    public static JSONObject post(String act, String data) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(HttpApi.API_URL).openConnection();
            conn.setDoOutput(true);
            byte[] body = ("act=" + URLEncoder.encode(act, "UTF-8") + "&data=" + URLEncoder.encode(data, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.getOutputStream().write(body);
            try (InputStream in = conn.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A picture as a camera takes one: a small JPEG of one colour. */
    public static byte[] jpeg(int rgb) {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Puts pictures in the phone's album, the MediaStore that galleries and the app's album screens read: one
     * folder holding one JPEG per colour given. Returns the files.
     */
    public static List<File> album(String folder, int... colours) {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder);
        dir.mkdirs();
        List<Object[]> rows = new ArrayList<>();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < colours.length; i++) {
            File f = new File(dir, "IMG_" + i + ".jpg");
            try {
                java.nio.file.Files.write(f.toPath(), jpeg(colours[i]));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            rows.add(new Object[]{i + 1, f.getPath(), folder});
            files.add(f);
        }
        mediaStore("image/jpeg", new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, rows);
        return files;
    }

    /** The texts of each data row of a list (header and footer rows left out). */
    public static List<List<String>> rows(ListView list) {
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Map) {
                out.add(texts(list.getAdapter().getView(i, null, list)));
            }
        }
        return out;
    }

    /** The file the backend stand-in keeps at this URL (what an upload stored). */
    public static Store.StoredFile uploaded(String url) {
        synchronized (server.store()) {
            for (Store.StoredFile f : server.store().files.values()) {
                if (f.url.equals(url)) {
                    return f;
                }
            }
        }
        throw new AssertionError("no file at " + url);
    }

    /** The phone's MediaStore answers every query with these rows (columns as given) of this MIME type. */
    public static void mediaStore(String type, String[] columns, List<Object[]> rows) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                for (Object[] row : rows) {
                    cursor.addRow(row);
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return type;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    /** The screen the app started for a result with this action (a chooser's own target counts); null when none. */
    public static Intent startedForResult(Activity screen, String action) {
        final Intent[] found = new Intent[1];
        waitUntil(() -> {
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            while (next != null && found[0] == null) {
                Intent target = Intent.ACTION_CHOOSER.equals(next.intent.getAction())
                        ? (Intent) next.intent.getParcelableExtra(Intent.EXTRA_INTENT) : next.intent;
                if (action.equals(target.getAction())) {
                    found[0] = next.intent;
                } else {
                    next = shadowOf(screen).getNextStartedActivityForResult();
                }
            }
            return found[0] != null;
        }, 5_000);
        return found[0];
    }

    /**
     * Hands a result back to the screen that started this intent for one, as the other app finishing does (the screen's
     * own work has ended meanwhile).
     */
    public static void answer(Activity screen, Intent request, int resultCode, Intent data) {
        settle(5_000);
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == screen) {
                controller.pause().stop().restart().start();
                shadowOf(screen).receiveResult(request, resultCode, data);
                controller.resume();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera app: takes the picture the screen asked for (into its EXTRA_OUTPUT) and returns to the screen. */
    public static byte[] takePicture(Activity screen, int rgb) {
        Intent camera = startedForResult(screen, MediaStore.ACTION_IMAGE_CAPTURE);
        byte[] picture = jpeg(rgb);
        try {
            java.nio.file.Files.write(file((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), picture);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        answer(screen, camera, Activity.RESULT_OK, null);
        return picture;
    }

    /**
     * The file behind a file: or FileProvider content: Uri (what the provider opens for the app that writes it; its
     * own openFile needs file-descriptor access this JVM does not open).
     */
    public static File file(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        try {
            java.lang.reflect.Method strategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class);
            strategy.setAccessible(true);
            Object paths = strategy.invoke(null, app(), uri.getAuthority());
            java.lang.reflect.Method toFile = paths.getClass().getDeclaredMethod("getFileForUri", Uri.class);
            toFile.setAccessible(true);
            return (File) toFile.invoke(paths, uri);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts of the dialog shown last (empty when none shows). */
    public static List<String> dialogTexts() {
        Dialog dialog = latestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    /** Taps the button of the latest dialog that shows this text. */
    public static void clickDialogButton(String text) {
        View button = find(latestDialog().getWindow().getDecorView(), text);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view under root that shows this text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts a screen shows: every visible TextView (buttons and fields included), in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
