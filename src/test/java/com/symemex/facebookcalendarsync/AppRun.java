package com.symemex.facebookcalendarsync;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;

import com.android.providers.calendar.CalendarProvider;
import com.facebook.login.LoginManager;

import facebookserver.FacebookServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: runs the app under Robolectric, its host, as a phone joins its parts. The Facebook server
 * stand-in answers from -Dfacebook.data=FILE (else the sample in stubs/), the calendar provider
 * stand-in is registered, the account is added through AuthenticationService's binder and
 * AuthenticatorActivity (the sign-in answered as the user would), BirthdayCalendarSetup runs, then one
 * sync through FBSyncService's binder; it prints what the calendar then holds.
 * Run it with: mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    static final Account ACCOUNT = new Account("Facebook Calendar Sync", "com.symemex.facebookcalendarsync");

    /** Starts the server stand-in on the data file, points the app at it and registers the calendar provider. */
    static FacebookServer startFacebook(File data) throws Exception {
        FacebookServer server = new FacebookServer(data);
        System.setProperty("facebook.url", server.url());
        System.setProperty("facebook.graph.url", server.url());
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // Background tasks run as they are started, so each step has finished when the next begins.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return server;
    }

    /** Adds the account as the system does: it binds the authenticator and starts the intent handed back. */
    static AuthenticatorActivity startAddAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticationService.class).create().get().onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        Bundle[] answer = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle result) {
                answer[0] = result;
            }

            public void onRequestContinued() {
            }

            public void onError(int errorCode, String errorMessage) {
            }
        }, ACCOUNT.type, null, null, new Bundle());
        Intent intent = answer[0].getParcelable(AccountManager.KEY_INTENT);
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
    }

    /** Answers the sign-in that the activity asked for, as the user does, granting the permissions given. */
    static void signIn(Activity activity, String token, List<String> granted) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_ACCESS_TOKEN, token)
                .putStringArrayListExtra(LoginManager.EXTRA_GRANTED_PERMISSIONS, new ArrayList<>(granted)));
    }

    /** Adds the account with every permission granted and runs the birthday setup that follows. */
    static BirthdayCalendarSetup addAccount(String token) throws Exception {
        AuthenticatorActivity login = startAddAccount();
        signIn(login, token, AuthenticatorActivity.fbReadPermissions);
        Intent setup = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(BirthdayCalendarSetup.class, setup).setup().get();
    }

    /** One sync through FBSyncService's binder, as the sync manager starts it. */
    static SyncResult sync(Bundle extras) throws Exception {
        // The service keeps its adapter in a static field, which would still hold an earlier run's app.
        Field adapter = FBSyncService.class.getDeclaredField("sSyncAdapter");
        adapter.setAccessible(true);
        adapter.set(null, null);
        ISyncAdapter syncAdapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(FBSyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        SyncResult[] result = new SyncResult[1];
        // The sync manager calls as the system, and the adapter answers only the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        CountDownLatch finished = new CountDownLatch(1);
        syncAdapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        }, CalendarContract.AUTHORITY, ACCOUNT, extras);
        finished.await(60, TimeUnit.SECONDS);
        return result[0];
    }

    static Bundle manualSync() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        return extras;
    }

    /** Rows of the calendar provider, one "|"-joined string per row. */
    static List<String> rows(android.net.Uri uri, String selection, String... columns) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns, selection, null, null);
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < columns.length; i++) {
                row.append(i == 0 ? "" : " | ").append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        cursor.close();
        return rows;
    }

    @Test
    public void run() throws Exception {
        FacebookServer server = startFacebook(new File(System.getProperty("facebook.data", "stubs/facebookserver/sample.json")));
        try {
            // The reminders the user asked for in the app's settings.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putStringSet("pref_key_attending_reminder", new HashSet<>(Arrays.asList("60", "1440")))
                    .putStringSet("pref_key_birthday_reminder", new HashSet<>(Arrays.asList("1440"))).commit();
            addAccount("token-" + System.nanoTime());
            System.out.println("Account: " + ACCOUNT.name + ", birthday link: "
                    + AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(ACCOUNT, BirthdayCalendarSetup.FACEBOOK_ICAL_PREF_KEY));
            SyncResult result = sync(manualSync());

            System.out.println("\nCalendars (id | name | display name):");
            rows(CalendarContract.Calendars.CONTENT_URI, null, "_id", "name", "calendar_displayName").forEach(row -> System.out.println("  " + row));
            System.out.println("\nEvents (id | calendar | title | start, UTC | location | repeats):");
            rows(Events.CONTENT_URI, null, "_id", "calendar_displayName", "title", "datetime(dtstart / 1000, 'unixepoch')", "eventLocation", "rrule")
                    .forEach(row -> System.out.println("  " + row));
            System.out.println("\nReminders (event | minutes):");
            rows(CalendarContract.Reminders.CONTENT_URI, null, "event_id", "minutes").forEach(row -> System.out.println("  " + row));
            System.out.println("\nAttendees (event | e-mail | status):");
            rows(CalendarContract.Attendees.CONTENT_URI, null, "event_id", "attendeeEmail", "attendeeStatus").forEach(row -> System.out.println("  " + row));
            System.out.println("\nSync: " + result.stats);
        } finally {
            server.stop();
        }
    }
}
