/*
 * Finds the Facebook birthday calendar link and saves it on the app's account. onCreate makes sure
 * a cookie sync manager exists, then calls getICAL. getICAL runs DownloadFilesTask off the main
 * thread; the task fetches the events page with the WebView cookies, searches it for the birthday
 * iCal link and passes the link, or null, to saveBirthdayURL on the main thread. On a null result
 * saveBirthdayURL starts one Facebook login, whose success runs getICAL again. A second null
 * result, or a login cancel or error, ends with a message; the field triedLogin carries that retry
 * state between calls.
 */
package com.symemex.facebookcalendarsync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Gets the Facebook birthday iCal url and then saves it in the account settings
 * of the first Facebook Calendar Sync account.
 */
public class BirthdayCalendarSetup extends Activity {
    //logcat tag name
    public final static String TAG = "BirthdayCalSetup";
    public CallbackManager callbackManager;

    /**
     * Account user-data keys for the full iCal URL, its uid query value and its key query value,
     * all written by saveBirthdayURL.
     */
    public final static String FACEBOOK_ICAL_PREF_KEY = "ical_b_url";
    public final static String FACEBOOK_ICAL_UNAME = "ical_uname";
    public final static String FACEBOOK_ICAL_UKEY = "ical_key";

    protected void getICAL() {
        Log.v(TAG, "getICAL");

        try {
            // Download iCal Url
            URI uriBirthdayHtml = new URI(System.getProperty("facebook.url", "https://www.facebook.com") + "/events/upcoming/");
            // Only used for comparison: a link on the page matches when it equals this once its
            // query string is removed.
            URI uriBirthdayIcal = new URI("webcal://www.facebook.com/ical/b.php");
            URI[] toDownload = {uriBirthdayHtml, uriBirthdayIcal};
            // Index 0 is the page to fetch and index 1 the link to match; doInBackground relies on
            // this order.
            new DownloadFilesTask()
                .execute(toDownload);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_birthday_calendar_setup);

        LoginManager.getInstance().setLoginBehavior(LoginBehavior.WEB_ONLY);
        callbackManager = CallbackManager.Factory.create();
        // This callback only fires after tryLogin starts a login. Success retries the download;
        // cancel or error go through saveBirthdayURL(null), which then gives up because triedLogin
        // is already true.
        LoginManager.getInstance().registerCallback(callbackManager,
            new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.v(TAG, "here?");
                    BirthdayCalendarSetup.this.getICAL();
                }

                @Override
                public void onCancel() {
                    Log.e(TAG, "cancel?");
                    saveBirthdayURL(null);
                }

                @Override
                public void onError(FacebookException e) {
                    Log.e(TAG, e.toString(), e);
                    saveBirthdayURL(null);
                }
            });

        try {
            // getInstance throws IllegalStateException until createInstance has been called in the
            // process, so on a first run the catch creates the instance.
            CookieSyncManager.getInstance();
        } catch (IllegalStateException ise) {
            Log.e(TAG, ise.toString(), ise);
            CookieSyncManager.createInstance(this);
        }

        getICAL();
    }

    /**
     * Handles a download result in three cases: an account and a link saves the link, no link
     * retries or gives up, and a link with no account just finishes.
     */
    public void saveBirthdayURL(final URI iCalURL) {
        Log.v(TAG, "saveBirthdayURL");

        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts =
                accountManager.getAccountsByType("com.symemex.facebookcalendarsync");
        //Found the account and valid Birthday iCal URL
        if (accounts.length > 0 && iCalURL != null) {
            Log.v(TAG, "account and url ok");
            UrlQuerySanitizer uqs = new UrlQuerySanitizer();
            uqs.setAllowUnregisteredParamaters(true);
            // The query is parsed so uid and key can be stored separately; for example
            // "...b.php?uid=12&key=ab" stores "12" and "ab".
            uqs.parseUrl(iCalURL.toString());

            // Only the first account of this type is updated.
            accountManager.setUserData(accounts[0], FACEBOOK_ICAL_PREF_KEY, iCalURL.toString());
            accountManager.setUserData(accounts[0], FACEBOOK_ICAL_UNAME, uqs.getValue("uid"));
            accountManager.setUserData(accounts[0], FACEBOOK_ICAL_UKEY, uqs.getValue("key"));
            Toast toast = Toast.makeText(this, "Successfully Saved URL", Toast.LENGTH_LONG);
            toast.show();

            try {
                // On success the page copy written by doInBackground is removed; the failure
                // branch keeps it.
                deleteFile("BirthdaySetup.html.txt");
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            // Write logcat to file for logging purposes
            FacebookSyncUtility.writeLogcatFile(this, "BirthdaySetupLog.txt", "bdaycal.logcat.debug.txt");

            finish();
        } else if (iCalURL == null) {
          Log.v(TAG, "triedLogin: " + triedLogin);
          // Retry once after logging in, give up on the next failure
          triedLogin = !triedLogin;
          if (triedLogin)
              tryLogin();
          else {
              Log.v(TAG, "Unable to get birthday iCal URL");
              Toast toast = Toast.makeText(this, "Unable to get birthday iCal URL", Toast.LENGTH_LONG);
              toast.show();

              // Write logcat to file for logging purposes
              FacebookSyncUtility.writeLogcatFile(this, "BirthdaySetupLog.txt", "bdaycal.logcat.debug.txt");

              finish();
          }
        } else {
            // A link was found but no account of this type exists, so nothing is saved.
            finish();
        }
    }

    /**
     * An instance field, so the retry state starts over if a new activity instance is created.
     */
    private boolean triedLogin = false;

    public void tryLogin() {
        Log.v(TAG, "tryLogin");
        // Only public_profile is requested; a successful login makes the callback run getICAL
        // again.
        LoginManager.getInstance()
                .logInWithReadPermissions(this, new ArrayList<>(Arrays.asList("public_profile")));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult : " + requestCode + " : " + resultCode
                + " : " + data);
        // Without this forward the login callback registered in onCreate never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes the two URIs from getICAL and yields the matched iCal link. It yields null when the
     * cookie manager is missing, no link matches or any step throws.
     */
    private class DownloadFilesTask extends AsyncTask<URI, Integer, URI> {
        protected URI doInBackground(URI... urls) {
            Log.v(TAG, "doInBackground");
            HashMap<String, String> cookieHTTP;
            String cookieString;
            try {
                if (CookieManager.getInstance() == null) {
                    return null;
                }
                // Cookies the WebView holds for the page URL are reused so the request is made as
                // the logged-in user.
                cookieString = CookieManager.getInstance().getCookie(urls[0].toString());
                final String[] cookies = cookieString.split(";");
                cookieHTTP = new HashMap<>();

                // Each "name=value" piece is parsed separately and only its first parsed cookie is
                // kept, which gives a plain name-to-value map for Jsoup.
                for (final String cookie : cookies) {
                    HttpCookie cookieH = HttpCookie.parse(cookie).get(0);
                    //storing things
                    cookieHTTP.put(cookieH.getName(), cookieH.getValue());
                }

                //prep html doc to search in, reusing the login session cookies
                Document doc = Jsoup
                        .connect(urls[0].toString())
                        .userAgent("Mozilla/5.0 (Linux; U; Android 3.1; en-US; GT-P7500 Build/HMJ37) AppleWebKit/534.13 (KHTML, like Gecko) Version/4.0 Desktop Safari/534.13")
                        .cookies(cookieHTTP)
                        .get();
                Log.v(TAG, doc.location() + "  :  " + doc.getAllElements().size());

                // A copy of the fetched HTML is written out for later inspection.
                FacebookSyncUtility.writeLogFile(getApplicationContext(), "BirthdaySetup.html.txt", doc.outerHtml());

                // The iCal link is searched for inside the HTML comments of the page
                for (final Element e : doc.getAllElements()) {
                    Log.v(TAG, "childNodes: " + e.childNodes().size());
                    for (final Node n : e.childNodes()) {
                        // If comment(special case)
                        if (n instanceof Comment) {
                            // Parse the comment's contents as its own document
                            final Document d = Jsoup.parse(((Comment) n).getData());
                            final Elements c = d.getElementsByTag("a");
                            // Each anchor in a comment is tried in turn; a bad href is logged and
                            // skipped rather than ending the search.
                            for (final Element f : c) {
                                if (f.attr("href") != null) {
                                    try {
                                        final URI iCalURL = new URI(f.attr("href"));
                                        String baseurl = iCalURL.toString();
                                        if (iCalURL.getRawQuery() != null)
                                            baseurl = baseurl.replace("?" + iCalURL.getRawQuery(), "");
                                        if (baseurl.equals(urls[1].toString()))
                                            return iCalURL;
                                    } catch (Exception urlException) {
                                        Log.e(TAG, urlException.toString(), urlException);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as a null cookie string or a network error, is logged here
                // and the method then returns null.
                Log.wtf(TAG, e.toString());
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(URI result) {
            Log.v(TAG, "onPostExecute");
            // Runs on the main thread, so saveBirthdayURL can show toasts and finish the activity.
            saveBirthdayURL(result);
        }
    }
}
