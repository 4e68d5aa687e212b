/*
 * Lists the names of saved commands from the private SharedPreferences file in sorted order and
 * runs the chosen one on the remote host. Tapping a name looks up its text, disables
 * MainActivity's buttons, starts a background task and closes the screen right away; the task
 * writes the output into MainActivity's static output view. A long press opens a menu to edit the
 * command in CreateSavedTaskActivity or to delete it after confirmation. The preferences and
 * adapter are static so CreateSavedTaskActivity can call reloadAdapter, and initialized tells
 * callers that onCreate has set them.
 */
package com.example.nsanor.rpicontrol;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hugo.weaving.DebugLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RunCommandActivity extends AppCompatActivity {
    /**
     * Static so the static reloadAdapter can reread the saved commands.
     */
    private static SharedPreferences sharedPref = null;
    private static ArrayAdapter<String> adapter = null;
    /**
     * Set at the end of onCreate, once the adapter and preferences exist for reloadAdapter.
     */
    public static boolean initialized = false;
    private ListView savedCommands = null;
    /**
     * Text of the tapped command, set on the UI thread before the task that reads it is started.
     */
    private String command = "";
    private Dialog dg = null;
    private String commandResult = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_command);
        this.savedCommands = findViewById(R.id.saved_commands);
        sharedPref = this.getSharedPreferences(getString(R.string.saved_commands_file_key), Context.MODE_PRIVATE);
        Map<String, String> commandsList = new HashMap<String, String>();
        Map<String, ?> allEntries = sharedPref.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            commandsList.put(entry.getKey(), entry.getValue().toString());
        }

        final ArrayList<String> newCommandsList = new ArrayList<String>(commandsList.keySet());
        // Natural String order sorts uppercase before lowercase, so "ls", "Reboot" and "backup"
        // are listed as "Reboot", "backup", "ls".
        Collections.sort (newCommandsList);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, newCommandsList);

        this.savedCommands.setAdapter(adapter);
        savedCommands.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String itemValue = (String) savedCommands.getItemAtPosition(position);
                // If the name has no stored entry, the fallback "echo Not Found" is run instead.
                command = sharedPref.getString(itemValue, "echo Not Found");
                MainActivity.disableButtons();
                // Keeps MainActivity's status checks from re-enabling the buttons while this
                // command runs; the task clears it again.
                MainActivity.fromRunActivity = true;
                try{
                    new ExecuteCommandTask().execute();
                    // The activity closes right after the task starts; the task keeps running and
                    // reports through MainActivity's static methods.
                    finish();
                }catch(Exception e) {
                    e.printStackTrace();
                }

            }
        });
        savedCommands.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The name is taken from the sorted list by position, matching the order shown in
                // the list.
                final String key = newCommandsList.get(position);
                dg = getMenuDialog(key);
                dg.show();
                return true;
            }
        });
        initialized = true;
    }
    public void onStop() {
        super.onStop();
        if (dg != null) {
            dg.dismiss();
        }
    }
    private Dialog getMenuDialog(final String key){

        return new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                .setTitle(this.getResources().getString(R.string.menu_dialog_title))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setItems(R.array.menu_options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The positions follow the order of R.array.menu_options: 0 opens the edit
                        // screen and 1 asks to delete.
                        if (which == 0) {
                            Intent intent = new Intent(getApplicationContext(), CreateSavedTaskActivity.class);
                            intent.putExtra("view_name", "Edit Command");
                            intent.putExtra("command_name", key);
                            // The current text goes in as an extra so the edit screen opens
                            // already filled in.
                            intent.putExtra("command_text", sharedPref.getString(key, "error"));
                            startActivity(intent);
                        }
                        if (which == 1) {
                            getDeleteDialog(key).show();
                        }
                        dialog.dismiss();
                    }
                }).create();
    }
    @DebugLog
    public static void reloadAdapter(){
        adapter.clear();
        Map<String, String> commandsList = new HashMap<String, String>();
        Map<String, ?> allEntries = sharedPref.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            commandsList.put(entry.getKey(), entry.getValue().toString());
        }
        final ArrayList<String> newLocalCommandsList = new ArrayList<String>(commandsList.keySet());
        Collections.sort (newLocalCommandsList);
        adapter.addAll(newLocalCommandsList);
        adapter.notifyDataSetChanged();
    }
    private AlertDialog getDeleteDialog(final String key){
        return new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                .setTitle(RunCommandActivity.this.getResources().getString(R.string.delete_dialog_title))
                .setMessage(RunCommandActivity.this.getResources().getString(R.string.delete_dialog_text))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // apply updates the in-memory preferences at once, so the reloadAdapter
                        // call right after no longer sees the removed key.
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.remove(key);
                        editor.apply();
                        reloadAdapter();
                        dialog.dismiss();
                    }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).create();
    }
    @DebugLog
    private class ExecuteCommandTask extends AsyncTask<URL, Integer, Long> {
        @Override
        protected Long doInBackground(URL... urls) {
            try {
                commandResult = CommandRunner.executeRemoteCommand(command);
                if (commandResult != null) {
                    if (commandResult.isEmpty()) {
                        // Empty output becomes "\n" so MainActivity still prints a blank line
                        // before its next prompt.
                        commandResult = "\n";
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // MainActivity's output view and buttons are static views, so they are
                            // updated only here on the UI thread.
                            MainActivity.appendOutput(commandResult);
                            MainActivity.enableButtons();
                            MainActivity.fromRunActivity = false;
                        }
                    });
                } else {
                    // On a null result, the buttons stay disabled until MainActivity's next status
                    // check finds the host online; fromRunActivity is cleared so that it can.
                    MainActivity.fromRunActivity = false;
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
