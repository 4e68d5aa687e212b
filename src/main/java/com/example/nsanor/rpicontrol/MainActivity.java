/*
 * Main screen: sends a typed command to the remote host through CommandRunner, appends the output
 * to a scrolling text view, and shows whether the host can be used. onResume reloads the
 * connection settings from the default SharedPreferences. When host, username, password and port
 * are all non-empty, it hands them to CommandRunner. It then starts a Timer that posts a
 * CheckStatusTask every two seconds; the task pings the host and enables or disables the buttons
 * and warning text. Commands, connection tests and status checks each run in an AsyncTask's
 * background thread and go back to the UI thread through runOnUiThread. The output view, buttons
 * and fromRunActivity flag are static so RunCommandActivity can append output and toggle the
 * buttons.
 */
package com.example.nsanor.rpicontrol;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hugo.weaving.DebugLog;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

public class MainActivity extends AppCompatActivity {

    /**
     * Static so RunCommandActivity can write a saved command's output here through appendOutput.
     */
    public static TextView outputText = null;
    private static Button runCommandButton = null;
    private static Button runSavedCommandButton = null;
    private static MenuItem testConnectionItem = null;
    /**
     * RunCommandActivity sets this while a saved command runs; while it is true,
     * setDeviceOnlineStatus leaves the buttons disabled, so a periodic status check cannot
     * re-enable them mid-run.
     */
    public static boolean fromRunActivity = false;
    private Timer timer = null;
    public ExecuteCommandTask executeCommandTask = null;
    private EditText commandText = null;
    private TextView warningText = null;
    private CoordinatorLayout cLayout = null;
    /**
     * String copy of every default preference, rebuilt from scratch by checkPreferences.
     */
    private Map<String, String> preferences = new HashMap<String, String>();
    private String hostKey = null;
    private String usernameKey = null;
    private String passwordKey = null;
    private String portKey = null;
    /**
     * Trimmed host name; it stays null until a host setting exists, and CheckStatusTask treats
     * null as offline.
     */
    private String piAddress = null;
    private String parameters_warning = null;
    private String offline_warning = null;
    private String test_message = null;
    /**
     * Written on the background thread and read later by the runnable it posts to the UI thread.
     */
    private String commandResult = null;
    /**
     * True only when all four connection settings are non-empty; CheckStatusTask reads it to
     * choose between the settings warning and a ping.
     */
    private boolean paramsSet = false;
    public SharedPreferences sharedPref = null;
    public String getCommand() {
        return this.commandText.getText().toString();
    }
    public void setDeviceOnlineStatus() {
        if (!fromRunActivity) {
            enableButtons();
        }
        this.warningText.setVisibility(View.GONE);
    }
    public void setDeviceOfflineStatus(String message) {
        disableButtons();
        this.warningText.setText(message);
        this.warningText.invalidate();
        this.warningText.setVisibility(View.VISIBLE);
    }

    /**
     * A cancelled Timer cannot schedule new tasks, so runScheduledCheck creates a fresh Timer on
     * each resume to pair with this cancel.
     */
    protected void onPause() {
        super.onPause();
        this.timer.cancel();
    }
    /**
     * Needs onCreate to have assigned both buttons; the menu item is null until
     * onCreateOptionsMenu has run, so it is checked.
     */
    public static void enableButtons() {
        runCommandButton.setEnabled(true);
        runSavedCommandButton.setEnabled(true);
        if (testConnectionItem != null) {
            testConnectionItem.setEnabled(true);
        }
    }
    public static void disableButtons() {
        runCommandButton.setEnabled(false);
        runSavedCommandButton.setEnabled(false);
        if (testConnectionItem != null) {
            testConnectionItem.setEnabled(false);
        }
    }
    @Override
    @DebugLog
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Placeholder instance; the Run button replaces it before every execute.
        this.executeCommandTask = new ExecuteCommandTask();
        this.sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        this.hostKey = this.getResources().getString(R.string.host_key);
        this.usernameKey = this.getResources().getString(R.string.username_key);
        this.passwordKey = this.getResources().getString(R.string.password_key);
        this.portKey = this.getResources().getString(R.string.port_key);
        this.parameters_warning = this.getResources().getString(R.string.parameters_warning);
        this.offline_warning = this.getResources().getString(R.string.offline_warning);
        this.test_message = this.getResources().getString(R.string.test_connection_failure);

        runCommandButton = findViewById(R.id.button_run_command);
        runSavedCommandButton = findViewById(R.id.button_run_saved_command);
        Button clearButton = findViewById(R.id.button_clear);
        this.commandText = findViewById(R.id.command_text);
        outputText = findViewById(R.id.output_text);
        outputText.setMovementMethod(new ScrollingMovementMethod());
        this.warningText = findViewById(R.id.warning_text);
        this.cLayout = findViewById(R.id.coordinator_layout);

        // One status check right away, before the periodic checks start in onResume.
        new CheckStatusTask().execute();

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing resets the transcript to a lone ">" prompt and scrolls back to the top.
                outputText.setText(">");
                outputText.invalidate();
                outputText.scrollTo(0, 0);
            }
        });

        runCommandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons stay disabled until ExecuteCommandTask gets a non-null result, or a
                // later status check finds the host online, so only one command runs at a time.
                disableButtons();
                // an AsyncTask can only be executed once, so each run needs a new one
                executeCommandTask = new ExecuteCommandTask();
                // getCommand reads the EditText here on the UI thread, and the text is passed to
                // the task as its only parameter.
                executeCommandTask.execute(getCommand());
            }
        });

        runSavedCommandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RunCommandActivity.class);
                startActivity(intent);
            }
        });
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), CreateSavedTaskActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    @DebugLog
    protected void onResume () {
        super.onResume();
        // checkPreferences runs first so the host read below comes from freshly loaded settings;
        // if the host key is absent, piAddress keeps its previous value.
        checkPreferences();
        if (preferences.containsKey(this.hostKey)) {
            this.piAddress = preferences.get(this.hostKey).trim();
        }
        // Paired with the timer cancel in onPause, so status checks only run while this screen is
        // in front.
        runScheduledCheck();
    }
    @DebugLog
    private void checkPreferences() {
        this.preferences.clear();
        Map<String, ?> allEntries = sharedPref.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            this.preferences.put(entry.getKey(), entry.getValue().toString());
        }
        if (this.preferences.containsKey(this.hostKey) && this.preferences.containsKey(this.usernameKey)
                && this.preferences.containsKey(this.passwordKey) && preferences.containsKey(this.portKey)
                && !this.preferences.get(this.hostKey).isEmpty() && !this.preferences.get(this.usernameKey).isEmpty()
                && !this.preferences.get(this.passwordKey).isEmpty() && !this.preferences.get(this.portKey).isEmpty()) {
            this.setDeviceOnlineStatus();
            this.paramsSet = true;
            CommandRunner.setParams(this.preferences.get(this.hostKey), this.preferences.get(this.usernameKey),
                    this.preferences.get(this.passwordKey), this.preferences.get(this.portKey));
        }else{
            this.paramsSet = false;
            this.setDeviceOfflineStatus(this.parameters_warning);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Index 1 is the second item of menu_main, so the order of items in that menu resource
        // decides which item enableButtons and disableButtons toggle.
        testConnectionItem = menu.getItem(1);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True reports the settings and test-connection clicks as handled; any other item goes to
        // the superclass.
        boolean returnStatement = true;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent settingsIntent = new Intent(this, MyPreferencesActivity.class);
            startActivity(settingsIntent);
        }
        else if (id == R.id.action_test_connection) {
            new TestConnectionTask().execute();
        }else {
            returnStatement = super.onOptionsItemSelected(item);
        }
        return returnStatement;
    }

    /**
     * Each output is followed by a newline and a fresh ">" prompt, so "hello" becomes "hello\n>"
     * after the previous prompt; it must run on the UI thread because it changes a view.
     */
    public static void appendOutput(String commandOutput) {
        outputText.append(commandOutput+"\n>");
        outputText.invalidate();
    }

    /**
     * The Timer fires on its own thread, so each tick posts to a Handler created here on the UI
     * thread, and the AsyncTask is started from there. The first check runs at once and then every
     * 2000 ms, and every tick starts a new CheckStatusTask.
     */
    public void runScheduledCheck() {
        final Handler handler = new Handler();
        this.timer = new Timer();
        CoreTimerTask doAsynchronousTask = new CoreTimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            new CheckStatusTask().execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        timer.schedule(doAsynchronousTask, 0, 2000);
    }
    private class CheckStatusTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object[] params) {
            try {
                // Without complete settings, no network call is made and the settings warning is
                // shown instead.
                if (!paramsSet) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setDeviceOfflineStatus(parameters_warning);
                        }
                    });
                }
                else {
                    // getByName resolves the host, and isReachable waits up to 2000 ms for a
                    // reply; the null check comes first, so an unset address never reaches the
                    // lookup.
                    if (piAddress != null && InetAddress.getByName(piAddress).isReachable(2000)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDeviceOnlineStatus();
                            }
                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setDeviceOfflineStatus(offline_warning);
                            }
                        });
                    }
                }
            } catch (IOException e) {
                // A failed host lookup lands here: such a host is offline.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDeviceOfflineStatus(offline_warning);
                    }
                });
            }
            return null;
        }
    }
    /**
     * Runs the command from the test_connection_command string on the host. Any non-null result
     * counts as success, whatever its content; an exception is only printed and shows no snackbar.
     */
    private class TestConnectionTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void  doInBackground(Object... params) {
            try {
                String command = MainActivity.this.getResources().getString(R.string.test_connection_command);
                final String result = CommandRunner.executeRemoteCommand(command);
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reset to the failure text on each test, so an earlier success message is
                        // not reused.
                        MainActivity.this.test_message = MainActivity.this.getResources().getString(R.string.test_connection_failure);
                        if (result != null) {
                            MainActivity.this.test_message = MainActivity.this.getResources().getString(R.string.test_connection_success);
                        }
                        Snackbar.make(cLayout, MainActivity.this.test_message,  Snackbar.LENGTH_LONG).show();
                    }
                });
            }catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
    /**
     * A null result from CommandRunner means no connection could be made, so a snackbar is shown
     * and the buttons stay disabled until a status check finds the host online.
     */
    private class ExecuteCommandTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // The command is read on the UI thread when Run is pressed and passed in.
                String command = (String) params[0];
                commandResult = CommandRunner.executeRemoteCommand(command);
                if (commandResult != null) {
                    // Empty output becomes "\n" so appendOutput still adds a blank line before the
                    // next prompt, giving "\n\n>" rather than "\n>".
                    if (commandResult.isEmpty()) {
                        commandResult = "\n";
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            appendOutput(commandResult);
                            enableButtons();
                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar.make(cLayout, MainActivity.this.getResources().getString(R.string.could_not_connect), Snackbar.LENGTH_LONG).show();
                        }
                    });
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
