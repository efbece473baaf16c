// The start runner: the app in Robolectric, its host here, against the backend stand-in (stubs/server).
package com.zalveno.ztteacher.host;

import android.app.Activity;
import android.widget.EditText;

import com.zalveno.ztteacher.AppDriver;
import com.zalveno.ztteacher.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in Robolectric, its host here: starts the backend stand-in, points the app at it, launches the
 * manifest's launcher activity as a phone's home screen would and prints what each screen shows as the app moves on.
 * Run: mvn -q test-compile exec:exec@start  (-Dstart.phone=... -Dstart.password=... sign in as another teacher)
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @BeforeClass
    public static void backend() {
        System.out.println("backend stand-in: " + AppDriver.startServer().baseUrl());
    }

    @Test
    public void start() {
        Activity screen = AppDriver.launch();
        show(screen);
        screen = AppDriver.next(10_000);
        show(screen);
        if (screen == null) {
            return;
        }
        ((EditText) screen.findViewById(R.id.zhanghao)).setText(System.getProperty("start.phone"));
        ((EditText) screen.findViewById(R.id.mima)).setText(System.getProperty("start.password"));
        System.out.println("-> tap the sign-in button");
        screen.findViewById(R.id.login_btn).performClick();
        show(AppDriver.next(15_000));
    }

    private static void show(Activity screen) {
        if (screen == null) {
            System.out.println("(no further screen)");
            return;
        }
        AppDriver.waitUntil(() -> false, 2_500);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + String.join(" | ", AppDriver.texts(screen)));
    }
}
