/*
 * Holds one attendee row of a calendar event and writes it to the Calendar provider.
 * updateAttendee inserts a row when id is null and otherwise updates the row with that id; delete
 * removes the row by id. deleteThis starts true, and the owning list clears it for attendees to
 * keep, so any attendee left unmarked is deleted.
 */
package com.symemex.facebookcalendarsync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract.Attendees;

public class FacebookAttendee {
    public boolean deleteThis = true;
    public Long id;
    public String name;
    public String email;
    private static final String TAG = "FacebookSyncAttendee";

    public FacebookAttendee(Long id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public void updateAttendee(String status, Long eventId, Context context) {
        ContentValues attendee = new ContentValues();

        attendee.put(Attendees.ATTENDEE_EMAIL, email);
        attendee.put(Attendees.ATTENDEE_NAME, name);

        // RSVP strings map to provider statuses. Any other status leaves ATTENDEE_STATUS out of
        // the values, so an update keeps the stored status.
        if (status.equals("attending"))
            attendee.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_ACCEPTED);
        else if (status.equals("declined"))
            attendee.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_DECLINED);
        else if (status.equals("unsure"))
            attendee.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_TENTATIVE);
        else if (status.equals("not_replied"))
            attendee.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_INVITED);

        attendee.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_NONE);
        attendee.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_NONE);
        attendee.put(Attendees.EVENT_ID, eventId);

        // The id is null only for attendees created in memory, which this call inserts; rows
        // loaded from the database carry their _ID and are updated in place.
        if (id == null)
            context.getContentResolver().insert(Attendees.CONTENT_URI, attendee);
        else
            context.getContentResolver().update(ContentUris.appendId(Attendees.CONTENT_URI.buildUpon(), id).build(), attendee, null, null);
    }

    public void delete(Context context) {
        // Needs a non-null id, which only attendees loaded from the database have.
        context.getContentResolver().delete(ContentUris.appendId(Attendees.CONTENT_URI.buildUpon(), id).build(), null, null);
    }
}
