package com.symemex.facebookcalendarsync;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.util.Log;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.io.chain.ChainingTextParser;
import biweekly.io.scribe.property.ParticipationStatusScribe;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Events keyed by Facebook event ID. They are loaded from this account's stored events outside the
 * birthday calendar, then merged with the Graph lists and the events iCal feed.
 */
public class FacebookEventList {
    private final static String TAG = "FacebookEventList";

    private Context mContext;
    private Uri eventUri;
    private Account account;
    private int version;
    private String myName;
    private String myEmail;
    public HashMap<String, FacebookEvent> events;

    public FacebookEventList(Context mContext, Uri eventUri, Account account, int version, String myName, String myEmail) {
        this.mContext = mContext;
        this.eventUri = eventUri;
        this.account = account;
        this.version = version;
        this.myName = myName;
        this.myEmail = myEmail;

        this.events = new HashMap<String, FacebookEvent>();
    }

    /**
     * Stored events start without data, so any that neither Facebook source lists again are deleted
     * by updateEvents.
     */
    public void initiateEventsFromDatabase() {
        Log.v(TAG, "Getting events from Android ContentProvider");

        final String[] projection = {
                Events._ID,
                Events._SYNC_ID,
                Events.SYNC_DATA3,
                Events.SYNC_DATA4
        };

        Cursor eventCursor = mContext.getContentResolver().query(eventUri, projection, Events.ACCOUNT_TYPE + "=?" + " AND " + Events.CALENDAR_DISPLAY_NAME + "!=?", new String[] {account.type, mContext.getString(R.string.birthday_calendar_title)}, null);

        try {
            Log.v(TAG, "Event count: " + eventCursor.getCount());

            for (eventCursor.moveToFirst(); !eventCursor.isAfterLast(); eventCursor.moveToNext()) {
                String eventFacebookID = eventCursor.getString(eventCursor.getColumnIndex(Events._SYNC_ID));
                long eventID = eventCursor.getLong(eventCursor.getColumnIndex(Events._ID));
                events.put(eventFacebookID, new FacebookEvent(Long.valueOf(eventID), eventFacebookID, FacebookBirthdayList.readReminders(eventCursor)));
            }

            eventCursor.close();
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Merges one Graph list. An existing entry keeps its event id and reminders and only gains the
     * data.
     */
    public void setEvents(JSONArray onlineEvents) {
        for (int i = 0; i < onlineEvents.length(); i++) {
            JSONObject onlineEvent = onlineEvents.optJSONObject(i);
            String eventID = onlineEvent.optString("id");
            if (events.containsKey(eventID)) {
                events.get(eventID).setData(onlineEvent);
            } else {
                events.put(eventID, new FacebookEvent(null, eventID, onlineEvent));
            }
        }
    }

    /**
     * Merges the events iCal feed, which also carries the events past the Graph lists' limit. Returns
     * false when the feed can't be read; no calendar parsed counts as an auth exception.
     */
    public boolean setEvents(JSONObject friendsICAL, String me_locale, SyncResult syncResult) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(System.getProperty("facebook.url", "https://www.facebook.com") + "/ical/u.php?uid=" + friendsICAL.getString("ical_uname") + "&key=" + friendsICAL.getString("ical_key") + "&locale=" + me_locale);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept-Language", me_locale);

            InputStream in = new BufferedInputStream(connection.getInputStream());
            // PARTSTAT is not a standard event property, so its scribe must be registered for
            // setICAL to find it.
            ChainingTextParser<?> textParser = Biweekly.parse(in).register(new ParticipationStatusScribe());
            ICalendar theCal = textParser.first();

            if (theCal == null) {
                Log.e(TAG, "No calendar in the events feed");
                syncResult.stats.numAuthExceptions++;
                return false;
            }

            Log.v(TAG, "Got events from Facebook (iCAL): " + theCal.getEvents().size());
            for (VEvent event : theCal.getEvents()) {
                // The UID has a leading character and an "@domain" suffix around the ID, as in
                // the birthday feed.
                String eventID = event.getUid().getValue();
                eventID = eventID.substring(1, eventID.indexOf("@"));

                if (events.containsKey(eventID)) {
                    events.get(eventID).setICAL(event);
                } else {
                    events.put(eventID, new FacebookEvent(null, eventID, event));
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Each event goes to the calendar of its RSVP status. An event with no data is only deleted, so
     * it takes no calendar id; one that could not be read and was never stored is passed over.
     */
    public void updateEvents(FacebookCalendarList calendars, SyncResult syncResult) {
        for (Map.Entry<String, FacebookEvent> entry : events.entrySet()) {
            FacebookEvent event = entry.getValue();
            if (!event.data && event.id == null)
                continue;
            Long calendarID = event.data ? calendars.getCalendarID("com.symemex.facebookcalendarsync." + event.participationStatus) : null;
            event.updateEvent(mContext, eventUri, version, calendarID, myName, myEmail, syncResult);
        }
    }
}
