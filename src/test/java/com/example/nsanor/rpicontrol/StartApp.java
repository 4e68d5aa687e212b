package com.example.nsanor.rpicontrol;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test (surefire does not pick it up by name): the README's start command. It starts the
 * stand-in Pi, keeps settings that point at it, opens the launcher activity, types the command
 * given as -Dcommand, taps Run and prints the screen.
 */
public class StartApp extends AppTest {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws ClassNotFoundException {
        settings("127.0.0.1", PASSWORD);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends MainActivity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(MainActivity.class);
        main = (ActivityController<MainActivity>) (ActivityController<?>) Robolectric.buildActivity(launcher, launch).setup();
        MainActivity activity = main.get();
        System.out.println("Launcher activity: " + launcher.getSimpleName() + ", Pi on 127.0.0.1:" + pi.getPort());
        waitForEnabled(activity);
        MainActivityTest.run(activity, System.getProperty("command", "uname -a"));
        waitFor("output", () -> !MainActivityTest.output(activity).equals(">"));
        System.out.println(MainActivityTest.output(activity));
    }
}
