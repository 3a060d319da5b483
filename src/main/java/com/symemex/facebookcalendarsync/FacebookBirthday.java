/*
 * Holds one birthday event and writes it to the calendar provider. Each entry has its Facebook ID
 * and the ID of its stored event row. Its content comes from one of three sources: a JSON reminder
 * list read from stored rows, a JSON object with id, name, birthday and updated_time, or a bundle
 * of iCalendar fields. The list classes later attach JSON or a bundle to stored entries.
 * updateBirthday prefers the bundle, then the JSON, and deletes the stored row when it has
 * neither. Otherwise it inserts the event if needed, reconciles reminders with the user's
 * preference set, and updates the row with the reminder list.
 */
package com.symemex.facebookcalendarsync;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookBirthday {
    public static String TAG = "FacebookSyncBirthday";
	
	public Long id;
	public String facebookId;
	/**
	 * Each object holds "ID" (a reminder row) and "minutes"; updateBirthday rewrites this list and
	 * saves it in SYNC_DATA3.
	 */
	public JSONArray reminderArray;
	public JSONObject data;

    /**
     * Keys are the three BIRTHDAY_BUNDLE_ constants below, and DTSTART must be text that parses as
     * yyyyMMdd.
     */
    public Bundle iCalBundle;
    public static String BIRTHDAY_BUNDLE_DTSTART = "DTSTART";
    public static String BIRTHDAY_BUNDLE_SUMMARY = "SUMMARY";
    public static String BIRTHDAY_BUNDLE_UID = "UID";

	public FacebookBirthday(Long id, String facebookId, JSONArray reminderArray) {
		this.id = id;
		this.facebookId = facebookId;
		this.reminderArray = reminderArray;
	}

	public FacebookBirthday(Long id, String facebookId, JSONObject data) {
		this.id = id;
		this.facebookId = facebookId;
		this.data = data;
	}

    public FacebookBirthday(Long id, String facebookId, Bundle iCalBundle) {
        this.id = id;
        this.facebookId = facebookId;
        this.iCalBundle = iCalBundle;
    }
	
	/**
	 * Work is counted in syncResult.stats: one delete when there is no source, otherwise an insert
	 * for a new row, one insert or delete per reminder added or removed, and one update at the
	 * end.
	 */
	public void updateBirthday(Context mContext, Uri eventUri, int version, String myEmail, Long calendarID, SyncResult syncResult)
	{
        String data_id;
        Long data_birthday;
        String data_name;
        String data_updated;

        if(iCalBundle != null) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // Parsing in UTC stores midnight of that day whatever the device zone is, matching
                // EVENT_TIMEZONE below.
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                data_id = iCalBundle.getString(FacebookBirthday.BIRTHDAY_BUNDLE_UID);
                data_birthday = sdf.parse(iCalBundle.getString(FacebookBirthday.BIRTHDAY_BUNDLE_DTSTART)).getTime();
                data_name = iCalBundle.getString(FacebookBirthday.BIRTHDAY_BUNDLE_SUMMARY);
                // The bundle has no change time, so the current time goes into SYNC_DATA1.
                data_updated = String.valueOf(System.currentTimeMillis());
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                return;
            }
        } else if(data != null) {
			try {
                // A five-character birthday such as "03/15" has no year and parses to 15 March
                // 1970 UTC; "03/15/1990" keeps its year.
                SimpleDateFormat sdf = new SimpleDateFormat((data.getString("birthday").length() == 5 ? "MM'/'dd" : "MM'/'dd'/'yyyy"));
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                data_id = data.getString("id");
                data_birthday = sdf.parse(data.getString("birthday")).getTime();
                // optString gives an empty string when "name" is absent, so the title is then just
                // "'s Birthday".
                data_name = data.optString("name") +"'s Birthday";
                data_updated = data.getString("updated_time");
			}
			catch(Exception e) {
				Log.e(TAG, e.toString(), e);
				return;
			}
		} else {
			// No data for this birthday: remove the stored event
			mContext.getContentResolver().delete(ContentUris.appendId(eventUri.buildUpon(), id).build(), null, null);
			syncResult.stats.numDeletes++;
            return;
		}
		
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
			boolean show_facebook_link = settings.getBoolean("pref_key_show_fblink", true);
			
			ContentValues cv = new ContentValues();
			cv.put(CalendarContract.Events._SYNC_ID, data_id);
			cv.put(CalendarContract.Events.DIRTY, 0);
			cv.put(CalendarContract.Events.CALENDAR_ID, calendarID);
			cv.put(CalendarContract.Events.TITLE, data_name);
			cv.put(CalendarContract.Events.DESCRIPTION, (show_facebook_link ? "https://www.facebook.com/" + data_id : " "));
			cv.put(CalendarContract.Events.DTSTART, data_birthday);
			cv.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
			// An all-day, one-day event repeated every year from the parsed date.
			cv.put(CalendarContract.Events.DURATION, "+P1D");
			cv.put(CalendarContract.Events.ALL_DAY, 1);
			cv.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_FREE);
			cv.put(CalendarContract.Events.RRULE, "FREQ=YEARLY");
			cv.put(CalendarContract.Events.ORGANIZER, myEmail);
		   	cv.put(CalendarContract.Events.DELETED, 0);
		   	cv.put(CalendarContract.Events.SYNC_DATA1, data_updated);
		   	cv.put(CalendarContract.Events.SYNC_DATA2, version);
            // The custom app columns only exist from API 16 on
		   	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) cv.put("customAppUri", "fb://profile/" + data_id);
		   	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) cv.put("customAppPackage", "com.symemex.facebookcalendarsync");

			// A new row is inserted first so its ID exists for the reminder rows; the update below
			// writes the same values again.
			if(this.id == null) {
				this.id = ContentUris.parseId(mContext.getContentResolver().insert(eventUri, cv));
				syncResult.stats.numInserts++;
			}

			// The set returned by getStringSet must not be modified, so a copy is used. After the
			// loop it holds only the reminders still to be created.
			HashSet<String> reminder_minutes = (HashSet<String>)((HashSet<String>)settings.getStringSet("pref_key_birthday_reminder", new HashSet<String>())).clone();
			
			if(reminderArray != null) {
				// Walks backwards so removing index i does not shift entries not yet visited. A
				// stored reminder whose minutes are wanted is kept and its value taken out of the
				// set; any other is deleted. Example: wanted {"15","60"}, stored [15, 30]: 30 is
				// deleted, 15 is kept and 60 is added below. A second stored 15 would be deleted,
				// since the set no longer holds it.
				for(int i = reminderArray.length()-1; i >= 0; i--) {
					JSONObject curReminder = reminderArray.getJSONObject(i);	
					if(reminder_minutes.contains(curReminder.getString("minutes"))) {
						reminder_minutes.remove(curReminder.getString("minutes"));
					} else {
						//Remove reminder
						syncResult.stats.numDeletes += mContext.getContentResolver().delete(ContentUris.appendId(CalendarContract.Reminders.CONTENT_URI.buildUpon(), curReminder.getLong("ID")).build(),null, null);
						reminderArray = FacebookSyncUtility.removeFromArray(reminderArray, i);
					}
				}
			}
			for(String newReminder : reminder_minutes) {
				ContentValues reminderCV = new ContentValues();
				reminderCV.put(CalendarContract.Reminders.EVENT_ID, this.id);
				reminderCV.put(CalendarContract.Reminders.MINUTES, newReminder);
				reminderCV.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
				Uri reminderSync = mContext.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI,reminderCV);
				syncResult.stats.numInserts++;
				
				JSONObject curReminder = new JSONObject();
				curReminder.put("ID", ContentUris.parseId(reminderSync));
				// Minutes are stored as numbers; getString above reads them back as text such as
				// "15".
				curReminder.put("minutes", Long.valueOf(newReminder));
				if(reminderArray == null) reminderArray = new JSONArray();
				reminderArray.put(curReminder);
			}
			// The list is saved as JSON in SYNC_DATA3 and SYNC_DATA4 is cleared. The next
			// readReminders therefore takes the JSON path instead of the single-reminder path.
			if(reminderArray != null) cv.put(CalendarContract.Events.SYNC_DATA3, reminderArray.toString());
			else cv.putNull(CalendarContract.Events.SYNC_DATA3);
			cv.putNull(CalendarContract.Events.SYNC_DATA4);

			// Uses this.id, which the insert above has set for a new row.
			mContext.getContentResolver().update(ContentUris.appendId(eventUri.buildUpon(), id).build(), cv, null, null);
			syncResult.stats.numUpdates++;
		} catch(Exception e) {
			Log.e(TAG, "updateBirthday (" + facebookId + "): " + e.toString());
		}
	}
}
