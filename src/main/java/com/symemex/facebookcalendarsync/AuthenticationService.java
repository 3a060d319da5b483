package com.symemex.facebookcalendarsync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service which returns an IBinder for an instance of class AccountAuthenticator
 */
public class AuthenticationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A new authenticator is built on each bind; the system reaches it only through this
        // binder.
        return new AccountAuthenticator(this).getIBinder();
    }
}
