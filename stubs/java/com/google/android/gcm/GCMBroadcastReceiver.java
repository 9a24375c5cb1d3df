/*
 * Stand-in for the old GCM client library's com.google.android.gcm.GCMBroadcastReceiver (the
 * receiver AndroidManifest.xml declares), which is not served here. It hands the REGISTRATION and
 * RECEIVE intents to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// No wake lock is taken here, unlike the library's receiver.
		if (GCMRegistrar.ACTION_REGISTRATION.equals(action) || GCMRegistrar.ACTION_RECEIVE.equals(action)) {
			Intent service = new Intent(intent);
			service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
			context.startService(service);
		}
	}
}
