/*
 * Handles Google Cloud Messaging callbacks. On registration it sends the new registration ID with
 * the device IMEI to GCMService. On an incoming message it posts a notification and refreshes the
 * foreground activity's pending list. The other events only show a status text through
 * CommonUtilities.displayMessage, and UI work is posted to the main looper.
 */
package pe.zenlelia.geotaxi.taxista;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import pe.zenlelia.geotaxi.taxista.gcm.CommonUtilities;
import pe.zenlelia.geotaxi.taxista.service.GCMService;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		// The sender ID given to the base class decides which sender this service registers with
		// and receives messages from.
		super(CommonUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		CommonUtilities.displayMessage(context, "registrado  con ID " + registrationId);
		String imei = Util.obtenerIMEI(context);
		// Without an IMEI the registration ID is only displayed and never passed to GCMService.
		if(imei !=null){
			GCMService.registrarDispositivo(context, imei, registrationId);
		}
	}


	@SuppressWarnings("deprecation")
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		CommonUtilities.displayMessage(context, "unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		// The application object is kept final so the posted Runnable can ask it for the current
		// activity once it runs on the main thread.
		final GeotaxiTaxista au = ((GeotaxiTaxista)getApplication());
				
		// The notification is posted first, then the pending list of the activity in front is
		// refreshed, on the main thread, which alone may touch its views.
		UIUtils.generateNotification(context, message);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				UIUtils.actualizarPendientes(au.getCurrentActivity());
			}
		});
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		String message = "mensajes eliminados "+ total;
		CommonUtilities.displayMessage(context, message);
		UIUtils.generateNotification(context, message);
	}
	
	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		CommonUtilities.displayMessage(context, "error " + errorId);
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		CommonUtilities.displayMessage(context, "error recuperable " + errorId);
		// The base class's return value tells the library whether to retry after this error.
		return super.onRecoverableError(context, errorId);
	}
}
