// Stand-in for the Facebook SDK's CallbackManager: hands an activity's result to the sign-in callback.
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void setLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Answers only the sign-in request code; the SDK's manager serves each registered code.
        return requestCode == LoginManager.REQUEST_CODE && loginCallback != null
                && LoginManager.getInstance().onActivityResult(resultCode, data, loginCallback);
    }
}
