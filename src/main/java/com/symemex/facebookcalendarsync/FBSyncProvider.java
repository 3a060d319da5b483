/*
 * Runs one account's calendar sync. onPerformSync reads the stored iCal credentials and
 * preferences, re-applies the periodic schedule, and checks the Wi-Fi setting to decide whether to
 * go on. A download pass loads the calendars from the provider and sends one Graph batch request:
 * the profile first, then an events request for each synced calendar. It hands the results to the
 * calendar, birthday and event list objects, which write them into the Calendar provider. Failures
 * are not thrown but counted in the SyncResult held in sResult, and auth failures also invalidate
 * and re-fetch the account's stored token. sResult and sharedPrefs are assigned in onPerformSync,
 * so every helper that reads them must run inside it.
 */
package com.symemex.facebookcalendarsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Colors;
import android.provider.CalendarContract.Events;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBSyncProvider extends AbstractThreadedSyncAdapter {
    private final String TAG = "FacebookSyncProvider";
    /**
     * Local error codes that this class passes to handleFacebookError for a missing response
     * (download) or a missing access token (auth). They differ from every other code listed in its
     * switch.
     */
    private final int FB_DOWNLOAD_ERROR_CODE = -400;
    private final int FB_AUTH_ERROR_CODE = -300;
    private final Context mContext;
    SharedPreferences sharedPrefs;
    /**
     * Assigned at the start of each onPerformSync; helpers report failures by incrementing its
     * stats counters instead of throwing.
     */
    private SyncResult sResult;
    /**
     * Installed versionCode, or 0 if the package lookup fails; it is passed to each list object
     * and logged.
     */
    private int VERSION;

    public FBSyncProvider(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        // Initialised once per adapter instance, before any sync uses AccessToken or GraphRequest.
        FacebookSdk.sdkInitialize(mContext);

        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            VERSION = pInfo.versionCode;
        } catch (Exception e) {
            VERSION = 0;
        }
        Handler myHandler = new Handler();
        MyObserver myContentObserver = new MyObserver(myHandler);
        // notifyForDescendants is true, so changes to individual event rows under
        // Events.CONTENT_URI are delivered to the observer too.
        mContext.getContentResolver().registerContentObserver(CalendarContract.Events.CONTENT_URI, true, myContentObserver);
    }

    /**
     * Called by the sync framework on a worker thread. sResult and sharedPrefs are set first
     * because setSyncSchedule, downloadSync and handleFacebookError all read them.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.d(TAG, "onPerformSync for account [" + account.name + "] (" + VERSION + ")");
        for (String keyString : extras.keySet()) {
            Log.d(TAG, keyString + ": " + extras.get(keyString));
        }
        sResult = syncResult;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        AccountManager accountManager = AccountManager.get(mContext);

        // The ical_b_url user data holds JSON with ical_uname and ical_key. A value that does not
        // parse as JSON has its uid and key query parameters moved into that JSON form.
        String friendsICALpref = accountManager.getUserData(account, "ical_b_url");
        Log.v(TAG, "friendsICALpref : null ? " + (friendsICALpref == null));
        JSONObject friendsICAL;
        if (friendsICALpref == null) {
            friendsICAL = null;
        } else {
            try {
                friendsICAL = new JSONObject(friendsICALpref);
            } catch (JSONException e) {
                // Older versions stored the iCal URL itself; convert it to the JSON form
                Log.v(TAG, "Converting URI to JSONObject");
                Uri uri = Uri.parse(friendsICALpref);
                friendsICAL = new JSONObject();
                try {
                    friendsICAL.put("ical_uname", uri.getQueryParameter("uid"));
                    friendsICAL.put("ical_key", uri.getQueryParameter("key"));
                    // The converted JSON is written back, so later syncs parse it directly and
                    // skip the conversion.
                    accountManager.setUserData(account, "ical_b_url", friendsICAL.toString());
                } catch (JSONException e2) {
                    Log.e(TAG, "Error converting URI to JSONObject: " + e2.toString());
                    // With friendsICAL null, iCal event sync is skipped and birthday sync is
                    // skipped or counted as an auth failure in downloadSync.
                    friendsICAL = null;
                }
            }
        }

        String languagePreference = sharedPrefs.getString("pref_key_language", "en");

        // Reminder preferences are checked on every run; upgradePreference only rewrites values
        // still stored as a plain string.
        upgradePreference(sharedPrefs, "pref_key_attending_reminder");
        upgradePreference(sharedPrefs, "pref_key_unsure_reminder");
        upgradePreference(sharedPrefs, "pref_key_declined_reminder");
        upgradePreference(sharedPrefs, "pref_key_not_replied_reminder");
        upgradePreference(sharedPrefs, "pref_key_birthday_reminder");

        // Re-applied on every sync so that a changed interval preference takes effect without
        // other triggers.
        setSyncSchedule(account, authority);
        boolean wifiFlag = checkWifiState();
        boolean syncFlag = false;
        boolean prefFlag = false;
        boolean writeLogFlag = false;
        // A manual sync or one that ignores settings counts as a user override of the Wi-Fi
        // restriction.
        if (extras.containsKey(ContentResolver.SYNC_EXTRAS_MANUAL) || extras.containsKey(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS))
            syncFlag = true;

        String wifiSync = sharedPrefs.getString("fb_calendar_sync_wifi_values", "0");
        // Setting 0 syncs on any network, 1 needs Wi-Fi unless overridden, and 2 needs Wi-Fi even
        // when overridden. For example, a manual sync on mobile data gives prefFlag true for
        // setting 1 and false for setting 2. Any other value leaves prefFlag false.
        if (wifiSync.equals("0"))
            prefFlag = true;
        else if (wifiSync.equals("1") && (wifiFlag || syncFlag))
            prefFlag = true;
        else if (wifiSync.equals("2") && (wifiFlag))
            prefFlag = true;

        Log.v(TAG, "wifi:" + wifiFlag + " override:" + syncFlag + " setting:" + wifiSync + " continue:" + prefFlag);

        if (prefFlag) {
            // A sync requested with an "upload" extra goes to uploadSync; every other sync
            // downloads.
            if (extras.containsKey("upload"))
                uploadSync(account, authority);
            else {
                writeLogFlag = true;
                downloadSync(account, friendsICAL, languagePreference);
            }
        } else {
            Log.d(TAG, "Not on Wifi, skipping sync opportunity");
            // A skipped sync is counted as an IO exception, a soft error, so the framework can
            // retry later rather than treat the account as failed.
            ++sResult.stats.numIoExceptions;
        }

        Log.v(TAG, "sResult: hasError: " + sResult.hasError() + " hasHardError: " + sResult.hasHardError() + " hasSoftError: " + sResult.hasSoftError());
        Log.v(TAG, "sResult: dE:" + sResult.databaseError + " dU:" + sResult.delayUntil + " mSP:" + sResult.madeSomeProgress() + " tMD:" + sResult.tooManyDeletions + " tMR:" + syncResult.tooManyRetries);
        Log.v(TAG, "stats: NE:" + sResult.stats.numEntries + " I:" + sResult.stats.numInserts + " U:" + sResult.stats.numUpdates + " D:" + sResult.stats.numDeletes);
        Log.v(TAG, "debug stats: nAE:" + sResult.stats.numAuthExceptions + " nCDE:" + sResult.stats.numConflictDetectedExceptions + " nIE:" + sResult.stats.numIoExceptions + " nPE:" + sResult.stats.numParseExceptions + " nSE:" + sResult.stats.numSkippedEntries);

        Log.d(TAG, "onPerformSync complete.");

        // The logcat copy is saved only after a download pass, not after skipped or upload syncs.
        if (writeLogFlag)
            FacebookSyncUtility.writeLogcatFile(mContext, "SyncLog.txt", "logcat.debug.txt");

    }

    private void setSyncSchedule(Account account, String authority) {
        Log.v(TAG, "Sync Time: " + sharedPrefs.getString("pref_key_sync_time", "3600"));
        // The interval is in seconds (default 3600), and 0 turns periodic sync off. Passing an
        // empty Bundle each time makes addPeriodicSync replace the existing entry for this account
        // and authority instead of adding another.
        Integer i = Integer.valueOf(sharedPrefs.getString("pref_key_sync_time", "3600"));

        if (i != 0)
            ContentResolver.addPeriodicSync(account, authority, new Bundle(), i.intValue());
        else
            ContentResolver.removePeriodicSync(account, authority, new Bundle());
    }

    private boolean checkWifiState() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only Wi-Fi connectivity counts; a connected mobile network returns false.
        return mWifi.isConnected();
    }

    private void uploadSync(Account account, String authority) {
        Log.v(TAG, "Upload Sync Request");
    }

    /**
     * The calendars must be loaded (and the colour table set, where supported) before the batch is
     * built, because buildFacebookBatch only adds requests for calendars whose syncEvents flag is
     * set.
     */
    private void downloadSync(Account account, JSONObject friendsICAL, String languagePreference) {
        Log.v(TAG, "Download Sync Request");
        Uri calUri = uriBuilder(Calendars.CONTENT_URI, account);
        Uri colorsUri = null;
        // The Colors table exists only from ICE_CREAM_SANDWICH_MR1; on older releases colorsUri
        // stays null and no colour table is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            colorsUri = uriBuilder(Colors.CONTENT_URI, account);
        }
        Uri eventUri = uriBuilder(Events.CONTENT_URI, account);
        FacebookCalendarList calendars = new FacebookCalendarList(mContext, calUri, colorsUri, account, VERSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            calendars.setCalendarColorTable();
        }

        calendars.initiateCalendarsFromDatabase();

        boolean syncBirthdays = calendars.calendars.get("com.symemex.facebookcalendarsync.birthdays").syncEvents;

        Bundle facebookRequest = buildFacebookBatch(calendars);
        GraphResponse facebookResponse = initialFacebookRequest(account, facebookRequest);


        // A null response has already been passed to handleFacebookError inside
        // initialFacebookRequest, so only a log line is added here.
        if (facebookResponse == null) {
            Log.e(TAG, "Facebook request returned null response.  Unable to sync.");
        } else if (facebookResponse.getError() != null) {
            handleFacebookError(facebookResponse.getError(), account);
        } else {

            try {
                // Batch entry 0 is the profile request, and its body is a JSON string parsed once
                // for each of email, name and locale. Without an email, a random placeholder
                // address built from Math.random's bits is used, so it differs on each sync.
                String email = new JSONObject(((JSONObject) facebookResponse.getJSONArray().get(0)).getString("body")).optString("email", "fb" +
                        Long.toHexString(Double.doubleToLongBits(Math.random())) + "@facebookmail.com");
                String name = new JSONObject(((JSONObject) facebookResponse.getJSONArray().get(0)).getString("body")).getString("name");
                String language = new JSONObject(((JSONObject) facebookResponse.getJSONArray().get(0)).getString("body")).getString("locale");

                // The updated calendars object is passed on to updateBirthdays and updateEvents
                // afterwards.
                calendars.updateCalendars(email, sResult, eventUri);

                // Birthdays need both the birthday calendar's sync flag and iCal credentials. If
                // birthdays are enabled but credentials are missing, this counts as an auth
                // exception so the sync result shows the failure.
                if (syncBirthdays && friendsICAL != null) {
                    FacebookBirthdayListICS birthdays = new FacebookBirthdayListICS(mContext, eventUri, account, VERSION, email);
                    birthdays.setBirthdays(friendsICAL, language, sResult);
                    birthdays.updateBirthdays(calendars, sResult);

                } else if (syncBirthdays && friendsICAL == null) {
                    Log.e(TAG, "Skipping birthday sync - syncBirthdays: " + syncBirthdays + " and friendsICAL: " + friendsICAL);
                    ++sResult.stats.numAuthExceptions;
                } else
                    Log.v(TAG, "Skipping birthday sync - syncBirthdays: " + syncBirthdays + " and friendsICAL: " + friendsICAL);

                FacebookEventList events = new FacebookEventList(mContext, eventUri, account, VERSION, name, email);
                events.initiateEventsFromDatabase();


                // Entry 0 of the batch is the "about-me" request; the rest are event lists
                for (int i = 1; i < facebookResponse.getJSONArray().length(); i++) {
                    // Each remaining body is a JSON string holding a data array. setEvents is
                    // called once per list, so events.events grows across the iterations, as the
                    // running-total log shows.
                    JSONArray tempJSONArray = new JSONObject(((JSONObject) facebookResponse.getJSONArray().get(i)).getString("body")).getJSONArray("data");
                    Log.v(TAG, "Adding events from Facebook: " + tempJSONArray.length());
                    events.setEvents(tempJSONArray);
                    Log.v(TAG, "Total events: " + events.events.size());
                }

                // continueFlag stays true without iCal credentials. A false return from the iCal
                // setEvents stops the sync before updateEvents writes anything, and the stop is
                // counted as an IO exception.
                boolean continueFlag = true;
                if (friendsICAL == null)
                    Log.v(TAG, "Skipping iCAL event sync, friendsICAL is null");
                else {
                    Log.v(TAG, "Adding events from Facebook (iCAL)");
                    continueFlag = events.setEvents(friendsICAL, language, sResult);
                    Log.v(TAG, "Total events: " + events.events.size());
                }

                if (continueFlag)
                    events.updateEvents(calendars, sResult);
                else {
                    Log.v(TAG, "Continue flag is false, ending sync attempt.");
                    ++sResult.stats.numIoExceptions;
                }

            } catch (JSONException e) {
                // A malformed body is handled like a null error: it counts as an auth failure and
                // forces a token refresh. Any other exception counts only as an IO exception.
                Log.e(TAG, e.toString(), e);
                handleFacebookError(null, account);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                ++sResult.stats.numIoExceptions;
            }
        }
    }

    /**
     * Returns the batch response only on success; every failure path calls handleFacebookError and
     * returns null. The current token is copied into AccountManager as auth.token first, and that
     * is the token handleFacebookError later invalidates.
     */
    private GraphResponse initialFacebookRequest(Account account, Bundle bundle) {
        Log.v(TAG, "Starting download from Facebook");
        GraphResponse response = null;
        try {
            if (AccessToken.getCurrentAccessToken() == null) {
                Log.e(TAG, "Null Session");
                handleFacebookError(new FacebookRequestError(FB_AUTH_ERROR_CODE, "Null Session Error", "AccessToken.getCurrentAccessToken returned null"), account);
            } else {
                AccountManager accMgr = AccountManager.get(mContext);
                accMgr.setAuthToken(account, "auth.token", AccessToken.getCurrentAccessToken().getToken());


                GraphRequest req = new GraphRequest(AccessToken.getCurrentAccessToken(), "/v2.2", bundle, HttpMethod.POST);


                // The call blocks until the batch completes; this is acceptable because
                // onPerformSync runs off the main thread.
                response = req.executeAndWait();

                if (response == null) {
                    Log.e(TAG, "No response received");
                    handleFacebookError(new FacebookRequestError(FB_DOWNLOAD_ERROR_CODE, "No Response Received", "Download completed but no data was returned from Facebook servers.  It is possible the device is experiencing connectivity problems."), account);
                } else {
                    if (response.getError() != null) {
                        handleFacebookError(response.getError(), account);
                        // The error text is captured before response is set to null so it can
                        // still be written to the debug file.
                        String responseFromFB_ERROR = response.getError().toString();
                        response = null;
                        FacebookSyncUtility.writeLogFile(mContext, "FacebookResponse.txt", "responseJSON.debug.txt", responseFromFB_ERROR);
                    } else {
                        String responseFromFB = response.getRawResponse();
                        FacebookSyncUtility.writeLogFile(mContext, "FacebookResponse.txt", "responseJSON.debug.txt", responseFromFB);
                    }
                }
            }
        } catch (FacebookException fbe) {
            // SDK and other exceptions are reported as a null error, which leads to an auth count
            // and a token refresh.
            Log.e(TAG, "FACEBOOK exception: " + fbe);
            response = null;
            handleFacebookError(null, account);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            response = null;
            handleFacebookError(null, account);
        }
        return response;
    }

    /**
     * Builds the "batch" parameter. Item 0 is always the profile request, and downloadSync depends
     * on that position; one events request per synced calendar follows, in map iteration order.
     * For example, with attending, unsure and declined synced the items are about-me, default and
     * declined; with attending alone they are about-me and attending.
     */
    private Bundle buildFacebookBatch(FacebookCalendarList calendarList) {
        JSONArray requestJSON = new JSONArray();
        try {
            // limit=30 sets the page size of each events request.
            String eventFields = "?fields=id,name,description,start_time,end_time,rsvp_status,timezone,owner,location,updated_time&limit=30";
            boolean defaultList = false;
            JSONObject requestMe = new JSONObject();
            requestMe.put("method", "GET");
            requestMe.put("name", "about-me");
            String meURL = "v2.4/me?fields=email,name,locale";
            requestMe.put("relative_url", meURL);
            requestJSON.put(requestMe);

            // When both attending and unsure are synced, a single default events request covers them
            if (calendarList.calendars.get("com.symemex.facebookcalendarsync.attending").syncEvents && calendarList.calendars.get("com.symemex.facebookcalendarsync.unsure").syncEvents) {
                requestJSON.put(buildEventRequestObject("com.symemex.facebookcalendarsync.default", "", eventFields));
                defaultList = true;
            }


            for (Map.Entry<String, FacebookCalendar> calendarEntry : calendarList.calendars.entrySet()) {
                // syncable drops birthdays, and drops attending and unsure once the default
                // request covers them, so no list is requested twice.
                if (calendarEntry.getValue().syncEvents && syncable(calendarEntry, defaultList)) {
                    requestJSON.put(buildEventRequestObject(calendarEntry.getValue().name, calendarEntry.getValue().facebookName, eventFields));
                }
            }


        } catch (Exception e) {
            // If building fails partway, the items already added are still logged and sent.
            Log.e(TAG, e.toString(), e);
        }
        FacebookSyncUtility.writeLogFile(mContext, "FacebookRequest.txt", "requestJSON.debug.txt", requestJSON.toString());
        Bundle bundle = null;
        try {
            bundle = new Bundle();
            bundle.putString("batch", requestJSON.toString());
            bundle.putString("include_headers", "false");
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            bundle = null;
        }
        return bundle;
    }

    private boolean syncable(Map.Entry<String, FacebookCalendar> calendarEntry, boolean defaultList) {

        // Birthdays never get an events request, since they come from the iCal source in
        // downloadSync.
        if (calendarEntry.getValue().name.equals("com.symemex.facebookcalendarsync.birthdays"))
            return false;
        else if (defaultList && calendarEntry.getValue().name.equals("com.symemex.facebookcalendarsync.attending"))
            return false;
        else if (defaultList && calendarEntry.getValue().name.equals("com.symemex.facebookcalendarsync.unsure"))
            return false;
        else
            return true;
    }

    private JSONObject buildEventRequestObject(String name, String facebookName, String eventFields) throws JSONException {
        JSONObject requestEvent = new JSONObject();
        requestEvent.put("method", "GET");
        requestEvent.put("name", name);
        // An empty facebookName gives v2.4/me/events plus the fields, which is the default list. A
        // facebookName "x" gives v2.4/me/events/x plus the fields.
        requestEvent.put("relative_url", "v2.4/me/events" + (facebookName.equals("") ? "" : "/") + facebookName + eventFields);
        return requestEvent;
    }

    /**
     * Maps an error onto SyncResult counters. A null error or an auth-class code increments
     * numAuthExceptions and refreshes the token; the listed transient codes increment
     * numIoExceptions; any other code is only logged. The refresh invalidates the current
     * auth.token and then blocks while a new one is fetched, with notifyAuthFailure true so the
     * framework can prompt the user if the authenticator needs input.
     */
    private void handleFacebookError(FacebookRequestError error, Account account) {
        AccountManager accMgr = AccountManager.get(mContext);
        try {
            if (error == null) {
                Log.e(TAG, "handleFacebookError: null");
                ++sResult.stats.numAuthExceptions;

                accMgr.invalidateAuthToken(account.type, accMgr.blockingGetAuthToken(account, "auth.token", true));
                accMgr.blockingGetAuthToken(account, "auth.token", true);

            } else {
                Log.e(TAG, error.toString());

                int errCode = error.getErrorCode();

                // Permission errors (200-299) are treated as authorization failures
                if (errCode >= 200 && errCode <= 299) {
                    errCode = FB_AUTH_ERROR_CODE;
                }

                // For example, error code 200 is first mapped to FB_AUTH_ERROR_CODE and then takes
                // the auth branch.
                switch (errCode) {
                    case FB_DOWNLOAD_ERROR_CODE:
                    case -1:
                    case 1:
                    case 2:
                    case 4:
                    case 17:
                    case 341:
                        ++sResult.stats.numIoExceptions;
                        break;

                    case FB_AUTH_ERROR_CODE:
                    case 10:
                    case 102:
                    case 104:
                    case 190:
                        ++sResult.stats.numAuthExceptions;
                        accMgr.invalidateAuthToken(account.type, accMgr.blockingGetAuthToken(account, "auth.token", true));
                        accMgr.blockingGetAuthToken(account, "auth.token", true);
                        break;

                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Exceptions from AccountManager are only logged, so handling an error never ends the
            // sync.
            Log.e(TAG, e.toString(), e);
        }
    }

    private void upgradePreference(SharedPreferences preferences, String prefName) {
        Log.v(TAG, "upgradePreferences: " + prefName);
        try {
            // getStringSet throws when the stored value is a String, and only then is the value
            // rewritten. A missing key returns null without throwing, so nothing changes.
            preferences.getStringSet(prefName, null);
        } catch (Exception e) {
            // Stored as a plain string by older versions; convert it to a string set
            String oldStyleString = preferences.getString(prefName, "-1");
            // "-1" marks the absent case and gives an empty set. Otherwise the set holds the
            // single old value, so "15" becomes {"15"}.
            Set<String> newStyleString = new HashSet<String>();
            if (!"-1".equals(oldStyleString))
                newStyleString.add(preferences.getString(prefName, null));

            preferences.edit().putStringSet(prefName, newStyleString).commit();
        }
    }

    private Uri uriBuilder(Uri uri, Account account) {
        // The CALLER_IS_SYNCADAPTER flag plus the account name and type let the provider accept
        // sync-adapter writes scoped to this account's rows.
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name).appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type).build();
    }

    class MyObserver extends ContentObserver {
        public MyObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument form so both callback variants reach one handler.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
        }
    }
}
