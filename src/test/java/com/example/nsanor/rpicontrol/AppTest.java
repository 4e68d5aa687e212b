package com.example.nsanor.rpicontrol;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import pi.StandInPi;

/** What the tests share: the stand-in Pi, settings pointed at it, and waiting on the UI thread. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The server accepts only this user and PASSWORD; tests pass another password, such as
     * "wrong", to make the login fail.
     */
    static final String USER = "pi";
    static final String PASSWORD = "raspberry";
    static StandInPi pi;
    /**
     * Set by startMain, or directly by subclasses, so stopMain can tear the activity down; it
     * stays null in tests that never start MainActivity.
     */
    ActivityController<MainActivity> main;

    @BeforeClass
    public static void startPi() throws IOException {
        // StandInPi binds to port 0, so the system picks a free port; read it with getPort rather
        // than assuming a fixed one.
        pi = new StandInPi(USER, PASSWORD);
    }

    @AfterClass
    public static void stopPi() throws IOException {
        pi.close();
    }

    @After
    public void stopMain() {
        if (main != null) {
            // Lifecycle calls follow Android's order: pause, then stop, then destroy.
            main.pause().stop().destroy();
        }
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Keeps the four settings as the settings screen does. */
    static void settings(String host, String password) {
        // commit writes synchronously, so the values are stored before the next activity reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(string(R.string.host_key), host)
                .putString(string(R.string.username_key), USER)
                .putString(string(R.string.password_key), password)
                .putString(string(R.string.port_key), String.valueOf(pi.getPort()))
                .commit();
    }

    MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Runs the UI thread's queue until the condition holds, for at most 15 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs everything queued on the main looper, so posted UI updates are applied before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void waitForEnabled(Activity activity) {
        View run = activity.findViewById(R.id.button_run_command);
        waitFor("Run enabled", run::isEnabled);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Guards against clicking a control a user could not press; performClick would still call
        // the listener.
        assertTrue(view.isEnabled());
        view.performClick();
    }

    /** The text of the Snackbar shown on the activity, or null. */
    static String snackbar(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        // findViewById returns null when no Snackbar is showing.
        return text == null ? null : text.getText().toString();
    }
}
