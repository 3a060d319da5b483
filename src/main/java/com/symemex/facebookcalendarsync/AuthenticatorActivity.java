/*
 * Runs Facebook web login when an account is added, then turns the outcome into an account result.
 * onCreate registers a callback on a CallbackManager and then starts login. onActivityResult
 * forwards the login screen's result to that manager, which calls onSuccess, onCancel or onError.
 * Success with every required read permission creates the device account, stores the token and
 * opens BirthdayCalendarSetup. Any other outcome shows an error dialog whose OK button cancels the
 * result and closes the activity.
 */
package com.symemex.facebookcalendarsync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import bolts.AppLinks;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;


/**
 * Activity which presents Facebook login to the user and handles result to create a new account.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    // Logging tag
    public final static String TAG = "AuthenticatorActivity";

    // Parameters from calling intent
    public final static String PARAM_AUTHTOKEN_TYPE = "auth.token";

    /**
     * Created in onCreate before login starts; onActivityResult uses it, and it is the only route
     * by which login results reach the registered callback.
     */
    public CallbackManager callbackManager;
    /**
     * These read permissions are requested at login, and checkPermissions requires each of them to
     * be granted.
     */
    public static final ArrayList<String> fbReadPermissions = new ArrayList<String>(Arrays.asList("user_events", "user_friends", "email", "user_birthday"));
    public static final ArrayList<String> fbPublishPermissions = new ArrayList<String>(Arrays.asList("rsvp_event"));

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // The SDK is initialised before any LoginManager or AccessToken call below.
        FacebookSdk.sdkInitialize(this);

        // Force the web-based Facebook login dialog
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);

        final Intent appLinkIntent = getIntent();
        // An App Link target carried by the launching intent is only logged; when there is none,
        // deferred link data is requested and its handler also only logs.
        final Uri appLinkData = AppLinks.getTargetUrlFromInboundIntent(this, appLinkIntent);
        if (appLinkData != null) {
            Log.i(TAG, "App Link Target URL: " + appLinkData.toString());
        } else {
            AppLinkData.fetchDeferredAppLinkData(this,
                new AppLinkData.CompletionHandler() {
                    @Override
                    public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                        Log.i(TAG, "Process applink data");
                        if (appLinkData == null) {
                            Log.i(TAG, "appLinkData null");
                        }
                    }
            });
        }

        callbackManager = CallbackManager.Factory.create();
        // Register the Facebook login callback
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // A login can succeed with some permissions declined, so the granted set is
                    // checked before the token is accepted.
                    if (!AuthenticatorActivity.this.checkPermissions()) {
                        AuthenticatorActivity.this.loginFail("App does not have correct permissions");
                    } else {
                        AuthenticatorActivity.this.loginSuccess(AccessToken.getCurrentAccessToken().getToken());
                    }
                }

                @Override
                public void onCancel() {
                    AuthenticatorActivity.this.loginFail(
                            "User cancelled the Facebook login process.");
                }

                @Override
                public void onError(FacebookException e) {
                    AuthenticatorActivity.this.loginFail(e.toString());
                }

            });

        // Login starts last, after the callback is registered, so its result always has a handler.
        LoginManager.getInstance()
                .logInWithReadPermissions(this, fbReadPermissions);
    }

    /**
     * Returns false as soon as any permission in fbReadPermissions other than one named
     * "user_groups" is missing from the current token. For example, if "email" was declined the
     * result is false and onSuccess calls loginFail.
     */
    private boolean checkPermissions() {
        final Set<String> fbPerms =  AccessToken.getCurrentAccessToken().getPermissions();
        for (String perm : fbReadPermissions) {
            if (!"user_groups".equals(perm) && !fbPerms.contains(perm))
                return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the login screen's result to the Facebook SDK, which then calls the
        // FacebookCallback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does not finish by itself; the activity stays open behind the dialog until the user taps OK.
     */
    public void loginFail(final String error) {
        Log.v(TAG, "Login Fail: " + error);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(error)
                .setIcon(R.drawable.ic_warning)
                .setTitle(R.string.add_account_error)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                loginFailDo();
                            }
                        });
        builder.create().show();
    }

    public void loginFailDo() {
        final Intent intent = new Intent();
        // Reports cancellation both to the account request and to the launching activity, then
        // closes.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void loginSuccess(final String authToken) {
        Log.v(TAG, "Login Success");

        final String type = "com.symemex.facebookcalendarsync";
        final String accountName = "Facebook Calendar Sync";

        // Creating the account on the device and setting the auth token we got
        final AccountManager accMgr = AccountManager.get(this);

        // Name and type are fixed, so every login targets the same account; BirthdayCalendarSetup
        // looks it up by the same type string.
        final Account account = new Account(accountName, type);
        // The account is added with no password or extras, then the token is stored under the
        // PARAM_AUTHTOKEN_TYPE key.
        accMgr.addAccountExplicitly(account, null, null);
        accMgr.setAuthToken(account, PARAM_AUTHTOKEN_TYPE, authToken);

        // Setup account sync settings
        ContentResolver.setSyncAutomatically(account, "com.android.calendar", true);

        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, type);
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
        // This name, type and token bundle becomes the response that AccountAuthenticatorActivity
        // hands back to the account request when the activity finishes.
        setAccountAuthenticatorResult(intent.getExtras());

        //Set RESULT_OK
        setResult(RESULT_OK);

        //Call activity to setup iCal sync
        Intent calSetup = new Intent(AuthenticatorActivity.this, BirthdayCalendarSetup.class);
        // Started before finish, so birthday iCal setup runs with the new account already present.
        startActivity(calSetup);

        //Done with Activity close it
        finish();
    }
}
