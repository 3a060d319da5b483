/*
 * Handles the calendar app's HANDLE_CUSTOM_EVENT intent for an event carrying a customAppUri
 * extra. The preference pref_key_custom_action chooses what happens: open the event link, show a
 * reminders dialog, offer a choice between those two, or open the calendar editor for the event
 * row. The reminders dialog finds the event by sync id, which is the last path segment of the URI.
 * It reads the reminders stored as JSON in SYNC_DATA3 and turns their minutes into indices of the
 * reminder values array. The dialog keeps those indices selected, and each path sets a result
 * before calling finish.
 */
package com.symemex.facebookcalendarsync;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;

import org.json.JSONArray;

public class FacebookCustomActionActivity extends Activity {

    private static final String TAG = "FBCustomAction";
    /**
     * Held so the anonymous dialog callbacks can pass the activity to Toast, since this inside a
     * callback refers to the callback.
     */
    private Context mContext = this;
    /**
     * Indices of the reminders already stored for the event. openReminderDialog sets this field,
     * and the selection callback reads it to stop those entries from being unchecked.
     */
    private ArrayList<Integer> arrayListPreferenceIndices = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        String action = intent.getAction();
        final String launchURI = intent.getStringExtra("customAppUri");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to "fbapp" when the preference was never set. A value matching none of the four
        // strings below runs no branch.
        final String pref = sharedPreferences.getString("pref_key_custom_action", "fbapp");

        // Any other action ends the activity with RESULT_CANCELED.
        if (action.equals("android.provider.calendar.action.HANDLE_CUSTOM_EVENT")) {
            if ("fbapp".equals(pref)) {
                launchFBApp(launchURI);
            } else if ("reminders".equals(pref)) {
                openReminderDialog(launchURI);
            } else if ("choice".equals(pref)) {
                // Offers both actions plus Cancel. Cancel finishes without setting a result in
                // this branch.
                new MaterialDialog.Builder(this)
                        .positiveText(R.string.open_fbapp)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                launchFBApp(launchURI);
                            }
                        })
                        .negativeText(R.string.edit_reminders)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                openReminderDialog(launchURI);
                            }
                        })
                        .neutralText("Cancel")
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                finish();
                            }
                        })
                        .show();
            } else if ("remindersblarg".equals(pref)) {
                String[] projection = new String[]{CalendarContract.Events._ID};
                String selection = CalendarContract.Events._SYNC_ID + "=?";
                String[] selectionArgs = {Uri.parse(launchURI).getLastPathSegment()};
                Log.v(TAG, Uri.parse(launchURI).getLastPathSegment());

                Cursor query = getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);
                try {
                    query.moveToFirst();
                    long eventID = query.getLong(query.getColumnIndex(CalendarContract.Events._ID));
                    query.close();

                    Uri event = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
                    Log.v(TAG, event.toString());
                    Intent intentEdit = new Intent(Intent.ACTION_EDIT);
                    intentEdit.setDataAndType(event, "vnd.android.cursor.item/event");
                    startActivity(intentEdit);
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
            }
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * If any lookup or parsing step fails, the dialog still opens, with no preselected items and
     * the plain title "Reminders".
     */
    private void openReminderDialog(String launchURI) {
        String[] projection = new String[]{CalendarContract.Events._ID, CalendarContract.Events.SYNC_DATA3, CalendarContract.Events.TITLE};
        String selection = CalendarContract.Events._SYNC_ID + "=?";
        String[] selectionArgs = {Uri.parse(launchURI).getLastPathSegment()};
        final Cursor query = getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);
        String title = null;
        Integer[] indices = new Integer[0];

        try {
            query.moveToFirst();
            // This moves to the first row and reads its _ID. With no matching row it throws, which
            // sends control to the catch below.
            query.getLong(query.getColumnIndex(CalendarContract.Events._ID));
            String reminders = query.getString(query.getColumnIndex(CalendarContract.Events.SYNC_DATA3));
            title = query.getString(query.getColumnIndex(CalendarContract.Events.TITLE));
            // SYNC_DATA3 holds the array of {"ID", "minutes"} objects written by
            // FacebookEvent.updateEvent.
            JSONArray jsonReminders = new JSONArray(reminders);
            query.close();

            ArrayList<Integer> remindersFromDB = new ArrayList<Integer>();
            ArrayList<Integer> preferenceIndicesFromDB= new ArrayList<Integer>();

            int i;
            for (i=0; i < jsonReminders.length(); i++) {
                remindersFromDB.add(jsonReminders.getJSONObject(i).getInt("minutes"));
            }

            // Maps stored minutes to positions in the values array. If the array were [0, 15, 60]
            // and the stored minutes [60], only index 2 would be preselected. Stored minutes not
            // in the array are ignored.
            int[] allReminders = getResources().getIntArray(R.array.fb_calendar_sync_reminder_values);
            for (i=0; i< allReminders.length; i++) {
                int reminderCheck = allReminders[i];
                if (remindersFromDB.contains(reminderCheck)) {
                    preferenceIndicesFromDB.add(i);
                }
            }
            indices = preferenceIndicesFromDB.toArray(new Integer[preferenceIndicesFromDB.size()]);
            arrayListPreferenceIndices = preferenceIndicesFromDB;
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            if (query != null) query.close();
        }

        new MaterialDialog.Builder(this)
                .title("Reminders" + ( title != null ? " for " + title : ""))
                .items(R.array.fb_calendar_sync_reminder_entries)
                .itemsIds(R.array.fb_calendar_sync_reminder_values)
                .itemsCallbackMultiChoice(indices, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        Log.v(TAG, "onSelection: " + which.length +" : " + (which.length >= 1 ? which[0] : ""));
                        // Merges the stored indices with the current selection, so a stored
                        // reminder cannot be unchecked. Example: stored [2] and which [1] give [2,
                        // 1]. Its size 2 exceeds 1, so the toast shows and the selection is reset
                        // to [2, 1]. alwaysCallMultiChoiceCallback makes this run on every tap.
                        ArrayList<Integer> untouchedPreferences = (ArrayList<Integer>) arrayListPreferenceIndices.clone();
                        for (Integer index : which) {
                            if (!untouchedPreferences.contains(index)) untouchedPreferences.add(index);
                        }

                        if (untouchedPreferences.size() > which.length) {
                            Toast.makeText(mContext, R.string.cannot_remove_reminder, Toast.LENGTH_LONG).show();
                        }
                        Integer[] updatedSelection = untouchedPreferences.toArray(new Integer[untouchedPreferences.size()]);
                        dialog.setSelectedIndices(updatedSelection);
                        return true;
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .positiveText("Ok")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    // Only the result is set here; the chosen reminders are not written anywhere
                    // in this class.
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        setResult(RESULT_OK);
                        finish();
                    }
                })
                .negativeText("Cancel")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    // Back or a tap outside the dialog ends the activity the same way as the
                    // Cancel button.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .show();
    }

    private void launchFBApp(String launchURI) {
        try {
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            Intent i = new Intent("android.intent.action.VIEW", Uri.parse(launchURI));
            startActivity(i);
            setResult(RESULT_OK);
            finish();
        } catch (PackageManager.NameNotFoundException e) {
            Intent i = new Intent("android.intent.action.VIEW", Uri.parse(launchURI.replace("fb://event","https://www.facebook.com/events").replace("fb://profile","https://www.facebook.com")));
            startActivity(i);
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
