/*
 * Bound service that hands the sync framework one process-wide FBSyncProvider: onCreate builds it
 * under a lock so that only one instance is ever created, and onBind returns that instance's
 * binder.
 */
package com.symemex.facebookcalendarsync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FBSyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static FBSyncProvider sSyncAdapter = null;

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new FBSyncProvider(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }


}
