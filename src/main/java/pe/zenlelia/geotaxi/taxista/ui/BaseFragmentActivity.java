/*
 * Base screen for the driver app, extended by the other activities. It loads the logged user and
 * listens for radar alert broadcasts, showing each as a dialog unless the radar setting is off. It
 * wires the shared footer buttons and the options menu to other screens, to a help alert, and to
 * logout. Logout runs in a retained LogoutTask that survives configuration changes through detach
 * and attach, then ends the whole process. mAlerta and mProgressDialog are the single alert and
 * progress dialogs, shared by the receiver, the lifecycle callbacks and the task.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.service.BaseService;
import pe.zenlelia.geotaxi.taxista.service.SeguridadService;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.ServiceInvoker;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class BaseFragmentActivity extends SherlockFragmentActivity {

	private static final String TAG = "BaseFragmentActivity";

	private LogoutTask mLogoutTask = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Only one radar alert is kept on screen: the receiver and onResume both dismiss the previous
	 * one before creating a replacement, and onDestroy dismisses whatever is left.
	 */
	private AlertDialog mAlerta = null;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so radar alerts are shown only while
	 * this activity instance exists.
	 */
	private BroadcastReceiver mAlertasReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String radarEnabled = Util.getSharedPreferencesValue(context,
					"pe.zenlelia.geotaxi.taxista.RADAR_SETTINGS_CONTENT",
					"pe.zenlelia.geotaxi.taxista.RADAR_IS_ENABLED");
			// A missing preference counts as "1", so the radar is on by default; any stored value
			// other than "1" suppresses every alert.
			radarEnabled = (radarEnabled == null) ? "1" : radarEnabled;
			if (radarEnabled.equals("1")) {
				String title = intent.getExtras().getString(
						"pe.zenlelia.geotaxi.taxista.RADAR_TITULO");
				String message = intent.getExtras().getString(
						"pe.zenlelia.geotaxi.taxista.RADAR_MENSAJE");
				// A null or empty message shows nothing; the title may still be null and is passed
				// through as is.
				if (message != null && !message.equals("")) {
					if (mAlerta != null) {
						mAlerta.dismiss();
					}
					mAlerta = UIUtils.createAlert(context, title, message);
					mAlerta.show();
				}
			}
		}
	};

	/**
	 * Null means no session; the exit and help handlers branch on it, and the logout path needs
	 * the user to have at least one unit.
	 */
	protected User mUser = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so subclasses can already use mUser when their own onCreate
		// continues after calling super.
		this.mUser = Util.getLoggedUser(this);

		// Restore a logout task retained across a configuration change
		Object task = getLastCustomNonConfigurationInstance();
		// The object is whatever onRetainCustomNonConfigurationInstance returned in the previous
		// instance, which is null when no logout was running.
		if (task instanceof LogoutTask) {
			mLogoutTask = (LogoutTask) task;
			if (mLogoutTask != null) {
				// The earlier dialog belonged to the destroyed instance, so a new one is shown and
				// the task is reattached to this instance. If the task had already finished,
				// nothing else will close the dialog, so it is dismissed at once.
				mProgressDialog = ProgressDialog
						.show(this, "",
								getResources().getString(
										R.string.cerrando_sesion));
				mLogoutTask.attach(this);
				if (mLogoutTask.getStatus() == AsyncTask.Status.FINISHED) {
					mProgressDialog.dismiss();
				}
			}
		}

		registerReceiver(mAlertasReceiver, new IntentFilter(
				"pe.zenlelia.geotaxi.taxista.INTENT_ALERTA_RADAR"));

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Runs in onPostCreate so that a subclass has already called setContentView; layouts
		// without footerButtonsView skip all footer wiring.
		View footerView = findViewById(R.id.footerButtonsView);
		if (footerView != null) {
			Button mIngresarButton = (Button) footerView.findViewById(R.id.btnIngresarFooter);
			Button mRegresarButton = (Button) footerView.findViewById(R.id.btnRegresar);
			Button mCambiarClaveButton = (Button) footerView.findViewById(R.id.btnCambiarClave);
			Button mSalirButton = (Button) footerView.findViewById(R.id.btnSalir);

			int mIngresarButtonVisibility = View.GONE;
			int mCambiarClaveButtonVisibility = View.GONE;
			int mRegresarButtonVisibility = View.GONE;
			
			// On PrincipalActivity a logged user sees the change-password button and a guest sees
			// the login button; every other screen shows only the back button. Salir's visibility
			// is never changed here.
			User user = Util.getLoggedUser(this);
			if (this instanceof PrincipalActivity) {
				if (user != null) {
					mCambiarClaveButtonVisibility = View.VISIBLE;
					mIngresarButtonVisibility = View.GONE;
				} else {
					mCambiarClaveButtonVisibility = View.GONE;
					mIngresarButtonVisibility = View.VISIBLE;
				}
			} else {
				mCambiarClaveButtonVisibility = View.GONE;
				mIngresarButtonVisibility = View.GONE;
				mRegresarButtonVisibility = View.VISIBLE;
			}
			
			if (mIngresarButton != null) {
				mIngresarButton.setVisibility(mIngresarButtonVisibility);
			}
			if (mCambiarClaveButton != null) {
				mCambiarClaveButton.setVisibility(mCambiarClaveButtonVisibility);
			}
			if (mRegresarButton != null) {
				mRegresarButton.setVisibility(mRegresarButtonVisibility);
			}

			if (mRegresarButton != null) {
				mRegresarButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
			}

			if (mSalirButton != null) {
				mSalirButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(BaseFragmentActivity.this);
						builder.setTitle("Salir");
						builder.setMessage("¿Está seguro que desea salir?");
						builder.setPositiveButton("Aceptar",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The three strings must keep the order user id, user
										// type, first unit id, because doInBackground parses them
										// by position.
										if (mUser != null) {
											mProgressDialog = ProgressDialog.show(BaseFragmentActivity.this, "", getResources().getString(R.string.cerrando_sesion));
											mLogoutTask = new LogoutTask(BaseFragmentActivity.this);
											mLogoutTask.execute(new String[]{
													String.valueOf(mUser.getId()),
													String.valueOf(Constantes.TipoUsuario.TAXISTA),
													String.valueOf(mUser.getLstUnits().get(0).getId())
											});
										} else {
											// With no session there is nothing to close on the
											// server, so the app ends locally at once.
											finish();
											Util.logOut(BaseFragmentActivity.this);
											android.os.Process.killProcess(android.os.Process.myPid());
										}
									}
								});
						builder.setNegativeButton("Cancelar",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

									}
								});
						builder.create().show();
					}
				});
			}

			if (mIngresarButton != null) {
				mIngresarButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						Intent intent = new Intent(BaseFragmentActivity.this,
								LoginActivity.class);
						startActivity(intent);
					}
				});
			}

			if (mCambiarClaveButton != null) {
				mCambiarClaveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(BaseFragmentActivity.this,
								CambiarPasswordActivity.class);
						startActivity(intent);
					}
				});
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		if (intent != null) {
			// The extras are removed after reading, so the same alert is not shown again when the
			// activity resumes with the same intent.
			String title = intent.getStringExtra("pe.zenlelia.geotaxi.taxista.RADAR_TITULO");
			String message = intent.getStringExtra("pe.zenlelia.geotaxi.taxista.RADAR_MENSAJE");
			getIntent().removeExtra("pe.zenlelia.geotaxi.taxista.RADAR_TITULO");
			getIntent().removeExtra("pe.zenlelia.geotaxi.taxista.RADAR_MENSAJE");
			if (message != null && !message.equals("")) {
				if (mAlerta != null) {
					mAlerta.dismiss();
				}
				mAlerta = UIUtils.createAlert(this, title, message);
				mAlerta.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_layout, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every case falls through to the superclass result, so selecting an item never reports it
		// as fully handled by this method alone.
		switch (item.getItemId()) {
			case R.id.menu_principal:
				Intent intent = new Intent(this, HomeActivity.class);
				startActivity(intent);
				break;
			case R.id.menu_ofertaxi:
				intent = new Intent(this, OfertaxiActivity.class);
				startActivity(intent);
				break;
			case R.id.menu_notificaciones:
				intent = new Intent(this, ServiciosActivity.class);
				startActivity(intent);
				break;
			case R.id.menu_taxinews:
				intent = new Intent(this, TaxinewsActivity.class);
				startActivity(intent);
				break;
			case R.id.menu_agenda:
				intent = new Intent(this, AgendaActivity.class);
				startActivity(intent);
				break;
			case R.id.menu_auxilio:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_auxilio_titulo);
				builder.setMessage(R.string.dialog_auxilio_mensaje);
				builder.setPositiveButton(R.string.aceptar,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mUser != null) {
									// The help alert goes out on a separate thread with the first
									// unit's id and two empty strings. The confirmation dialog is
									// shown right away, without waiting for the send to finish.
									Thread t = new ServiceInvoker.EnviarAlertaAuxilio(
											mUser.getLstUnits().get(0).getId(),
											"",
											"");
									t.start();
									UIUtils.showAlert(BaseFragmentActivity.this,
											getResources().getString(R.string.alerta_titulo),
											getResources().getString(R.string.alerta_mensaje));
								} else {
									UIUtils.redirectoToLogin(BaseFragmentActivity.this);
								}
							}
						});
				builder.setNegativeButton(R.string.cancelar,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				builder.create().show();
				break;
			case R.id.menu_perfil:
				intent = new Intent(this, PerfilActivity.class);
				startActivity(intent);
				break;
			case R.id.menu_cambiar_contrasena:
				intent = new Intent(this, CambiarPasswordActivity.class);
				startActivity(intent);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaching first keeps the task from calling back into this instance after it is
		// destroyed; the next instance reattaches in onCreate.
		if (mLogoutTask != null) {
			mLogoutTask.detach();
		}
		return mLogoutTask;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissed on pause so the dialog window is not left attached to an activity that is
		// going away.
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
		if (mAlertasReceiver != null) {
			unregisterReceiver(mAlertasReceiver);
		}
		if (mAlerta != null) {
			mAlerta.dismiss();
		}
	}

	/*
	 *	Update the unit state
	 *	@param: availability
	 */
	protected void setAvailability(int availability) {
		Util.updateUnitState(this, availability);
	}

	/**
	 * The server response is ignored: the local session is cleared and the process ends whatever
	 * the logout call returned.
	 */
	private void executeLogoutResult(BaseService.CommonResponse result) {
		finish();
		Util.logOut(this);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Static, so it holds no hidden reference to the activity; its only link is the field set by
	 * attach and cleared by detach.
	 */
	static class LogoutTask extends AsyncTask<String, Void, BaseService.CommonResponse> {

		private BaseFragmentActivity activity;

		public LogoutTask(BaseFragmentActivity activity) {
			attach(activity);
		}

		@Override
		protected BaseService.CommonResponse doInBackground(String... params) {
			// The three params must be numeric strings in the order set by the Salir handler,
			// otherwise parsing throws.
			long userId = Long.parseLong(params[0]);
			int tipoUsuario = Integer.parseInt(params[1]);
			long unitId = Long.parseLong(params[2]);
			SeguridadService seguridadService = new SeguridadService();
			return seguridadService.logout(userId, tipoUsuario, unitId);
		}

		@Override
		protected void onPostExecute(BaseService.CommonResponse result) {
			// Only an attached activity that is not already finishing gets the result and has its
			// dialog closed; the process is ended in every case.
			if (this.activity != null && !this.activity.isFinishing()) {
				activity.executeLogoutResult(result);
				if (activity.mProgressDialog != null) {
					activity.mProgressDialog.dismiss();
				}
			}
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		/*
		 *	Attach the activity to the task
		 */
		void attach(BaseFragmentActivity activity) {
			this.activity = activity;
		}

		/*
		 *	Detach the activity from the task
		 */
		void detach() {
			this.activity = null;
		}

	}

}
