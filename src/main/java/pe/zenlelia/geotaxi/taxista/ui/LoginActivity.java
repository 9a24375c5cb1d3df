/*
 * Shows the login form, checks that user and password are filled in, and runs the credential check
 * in a background AsyncTask whose result comes back to executeLoginResult on the UI thread. The
 * running task lives in a LoginBundle that outlives configuration changes:
 * onRetainNonConfigurationInstance detaches the task from the old activity, and onCreate
 * reattaches it and shows the waiting dialog again. A successful response either sends a user with
 * several units to unit selection, or stores the user, reports the unit state, starts GPS tracking
 * and opens the main screen. Any other error id becomes an alert.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.gson.Gson;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.service.SeguridadService;
import pe.zenlelia.geotaxi.taxista.service.SeguridadService.LoginResponse;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.ServiceInvoker;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;
import pe.zenlelia.geotaxi.taxista.util.Util;

/**
 * Pantalla para iniciar sesion.
 * 
 */
public class LoginActivity extends SherlockActivity {
	
	private static final String TAG = "LoginActivity";
		
	/**
	 * Shown while validating; dismissed on pause, on destroy, or after the task delivers its
	 * result.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * This is the object retained across a configuration change, so its whichTask value decides
	 * whether onCreate restores the waiting state.
	 */
	private LoginBundle mLoginBundle = null;
	/**
	 * Captured on each tap so setRememberMe stores exactly the values that were sent.
	 */
	private String mLogin = null;
	private String mPassword = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");
		
		// Prefills the user saved by the last single-unit login and moves focus to the password,
		// so only that must be typed.
		String lastLogin = Util.getSharedPreferencesValue(this, "LAST_LOGIN_CONTENT", "LAST_LOGIN");
		
		if(lastLogin != null){
			EditText edtUser = (EditText)findViewById(R.id.edtUser);
			edtUser.setText(lastLogin);
			
			EditText edtPassword = (EditText)findViewById(R.id.edtPassword);
			edtPassword.requestFocus();
		}
		
		
		Intent intent = getIntent();
        if(intent != null){
			// Only the exact string "1" shows the logout alert; a missing or different extra shows
			// nothing.
			String logout = intent.getStringExtra("pe.zenlelia.geotaxi.taxista.MSG_LOGOUT");
	    	if(logout != null && logout.equals("1")){
	    		UIUtils.showAlert(this,
						getResources().getString(R.string.logout), 
						getResources().getString(R.string.logout_mensaje));
			}
        }
		
		// Non-null only after a configuration change in which the previous instance returned its
		// bundle.
		mLoginBundle = (LoginBundle) getLastNonConfigurationInstance();
		if(mLoginBundle != null && mLoginBundle.getWhichTask() == LoginBundle.LOGIN){
			setProgressDialog("", getResources().getString(R.string.login_validando));
			
			// Reattaching makes onPostExecute reach this new instance instead of the destroyed
			// one.
			mLoginBundle.getLoginUserTask().attach(this);
			// A task that finished while detached never calls back, so without this the dialog
			// just opened would never be dismissed.
			if(mLoginBundle.getLoginUserTask().getStatus() == AsyncTask.Status.FINISHED && mProgressDialog != null){
				mProgressDialog.dismiss();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
	    }
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Clearing the reference does not cancel the task; a later callback finds no bundle and
		// does nothing.
		mLoginBundle = null;
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
	    }
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaching first leaves the task with no reference to the activity being destroyed; the
		// bundle is returned even when no login is pending.
		if(mLoginBundle != null && mLoginBundle.getWhichTask() == LoginBundle.LOGIN){
			mLoginBundle.getLoginUserTask().detach();
		}
		return mLoginBundle;
	}
	
	public void onClickBtnIngresar(View view) {
		EditText edtUser = (EditText)findViewById(R.id.edtUser);
		EditText edtPassword = (EditText)findViewById(R.id.edtPassword);
		mLogin = edtUser.getText().toString();
		mPassword = edtPassword.getText().toString();
		// Trimming is used only for the emptiness check; the untrimmed values are the ones sent.
		if (mLogin.trim().equals("")) {
			UIUtils.showAlert(this,
					getResources().getString(R.string.datos_incompletos), 
					getResources().getString(R.string.ingresar_usuario));
		} else if (mPassword.trim().equals("")) {
			UIUtils.showAlert(this,
					getResources().getString(R.string.datos_incompletos), 
					getResources().getString(R.string.ingresar_password));
		} else {
			setProgressDialog("", getResources().getString(R.string.login_validando));
			if (mLoginBundle == null) {		
				mLoginBundle = new LoginBundle();
			}
			
			String imei = Util.obtenerIMEI(this);
			
			String appVersion = getResources().getString(R.string.version);
			
			// A new task is created on every tap because an AsyncTask can be executed only once,
			// while the bundle itself is reused.
			mLoginBundle.setLoginUserTask(new LoginUserTask(this));
			// Set here, on the UI thread, so a rotation right after the tap already retains the task.
			mLoginBundle.setWhichTask(LoginBundle.LOGIN);
			// The order must match the indexes read in doInBackground: login, password, user type
			// as a decimal string, IMEI, version.
			mLoginBundle.getLoginUserTask().execute(
					new String[] {
							mLogin, 
							mPassword,
							String.valueOf(Constantes.TipoUsuario.TAXISTA),
							imei,
							appVersion
			});
		}
	}
	
	public void onClickRecuperarPassword(View view) {
		EditText edtUser = (EditText)findViewById(R.id.edtUser);
		String login = edtUser.getText().toString();
		if (login.trim().equals("")) {
			UIUtils.showAlert(this, getResources().getString(R.string.datos_incompletos), getResources().getString(R.string.ingresar_usuario));
			edtUser.requestFocus();
		} else {
			// The recovery request runs on its own thread, and the confirmation alert appears at
			// once without waiting for its outcome.
			Thread thread = new ServiceInvoker.RecuperarPassword(login);
			thread.start();
			
			UIUtils.showAlert(this, getResources().getString(R.string.dialog_recuperar_password_titulo), getResources().getString(R.string.dialog_recuperar_password_mensaje));
		}
	}
	
	public void onClickTerminosCondiciones(View view) {
		String url = "http://203.0.113.10/gtaxi/index.php/main/terminosycondiciones";
		// Any failure to open a viewer, such as no app handling the intent, is swallowed.
		try{
			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
			
		}catch(Exception e){
		}
	}
	
	private void setRememberMe() {
		CheckBox chkRecordarme = (CheckBox)findViewById(R.id.chkRecordarme);
		// Values are written only when the box is checked; leaving it unchecked does not erase
		// values saved earlier.
		if (chkRecordarme.isChecked()) {
			SharedPreferences appPrefs = getSharedPreferences("REMEMBER_ME_CONTENT", MODE_PRIVATE);
			SharedPreferences.Editor editor = appPrefs.edit();
			editor.putString("REMEMBER_ME_USERNAME", mLogin);
			editor.putString("REMEMBER_ME_PASSWORD", mPassword);
			editor.commit();
		}
	}
	
	public void setProgressDialog(String titulo, String mensaje) {
		// Replaces the stored reference, which is the one the lifecycle methods and the task
		// dismiss.
		mProgressDialog = ProgressDialog.show(this, titulo, mensaje);
	}
	
	public void executeLoginResult(LoginResponse loginResponse) {
		if(mLoginBundle != null){
			// Resetting to NONE first stops a later rotation from restoring the waiting dialog for
			// a login that is already handled.
			mLoginBundle.setWhichTask(LoginBundle.NONE);
			if (loginResponse == null) {
				UIUtils.showAlert(this,
						getResources().getString(R.string.titulo_error_general), 
						getResources().getString(R.string.mensaje_error_general));
				
			} else {
				String mensaje = null;
				switch (loginResponse.getErrorId()) {
				
				case 0:
					
					User user = loginResponse.getUser();
					// A user without units cannot go on, and nothing is stored for them.
					if (user.getLstUnits() == null || user.getLstUnits().size() == 0) {
						UIUtils.showAlert(this,
								getResources().getString(R.string.sin_unidades), 
								getResources().getString(R.string.sin_unidades_mensaje));
					} else {
						setRememberMe();
						
						// With several units, the user travels as JSON to the next screen, and
						// nothing is stored here.
						if (user.getLstUnits().size() > 1) {							
							finish();
							Intent intent = new Intent(this, SeleccionarUnidadActivity.class);
							intent.putExtra("pe.zenlelia.geotaxi.taxista.USER", new Gson().toJson(user));
							startActivity(intent);	
						} else {
							
							((GeotaxiTaxista)getApplication()).setUser(user);
							Util.setLoggedUser(this, user);
							Util.setSharedPreferencesValue(this, "LAST_LOGIN_CONTENT", "LAST_LOGIN", user.getLogin());
							
							// The state stays 0 unless the first unit's responsible type equals
							// TAXISTA_INDEPENDIENTE; then 1 is saved locally as well, and the same
							// value is sent with the unit id.
							int state = 0;
							if (user.getLstUnits().get(0).getResponsibleType() == Constantes.TAXISTA_INDEPENDIENTE) {
								state = 1;
								Util.updateUnitState(this, state);
							}
							
							ServiceInvoker.updateState(user.getLstUnits().get(0).getId(), state);
														
							Util.iniciarTrackingGPS(this);
							
							finish();
							Intent intent = new Intent(this, PrincipalActivity.class);
							startActivity(intent);	
						}
					}
					
					// Returning skips the shared alert below, which every other listed id reaches.
					return;

				case 1:
					mensaje = getResources().getString(R.string.mensaje_error_general);
					break;

				case 2:
				// Ids 2 and 4 share the invalid-credentials message; an id not listed leaves
				// mensaje null for the alert.
				case 4:
					mensaje = getResources().getString(R.string.mensaje_usuario_password_invalido);
					break;
				case 3:
					mensaje = getResources().getString(R.string.mensaje_usuario_inactivo);
					break;
				case -1:
					mensaje = getResources().getString(R.string.mensaje_error_general);
					break;
				}
				UIUtils.showAlert(this, getResources().getString(R.string.inicio_sesion), mensaje);
			}
		}
	}
	
	/**
	 * Being static, the task keeps no implicit reference to an activity; its only link is the
	 * field that attach and detach swap.
	 */
	static class LoginUserTask extends AsyncTask<String, Void, LoginResponse> {
		
		LoginActivity activity = null;
		
		LoginUserTask(LoginActivity activity){
			attach(activity);
		}
		
		@Override
		protected LoginResponse doInBackground(String... params) {
			String login = params[0];
			String password = params[1];
			int userTypeId = Integer.parseInt(params[2]);
			String imei = params[3];
			String appVersion = params[4];
			
			SeguridadService seguridadService = new SeguridadService();
			// The blocking service call runs here, off the UI thread, and its response, possibly
			// null, goes to onPostExecute.
			return seguridadService.login(login, password, userTypeId, imei, appVersion);
		}
		
		@Override
		protected void onPostExecute(LoginResponse result) {
			 if (activity == null || activity.isFinishing()) {
		        // detached or finishing: the result is dropped
		      }
		      else {
		    	activity.executeLoginResult(result);
		    	// Dismissed only after the result is handled, so the dialog covers the whole
		    	// check.
		    	if (activity.mProgressDialog != null) {
		    		activity.mProgressDialog.dismiss();
		    	}
		      }
		}
		
		void detach() {
		    activity=null;
		}
		
		void attach(LoginActivity activity) {
		    this.activity=activity;
		}
		
	}
	
	//Bundle para la tarea asincrona
	private class LoginBundle {
		
		/**
		 * These are the only values whichTask takes; LOGIN marks a task whose result has not yet
		 * been handled.
		 */
		public static final int NONE = 0;		
		public static final int LOGIN = 1;
		
		private LoginUserTask loginUserTask = null;
		private int whichTask = NONE;

		public LoginUserTask getLoginUserTask() {
			return loginUserTask;
		}

		public void setLoginUserTask(LoginUserTask loginUserTask) {
			this.loginUserTask = loginUserTask;
		}

		public int getWhichTask() {
			return whichTask;
		}

		public void setWhichTask(int whichTask) {
			this.whichTask = whichTask;
		}
	}
}
