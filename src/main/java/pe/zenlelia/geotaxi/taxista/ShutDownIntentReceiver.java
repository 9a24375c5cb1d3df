/*
 * On each broadcast it receives, clears the remembered login preferences, stops GPS tracking and
 * clears the logged-in user, then reports a logout on a background thread if a user had been
 * logged in.
 */
package pe.zenlelia.geotaxi.taxista;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.util.ServiceInvoker;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class ShutDownIntentReceiver extends BroadcastReceiver {

	private static final String TAG = "ShutDownIntentReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The user is read before setLoggedUser(null) clears it, because the logout call below
		// still needs its ID and first unit.
		User user = Util.getLoggedUser(context);
		
		SharedPreferences settings = context.getSharedPreferences("REMEMBER_ME_CONTENT", Context.MODE_PRIVATE);
		settings.edit().clear().commit();
		
		Util.finalizarTrackingGPS(context);
		Util.setLoggedUser(context, null);
		
		if (user != null){
			// logout type 2: device shutdown
			Thread logoutT = new ServiceInvoker.Logout(user.getId(), 2, user.getLstUnits().get(0).getId());
			// The call runs on its own thread so onReceive returns without waiting for it.
			logoutT.start();
		}
	}
		
}
