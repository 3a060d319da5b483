/*
 * Describes one calendar row of the sync account and writes it to the calendar provider. The
 * constructors derive facebookName from the last dot-separated part of the internal name.
 * updateCalendar deletes the row when deleteThis is set. Otherwise it inserts or updates the row,
 * then clears the row's events when syncEvents is off. Each insert, update and delete is counted
 * in syncResult.stats.
 */
package com.symemex.facebookcalendarsync;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.util.Log;

import java.util.TimeZone;

public class FacebookCalendar {
	static public String TAG = "FacebookSyncCalendar";

	public Long id;
	public String name;
	public String facebookName;
	public String displayName;
	/**
	 * When false, updateCalendar deletes every event of this calendar after writing the calendar
	 * row.
	 */
	public boolean syncEvents = true;
	/**
	 * When true, updateCalendar only deletes the row by id and writes nothing.
	 */
	public boolean deleteThis = false;
	
	public FacebookCalendar(Long id, String name, String displayName) {
		this.id = id;
		this.name = name;
		// "com.symemex.facebookcalendarsync.unsure" gives "maybe". A name without a dot is used
		// whole, since lastIndexOf returns -1.
		this.facebookName = name.substring(name.lastIndexOf(".")+1);
		this.facebookName = facebookName.equals("unsure") ? "maybe" : facebookName;
		this.displayName = displayName;
	}
	
	public FacebookCalendar(Long id, String name, String displayName, boolean syncEvents, boolean deleteThis) {
		this.id = id;
		this.name = name;
		this.displayName = displayName;
		this.facebookName = name.substring(name.lastIndexOf(".")+1);
		this.facebookName = facebookName.equals("unsure") ? "maybe" : facebookName;
		this.syncEvents = syncEvents;
		this.deleteThis = deleteThis;
	}
	
	public void updateCalendar(Context mContext, Account account, Uri calendarUri, Uri eventUri, int version, String me_email, SyncResult syncResult)
	{
		Log.v(TAG, "Setting up calendar " + displayName);

		if(deleteThis)
		{
			mContext.getContentResolver().delete(ContentUris.appendId(calendarUri.buildUpon(), id).build(), null, null);
			syncResult.stats.numDeletes++;
		}
		else
		{
			try{
				ContentValues cv = new ContentValues();
				cv.put(Calendars.ACCOUNT_NAME, account.name);
				cv.put(Calendars.ACCOUNT_TYPE, account.type);
				cv.put(CalendarContract.Calendars.DIRTY, 0);
				cv.put(Calendars.NAME, name);
				cv.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
				// The account can respond to events in this calendar but not edit them.
				cv.put(Calendars.CALENDAR_ACCESS_LEVEL,CalendarContract.Calendars.CAL_ACCESS_RESPOND);
				
				cv.put(Calendars.OWNER_ACCOUNT, me_email);
		  		cv.put(CalendarContract.Calendars.DELETED, 0);
		  		// The version is stored in CAL_SYNC2 on every insert and update.
		  		cv.put(CalendarContract.Calendars.CAL_SYNC2, version);
		  		
		  		// Color, visibility, sync flag and time zone are set only on insert, so an update
		  		// keeps whatever those columns hold.
		  		if(id == null)
		  		{
		  			// CALENDAR_COLOR_KEY is used from API 15 on; older versions get a raw color
		  			// value.
		  			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) cv.put(CalendarContract.Calendars.CALENDAR_COLOR_KEY,FacebookCalendarList.KEY_COLOR_FACEBOOK_DEFAULT);
		  			else cv.put(Calendars.CALENDAR_COLOR, FacebookCalendarList.COLOR_FACEBOOK_DEFAULT);
		  			cv.put(Calendars.VISIBLE, 1);
		  			cv.put(Calendars.SYNC_EVENTS,1);
		  			cv.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		  			// The new row ID is kept, so the event delete below can select by it.
		  			this.id = ContentUris.parseId(mContext.getContentResolver().insert(calendarUri, cv));
		  			syncResult.stats.numInserts++;
		  		}
		  		else
		  		{	
		  			mContext.getContentResolver().update(ContentUris.appendId(calendarUri.buildUpon(), id).build(), cv, null, null);
		  			syncResult.stats.numUpdates++;
				}
				
				if(!syncEvents)
				{
					String selection = CalendarContract.Events.CALENDAR_ID + "=?";
				    String[] selectionArgs = new String[] {id.toString()};
					// Deletes by CALENDAR_ID and adds the returned row count to numDeletes. It
					// runs after the insert, so a new calendar already has an ID here.
					syncResult.stats.numDeletes += mContext.getContentResolver().delete(eventUri, selection, selectionArgs);
				}
				
			} catch(Exception e) { Log.e(TAG, "addCalendar: " + e.toString()); syncResult.databaseError = true;}
		}
	}
}
