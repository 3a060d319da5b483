/*
 * Tests adding the account under Robolectric, with a local Facebook server started from the sample
 * data before each test and stopped after it. The first test checks that a full sign-in stores the
 * token, turns on automatic calendar sync and keeps the birthday feed link and its parts as
 * account user data. The second checks that too few granted permissions bring up the error dialog,
 * whose OK cancels without adding an account. The third checks that the birthday setup gives up
 * with a toast when the server is down.
 */
package com.symemex.facebookcalendarsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.os.Looper;

import facebookserver.FacebookServer;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private FacebookServer server;

    @Before
    public void startFacebook() throws Exception {
        // Besides starting the server, this points both Facebook URL properties at it, registers
        // the calendar provider and runs background tasks inline.
        server = AppRun.startFacebook(new File("stubs/facebookserver/sample.json"));
    }

    @After
    public void stopFacebook() {
        server.stop();
    }

    @Test
    public void addingTheAccountStoresItsTokenAndBirthdayLink() throws Exception {
        BirthdayCalendarSetup setup = AppRun.addAccount("token-1");

        AccountManager accounts = AccountManager.get(setup);
        assertEquals("token-1", accounts.peekAuthToken(AppRun.ACCOUNT, AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE));
        assertTrue(ContentResolver.getSyncAutomatically(AppRun.ACCOUNT, "com.android.calendar"));
        assertEquals("webcal://www.facebook.com/ical/b.php?uid=100004&key=k8Fz3qWm",
                accounts.getUserData(AppRun.ACCOUNT, BirthdayCalendarSetup.FACEBOOK_ICAL_PREF_KEY));
        assertEquals("100004", accounts.getUserData(AppRun.ACCOUNT, BirthdayCalendarSetup.FACEBOOK_ICAL_UNAME));
        assertEquals("k8Fz3qWm", accounts.getUserData(AppRun.ACCOUNT, BirthdayCalendarSetup.FACEBOOK_ICAL_UKEY));
        assertTrue(setup.isFinishing());
    }

    @Test
    public void aPermissionTooFewShowsTheErrorAndOkCancels() throws Exception {
        AuthenticatorActivity login = AppRun.startAddAccount();
        // Only the first three requested permissions are granted, so the sign-in lacks the rest.
        AppRun.signIn(login, "token-2", AuthenticatorActivity.fbReadPermissions.subList(0, 3));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.add_account_error), shadowOf(dialog).getTitle().toString());
        assertFalse(login.isFinishing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click queued, so the activity has finished and
        // set its result before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertEquals(0, AccountManager.get(login).getAccountsByType(AppRun.ACCOUNT.type).length);
    }

    @Test
    public void birthdaySetupRetriesTheSignInOnceThenGivesUp() throws Exception {
        // With the server stopped, each request the setup makes fails.
        server.stop();
        // Started without an intent, unlike in AppRun.addAccount, so the setup asks for its own
        // sign-in.
        BirthdayCalendarSetup setup = Robolectric.buildActivity(BirthdayCalendarSetup.class).setup().get();

        // No session: the link can't be fetched, so the user is asked to sign in once more.
        AppRun.signIn(setup, "token-3", Arrays.asList("public_profile"));
        shadowOf(Looper.getMainLooper()).idle();

        // After the answered sign-in, no further sign-in request is waiting, so the setup has
        // stopped retrying.
        assertNull(shadowOf(setup).getNextStartedActivityForResult());
        assertEquals("Unable to get birthday iCal URL", ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isFinishing());
    }
}
