/*
 * Lets a signed-in user change their password. onClickBtnCambiarPassword checks the three fields
 * and then starts CambiarPasswordTask. The task calls SeguridadService.cambiarPassword off the UI
 * thread and hands the response to executeCambiarPasswordResult. On rotation, the old activity
 * detaches the task in onRetainCustomNonConfigurationInstance, and the new one gets it back in
 * onCreate, reattaches it and shows a fresh progress dialog. While no activity is attached,
 * onPostExecute does nothing.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.service.BaseService;
import pe.zenlelia.geotaxi.taxista.service.SeguridadService;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class CambiarPasswordActivity extends BaseFragmentActivity {
	
	/**
	 * Stays non-null from the first submit onward, even after the task has finished, so a finished
	 * task is still handed across a rotation.
	 */
	private CambiarPasswordTask mCambiarPasswordTask = null;
	/**
	 * A dialog does not survive recreation, so onCreate builds a new one when a task is restored.
	 */
	private ProgressDialog mProgressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cambiar_password);
		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");
		
		// Non-null only when this instance replaces one whose
		// onRetainCustomNonConfigurationInstance returned a task.
		mCambiarPasswordTask = (CambiarPasswordTask) getLastCustomNonConfigurationInstance();	
		
		if (mCambiarPasswordTask != null) {
			mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.cambiando_password));
			// Reattaching makes onPostExecute report to this new instance instead of the destroyed
			// one.
			mCambiarPasswordTask.attach(this);	
			
			// A finished task will not run onPostExecute again, so the dialog just shown would
			// otherwise stay open.
			if (mCambiarPasswordTask.getStatus() == AsyncTask.Status.FINISHED) {
				mProgressDialog.dismiss();				
			}
		}
	}	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if (mCambiarPasswordTask != null) {
			// Clearing the reference keeps the task from touching the activity being destroyed
			// until the next instance attaches.
			mCambiarPasswordTask.detach();
		}
		return mCambiarPasswordTask;
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Closing the dialog here keeps its window from outliving the activity; a task still
		// running gets a new dialog after recreation.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}
	
	public void clearForm() {
		((EditText) findViewById(R.id.edtPasswordActual)).setText("");
		((EditText) findViewById(R.id.edtPasswordNuevo)).setText("");
		((EditText) findViewById(R.id.edtConfirmarPassword)).setText("");
	}
	
	/**
	 * Only leaves the screen, as the Back key would.
	 */
	public void onClickBtnRecuperarPassword(View view) {
		onBackPressed();
	}
	
	public void onClickBtnCambiarPassword(View view) {
		String oldPassword = ((EditText) findViewById(R.id.edtPasswordActual)).getText().toString();
		String newPassword = ((EditText) findViewById(R.id.edtPasswordNuevo)).getText().toString();
		String confirmPassword = ((EditText) findViewById(R.id.edtConfirmarPassword)).getText().toString();
		
		// Checks stop at the first failure. The order is a blank (or whitespace-only) current, new
		// or confirm field, then a mismatch; the alert and the focus point at that field.
		if (oldPassword.trim().equals("")) {
			UIUtils.showAlert(this, getResources().getString(R.string.datos_incompletos), getResources().getString(R.string.cp_no_password_actual));
			((EditText) findViewById(R.id.edtPasswordActual)).requestFocus();
		} else if (newPassword.trim().equals("")) {
			UIUtils.showAlert(this, getResources().getString(R.string.datos_incompletos), getResources().getString(R.string.cp_no_password_nuevo));
			((EditText) findViewById(R.id.edtPasswordNuevo)).requestFocus();
		} else if (confirmPassword.trim().equals("")) {
			UIUtils.showAlert(this, getResources().getString(R.string.datos_incompletos), getResources().getString(R.string.cp_no_confirmar_password));
			((EditText) findViewById(R.id.edtConfirmarPassword)).requestFocus();
		} else if (!confirmPassword.equals(newPassword)) {
			UIUtils.showAlert(this, getResources().getString(R.string.datos_incompletos), getResources().getString(R.string.cp_mensaje_password_no_coincide));
			((EditText) findViewById(R.id.edtPasswordNuevo)).requestFocus();
		} else if (mUser != null) {
			String login = mUser.getLogin();
			mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.cambiando_password));
			mCambiarPasswordTask = new CambiarPasswordTask(this);
        	// Parameters are positional: login, current, new, then the user type as a string that
        	// doInBackground turns back into an int.
        	mCambiarPasswordTask.execute(new String[] {login, oldPassword, newPassword, String.valueOf(Constantes.TipoUsuario.TAXISTA)});
		} else {
			UIUtils.redirectoToLogin(this);
		}
	}
	
	/**
	 * A null response and errorIds 1 and 99 show the general error. An errorId of 0 clears the
	 * form and confirms, and 2 shows the mismatch message. Any other errorId shows no alert.
	 */
	public void executeCambiarPasswordResult(BaseService.CommonResponse cp) {
		if (cp == null) {
			UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_general));			
		} else {
			switch (cp.getErrorId()) {
				case 0:
					clearForm();
					UIUtils.showAlert(this, getResources().getString(R.string.cambio_exitoso), getResources().getString(R.string.cp_mensaje_ok));	
					break;
				case 1:
				case 99:
					UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_general));	
					break;
				case 2:
					UIUtils.showAlert(this, getResources().getString(R.string.error_cambiar_password), getResources().getString(R.string.cp_mensaje_password_no_coincide));	
					break;					
			}
		}		
	}
	
	/**
	 * Being static, it holds no hidden reference to the activity; its only link is the activity
	 * field, set by attach and cleared by detach.
	 */
	static class CambiarPasswordTask extends AsyncTask<String, Void, BaseService.CommonResponse> {

		CambiarPasswordActivity activity = null;
		
		CambiarPasswordTask(CambiarPasswordActivity activity) {
	        attach(activity);
	    }
		
		@Override
		protected BaseService.CommonResponse doInBackground(String... params) {
			String login = params[0];
			String currentPassword = params[1];
			String newPassword = params[2];
			// For example, the string made by String.valueOf(TAXISTA) parses back to the same int.
			int userTypeId = Integer.parseInt(params[3]);
			SeguridadService seguridadService = new SeguridadService();
			return seguridadService.cambiarPassword(login, currentPassword, newPassword, userTypeId);
		}
		
		@Override
		protected void onPostExecute(BaseService.CommonResponse cp) {
			// Skips UI work for an activity that is closing. The dialog is closed after the result
			// alert has been raised.
			if (activity != null && !activity.isFinishing()) {
				activity.executeCambiarPasswordResult(cp);	
				activity.mProgressDialog.dismiss();
			}			
		}
		
		void detach() {
	    	activity = null;
	    }
		
		void attach(CambiarPasswordActivity activity) {
	    	this.activity = activity;
	    }		
	}	
}
