// Stand-in for the Facebook SDK's FacebookSdk (the real SDK can't be had here): only what this app calls.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /** Loads the stored access token, as the SDK does when it starts. */
    public static void sdkInitialize(Context context) {
        AccessToken.load(context.getApplicationContext());
    }

    /** Base of Facebook's web site: the system property facebook.url. */
    public static String siteUrl() {
        return System.getProperty("facebook.url", "https://www.facebook.com");
    }

    /** Base of the Graph API: the system property facebook.graph.url. */
    static String graphUrl() {
        return System.getProperty("facebook.graph.url", "https://graph.facebook.com");
    }
}
