/*
 * Tests MainActivity through its views and action bar menu, using the local SSH server from
 * AppTest. They cover the startup layout and menu, a round trip through the settings screen,
 * warnings and disabled controls for an empty password or an unresolvable host, and the format of
 * the output log across commands. They also cover the snackbars for a failed run and for Test
 * connection, and the Clear button. Each test first stores settings if it needs them, then starts
 * the activity, then waits for the UI to settle.
 */
package com.example.nsanor.rpicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTest {

    /** The menu that the action bar shows. */
    static Menu menu(MainActivity activity) {
        // Item 0 is Settings and item 1 is Test connection, as startsWithItsViewsAndMenu checks.
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    static String output(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.output_text)).getText().toString();
    }

    static void run(MainActivity activity, String command) {
        ((EditText) activity.findViewById(R.id.command_text)).setText(command);
        // click asserts the button is enabled first, so callers wait for Run to be enabled before
        // calling this.
        click(activity, R.id.button_run_command);
    }

    /** Waits for the next status checks to set Run, Run saved and Test connection so. */
    static void waitForControls(MainActivity activity, boolean enabled) {
        // All three controls must match in the same poll; one of them changing is not enough.
        waitFor("controls enabled: " + enabled, () ->
                activity.findViewById(R.id.button_run_command).isEnabled() == enabled
                && activity.findViewById(R.id.button_run_saved_command).isEnabled() == enabled
                && menu(activity).getItem(1).isEnabled() == enabled);
    }

    @Test
    public void startsWithItsViewsAndMenu() {
        MainActivity activity = startMain();
        for (int id : new int[] {R.id.command_text, R.id.button_run_command, R.id.button_run_saved_command,
                R.id.button_clear, R.id.fab}) {
            assertNotNull(activity.findViewById(id));
        }
        // The log starts as a lone prompt ">" before any command runs.
        assertEquals(">", output(activity));
        // Drains queued startup work before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = menu(activity);
        assertEquals(2, menu.size());
        assertEquals(R.id.action_settings, menu.getItem(0).getItemId());
        assertEquals(R.id.action_test_connection, menu.getItem(1).getItemId());
    }

    @Test
    public void settingsAreKeptAndUsed() {
        MainActivity activity = startMain();
        // Selecting Settings only records an intent; the test builds the preferences activity from
        // it, pausing MainActivity as leaving it would.
        menu(activity).performIdentifierAction(R.id.action_settings, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        ActivityController<MyPreferencesActivity> settings = Robolectric.buildActivity(MyPreferencesActivity.class, intent).setup();
        String[][] entered = {{string(R.string.host_key), "127.0.0.1"}, {string(R.string.username_key), USER},
                {string(R.string.password_key), PASSWORD}, {string(R.string.port_key), String.valueOf(pi.getPort())}};
        for (String[] entry : entered) {
            ((EditTextPreference) settings.get().findPreference(entry[0])).setText(entry[1]);
        }
        settings.pause().stop().destroy();
        // Resuming after the settings screen closes is when the new values must take effect; the
        // enabled Run button and the hidden warning show that they did.
        main.resume();
        waitForEnabled(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.warning_text).getVisibility());
        // The server's shell expands $USER and $((6*7)); only "-42" is checked because the value
        // of USER comes from the server's environment.
        run(activity, "echo $USER-$((6*7))");
        waitFor("output", () -> output(activity).contains("-42"));
    }

    @Test
    public void statusCheckDisablesControlsWithoutSettings() {
        // An empty password is enough for the parameters warning to be visible as soon as the
        // activity starts.
        settings("127.0.0.1", "");
        MainActivity activity = startMain();
        TextView warning = activity.findViewById(R.id.warning_text);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(string(R.string.parameters_warning), warning.getText().toString());
        waitForControls(activity, false);
    }

    @Test
    public void statusCheckShowsUnknownHostOffline() {
        // Names under .invalid never resolve, so connecting fails and the offline warning is
        // expected instead.
        settings("pi.invalid", PASSWORD);
        MainActivity activity = startMain();
        TextView warning = activity.findViewById(R.id.warning_text);
        waitFor("offline warning", () -> warning.getVisibility() == View.VISIBLE
                && warning.getText().toString().equals(string(R.string.offline_warning)));
        waitForControls(activity, false);
    }

    @Test
    public void runAppendsOutputOfEachCommand() {
        settings("127.0.0.1", PASSWORD);
        MainActivity activity = startMain();
        waitForControls(activity, true);
        run(activity, "echo $((6*7))");
        waitForEnabled(activity);
        run(activity, "echo second | tr a-z A-Z");
        // Each command's output, including its own trailing newline, is followed by a blank line
        // and a new prompt: ">" + "42\n" + "\n>" + "SECOND\n" + "\n>".
        waitFor("second output", () -> output(activity).equals(">42\n\n>SECOND\n\n>"));
    }

    @Test
    public void runThatCannotConnectShowsSnackbar() {
        // A wrong password lets the test press Run but makes the login fail; a snackbar is
        // expected and the log stays ">".
        settings("127.0.0.1", "wrong");
        MainActivity activity = startMain();
        waitForEnabled(activity);
        run(activity, "echo never");
        waitFor("snackbar", () -> snackbar(activity) != null);
        assertEquals(string(R.string.could_not_connect), snackbar(activity));
        assertEquals(">", output(activity));
    }

    @Test
    public void clearResetsOutput() {
        MainActivity activity = startMain();
        // appendOutput is static and is called here without any server, only to make the log
        // non-empty.
        MainActivity.appendOutput("something");
        click(activity, R.id.button_clear);
        assertEquals(">", output(activity));
    }

    @Test
    public void testConnectionSaysSuccess() {
        settings("127.0.0.1", PASSWORD);
        MainActivity activity = startMain();
        waitForEnabled(activity);
        // performIdentifierAction returns true when the item was handled.
        assertTrue(menu(activity).performIdentifierAction(R.id.action_test_connection, 0));
        waitFor("snackbar", () -> snackbar(activity) != null);
        assertEquals(string(R.string.test_connection_success), snackbar(activity));
    }

    @Test
    public void testConnectionSaysFailure() {
        settings("127.0.0.1", "wrong");
        MainActivity activity = startMain();
        waitForEnabled(activity);
        // Confirms no snackbar was showing at startup, so the one awaited below comes from Test
        // connection.
        assertNull(snackbar(activity));
        menu(activity).performIdentifierAction(R.id.action_test_connection, 0);
        waitFor("snackbar", () -> snackbar(activity) != null);
        assertEquals(string(R.string.test_connection_failure), snackbar(activity));
    }
}
