// Stand-in for the Facebook SDK's LoginResult: handed to onSuccess; the app reads nothing from it.
package com.facebook.login;

public class LoginResult {
    LoginResult() {
    }
}
