/*
 * Keeps the set of calendars for one sync account and seeds the calendar provider's color table.
 * The constructor puts five fixed calendars into `calendars`, keyed by their `name` value and with
 * no row id. `initiateCalendarsFromDatabase` then fills in ids and sync flags from the provider
 * rows of the account's type, and adds any other rows it finds. `updateCalendars` hands each
 * calendar to `FacebookCalendar.updateCalendar`, records name to id in `calendarIDs`, and empties
 * `calendars`. So `getCalendarID` only answers after `updateCalendars` has run.
 */
package com.symemex.facebookcalendarsync;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Colors;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FacebookCalendarList {

    private final String TAG = "FacebookSyncCalList";
    private Context mContext;
    private Uri calUri;
    private Uri colorsUri;
    private Account account;
    private int VERSION;
    /**
     * Map from name to row id, filled only by updateCalendars; it keeps its entries after
     * updateCalendars clears calendars.
     */
    private HashMap<String, Long> calendarIDs;
    /**
     * Keyed by the provider's name column, so a database row with a seeded key updates that entry
     * instead of adding a second one.
     */
    public HashMap<String, FacebookCalendar> calendars;

    /*************** STATIC VARIABLES ***************/
    public static String KEY_COLOR_FACEBOOK_DEFAULT = "0";
    /**
     * These two colors use the string keys "0" and "1" in the color table; the palette in
     * setCalendarColorTable starts at index 2 so it never reuses these keys.
     */
    public static int COLOR_FACEBOOK_DEFAULT = Color.rgb(59, 89, 152);
    public static String KEY_COLOR_FACEBOOK_LIGHT = "1";
    public static int COLOR_FACEBOOK_LIGHT = Color.rgb(238, 239, 244);

    public FacebookCalendarList(Context context, Uri mCalUri, Uri mColorsUri, Account mAccount, int mVERSION) {
        mContext = context;
        calUri = mCalUri;
        colorsUri = mColorsUri;
        account = mAccount;
        VERSION = mVERSION;
        calendars = new HashMap<String, FacebookCalendar>();
        calendarIDs = new HashMap<String, Long>();

        // The five seeded calendars get a null id here; they receive a real id from
        // initiateCalendarsFromDatabase or from updateCalendar.
        calendars.put("com.symemex.facebookcalendarsync.attending", new FacebookCalendar(null, "com.symemex.facebookcalendarsync.attending", mContext.getString(R.string.attending_calendar_title)));
        calendars.put("com.symemex.facebookcalendarsync.not_replied", new FacebookCalendar(null, "com.symemex.facebookcalendarsync.not_replied", mContext.getString(R.string.invited_calendar_title)));
        calendars.put("com.symemex.facebookcalendarsync.declined", new FacebookCalendar(null, "com.symemex.facebookcalendarsync.declined", mContext.getString(R.string.declined_calendar_title)));
        calendars.put("com.symemex.facebookcalendarsync.unsure", new FacebookCalendar(null, "com.symemex.facebookcalendarsync.unsure", mContext.getString(R.string.maybe_calendar_title)));
        calendars.put("com.symemex.facebookcalendarsync.birthdays", new FacebookCalendar(null, "com.symemex.facebookcalendarsync.birthdays", mContext.getString(R.string.birthday_calendar_title)));
    }

    /**
     * Each color row is inserted only when a query for its color_index returns no rows, so
     * repeated calls add nothing that is already there. Any exception is logged, and the remaining
     * steps are skipped.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public void setCalendarColorTable() {
        Log.v(TAG, "Setting up Colors Table");
        try {
            // The 24 palette values below get color_index 2 through 25, in the order listed.
            int[] colors = new int[]{-5475746, -3118236, -509409, -370884,
                    -35529, -21178, -12396910, -15292571, -8662712, -4989844,
                    -267901, -339611, -7151168, -6299161, -6306073, -11958553,
                    -6644481, -4613377, -4013374, -3490369, -3365204, -618062,
                    -3312410, -5997854};

            ContentValues cv = new ContentValues();

            // Wipe the calendar color table if it still holds the old 'facebookDefault' entry
            String[] projection = new String[]{"color_index"};
            String selection;

            // When a row with index 'facebookDefault' exists, every calendar's color index is set
            // to null and all color rows are deleted ("1=1" matches every row). The table is then
            // rebuilt by the inserts below.
            Cursor c = mContext.getContentResolver().query(colorsUri, projection, "color_index='facebookDefault'", null, null);
            if (c.getCount() != 0) {
                cv.putNull("calendar_color_index");
                mContext.getContentResolver().update(calUri, cv, "1=1", null);
                mContext.getContentResolver().delete(colorsUri, "1=1", null);
            }
            c.close();
            // The ContentValues object is reused, so it must be cleared; otherwise the null
            // calendar_color_index put above would be carried into the color insert.
            cv.clear();
            cv.put("color", COLOR_FACEBOOK_DEFAULT);
            cv.put("color_index", KEY_COLOR_FACEBOOK_DEFAULT);
            cv.put("color_type", Colors.TYPE_CALENDAR);

            selection = "color_index='" + KEY_COLOR_FACEBOOK_DEFAULT+"'";
            c = mContext.getContentResolver().query(colorsUri, projection, selection, null, null);
            if (c.getCount() == 0) {
                mContext.getContentResolver().insert(colorsUri, cv);
            }
            c.close();
            cv.clear();
            cv.put("color", COLOR_FACEBOOK_LIGHT);
            cv.put("color_index", KEY_COLOR_FACEBOOK_LIGHT);
            cv.put("color_type", Colors.TYPE_CALENDAR);

            selection = "color_index='" + KEY_COLOR_FACEBOOK_LIGHT+"'";
            c = mContext.getContentResolver().query(colorsUri, projection, selection, null, null);
            if (c.getCount() == 0) {
                mContext.getContentResolver().insert(colorsUri, cv);
            }
            c.close();
            // i++ inside put means the query must use i - 1. For the first color, index 2 is put,
            // i becomes 3, and the selection is "color_index=2".
            int i = 2;
            for (int color : colors) {
                cv.clear();
                cv.put("color", color);
                cv.put("color_index", i++);
                cv.put("color_type", Colors.TYPE_CALENDAR);
                selection = "color_index=" + (i - 1);
                c = mContext.getContentResolver().query(colorsUri, projection, selection, null, null);
                if (c.getCount() == 0) {
                    mContext.getContentResolver().insert(colorsUri, cv);
                }
                c.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "configureColorTable: " + e.toString());
        }
    }

    public void initiateCalendarsFromDatabase() {
        Log.v(TAG, "Getting current calendars from Android ContentProvider");
        String[] projection = new String[]{"_id", "name", "calendar_displayName", "sync_events"};
        // Only the account type is matched, so calendars of any account of that type are loaded.
        Cursor calendarCursor = mContext.getContentResolver().query(calUri, projection, "account_type=?", new String[]{account.type}, null);
        try {
            Log.v(TAG, "Calendar count: " + calendarCursor.getCount());
            for (calendarCursor.moveToFirst(); !calendarCursor.isAfterLast(); calendarCursor.moveToNext()) {
                String calendarName = calendarCursor.getString(calendarCursor.getColumnIndex("name"));
                long calendarID = calendarCursor.getLong(calendarCursor.getColumnIndex("_id"));
                String calendarDisplayName = calendarCursor.getString(calendarCursor.getColumnIndex("calendar_displayName"));
                int syncEvents = calendarCursor.getInt(calendarCursor.getColumnIndex("sync_events"));

                Log.v(TAG, calendarName + ": " + calendarID);
                // A known name only updates the id and sync flag of the seeded entry. Unknown
                // names become new entries built with the five-argument constructor, whose last
                // argument is true. A sync_events value of 1 maps to true; anything else maps to
                // false.
                if (calendars.containsKey(calendarName)) {
                    calendars.get(calendarName).id = calendarID;
                    calendars.get(calendarName).syncEvents = syncEvents == 1;
                } else {
                    calendars.put(calendarName, new FacebookCalendar(calendarID, calendarName, calendarDisplayName, syncEvents == 1, true));
                }
            }
            calendarCursor.close();
        } catch (NullPointerException e) {
            // A null cursor from the query ends up here, and the map is left as it was.
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Since calendars is cleared at the end, a second call does nothing until the map is refilled.
     * The five seeded entries are put only by the constructor.
     */
    public void updateCalendars(String fbEmail, SyncResult syncResult, Uri eventUri) {
        for (Map.Entry<String, FacebookCalendar> calendar : calendars.entrySet()) {
            calendar.getValue().updateCalendar(mContext, account, calUri, eventUri, VERSION, fbEmail, syncResult);
            // The id is read after updateCalendar runs, so it holds whatever value that call left
            // in the field.
            calendarIDs.put(calendar.getValue().name, calendar.getValue().id);
        }
        calendars.clear();
    }

    /**
     * Looks up a name recorded by updateCalendars, e.g.
     * "com.symemex.facebookcalendarsync.birthdays".
     */
    public long getCalendarID(String calendarName) {
        return calendarIDs.get(calendarName);
    }

}
