/*
 * Stand-in of the legacy GCM client library's GCMBroadcastReceiver (not served by any public
 * registry). It passes each GCM broadcast on to the app's GCM service, which the manifest
 * registers for the same action.
 */
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setComponent(null);
        service.setPackage(context.getPackageName());
        context.startService(service);
        setResult(Activity.RESULT_OK, null, null);
    }
}
