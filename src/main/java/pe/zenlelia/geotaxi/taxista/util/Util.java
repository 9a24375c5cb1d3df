/*
 * Static helpers for a taxi-driver Android app. They store the logged-in user as Gson JSON, and
 * the unit's availability as a string, in private SharedPreferences files; they also start and
 * stop the GPS tracking service, read contacts, the device id and the clock, and send SMS. Both
 * logout methods run the same teardown in the same order: clear the remember-me file, stop GPS,
 * clear application data, remove the user and the stored availability, then start the next screen.
 * updateUnitState keeps the in-memory availability, the stored copy and the status notification in
 * step. Several methods cast the application context to GeotaxiTaxista, so they only work under
 * that application class.
 */
package pe.zenlelia.geotaxi.taxista.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Contact;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.ui.LoginActivity;

public class Util {
	private static final String TAG = "Util";
	/**
	 * Returns null when no user is stored, including after setLoggedUser(context, null); otherwise
	 * it rebuilds the User from the JSON that setLoggedUser wrote under the same file and key.
	 */
	public static User getLoggedUser(Context context){
		User u = null;
		 String data = getSharedPreferencesValue(context, "pe.zenlelia.geotaxi.taxista.USER_CONTENT", "pe.zenlelia.geotaxi.taxista.USER_VALUE");
		 if (data != null) u = new Gson().fromJson(data,User.class);
		 return u;
	}
	public static void setLoggedUser(Context context, User u){
		String data = null;
		// A null user leaves data null, and putString with null removes the key, so later reads
		// return null.
		if (u!=null)data = new Gson().toJson(u);
		 setSharedPreferencesValue(context, "pe.zenlelia.geotaxi.taxista.USER_CONTENT", "pe.zenlelia.geotaxi.taxista.USER_VALUE", data);
	}
	/**
	 * Writes one string under the given key in the named private preferences file. commit writes
	 * synchronously, so a read straight after sees the new value.
	 */
	public static void setSharedPreferencesValue(Context context, String SHARED_PREFERENCES_CONTENT, String SHARED_PREFERENCES_VALUE,String newValue){ 
			SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_CONTENT, Context.MODE_PRIVATE);
			settings.edit().putString(SHARED_PREFERENCES_VALUE, newValue).commit();
	}
	
	public static String getSharedPreferencesValue(Context context, String SHARED_PREFERENCES_CONTENT, String SHARED_PREFERENCES_VALUE){ 
		String resultado = null;
		SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_CONTENT, Context.MODE_PRIVATE);
		resultado = settings.getString(SHARED_PREFERENCES_VALUE, null);  
		return resultado;
	}
	/**
	 * Reads a boolean from the app's default preferences, giving false when the key is absent.
	 */
	public static boolean getPreferenceValue(Context context,String prefName){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean(prefName, false);
	}
	/**
	 * Queries the name and number of every phone row, so a contact with several numbers yields one
	 * Contact per number.
	 */
	public static List<Contact> obtenerTelefonosContactos(Context context){
		Uri ContactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI; 
		String[] projection = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
		Cursor people = context.getContentResolver().query(ContactsUri, projection, null, null, null); 

		int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		int indexNumber = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		List<Contact> lstContactos = new ArrayList<Contact>();
		// An empty cursor has no first row to read
		if (people.moveToFirst()) {
			do {
				String name   = people.getString(indexName);
				String number = people.getString(indexNumber);
				Contact c = new Contact();
				c.setName(name);
				c.setMobilePhone(number);
				// Skips a row when contains finds an equal Contact already in the list, which
				// depends on how Contact defines equality.
				if (!lstContactos.contains(c)) lstContactos.add(c);
			} while (people.moveToNext());
		}
		people.close();
		return lstContactos;
	}
	
	/**
	 * Calling this while the service already runs delivers another start command instead of
	 * creating a second instance.
	 */
	public static void iniciarTrackingGPS(Context context){
		context.startService(new Intent(context, GeotaxiGPSService.class));
			
	}
	public static void finalizarTrackingGPS(Context context){
		context.stopService( new Intent(context, GeotaxiGPSService.class));
	}
	

	/**
	 * Returns the telephony device id, or null if getting the manager or the id throws.
	 */
	public static String obtenerIMEI(Context context){  
		String idTelefono = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			idTelefono = telephonyManager.getDeviceId();  
		} catch (Exception ex) {
			idTelefono = null;
		}

		return idTelefono;
	} 
	
	// Statuses 3 to 6 make the unit busy (2); any other status leaves it available (1)
	public static int getAvailabilityFromStatus(int status){
		int disponibilidad = Constantes.UnitAvailability.AVAILABLE;
		switch (status){
		case Constantes.ServiceStatus.ASIGNADO:
		case Constantes.ServiceStatus.UBICADO:
		case Constantes.ServiceStatus.USUARIO_CONTACTADO:
		case Constantes.ServiceStatus.EN_SERVICIO:
			disponibilidad = Constantes.UnitAvailability.BUSY;
			break;
		}
		return disponibilidad;
	}
	/**
	 * Sends a single text with no sent or delivery callbacks. Any exception is caught and ignored,
	 * so the caller cannot tell whether sending failed.
	 */
	public static void sendSMS(String phoneTo, String message) {   
		try {
			SmsManager smsManager = SmsManager.getDefault();   
			smsManager.sendTextMessage(phoneTo, null, message, null, null);
		} catch (Exception e) {}
	}
	
	/**
	 * After the shared teardown it opens LoginActivity with a logout extra of "1".
	 * FLAG_ACTIVITY_NEW_TASK allows this start from a context that is not an activity.
	 */
	public static void doLogOut(Context context){
		context.getSharedPreferences("REMEMBER_ME_CONTENT", Context.MODE_PRIVATE).edit().clear().commit();
		finalizarTrackingGPS(context);
		((GeotaxiTaxista)context.getApplicationContext()).clearData();
		Util.setLoggedUser(context, null);
		Util.setSharedPreferencesValue(context, "pe.zenlelia.geotaxi.taxista.AVAILABILITY_CONTENT", "pe.zenlelia.geotaxi.taxista.AVAILABILITY_VALUE",null);
		Intent i = new Intent(context,LoginActivity.class);
		i.putExtra("pe.zenlelia.geotaxi.taxista.MSG_LOGOUT", "1");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	/**
	 * Runs the same teardown as doLogOut but ends on the launcher's home screen instead of the
	 * login screen.
	 */
	public static void logOut(Context context){
		context.getSharedPreferences("REMEMBER_ME_CONTENT", Context.MODE_PRIVATE).edit().clear().commit();
		finalizarTrackingGPS(context);
		((GeotaxiTaxista)context.getApplicationContext()).clearData();
		Util.setLoggedUser(context, null);
		Util.setSharedPreferencesValue(context, "pe.zenlelia.geotaxi.taxista.AVAILABILITY_CONTENT", "pe.zenlelia.geotaxi.taxista.AVAILABILITY_VALUE",null);
		Intent setIntent = new Intent(Intent.ACTION_MAIN);
        setIntent.addCategory(Intent.CATEGORY_HOME);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(setIntent);
	}
	
	/**
	 * Stores the state as its decimal string, for example 2 becomes "2", so readers of the
	 * AVAILABILITY key must parse it back to an int.
	 */
	public static void updateUnitState(Context context, int newState){
		((GeotaxiTaxista)context.getApplicationContext()).setAvailability(newState);
		Util.setSharedPreferencesValue(context, 
				"pe.zenlelia.geotaxi.taxista.AVAILABILITY_CONTENT", 
				"pe.zenlelia.geotaxi.taxista.AVAILABILITY_VALUE",
				String.valueOf(newState));
		UIUtils.updateStatusNotification(context,newState);
	}
	
	public static void checkLocationProviders(final Context context){
		LocationManager locationManager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );

	    boolean networkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
	    boolean gpsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
	    
	    // The dialog appears if either provider is off, so both network and GPS must be enabled
	    // for it to be skipped.
	    if ( !networkEnabled || !gpsEnabled ) {

	        // The context must be an Activity, both to show the dialog and because the cancel
	        // button casts it to finish it.
	        AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        
	        builder.setTitle(context.getResources().getString(R.string.titulo_sin_localizacion));
	        
	        builder.setMessage(context.getResources().getString(R.string.mensaje_sin_localizacion));
	        
	        builder.setPositiveButton(R.string.aceptar, new OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                // Opens the system location settings so the driver can turn the providers on.
	                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	                context.startActivity( i );
	            }
	        });
	        builder.setNegativeButton(R.string.cancelar, new OnClickListener() {
	            // Cancelling closes the calling activity, since it cannot work without location.
	            public void onClick(DialogInterface dialog, int which) {
	                ((Activity)context).finish();
	            }
	        });
	        builder.create().show();
	    }
	    
	}
	
	
	/**
	 * Builds a 24-hour "HH:MM" string from the device's default calendar and time zone.
	 */
	public static String getCurrentHourHH24MM()
	{
	        Calendar c = Calendar.getInstance();
	         
	        int hours = c.get(Calendar.HOUR_OF_DAY);
	        int min = c.get(Calendar.MINUTE);
	         
	        // Pads to two digits by prefixing "0" and keeping the last two characters: 7 gives
	        // "07", which stays "07", and 14 gives "014", which becomes "14".
	        String hora = "0" + hours ;
	        hora = hora.substring(hora.length() - 2);
	         
	        String minuto = "0" + min ;
	        minuto = minuto.substring(minuto.length() - 2);
	         
	        return ( hora + ":" + minuto ) ;
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for an absent package, so reaching the return
	 * means the package is installed.
	 */
	public static boolean isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        
	        return true;
	    } catch (NameNotFoundException e) {
	        return false;
	    }
	}
	
	/**
	 * Formats the current local time with android.text.format.Time patterns, for example "%H:%M".
	 */
	public static String getCurrentTime(String format) {
		Time now = new Time();
		now.setToNow();
		return now.format(format);
	}
	
}
