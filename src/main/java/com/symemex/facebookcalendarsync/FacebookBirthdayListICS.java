/*
 * A birthday list that fetches the birthdays as an iCalendar feed over HTTP instead of JSON.
 * setBirthdays builds the feed URL from ical_uname, ical_key and the locale, then parses the first
 * calendar with Biweekly. Each event becomes a bundle that FacebookBirthday.updateBirthday reads.
 * Stored rows loaded by the parent constructor are matched by the ID taken from each event's UID.
 * updateBirthdays processes every entry, so a stored birthday the feed did not list has neither
 * bundle nor JSON and is deleted.
 */
package com.symemex.facebookcalendarsync;

import android.accounts.Account;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.io.chain.ChainingTextParser;
import biweekly.util.DateTimeComponents;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FacebookBirthdayListICS extends FacebookBirthdayList {
    private static final String TAG = "FacebookBirthdayListICS";

    public FacebookBirthdayListICS(Context mContext, Uri eventUri, Account account, int version, String myEmail) {
        super(mContext, eventUri, account, version, myEmail);

    }

    public void setBirthdays(JSONObject friendsICAL, String me_locale, SyncResult syncResult) {
        HttpURLConnection connection = null;
        try {
            // The host is facebook.com unless the facebook.url system property is set; the locale
            // goes both into the query and into Accept-Language.
            URL url = new URL(System.getProperty("facebook.url", "https://www.facebook.com") + "/ical/b.php?uid=" + friendsICAL.getString("ical_uname") + "&key=" + friendsICAL.getString("ical_key") + "&locale=" + me_locale);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("Accept-Language", me_locale);

            InputStream in = new BufferedInputStream(connection.getInputStream());
            Log.v(TAG, "Input stream available: " + in.available());
            ChainingTextParser textParser = Biweekly.parse(in);

            ICalendar theCal = textParser.first();

            // No calendar parsed is also counted as an auth exception. The parser warnings are
            // logged, then the throw lands in the catch below and no birthday is touched.
            if(theCal == null) {
                syncResult.stats.numAuthExceptions++;

                List<List<String>> warnings = new ArrayList<List<String>>();
                textParser.warnings(warnings);

                for(List<String> warninglist: warnings) {
                    for(String warning: warninglist) {
                        Log.v(TAG, warning);
                    }
                }

                throw new NullPointerException("iCalendar is null");
            }

            Log.v(TAG, "Got birthdays from Facebook: " + theCal.getEvents().size());
            // The parsed calendar is written out again to a debug log file through
            // FacebookSyncUtility.
            FacebookSyncUtility.writeLogFile(mContext, "BirthdayCalendarICS.txt", "birthday.ical.debug.txt", theCal.write());

            connection.disconnect();

            for(VEvent birthday: theCal.getEvents()) {
                Bundle eventBundle = new Bundle();
                eventBundle.putString(FacebookBirthday.BIRTHDAY_BUNDLE_UID, birthday.getUid().getValue());

                DateTimeComponents rawComp = birthday.getDateStart().getValue().getRawComponents();
                // The start is moved back one year and stored as DateTimeComponents text, which
                // updateBirthday parses with yyyyMMdd. For a start of 2024-03-15 the series starts
                // on 2023-03-15 and FREQ=YEARLY repeats it from there.
                eventBundle.putString(FacebookBirthday.BIRTHDAY_BUNDLE_DTSTART, new DateTimeComponents(rawComp.getYear() - 1, rawComp.getMonth(), rawComp.getDate()).toString());

                eventBundle.putString(FacebookBirthday.BIRTHDAY_BUNDLE_SUMMARY, birthday.getSummary().getValue());

                // The UID has a leading character and an "@domain" suffix around the ID
                String stagingEventId = eventBundle.getString(FacebookBirthday.BIRTHDAY_BUNDLE_UID);
                // Events without a UID, summary or start are skipped. A UID such as "b123@host"
                // becomes "123". A UID without "@" throws, and the outer catch leaves every stored
                // birthday as it is.
                if (stagingEventId != null && eventBundle.getString(FacebookBirthday.BIRTHDAY_BUNDLE_SUMMARY) != null && eventBundle.getString(FacebookBirthday.BIRTHDAY_BUNDLE_DTSTART) != null) {
                    stagingEventId = stagingEventId.substring(1, stagingEventId.length());
                    stagingEventId = stagingEventId.substring(0, stagingEventId.indexOf("@"));
                    eventBundle.putString(FacebookBirthday.BIRTHDAY_BUNDLE_UID, stagingEventId);

                    // A feed event whose ID matches a stored row updates that row; otherwise it
                    // becomes a new entry with a null row ID and is inserted.
                    if (birthdays.containsKey(stagingEventId)) {
                        birthdays.get(stagingEventId).iCalBundle = eventBundle;
                    } else {
                        birthdays.put(stagingEventId, new FacebookBirthday(null, stagingEventId, eventBundle));
                    }
                }
            }
        } catch(final Exception e) {
            Log.wtf(TAG, e);
            // Without the feed no stored birthday is touched, and the failure is counted.
            birthdays.clear();
            syncResult.stats.numIoExceptions++;
        } finally {
            // Closes the connection also when URL building, the request or parsing failed.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    public void updateBirthdays(FacebookCalendarList calendars, SyncResult syncResult) {
        // Looked up once for all entries by the internal calendar name.
        Long calendarID = calendars.getCalendarID("com.symemex.facebookcalendarsync.birthdays");
        // After a failed fetch the map is empty, so this loop does nothing.
        for (Map.Entry<String, FacebookBirthday> entry : birthdays.entrySet()) {
            entry.getValue().updateBirthday(mContext, eventUri, version, myEmail, calendarID, syncResult);
        }
    }
}
