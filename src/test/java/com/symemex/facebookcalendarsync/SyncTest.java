/*
 * Runs the sync end to end under Robolectric against a local fake Facebook server and checks what
 * lands in the calendar provider, the account and the sync result. Before each test the sample
 * data is copied into a fresh temporary data.json and the server is started on it, and after each
 * test the server is stopped. Tests edit that file through readData and writeData between syncs to
 * change what the next sync receives. They read provider rows back through AppRun.rows, whose rows
 * the assertions expect as column values joined by " | ", with an absent value written as null.
 */
package com.symemex.facebookcalendarsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.database.sqlite.SQLiteDatabase;
import android.content.SyncResult;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import biweekly.Biweekly;
import biweekly.io.scribe.property.ParticipationStatusScribe;
import facebookserver.FacebookServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * TemporaryFolder gives each test its own folder and removes it afterwards, so edits to
     * data.json never reach the sample file or another test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The copy the server was started on; later edits to it show up in the next sync, as the
     * deletion tests rely on.
     */
    private File data;
    private FacebookServer server;

    @Before
    public void startFacebook() throws Exception {
        data = folder.newFile("data.json");
        // REPLACE_EXISTING is needed because newFile has already created an empty data.json, and a
        // plain copy would throw FileAlreadyExistsException.
        Files.copy(new File("stubs/facebookserver/sample.json").toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        server = AppRun.startFacebook(data);
    }

    @After
    public void stopFacebook() {
        // Stops the server that startFacebook started for this test, so no server outlives its
        // test.
        server.stop();
    }

    private JSONObject readData() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Replaces the whole file, so callers pass back the complete object they got from readData
     * with their changes applied.
     */
    private void writeData(JSONObject json) throws Exception {
        Files.write(data.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * dtstart is in milliseconds, so it is divided by 1000 for unixepoch and printed as UTC
     * month-day and time without the year; dtstart 0 gives "01-01 00:00".
     */
    private static List<String> events() {
        return AppRun.rows(Events.CONTENT_URI, null, "calendar_displayName", "title",
                "strftime('%m-%d %H:%M', dtstart / 1000, 'unixepoch')", "eventLocation", "allDay", "rrule");
    }

    /**
     * Quotes are doubled to keep the SQL literal valid, so "Sam Friend's Birthday" becomes 'Sam
     * Friend''s Birthday'; get(0) throws when no event has the title.
     */
    private static String eventId(String title) {
        return AppRun.rows(Events.CONTENT_URI, "title = '" + title.replace("'", "''") + "'", "_id").get(0);
    }

    @Test
    public void syncPutsEventsRemindersAttendeeAndBirthdaysWhereTheyBelong() throws Exception {
        // commit writes the preferences before the sync starts, so the sync reads these reminder
        // minutes: 30 and 60 for attended events, and 1440 for birthdays.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("pref_key_attending_reminder", new HashSet<>(Arrays.asList("30", "60")))
                .putStringSet("pref_key_birthday_reminder", new HashSet<>(Arrays.asList("1440"))).commit();
        AppRun.addAccount("token-1");

        SyncResult result = AppRun.sync(AppRun.manualSync());

        assertFalse(result.hasError());
        // Five calendars, matching the five calendar names among the expected events below.
        assertEquals(5, AppRun.rows(Calendars.CONTENT_URI, null, "_id").size());
        // Compared as sets, so row order doesn't matter; birthdays come out as all-day yearly
        // events with no location.
        assertEquals(new HashSet<>(Arrays.asList(
                "Facebook Attending | Board game night | 01-15 19:00 | Community Hall | 0 | null",
                "Facebook Maybe | Harbour run | 02-06 07:30 | Harbour gate | 0 | null",
                "Facebook Declined | Quiz league final | 01-28 20:00 | The Anchor | 0 | null",
                "Facebook Invited | Photo walk | 03-13 14:00 | Market square | 0 | null",
                "Facebook Birthdays | Sam Friend's Birthday | 03-14 00:00 | null | 1 | FREQ=YEARLY",
                "Facebook Birthdays | Jo Friend's Birthday | 11-02 00:00 | null | 1 | FREQ=YEARLY")), new HashSet<>(events()));

        String gameNight = eventId("Board game night");
        // The attended event gets both attending reminders, the birthday gets the single birthday
        // reminder, and the maybe event gets none.
        assertEquals(new HashSet<>(Arrays.asList("30", "60")), new HashSet<>(AppRun.rows(Reminders.CONTENT_URI, "event_id = " + gameNight, "minutes")));
        assertEquals(Arrays.asList("1440"), AppRun.rows(Reminders.CONTENT_URI, "event_id = " + eventId("Sam Friend's Birthday"), "minutes"));
        assertEquals(Arrays.asList(), AppRun.rows(Reminders.CONTENT_URI, "event_id = " + eventId("Harbour run"), "minutes"));
        assertEquals(Arrays.asList("alex.sample@example.com | Alex Sample | " + Attendees.ATTENDEE_STATUS_ACCEPTED),
                AppRun.rows(Attendees.CONTENT_URI, "event_id = " + gameNight, "attendeeEmail", "attendeeName", "attendeeStatus"));
        assertEquals(Arrays.asList("alex.sample@example.com | " + Attendees.ATTENDEE_STATUS_TENTATIVE),
                AppRun.rows(Attendees.CONTENT_URI, "event_id = " + eventId("Harbour run"), "attendeeEmail", "attendeeStatus"));

        // The birthday link that the setup stored is turned into the feed's uid and key.
        JSONObject friendsICAL = new JSONObject(AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(AppRun.ACCOUNT, "ical_b_url"));
        assertEquals("100004", friendsICAL.getString("ical_uname"));
        assertEquals("k8Fz3qWm", friendsICAL.getString("ical_key"));
    }

    @Test
    public void aLaterSyncDeletesWhatLeftTheData() throws Exception {
        AppRun.addAccount("token-1");
        AppRun.sync(AppRun.manualSync());
        JSONObject json = readData();
        json.getJSONArray("events").remove(0);
        json.getJSONArray("birthdays").remove(0);
        writeData(json);

        SyncResult result = AppRun.sync(AppRun.manualSync());

        // Removing the first entries drops Board game night and Sam Friend's Birthday, so two rows
        // are deleted and four of the six events remain.
        assertEquals(2, result.stats.numDeletes);
        List<String> titles = AppRun.rows(Events.CONTENT_URI, null, "title");
        assertEquals(4, titles.size());
        assertFalse(titles.contains("Board game night"));
        assertFalse(titles.contains("Sam Friend's Birthday"));
    }

    @Test
    public void aBirthdayFeedThatCannotBeReadLeavesTheStoredBirthdays() throws Exception {
        AppRun.addAccount("token-1");
        AppRun.sync(AppRun.manualSync());
        // Changes the key in the data so that it no longer matches the ical_key stored at the
        // first sync.
        writeData(readData().put("ical_key", "changed"));

        SyncResult result = AppRun.sync(AppRun.manualSync());

        // No deletes: both birthdays from the first sync are still there.
        assertEquals(0, result.stats.numDeletes);
        assertEquals(2, AppRun.rows(Events.CONTENT_URI, "calendar_displayName = 'Facebook Birthdays'", "_id").size());
    }

    @Test
    public void aCalendarTheProviderCannotWriteFailsTheSync() throws Exception {
        // The query makes the provider's helper create calendar.db and its tables first; without
        // it, opening the file directly and adding the trigger would find no Calendars table.
        AppRun.rows(Calendars.CONTENT_URI, null, "_id");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("calendar.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The trigger aborts every insert into Calendars, so the provider's insertOrThrow fails;
        // the sync is expected to report a database error and write no events.
        db.execSQL("CREATE TRIGGER full BEFORE INSERT ON Calendars BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        db.close();
        AppRun.addAccount("token-1");

        SyncResult result = AppRun.sync(AppRun.manualSync());

        assertTrue(result.databaseError);
        assertEquals(0, AppRun.rows(Events.CONTENT_URI, null, "_id").size());
    }

    @Test
    public void aVersion1FeedsSpacedNeedsActionIsAnInvitation() {
        // Parses a version 1.0 calendar whose PARTSTAT is written with a space, "NEEDS ACTION",
        // with ParticipationStatusScribe registered, and builds the event from its first VEVENT.
        FacebookEvent event = new FacebookEvent(null, "5004", Biweekly.parse("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:VEVENT\r\n"
                + "UID:e5004@facebook.com\r\nDTSTART:20270313T140000Z\r\nDTEND:20270313T170000Z\r\nSUMMARY:Photo walk\r\n"
                + "LOCATION:Market square\r\nDESCRIPTION:Old town\r\nLAST-MODIFIED:20261210T120000Z\r\nSTATUS:CONFIRMED\r\n"
                + "PARTSTAT:NEEDS ACTION\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").register(new ParticipationStatusScribe()).first().getEvents().get(0));

        assertTrue(event.data);
        assertEquals("not_replied", event.participationStatus);
    }

    @Test
    public void graphError190CountsAsAuthExceptionAndInvalidatesTheToken() throws Exception {
        // A sign-in that gives no token: the Graph request goes out without one.
        AppRun.addAccount("");

        SyncResult result = AppRun.sync(AppRun.manualSync());

        // One auth exception makes a hard error; the stored token is also cleared, and no events
        // are written.
        assertEquals(1, result.stats.numAuthExceptions);
        assertTrue(result.hasHardError());
        assertNull(AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(AppRun.ACCOUNT, "auth.token"));
        assertEquals(0, AppRun.rows(Events.CONTENT_URI, null, "_id").size());
    }

    @Test
    public void wifiOnlyWithoutWifiSkipsTheSyncAsSoftError() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("fb_calendar_sync_wifi_values", "2").commit();
        AppRun.addAccount("token-1");

        SyncResult result = AppRun.sync(AppRun.manualSync());

        // The sync ends with one I/O exception as a soft error before any calendar is created.
        assertEquals(1, result.stats.numIoExceptions);
        assertTrue(result.hasSoftError());
        assertEquals(0, AppRun.rows(Calendars.CONTENT_URI, null, "_id").size());
    }

    @Test
    public void anEventOnlyInTheFeedLandsInTheCalendarOfItsPartstat() throws Exception {
        // The plain Graph list stops at 30 events, so the 31st, a maybe, comes only from the feed.
        JSONObject json = readData();
        JSONArray events = new JSONArray();
        // i runs from 0 to 30 inclusive, giving 31 events with ids 6000 to 6030; only the last,
        // Event 30, is "unsure". Each event is a copy of the first sample event made by a toString
        // round trip, so every entry is a separate object.
        for (int i = 0; i <= 30; i++) {
            events.put(new JSONObject(json.getJSONArray("events").getJSONObject(0).toString())
                    .put("id", String.valueOf(6000 + i)).put("name", "Event " + i).put("rsvp_status", i < 30 ? "attending" : "unsure"));
        }
        writeData(json.put("events", events));
        AppRun.addAccount("token-1");

        AppRun.sync(AppRun.manualSync());

        // All 30 attended events arrive in Attending, and the 31st, known only from the feed,
        // arrives in Maybe.
        assertEquals(30, AppRun.rows(Events.CONTENT_URI, "calendar_displayName = 'Facebook Attending'", "_id").size());
        assertEquals(Arrays.asList("Event 30"), AppRun.rows(Events.CONTENT_URI, "calendar_displayName = 'Facebook Maybe'", "title"));
    }
}
