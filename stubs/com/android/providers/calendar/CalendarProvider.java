// Stand-in for the phone's calendar provider, which Robolectric doesn't have: a ContentProvider over
// SQLite for the com.android.calendar authority with the calendars, events, reminders, attendees and
// colors tables and the columns this app reads and writes. Events are read together with their
// calendar's account and display name; deleting a calendar or an event deletes what hangs on it, as
// on a phone. The start and the tests register it for the authority.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.Arrays;

public class CalendarProvider extends ContentProvider {
    private static final String[] TABLES = {"Calendars", "Events", "Reminders", "Attendees", "Colors"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(CalendarContract.AUTHORITY, TABLES[i].toLowerCase(), 2 * i);
            MATCHER.addURI(CalendarContract.AUTHORITY, TABLES[i].toLowerCase() + "/#", 2 * i + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name, account_type, name,"
                        + " calendar_displayName, calendar_color, calendar_color_index, calendar_access_level, ownerAccount,"
                        + " visible, sync_events, calendar_timezone, dirty, deleted, cal_sync2)");
                db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id, _sync_id, title, description,"
                        + " eventLocation, eventStatus, dtstart, dtend, duration, eventTimezone, allDay, availability, rrule,"
                        + " organizer, customAppUri, customAppPackage, dirty, deleted, sync_data1, sync_data2, sync_data3, sync_data4)");
                db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id, minutes, method)");
                db.execSQL("CREATE TABLE Attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id, attendeeName, attendeeEmail,"
                        + " attendeeStatus, attendeeType, attendeeRelationship)");
                db.execSQL("CREATE TABLE Colors (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name, account_type, color, color_index, color_type)");
                db.execSQL("CREATE VIEW EventsView AS SELECT Events.*, account_name, account_type, calendar_displayName"
                        + " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id");
                db.execSQL("CREATE TRIGGER calendar_deleted DELETE ON Calendars BEGIN DELETE FROM Events WHERE calendar_id = old._id; END");
                db.execSQL("CREATE TRIGGER event_deleted DELETE ON Events BEGIN DELETE FROM Reminders WHERE event_id = old._id;"
                        + " DELETE FROM Attendees WHERE event_id = old._id; END");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** A URI that ends in a row id narrows the selection to that row. */
    private static String where(Uri uri, String selection) {
        if (match(uri) % 2 == 0) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? "_id=?" : "(" + selection + ") AND _id=?";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (match(uri) % 2 == 0) {
            return selectionArgs;
        }
        String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = String.valueOf(ContentUris.parseId(uri));
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = match(uri) / 2 == 1 ? "EventsView" : TABLES[match(uri) / 2];
        return helper.getReadableDatabase().query(table, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(TABLES[match(uri) / 2], null, values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLES[match(uri) / 2], values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are always removed at once, and the triggers remove what hangs on them; this stub
        // never reads the URI's sync-adapter query. The platform provider instead only marks an
        // event deleted and dirty when the caller is not a sync adapter.
        return helper.getWritableDatabase().delete(TABLES[match(uri) / 2], where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, where the platform provider gives MIME types, for instance for events.
        return null;
    }
}
