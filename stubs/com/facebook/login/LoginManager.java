// Stand-in for the Facebook SDK's LoginManager. Facebook's sign-in can't be reached here, so the sign-in
// request goes out as an activity request (ACTION_LOGIN, with the permissions asked for) and whoever
// signs the user in answers it: RESULT_OK with EXTRA_ACCESS_TOKEN and EXTRA_GRANTED_PERMISSIONS, or with
// EXTRA_ERROR; RESULT_CANCELED when the user backs out. The answer comes back, as with the real SDK,
// through the activity's onActivityResult and its CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final int REQUEST_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_GRANTED_PERMISSIONS = "granted_permissions";
    public static final String EXTRA_ERROR = "error";

    private static LoginManager instance;
    private LoginBehavior loginBehavior = LoginBehavior.WEB_ONLY;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.setLoginCallback(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent request = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions))
                .putExtra("login_behavior", loginBehavior.name());
        activity.startActivityForResult(request, REQUEST_CODE);
    }

    /** Success sets the current token and stores its web session cookie for Facebook's site. */
    public boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (data == null || data.getStringExtra(EXTRA_ERROR) != null || data.getStringExtra(EXTRA_ACCESS_TOKEN) == null) {
            callback.onError(new FacebookException(data == null ? "No sign-in answer" : String.valueOf(data.getStringExtra(EXTRA_ERROR))));
        } else {
            ArrayList<String> granted = data.getStringArrayListExtra(EXTRA_GRANTED_PERMISSIONS);
            AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN), granted == null ? new ArrayList<String>() : granted);
            AccessToken.setCurrentAccessToken(token);
            CookieManager.getInstance().setCookie(FacebookSdk.siteUrl(), "xs=" + token.getToken());
            callback.onSuccess(new LoginResult());
        }
        return true;
    }
}
