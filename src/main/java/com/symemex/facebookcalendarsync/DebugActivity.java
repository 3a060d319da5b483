/*
 * Debug screen for working with the app's .txt files. Buttons open a file picker rooted at the
 * app's files directory, with a request code that says what to do with the chosen file.
 * onActivityResult then shares the file for e-mail, opens it in a viewer, or returns it to a
 * caller, in each case as a FileProvider content URI with read permission granted. When launched
 * with ACTION_GET_CONTENT the picker opens at once and its result goes back to the launching app.
 */
package com.symemex.facebookcalendarsync;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.nbsp.materialfilepicker.MaterialFilePicker;

import java.io.File;
import java.util.regex.Pattern;

public class DebugActivity extends Activity {
    private static final String TAG = "DebugActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        Intent intent = getIntent();
        String action = intent.getAction();

        // Another app asked for content, so the picker opens right away instead of waiting for a
        // button.
        if (Intent.ACTION_GET_CONTENT.equals(action)) {
            // Signaled from an app requesting we send result back
            returnIntentFileChooser();
        }
    }

    public void calDB(View view) {
         Intent intent = new Intent("android.intent.action.MAIN");
         // Opens the calendar provider's own debug screen by explicit component; on devices
         // without it, startActivity throws ActivityNotFoundException, which is shown as a toast.
         intent.setComponent(ComponentName.unflattenFromString("com.android.providers.calendar/com.android.providers.calendar.CalendarDebugActivity"));
         intent.addCategory("android.intent.category.LAUNCHER");
         try {
            startActivity(intent);
         } catch (ActivityNotFoundException e) {
             Toast toast = Toast.makeText(this, getString(R.string.cal_debug_not_supported), Toast.LENGTH_LONG);
             toast.show();
         }
    }

    /**
     * The three request codes must differ, because onActivityResult uses them to tell the pickers
     * apart.
     */
    private static final int VIEW_REQUEST_CODE = 200;

    public void viewFileChooser(View view) {
        //Pick a file to view
        openFilePicker(VIEW_REQUEST_CODE);
    }

    private static final int EMAIL_REQUEST_CODE = 100;

    public void emailFileChooser(View view) {
        //Pick a file to e-mail
        openFilePicker(EMAIL_REQUEST_CODE);
    }

    private static final int RETURN_INTENT_REQUEST_CODE = 300;

    public void returnIntentFileChooser() {
        //Pick a file to return to the caller
        openFilePicker(RETURN_INTENT_REQUEST_CODE);
    }

    public void openFilePicker(final int requestCode) {
        // The picker lists only names ending in .txt, hidden ones included, starting at the app's
        // private files directory.
        new MaterialFilePicker()
                .withActivity(this)
                // Request code for the result
                .withRequestCode(requestCode)
                // Set current directory
                .withRootPath(this.getFilesDir().getAbsolutePath())
                // Show hidden files and folders
                .withHiddenFiles(true)
                // Set filters by pattern
                .withFilter(Pattern.compile(".*\\.txt$"))
                // Start selection
                .start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // EMail the file as a ACTION_SEND intent
        if (requestCode == EMAIL_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The picker returns the chosen path in the result_file_path extra; the file name is
            // the part after the last slash, so "/files/log.txt" gives "log.txt".
            String inputFile = data.getStringExtra("result_file_path");
            String fileName = inputFile.substring(inputFile.lastIndexOf("/") + 1);
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "FB Calendar Sync File - " + fileName);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@app-support.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please describe the problem you are having:");
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The file is shared as a content URI rather than a path, with read access granted to
            // the receiver; the authority string must match the app's declared FileProvider.
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.symemex.facebookcalendarsync.fileprovider", new File(inputFile)));
            startActivity(Intent.createChooser(emailIntent, "E-mail " + fileName));
        }

        // View file as a ACTION_VIEW intent
        if (requestCode == VIEW_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String inputFile = data.getStringExtra("result_file_path");
            String fileName = inputFile.substring(inputFile.lastIndexOf("/") + 1);
            final Intent viewFileIntent = new Intent(Intent.ACTION_VIEW);
            // The same kind of content URI as the e-mail path, typed text/plain so that text
            // viewers are offered.
            viewFileIntent.setDataAndType(FileProvider.getUriForFile(this, "com.symemex.facebookcalendarsync.fileprovider", new File(inputFile)), "text/plain");
            viewFileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(viewFileIntent, "View " + fileName));
        }

        // Return the file's content URI to a caller that requests it
        if (requestCode == RETURN_INTENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            final String inputFile = data.getStringExtra("result_file_path");

            final Intent returnIntent = new Intent();
            // The content URI becomes the result data, and finishing hands control back to the app
            // that sent ACTION_GET_CONTENT.
            returnIntent.setData(FileProvider.getUriForFile(this, "com.symemex.facebookcalendarsync.fileprovider", new File(inputFile)));
            returnIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

        // Return RESULT_CANCELLED
        if (requestCode == RETURN_INTENT_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            // A cancelled return pick also ends the activity so the caller gets RESULT_CANCELED;
            // cancelled view or e-mail picks leave the screen open.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }
}
