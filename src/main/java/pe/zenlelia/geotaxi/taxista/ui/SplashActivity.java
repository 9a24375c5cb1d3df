/*
 * Decides the first screen at start-up. It restores the saved availability into the application,
 * then either goes straight to PrincipalActivity for a stored session, logs in again in the
 * background with remembered credentials, or shows IntroActivity. The login runs in DoLoginTask,
 * which is handed to the recreated activity through onRetainNonConfigurationInstance and
 * reattached in onCreate. The task reports back to evaluarLogin, which routes by the number of
 * units and stores the session.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.google.gson.Gson;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.service.SeguridadService;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.ServiceInvoker;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class SplashActivity extends Activity {
	private final static String TAG = "SplashActivity";
	private DoLoginTask mDoLoginTask = null;
	// Lleva la espera de la pantalla inicial; se vacia al destruirse, asi una rotacion no redirige dos veces.
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		//Estableciendo la disponibilidad para el session
		int availability = 0;
		
		//Obteniendo el shared preferences de cambio de disponibilidad
		String lastAvailability = Util.getSharedPreferencesValue(this, "pe.zenlelia.geotaxi.taxista.AVAILABILITY_CONTENT", "pe.zenlelia.geotaxi.taxista.AVAILABILITY_VALUE");
		// A missing or empty value keeps 0; any other value must parse as an integer.
		if (lastAvailability != null && !lastAvailability.equals("")) {
			availability = Integer.parseInt(lastAvailability);
		}
		
		//La disponibilidad 3 no se conserva; se asigna 0 por defecto
		if (availability == 3) {
			availability = 0;
		}
		
		((GeotaxiTaxista) getApplication()).setAvailability(availability);
		// The normalized value is written back. Example: a stored "3" leaves 0 in both the
		// application and the preferences, while a stored "2" stays 2.
		Util.setSharedPreferencesValue(this, "pe.zenlelia.geotaxi.taxista.AVAILABILITY_CONTENT", "pe.zenlelia.geotaxi.taxista.AVAILABILITY_VALUE", String.valueOf(availability));

		SharedPreferences pref = getSharedPreferences("REMEMBER_ME_CONTENT", 0);
	    final String login = pref.getString("REMEMBER_ME_USERNAME", null);
	    final String password = pref.getString("REMEMBER_ME_PASSWORD", null);
	    
	    // A retained task means a login was already running before the rotation. Its result drives
	    // the navigation, so no delayed redirect is scheduled in this branch.
	    mDoLoginTask = (DoLoginTask) getLastNonConfigurationInstance();
	    if (mDoLoginTask != null) {
	    	mDoLoginTask.attach(this);
	    }
	    else {
	    	//Colocando el usuario en el application, en caso se halle en sesion
		    User user = Util.getLoggedUser(this);
		    ((GeotaxiTaxista) getApplication()).setUser(user);
		    // A stored session takes priority over remembered credentials; login is tried only
		    // when both username and password are present.
		    boolean isAlreadyLoggedIn = user != null ? true : false;
		    
		    if (isAlreadyLoggedIn) {
		        mHandler.postDelayed(new Runnable() { 
		            public void run() { 
		            	//Iniciando el servicio de tracking GPS
		            	Util.iniciarTrackingGPS(SplashActivity.this);
		                redirect(PrincipalActivity.class);
		            } 
		        }, 2000); 
		    }
		    else if (login != null && password != null) {
		    	String imei = Util.obtenerIMEI(this);
				String appVersion = getResources().getString(R.string.version);
		    	mDoLoginTask = new DoLoginTask(this);
		        // The order must match doInBackground: login, password, user type, IMEI, app
		        // version.
		        mDoLoginTask.execute(new String[]{login, password, String.valueOf(Constantes.TipoUsuario.TAXISTA), imei, appVersion});
		    }
		    else {
		        mHandler.postDelayed(new Runnable() { 
		            public void run() { 
		            	finish();
		            	Intent animActivity = new Intent(SplashActivity.this, IntroActivity.class);
			    		overridePendingTransition(R.anim.anim_right_to_left,R.anim.anim_left_to_right);
				    	startActivity(animActivity);
		            }
		        }, 2000); 
		    }
	    }
	}
	
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
    public Object onRetainNonConfigurationInstance() {
        // The task keeps the old instance until the new instance's onCreate calls attach.
        return mDoLoginTask;
    }
	
	/**
	 * A failed or missing response goes to IntroActivity. No units goes to PrincipalActivity
	 * without saving the session. More than one unit goes to SeleccionarUnidadActivity with the
	 * user as JSON. Exactly one unit falls through to PrincipalActivity after the checks below.
	 */
	public void evaluarLogin(SeguridadService.LoginResponse response) {
		if (response != null && response.getErrorId() == 0) {
			User user = response.getUser();
			
			if (user.getLstUnits() == null || user.getLstUnits().size() == 0) {
				redirect(PrincipalActivity.class);
				return;
			}
			else {
				//Redirigiendo a Seleccionar Unidad
				if (user.getLstUnits().size() > 1) {
					Intent intent = new Intent(SplashActivity.this, SeleccionarUnidadActivity.class);
					Gson gson = new Gson();
					intent.putExtra("pe.zenlelia.geotaxi.taxista.USER", gson.toJson(user));
					startActivity(intent);
					finish();
					return;
				}
				else {
					User userTaken = user.getLstUnits().get(0).getUserTaken();
					
					// The session is saved and state 0 is reported only when the single unit is
					// not taken by another user, that is, userTaken is null or has id 0.
					if (userTaken == null || userTaken.getId() == 0) {
						//Guardando el usuario en sesion
						Util.setLoggedUser(SplashActivity.this, response.getUser());

						//Informando el cambio de estado
						ServiceInvoker.updateState(user.getLstUnits().get(0).getId(), 0);
					}
				}
			}
		}
		else {
			//Sin sesion: credenciales rechazadas o sin respuesta; se sigue como sin credenciales
			redirect(IntroActivity.class);
			return;
		}
		
		redirect(PrincipalActivity.class);
	}
    
    /**
     * Finishes first, so the splash is not left in the back stack behind the target screen.
     */
    public void redirect(Class<?> classToRedirect) {
    	finish();
    	Intent intent = new Intent(this, classToRedirect);
		startActivity(intent);
    }
    
    /**
     * Static, so the attached activity field is its only link to a screen.
     */
    static class DoLoginTask extends AsyncTask<String, Void, SeguridadService.LoginResponse> {
        SplashActivity activity = null;
        
        DoLoginTask(SplashActivity activity) {
        	attach(activity);
        }
        
        @Override
        protected SeguridadService.LoginResponse doInBackground(final String... params) {
            try {
      			// The login starts after a 500 ms pause; an interruption only skips the rest of
      			// the pause.
      			Thread.sleep(500);
      		} catch (InterruptedException e) {
      			e.printStackTrace();
      		}            
            
            String login = params[0];
            String password = params[1];
            int userTypeId = Integer.parseInt(params[2]);
            String imei = params[3];
            String appVersion = params[4];
            
            SeguridadService seguridadService = new SeguridadService();
            return seguridadService.login(login, password, userTypeId, imei, appVersion);
        }
        
        @Override
        protected void onPostExecute(SeguridadService.LoginResponse loginResponse) {
        	// Calls whichever activity is attached at that moment.
        	activity.evaluarLogin(loginResponse);
        }
        
        void detach() {
            activity = null;
        }
        
        void attach(SplashActivity activity) {
            this.activity = activity;
        }
    }
}
