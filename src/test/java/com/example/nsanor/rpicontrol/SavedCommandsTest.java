/*
 * Tests saved commands, which live in a private SharedPreferences file named by
 * saved_commands_file_key, with the name as key and the command as value. Robolectric only records
 * the intent of a started activity, so open checks that intent's target and builds the activity by
 * hand. type fills the create or edit form. answer presses a button on the latest dialog, and
 * longPress picks Edit or Delete from the long press menu. Tests cover adding, cancelling,
 * confirming an overwrite, sorted listing and running, a failed run, editing, and deleting.
 */
package com.example.nsanor.rpicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SavedCommandsTest extends AppTest {

    static SharedPreferences saved() {
        // Holds the name-to-command map that the activities read and write.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(string(R.string.saved_commands_file_key), Context.MODE_PRIVATE);
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected activity before building it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity activity, String name, String text) {
        ((EditText) activity.findViewById(R.id.saved_command_name)).setText(name);
        ((EditText) activity.findViewById(R.id.saved_command_text)).setText(text);
    }

    static void answer(int button) {
        // ShadowDialog returns the dialog shown most recently, which is the one the preceding
        // click opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Drains the looper so the effects of the button click, such as saving or finishing,
        // happen before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> names(RunCommandActivity activity) {
        ListView list = activity.findViewById(R.id.saved_commands);
        List<String> names = new ArrayList<>();
        // Reads names in adapter order, which is the order the list shows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) list.getAdapter().getItem(i));
        }
        return names;
    }

    /** Long press on a saved command, then Edit (0) or Delete (1) in the dialog. */
    static void longPress(RunCommandActivity activity, int position, int option) {
        ListView list = activity.findViewById(R.id.saved_commands);
        // Calls the listener directly with no child view and id 0, because the test needs only the
        // position.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, 0);
    }

    /**
     * Arguments alternate name, command; an odd count fails with ArrayIndexOutOfBoundsException.
     * Entries are committed before the activity is built so its list loads them.
     */
    RunCommandActivity openSaved(String... entries) {
        for (int i = 0; i < entries.length; i += 2) {
            saved().edit().putString(entries[i], entries[i + 1]).commit();
        }
        return open(RunCommandActivity.class, new Intent(RuntimeEnvironment.getApplication(), RunCommandActivity.class));
    }

    @Test
    public void addSavesAndCancelKeepsNothing() {
        MainActivity activity = startMain();
        click(activity, R.id.fab);
        CreateSavedTaskActivity create = open(CreateSavedTaskActivity.class, shadowOf(activity).getNextStartedActivity());
        // The name " uptime " is stored under the key "uptime" (trimmed), while the command text
        // is stored as typed.
        type(create, " uptime ", "uptime -p");
        click(create, R.id.button_save_command);
        assertEquals("uptime -p", saved().getString("uptime", null));
        assertTrue(create.isFinishing());

        click(activity, R.id.fab);
        create = open(CreateSavedTaskActivity.class, shadowOf(activity).getNextStartedActivity());
        type(create, "other", "true");
        click(create, R.id.button_cancel);
        assertTrue(create.isFinishing());
        // Cancel finishes the screen without writing anything to the file.
        assertFalse(saved().contains("other"));
    }

    @Test
    public void existingNameAsksBeforeOverwrite() {
        saved().edit().putString("ls", "ls -l").commit();
        CreateSavedTaskActivity create = open(CreateSavedTaskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateSavedTaskActivity.class));
        type(create, " ls ", "ls -a");
        click(create, R.id.button_save_command);
        // Because "ls" already exists, Save first asks. Negative keeps "ls -l" and leaves the
        // screen open; a second Save asks again, and Positive replaces the command and finishes.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("ls -l", saved().getString("ls", null));
        assertFalse(create.isFinishing());
        click(create, R.id.button_save_command);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ls -a", saved().getString("ls", null));
        assertTrue(create.isFinishing());
    }

    @Test
    public void runSavedListsSortedAndAppendsOutput() {
        settings("127.0.0.1", PASSWORD);
        MainActivity activity = startMain();
        waitForEnabled(activity);
        // b is written before a, but the list is expected sorted by name, so "a" is at position 0.
        saved().edit().putString("b", "echo bee").putString("a", "echo $((1+1))").commit();
        click(activity, R.id.button_run_saved_command);
        RunCommandActivity run = open(RunCommandActivity.class, shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("a", "b"), names(run));
        ListView list = run.findViewById(R.id.saved_commands);
        // Tapping "a" finishes the list and runs "echo $((1+1))", so the log becomes ">" + "2\n" +
        // "\n>".
        list.performItemClick(null, 0, 0);
        assertTrue(run.isFinishing());
        waitFor("output", () -> MainActivityTest.output(activity).equals(">2\n\n>"));
    }

    @Test
    public void failedSavedRunUnlocksOnNextStatusCheck() {
        settings("127.0.0.1", "wrong");
        MainActivity activity = startMain();
        waitForEnabled(activity);
        RunCommandActivity run = openSaved("a", "echo never");
        ((ListView) run.findViewById(R.id.saved_commands)).performItemClick(null, 0, 0);
        // Run is already disabled right after the tap, before any looper idle; after the failed
        // login it is enabled again and the log is unchanged.
        assertFalse(activity.findViewById(R.id.button_run_command).isEnabled());
        waitForEnabled(activity);
        assertEquals(">", MainActivityTest.output(activity));
    }

    @Test
    public void editOpensFilledInAndReplaces() {
        RunCommandActivity run = openSaved("a", "echo old");
        // Option 0 is Edit; the form is expected to open with the title "Edit Command" and both
        // fields filled in.
        longPress(run, 0, 0);
        CreateSavedTaskActivity edit = open(CreateSavedTaskActivity.class, shadowOf(run).getNextStartedActivity());
        assertEquals("Edit Command", edit.getSupportActionBar().getTitle().toString());
        EditText text = edit.findViewById(R.id.saved_command_text);
        assertEquals("a", ((EditText) edit.findViewById(R.id.saved_command_name)).getText().toString());
        assertEquals("echo old", text.getText().toString());
        text.setText("echo new");
        click(edit, R.id.button_save_command);
        // Saving under the existing name "a" still asks before it overwrites, so the test
        // confirms.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("echo new", saved().getString("a", null));
    }

    @Test
    public void deleteRemovesFromListAndFile() {
        RunCommandActivity run = openSaved("a", "echo a", "b", "echo b");
        // Option 1 is Delete, which asks for confirmation; once confirmed, the entry leaves both
        // the shown list and the file.
        longPress(run, 0, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("b"), names(run));
        assertFalse(saved().contains("a"));
    }
}
