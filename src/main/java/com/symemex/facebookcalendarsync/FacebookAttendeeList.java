/*
 * Mirrors the attendee rows of one event, keyed by email, and reconciles them with the current
 * user's RSVP. The constructor loads the existing rows, updateMyStatus marks and writes the user's
 * row, and deleteOld removes every row left unmarked. Calls must follow that order, because
 * deleteOld relies on the deleteThis flags that updateMyStatus clears.
 */
package com.symemex.facebookcalendarsync;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Attendees;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FacebookAttendeeList {

    public static final String TAG = "FacebookSyncAttendList";
    private Context mContext;
    private HashMap<String, FacebookAttendee> attendees;
    private Long eventId;

    /**
     * The column order here must match the ATTENDEE_INDEX_* constants used to read the cursor.
     */
    private static final String[] ATTENDEE_PROJECTION = {
            Attendees._ID,
            Attendees.ATTENDEE_EMAIL,
            Attendees.ATTENDEE_NAME,
    };

    private static final int ATTENDEE_INDEX_ID = 0;
    private static final int ATTENDEE_INDEX_EMAIL = 1;
    private static final int ATTENDEE_INDEX_NAME = 2;

    public FacebookAttendeeList(Long eventId, Context context) {
        this.mContext = context;
        this.eventId = eventId;
        attendees = new HashMap<String, FacebookAttendee>();
        initializeAttendeesFromDatabase();
    }

    public void initializeAttendeesFromDatabase() {
        Cursor attendeeCursor = mContext.getContentResolver().query(Attendees.CONTENT_URI, ATTENDEE_PROJECTION, Attendees.EVENT_ID + "=?", new String[]{eventId.toString()}, null);

        try {
            attendeeCursor.moveToFirst();

            while (!attendeeCursor.isAfterLast()) {
                String email = attendeeCursor.getString(ATTENDEE_INDEX_EMAIL);
                String name = attendeeCursor.getString(ATTENDEE_INDEX_NAME);
                Long id = attendeeCursor.getLong(ATTENDEE_INDEX_ID);

                // Rows that share an email collapse into the last one read, so earlier duplicates
                // are not in the map and deleteOld does not remove them.
                attendees.put(email, new FacebookAttendee(id, name, email));
                attendeeCursor.moveToNext();
            }

            attendeeCursor.close();
        } catch (Exception e) {
            // A failing query, including a null cursor, is only logged and leaves the map empty,
            // so the user's row is then inserted as new.
            Log.e(TAG, e.toString(),e);
        }

    }

    /**
     * An existing row for myEmail is kept and updated. Otherwise a new attendee with a null id is
     * added and inserted. For example, on a first sync the map is empty, so the user's row is
     * inserted with the RSVP status.
     */
    public void updateMyStatus(String myName, String myEmail, String rsvpStatus) {
        if (attendees.containsKey(myEmail))
            attendees.get(myEmail).deleteThis = false;
        else {
            attendees.put(myEmail, new FacebookAttendee(null, myName, myEmail));
            attendees.get(myEmail).deleteThis = false;
        }

        attendees.get(myEmail).updateAttendee(rsvpStatus, eventId, mContext);
    }

    public void deleteOld() {
        // Every attendee still flagged deleteThis, meaning not the current user, is deleted from
        // the provider.
        for (Map.Entry<String, FacebookAttendee> attendeeEntry : attendees.entrySet()) {
            if (attendeeEntry.getValue().deleteThis)
                attendeeEntry.getValue().delete(mContext);
        }
    }
}
