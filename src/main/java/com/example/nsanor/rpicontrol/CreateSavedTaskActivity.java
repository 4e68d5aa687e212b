/*
 * Lets the user add a saved command or edit one, storing each as a name-to-text pair in the
 * private SharedPreferences file that RunCommandActivity lists. onCreate snapshots the existing
 * entries into commandsList. When the intent carries extras, it fills the fields for editing and
 * records the original name in editedName. Save compares the typed name with the stored names. A
 * match opens an overwrite confirmation dialog; otherwise createCommand writes the entry and the
 * activity finishes. Every write goes through createCommand, which also refreshes
 * RunCommandActivity's list once that activity has been created.
 */
package com.example.nsanor.rpicontrol;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

public class CreateSavedTaskActivity extends AppCompatActivity {
    private SharedPreferences sharedPref = null;
    /**
     * Names and texts of all saved commands, read once in onCreate, so entries written later by
     * other screens are not seen here.
     */
    private Map<String, String> commandsList = null;
    private EditText commandText = null;
    private EditText commandName = null;
    /**
     * The most recent overwrite dialog, kept so onStop can dismiss it.
     */
    private Dialog dg = null;
    /** The name of the command being edited, or null when adding one. */
    private String editedName = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_saved_task);
        Button saveButton = findViewById(R.id.button_save_command);
        Button cancelButton = findViewById(R.id.button_cancel);
        commandName = findViewById(R.id.saved_command_name);
        commandText = findViewById(R.id.saved_command_text);
        this.sharedPref = this.getSharedPreferences(getString(R.string.saved_commands_file_key), Context.MODE_PRIVATE);
        commandsList = new HashMap<String, String>();
        Map<String, ?> allEntries = sharedPref.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // Values are stored as strings by createCommand; toString turns whatever getAll
            // returns into text.
            commandsList.put(entry.getKey(), entry.getValue().toString());
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The floating button in MainActivity starts this activity with no extras, so it adds a
        // command; RunCommandActivity's edit option supplies view_name, command_name and
        // command_text, which put it in edit mode.
        if (extras != null) {
            String viewName = (String) extras.get("view_name");
            String commandNameStr = (String) extras.get("command_name");
            String commandTextStr = (String) extras.get("command_text");
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(viewName);
            }
            populateCommand(commandNameStr, commandTextStr);
            // createCommand uses this to drop the old key when the command is renamed.
            editedName = commandNameStr;
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cName = commandName.getText().toString();
                boolean overwrite = false;
                for (String command : commandsList.keySet()) {
                    // Both sides are trimmed, so typing "ls " matches a stored "ls"; editing a
                    // command without renaming it also matches its own stored name and asks for
                    // confirmation.
                    if (command.trim().equals(cName.trim())) {
                        overwrite = true;
                        dg = getOverwriteDialog();
                        dg.show();
                    }
                }
                if (!overwrite) {
                    // The name is trimmed before it becomes the preference key, but the command
                    // text is stored exactly as typed.
                    createCommand(commandName.getText().toString().trim(), commandText.getText().toString());
                    finish();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    public void populateCommand(String commandNameStr, String commandTextStr) {
        commandName.setText(commandNameStr);
        commandText.setText(commandTextStr);
    }
    /**
     * Dismissing here keeps the dialog window from staying attached after the activity leaves the
     * screen.
     */
    public void onStop() {
        super.onStop();
        if (dg != null) {
            dg.dismiss();
        }
    }
    private AlertDialog getOverwriteDialog(){
        return new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog))
                .setTitle(this.getResources().getString(R.string.overwrite_dialog_title))
                .setMessage(this.getResources().getString(R.string.overwrite_dialog_text))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    // Yes saves through the same createCommand path as a save with no name
                    // conflict, then closes the screen; No closes only the dialog, so the user can
                    // pick another name.
                    public void onClick(DialogInterface dialog, int which) {
                        createCommand(commandName.getText().toString().trim(), commandText.getText().toString());
                        dialog.dismiss();
                        if (RunCommandActivity.initialized) {
                            RunCommandActivity.reloadAdapter();
                        }
                        finish();
                    }})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).create();
    }
    /**
     * For example, editing "backup" and saving it as "backup2" removes "backup" and puts
     * "backup2"; saving under the same name just replaces the stored text. apply updates the
     * in-memory preferences at once, so the reload below already sees the change.
     */
    private void createCommand(String cmdName, String cmdText) {
        SharedPreferences.Editor editor = sharedPref.edit();
        // An edit saved under a new name replaces the old entry.
        if (editedName != null && !editedName.equals(cmdName)) {
            editor.remove(editedName);
        }
        editor.putString(cmdName, cmdText);
        editor.apply();
        // reloadAdapter uses RunCommandActivity's static adapter and preferences, which are only
        // set in its onCreate, so it is called only after that activity has been created.
        if (RunCommandActivity.initialized) {
            RunCommandActivity.reloadAdapter();
        }
    }
}
