/*
 * Holds one event's fields, parsed either from a JSON object or from an iCalendar VEvent, together
 * with the reminder rows already stored for it. updateEvent writes the event to the calendar
 * provider. When the data flag is still false it deletes the row instead, for example for an event
 * built only from its stored reminders. Otherwise it inserts the event if it has no id yet, makes
 * the event's reminders match the preference for its RSVP status, stores the reminder list in
 * SYNC_DATA3, and updates the user's attendee status. setICAL does nothing once data is true, so
 * data filled first by setData is not replaced.
 */
package com.symemex.facebookcalendarsync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;

import biweekly.component.VEvent;
import biweekly.property.ParticipationStatus;

import java.text.SimpleDateFormat;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookEvent {

    public static String TAG = "FacebookSyncEvent";
    /**
     * Array of {"ID": reminder row id, "minutes": lead time}, saved in and read back from
     * SYNC_DATA3.
     */
    public JSONArray reminderArray;
    /**
     * Provider row id of the event. Null means it is not inserted yet, and updateEvent fills it
     * after inserting.
     */
    public Long id;
    public String facebookId;

    /*************** EVENT DATA ***************/
    private String timezone, status, name, location, description;
    private Long startTime, endTime, updatedTime;
    private boolean isDateOnly;
    public String participationStatus;
    /**
     * Set to true only when setData or setICAL reaches its last step without an exception. Fields
     * assigned before a failure keep their values.
     */
    public boolean data = false;

    public FacebookEvent(Long event_id, String fbEventID, VEvent event) {
        id = event_id;
        facebookId = fbEventID;
        setICAL(event);
    }

    /**
     * This constructor leaves data false. Unless setData or setICAL later succeeds, updateEvent
     * deletes the row.
     */
    public FacebookEvent(Long event_id, String fbEventID, JSONArray reminders) {
        id = event_id;
        facebookId = fbEventID;
        reminderArray = reminders;
    }

    public FacebookEvent(Long event_id, String fbEventID, JSONObject jsonEvent) {
        id = event_id;
        facebookId = fbEventID;
        setData(jsonEvent);
    }

    public void setData(JSONObject jsonEvent) {
        try {
            isDateOnly = jsonEvent.optBoolean("is_date_only", false);

            // A date-only value gets midnight UTC appended, e.g. "2015-06-01" becomes
            // "2015-06-01T00:00:00+0000", so one pattern parses both kinds.
            String startString = jsonEvent.getString("start_time").concat(isDateOnly ? "T00:00:00+0000" : "");
            String endString;
            if (jsonEvent.optString("end_time", "").equals("")) { // end_time key doesn't exist or it exists but it's empty
                endString = startString; // meaning that startString will be processed as startTime for the endTime
            } else {
                endString = jsonEvent.optString("end_time").concat(isDateOnly ? "T00:00:00+0000" : "");
            }
            String updated = jsonEvent.optString("updated_time").concat(isDateOnly ? "T00:00:00+0000" : "");

            // kk is the hour 1 to 24, and z also accepts an RFC 822 offset such as "+0000" when
            // parsing.
            SimpleDateFormat jsonDateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'kk':'mm':'ssz");
            startTime = jsonDateFormat.parse(startString).getTime();
            endTime = jsonDateFormat.parse(endString).getTime();
            // optString returns a JSON null as the text "null", which is stored as an empty title or
            // location.
            name = (jsonEvent.optString("name", "").equals("null")) ? "" : jsonEvent.optString("name", "");
            location = (jsonEvent.optString("location", "").equals("null")) ? "" : jsonEvent.optString("location", "");
            // The event's web page address is appended after two blank CRLF lines, built from the
            // required id field.
            description = jsonEvent.optString("description") + "\r\n\r\n" + "https://www.facebook.com/events/" + jsonEvent.getString("id");
            // Date-only events always use UTC. A JSON null timezone reads as the text "null" and
            // also becomes UTC.
            timezone = isDateOnly ? "UTC" : (jsonEvent.optString("timezone", "UTC").equals("null")) ? "UTC" : jsonEvent.optString("timezone", "UTC");
            updatedTime = jsonDateFormat.parse(updated).getTime();
            status = "1";
            // getString throws when rsvp_status is absent, which leaves data false.
            participationStatus = jsonEvent.getString("rsvp_status");
            data = true;

        } catch (Exception e) {
            Log.e(TAG, "Unable to store JSON object " + facebookId + ": " + e.toString());
        }
    }

    /**
     * Any missing property makes its getter chain throw, so data stays false. The times are
     * absolute milliseconds, so the timezone is fixed to UTC. The participation value is
     * translated through FacebookSyncUtility.FBStatusMap.
     */
    public void setICAL(VEvent event) {
        if (!data) {
            try {
                startTime = event.getDateStart().getValue().getTime();
                endTime = event.getDateEnd().getValue().getTime();
                name = event.getSummary().getValue();
                location = event.getLocation().getValue();
                description = event.getDescription().getValue();
                isDateOnly = !event.getDateStart().getValue().hasTime();
                timezone = "UTC";
                updatedTime = event.getLastModified().getValue().getTime();

                status = event.getStatus().getValue();
                participationStatus = FacebookSyncUtility.FBStatusMap.get(event.getProperty(ParticipationStatus.class).getValue());

                data = true;
            } catch (Exception e) {
                Log.e(TAG, "Unable to store iCAL object " + facebookId + ": " + e.toString());
            }
        }
    }

    public void updateEvent(Context mContext, Uri calEventUri, int version, Long calendarID, String myName, String myEmail, SyncResult result) {
        if (!data) {
            // With no parsed data, the event row is deleted by id and counted as a delete.
            mContext.getContentResolver().delete(ContentUris.appendId(calEventUri.buildUpon(), id).build(), null, null);
            result.stats.numDeletes++;
        } else {
            try {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

                ContentValues cv = new ContentValues();
                cv.put(CalendarContract.Events._SYNC_ID, facebookId);
                // DIRTY 0 marks the row as already in step with the server side.
                cv.put(CalendarContract.Events.DIRTY, 0);
                cv.put(CalendarContract.Events.CALENDAR_ID, calendarID);
                cv.put(CalendarContract.Events.TITLE, name);
                cv.put(CalendarContract.Events.EVENT_LOCATION, location);
                cv.put(CalendarContract.Events.DESCRIPTION, description);
                cv.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED);
                cv.put(CalendarContract.Events.DTSTART, startTime);
                cv.put(CalendarContract.Events.DTEND, endTime);
                cv.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);
                cv.put(CalendarContract.Events.ALL_DAY, isDateOnly ? 1 : 0);
                cv.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
                cv.put(CalendarContract.Events.DELETED, 0);
                cv.put(CalendarContract.Events.SYNC_DATA1, updatedTime);
                cv.put(CalendarContract.Events.SYNC_DATA2, version);
                // FacebookCustomActionActivity receives this URI when the user opens the event
                // from the calendar app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) cv.put(CalendarContract.Events.CUSTOM_APP_URI, "fb://event/" + facebookId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) cv.put(CalendarContract.Events.CUSTOM_APP_PACKAGE, "com.symemex.facebookcalendarsync");
                if (id == null) {
                    // The insert provides the id that the reminder rows need. The same values are
                    // written again by the update below.
                    id = ContentUris.parseId(mContext.getContentResolver().insert(calEventUri, cv));
                    result.stats.numInserts++;
                }

                // The key depends on the status, e.g. "attending" gives
                // "pref_key_attending_reminder". The set is cloned so removals below never alter
                // the set returned by SharedPreferences.
                HashSet<String> reminderMinutes = (HashSet<String>) sharedPreferences.getStringSet("pref_key_" + participationStatus + "_reminder", new HashSet<String>());
                HashSet<String> reminderMinutesToInsert = (HashSet<String>) reminderMinutes.clone();

                // Keep stored reminders that are still wanted, delete the rest
                if (reminderArray != null) {
                    // Walks backwards so removing index i does not shift entries not yet visited.
                    // Example: stored minutes [15, 60] and wanted {"60", "120"}. At i = 1, 60 is
                    // kept and removed from the insert set; at i = 0, 15 is deleted. Then "120" is
                    // inserted.
                    for (int i = reminderArray.length() - 1; i >= 0; i--) {
                        JSONObject reminder = reminderArray.getJSONObject(i);
                        if (reminderMinutesToInsert.contains(reminder.getString("minutes"))) {
                            reminderMinutesToInsert.remove(reminder.getString("minutes"));
                        } else {
                            result.stats.numDeletes += mContext.getContentResolver().delete(ContentUris.appendId(CalendarContract.Reminders.CONTENT_URI.buildUpon(), reminder.getLong("ID")).build(), null, null);
                            reminderArray = FacebookSyncUtility.removeFromArray(reminderArray, i);
                        }
                    }
                }

                // Each new reminder is an alert row. Its row id and minutes are appended to
                // reminderArray so the next sync can match it.
                for (String newReminder : reminderMinutesToInsert) {
                    ContentValues reminderCV = new ContentValues();
                    reminderCV.put(CalendarContract.Reminders.EVENT_ID, id);
                    reminderCV.put(CalendarContract.Reminders.MINUTES, newReminder);
                    reminderCV.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                    Uri reminderUri = mContext.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, reminderCV);

                    result.stats.numInserts++;
                    JSONObject reminderObject = new JSONObject();
                    reminderObject.put("ID", ContentUris.parseId(reminderUri));
                    reminderObject.put("minutes", Long.valueOf(newReminder));
                    if (reminderArray == null) {
                        reminderArray = new JSONArray();
                    }
                    reminderArray.put(reminderObject);
                }

                if (reminderArray != null) {
                    cv.put(CalendarContract.Events.SYNC_DATA3, reminderArray.toString());
                } else {
                    // Null when the event never had reminders and none are wanted.
                    cv.putNull(CalendarContract.Events.SYNC_DATA3);
                }
                cv.putNull(CalendarContract.Events.SYNC_DATA4);
                mContext.getContentResolver().update(ContentUris.appendId(calEventUri.buildUpon(), id).build(), cv, null, null);
                result.stats.numUpdates++;

                // With the row in place, the user's name, email and status are passed to the
                // attendee list for this event, and then deleteOld is called.
                FacebookAttendeeList eventAttendees = new FacebookAttendeeList(id, mContext);
                eventAttendees.updateMyStatus(myName, myEmail, participationStatus);
                eventAttendees.deleteOld();
            } catch (NullPointerException e) {
                Log.e(TAG, "updateEvent: " + e.toString(), e);
            } catch (Exception e) {
                Log.e(TAG, "updateEvent: " + e.toString(), e);
            }
        }
    }

}
