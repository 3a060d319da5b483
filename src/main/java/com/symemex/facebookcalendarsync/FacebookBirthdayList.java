/*
 * Builds a map from Facebook ID to FacebookBirthday for one account's birthday calendar and pushes
 * it to the calendar provider. The constructor loads the stored event rows, so each entry starts
 * with its row ID and reminders. setBirthdays then attaches fetched JSON to matching entries or
 * adds new ones with no row ID. updateBirthdays writes only entries that received JSON, so stored
 * events missing from the fetched data are left as they are.
 */
package com.symemex.facebookcalendarsync;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookBirthdayList {
    private final static String TAG = "FacebookBirthdayList";

	protected Context mContext;
	protected Uri eventUri;
	protected Account account;
	/**
	 * Keyed by the _SYNC_ID of stored rows and by the "id" of fetched birthdays; a later duplicate
	 * key replaces the earlier entry.
	 */
	protected HashMap<String, FacebookBirthday> birthdays;
	protected int version;
	protected String myEmail;
	
	public FacebookBirthdayList(Context mContext, Uri eventUri, Account account, int version, String myEmail) 
	{
		this.mContext = mContext;
		this.eventUri = eventUri;
		this.account = account;
		this.version = version;
        this.myEmail = myEmail;
		
		this.birthdays = new HashMap<String, FacebookBirthday>();
		
		initiateBirthdaysFromDatabase();
	}
	
	private void initiateBirthdaysFromDatabase() {
        Log.v(TAG, "Getting birthdays from Android ContentProvider");

        final String[] projection = {
                Events._ID,
                Events._SYNC_ID,
                Events.SYNC_DATA3,
                Events.SYNC_DATA4
        };

        // Rows are picked by account type and by calendar display name, which must equal the
        // birthday calendar title resource. A null cursor throws in the try below and is only
        // logged, leaving the map empty.
        Cursor eventCursor = mContext.getContentResolver().query(eventUri, projection, Events.ACCOUNT_TYPE + "=?" + " AND " + Events.CALENDAR_DISPLAY_NAME + "=?", new String[] {account.type, mContext.getString(R.string.birthday_calendar_title)}, null);

        try {
            Log.v(TAG, "Birthday count: " + eventCursor.getCount());

            eventCursor.moveToFirst();
            while (!eventCursor.isAfterLast()) {
                long eventID = eventCursor.getLong(eventCursor.getColumnIndex(Events._ID));
                String eventFacebookID = eventCursor.getString(eventCursor.getColumnIndex(Events._SYNC_ID));

                birthdays.put(eventFacebookID, new FacebookBirthday(Long.valueOf(eventID), eventFacebookID, readReminders(eventCursor)));

                eventCursor.moveToNext();
            }

            eventCursor.close();

        } catch (NullPointerException e) {
            Log.e(TAG, e.toString(), e);
        }
	}
	
	/**
	 * Reads the stored reminders of the event row that the cursor is on. FacebookEventList reads
	 * its events' reminders the same way.
	 */
	static JSONArray readReminders(Cursor eventCursor) {
        // Returned empty on any failure or when SYNC_DATA3 is null.
        JSONArray reminderArray = new JSONArray(); // This will hold the current values from the DB

        try {
            Long tempReminderId = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.SYNC_DATA3));
            Long tempReminderMinutes = eventCursor.getLong(eventCursor.getColumnIndex(CalendarContract.Events.SYNC_DATA4));

            // JSON text in SYNC_DATA3 reads as 0 through getLong, so 0 selects the JSON path. A
            // non-zero number is taken as one reminder row ID, with SYNC_DATA4 as its minutes.
            if (tempReminderId == 0) {
                if (!eventCursor.isNull(eventCursor.getColumnIndex(Events.SYNC_DATA3)))
                    reminderArray = new JSONArray(eventCursor.getString(eventCursor.getColumnIndex(Events.SYNC_DATA3)));
            } else {
                JSONObject curReminder = new JSONObject();
                curReminder.put("ID", tempReminderId);
                curReminder.put("minutes", tempReminderMinutes);
                reminderArray.put(curReminder);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        return reminderArray;
	}
	
	/**
	 * Existing entries keep their row ID and reminders and only gain the JSON. Others are added
	 * with a null row ID, so updateBirthday inserts them.
	 */
	public void setBirthdays(JSONArray onlineBirthdays) 
	{
		JSONObject onlineBirthday;
		String birthdayID;
		for(int i = 0; i < onlineBirthdays.length(); i++) {
			onlineBirthday = onlineBirthdays.optJSONObject(i);
			birthdayID = onlineBirthday.optString("id");
			if(birthdays.containsKey(birthdayID)) {
				birthdays.get(birthdayID).data = onlineBirthday;
			} else {
				birthdays.put(birthdayID, new FacebookBirthday(null, onlineBirthday.optString("id"), onlineBirthday));
			}
		}
	}
	
	public void updateBirthdays(FacebookCalendarList calendars, SyncResult syncResult) {
		for (Map.Entry<String, FacebookBirthday> entry : birthdays.entrySet())
		{
			JSONObject data = entry.getValue().data;
			if(data != null) {
				// The calendar ID is looked up by its internal name for each entry.
				Long calendarID = calendars.getCalendarID("com.symemex.facebookcalendarsync.birthdays");
				entry.getValue().updateBirthday(mContext, eventUri, version, myEmail, calendarID, syncResult);
			}
		}
	}
}
