/*
 * Base screen for the driver app. It loads the logged user, builds the action bar menu for
 * availability, logout and navigation, and shows FOTOPAPELETA alerts, whether they are broadcast
 * while the screen is alive or passed in as an intent extra. Logout runs in LogoutTask, which
 * survives configuration changes: onRetainNonConfigurationInstance detaches and returns it, and
 * onCreate finds it again, either directly or inside a subclass's LogoutTaskHolder, reopens the
 * progress dialog and reattaches it. The receiver registered in onCreate is unregistered in
 * onDestroy. Availability chosen in the menu is written both through Util and to the application
 * object.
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

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.gson.Gson;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.AlertWrapper;
import pe.zenlelia.geotaxi.taxista.model.Fotopapeleta;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.service.BaseService;
import pe.zenlelia.geotaxi.taxista.service.SeguridadService;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.ServiceInvoker;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class BaseActivity extends SherlockActivity
{
	private static final String TAG = "BaseActivity";

	// Opciones de menu
	private SubMenu mSubMenuEstados = null;
	
	// Tareas asincrono
	private LogoutTask mLogoutTask = null;
	
	// Progress dialog
	private ProgressDialog mProgressDialog = null;
	
	// Alertas
	private AlertDialog mAlerta = null;
	/**
	 * Handles the radar broadcast registered in onCreate: its extra holds JSON that Gson turns
	 * into a Fotopapeleta, and a missing or empty value is ignored.
	 */
	private BroadcastReceiver mAlertasReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Obtenemos la fotopapeleta
			String jsonFotopapeleta = intent.getExtras().getString("pe.zenlelia.geotaxi.taxista.FOTOPAPELETA");
			if (jsonFotopapeleta == null || jsonFotopapeleta.equals("")) {
				return;
			}
			Gson gson = new Gson();
			Fotopapeleta fotopapeleta = gson.fromJson(jsonFotopapeleta, Fotopapeleta.class);
			// Convertimos la info a string
			if (mAlerta != null) {
				// Any alert already open is dismissed first, so only one FOTOPAPELETA alert is
				// visible at a time.
				mAlerta.dismiss();
			}
			String lineaSegunda = "Distancia: " + fotopapeleta.getDistance() + " m. \n";
			String lineaTercera = "Ve. Max: " + fotopapeleta.getMaxSpeed() + "\n";
			String direccion = fotopapeleta.getAddress();
			// For distance 150 and max speed 60 the message reads "Distancia: 150 m.", then "Ve.
			// Max: 60", then the address, each on its own line.
			String msg = lineaSegunda + lineaTercera + direccion;
			// Mostramos la alerta
			mAlerta = UIUtils.createAlert(context, "FOTOPAPELETA", msg);
			mAlerta.show();
		}
	};

	// Datos del usuario logueado
	protected User mUser = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Obtenemos los datos del usuario logueado para las cabeceras de los servicios
		mUser = Util.getLoggedUser(this);
		
		// Recuperamos una tarea asincrona previa en segundo plano
		Object task = getLastNonConfigurationInstance();
		// The retained object is either this class's LogoutTask or a subclass's holder that
		// carries it; both cases end in the check below.
		if (task instanceof LogoutTaskHolder) {
			// Una pantalla que retiene su propio objeto lleva dentro la tarea de cierre de sesion
			task = ((LogoutTaskHolder) task).getLogoutTask();
		}
		// A logout that was running during the rotation gets its progress dialog back and is
		// reattached. If it already finished while detached, the dialog is closed at once, since
		// onPostExecute will not run again.
		if (task instanceof LogoutTask) {
			
			mLogoutTask = (LogoutTask) task;
			if (mLogoutTask != null) {
				
				mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.cerrando_sesion));
				mLogoutTask.attach(this);
				
				if (mLogoutTask.getStatus() == AsyncTask.Status.FINISHED) {
					mProgressDialog.dismiss();
				}
			}
		}
		
		// Registramos el intent filter para la visualizacion de alertas de unidades ajenas a la movil.
		registerReceiver(mAlertasReceiver, new IntentFilter("pe.zenlelia.geotaxi.taxista.INTENT_ALERTA_RADAR"));

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// SubMenu: ESTADOS
		mSubMenuEstados = menu.addSubMenu(getResources().getString(R.string.cambiar_estado));
		// The submenu's own item is the action bar button; its icon reflects the current
		// availability and is set below.
		MenuItem subMenuItem = mSubMenuEstados.getItem();
		
		// - libre
		MenuItem itemLibre = mSubMenuEstados.add(getResources().getString(R.string.libre));
		itemLibre.setIcon(R.drawable.ic_libre);
		itemLibre.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (getApplication() != null) {
					// States 1 and 2 are the values setAvailability maps to the free and busy
					// icons.
					setAvailability(1);
				}
				return true;
			}
		});
		
		// - ocupado
		MenuItem itemOcupado = mSubMenuEstados.add(getResources().getString(R.string.ocupado));
		itemOcupado.setIcon(R.drawable.ic_ocupado);
		itemOcupado.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (getApplication() != null) {
					setAvailability(2);
				}
				return true;
			}
		});
		
		// - salir
		MenuItem itemSalir = mSubMenuEstados.add(getResources().getString(R.string.salir));
		itemSalir.setIcon(R.drawable.ic_salir);
		itemSalir.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				// Logout sends the user id, the TAXISTA user type and the id of the first unit, so
				// the user needs at least one unit; without a user only the local logout runs.
				if (mUser != null) {
					
					mProgressDialog = ProgressDialog.show(BaseActivity.this, "", getResources().getString(R.string.cerrando_sesion));
					mLogoutTask = new LogoutTask(BaseActivity.this);
					mLogoutTask.execute(String.valueOf(mUser.getId()),
										String.valueOf(Constantes.TipoUsuario.TAXISTA), // 1: pasajero | 2: chofer
										String.valueOf(mUser.getLstUnits().get(0).getId()));
				}
				else {
					
					Util.logOut(BaseActivity.this);
				}
				return true;
			}
		});

		// Fijamos el icono el submenu e indicamos que se muestre siempre
		subMenuItem.setIcon(UIUtils.getAvailabilityIcon(this));
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// Menu Layout
		getSupportMenuInflater().inflate(R.menu.menu_layout, menu);

		// The remaining items come from menu_layout and are handled in onOptionsItemSelected.
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Actualizamos las opciones de menu
		if (mSubMenuEstados != null) {
			
			MenuItem subMenuItem = mSubMenuEstados.getItem();
			// Recomputed on every resume once the menu exists; before the first
			// onCreateOptionsMenu the submenu is null.
			subMenuItem.setIcon(UIUtils.getAvailabilityIcon(this));
		}
		
		// Comprobamos si tenemos alertas pendientes.
		Intent intent = getIntent();
		if (intent != null) {
			
			// A screen started with an ALERT_WRAPPER extra shows its FOTOPAPELETA once, in the
			// same format as the broadcast alert, and the extra is then removed so later resumes
			// skip it. A missing or empty extra ends onResume here.
			String jsonWrapper = intent.getStringExtra("pe.zenlelia.geotaxi.taxista.ALERT_WRAPPER");
			if (jsonWrapper == null || jsonWrapper.equals("")) {
				return;
			}
			
			// Deserializamos el objeto.
			Gson gson = new Gson();
			AlertWrapper wrapper = gson.fromJson(jsonWrapper, AlertWrapper.class);
			if (wrapper.getFotopapeleta() != null) {
				
				if (mAlerta != null) {
					mAlerta.dismiss();
				}
				
				String lineaSegunda = "Distancia: " + wrapper.getFotopapeleta().getDistance() + " m. \n";
				String lineaTercera = "Ve. Max: " + wrapper.getFotopapeleta().getMaxSpeed() + "\n";
				String mensaje = lineaSegunda + lineaTercera + wrapper.getFotopapeleta().getAddress();

				mAlerta = UIUtils.createAlert(this, "FOTOPAPELETA", mensaje);
				mAlerta.show();
				
				// Removemos el extra para que no se vuelva a mostrar
				getIntent().removeExtra("pe.zenlelia.geotaxi.taxista.ALERT_WRAPPER");
			}
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The logout dialog is closed when the screen leaves the foreground; after a rotation
		// onCreate opens a new one while the task is still running.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Progress Dialog
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// Alertas
		if (mAlertasReceiver != null) {
			// Pairs with the registerReceiver call in onCreate; the field is assigned at
			// construction and never cleared, so this runs on every destroy.
			unregisterReceiver(mAlertasReceiver);
		}
		
		if (mAlerta != null) {
			mAlerta.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_principal:
				// Each option starts its screen on top of the current one; the current screen is
				// not finished.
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
	        	// The help request asks for confirmation first; only the accept button acts.
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.dialog_auxilio_titulo);
				builder.setMessage(R.string.dialog_auxilio_mensaje);
				builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (mUser != null) {
								
							// The alert is sent on a separate thread with the first unit's id and
							// two empty strings, and the confirmation message is shown right away,
							// without waiting for that thread.
							Thread thread = new ServiceInvoker.EnviarAlertaAuxilio(mUser.getLstUnits().get(0).getId(), "", "");
							thread.start();
								
							UIUtils.showAlert(BaseActivity.this, 
												getResources().getString(R.string.alerta_titulo), 
												getResources().getString(R.string.alerta_mensaje));
						}
						else {
							UIUtils.redirectoToLogin(BaseActivity.this);
						}
					}
				});
				builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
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

		// The parent's result is returned for every item, whether it was handled or not.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Detached so that a finishing task does not touch this instance; subclasses that retain
		// their own object store this return value inside it.
		if (mLogoutTask != null) {
			mLogoutTask.detach();
		}
		
		return mLogoutTask;
	}

	protected void setAvailability(int state)
	{
		// Nothing is saved until the options menu has been created. For states 1 and 2 the icon
		// switches to the matching variant; any other value is saved, but the icon stays.
		if (mSubMenuEstados != null)
		{
			MenuItem subMenuItem = mSubMenuEstados.getItem();
			if (subMenuItem != null) {
				
				// Guardamos el estado en base de datos y en el objeto global.
				Util.updateUnitState(this, state);
				((GeotaxiTaxista) getApplication()).setAvailability(state);
				
				// Actualizamos los iconos de acuerdo al estado seleccionado.
				switch (state)
				{
					case 1:
						subMenuItem.setIcon(R.drawable.ic_libre_x);
						break;

					case 2:
						subMenuItem.setIcon(R.drawable.ic_ocupado_x);
						break;
				}
			}
		}
	}
	
	private void executeLogoutResult(BaseService.CommonResponse response)
	{
		// A null response, 1 and -1 show the logout error alert; other unlisted ids do nothing.
		if (response == null) {
			UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_logout));
		}
		else {
			
			switch (response.getErrorId()) {
				
				// Success closes this screen and then runs the local logout.
				case 0:
					// Despues de cerrar la sesion regresamos al login
					finish();
					Util.logOut(this);
					break;
					
				case 1:		
					UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_logout));	
					break;
					
				case -1:	
					UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_logout));	
					break;
			}
		}
	}
	
	/**
	 * Lo que retiene una pantalla que sobreescribe onRetainNonConfigurationInstance: guarda ahi la
	 * tarea de cierre de sesion que devuelve super.onRetainNonConfigurationInstance().
	 */
	interface LogoutTaskHolder
	{
		Object getLogoutTask();
	}
	
	/**
	 * Tarea para realizar la desconexion del sistema.
	 */
	static class LogoutTask extends AsyncTask<String, Void, BaseService.CommonResponse>
	{
		/**
		 * Cleared by detach during a configuration change; onPostExecute does nothing while this
		 * is null.
		 */
		private BaseActivity activity;

		public LogoutTask(BaseActivity activity)
		{
			this.attach(activity);
		}

		@Override
		protected BaseService.CommonResponse doInBackground(String... params)
		{
			// ------------------------------------------------------------------------------------
			// Cargamos los datos para el servicio.
			// ------------------------------------------------------------------------------------
			long userId = Long.parseLong(params[0]);
			// Parameters arrive in the order the Salir menu item passes them: user id, user type,
			// unit id, all as strings.
			int tipoUsuario = Integer.parseInt(params[1]);
			long unitId = Long.parseLong(params[2]);

			// ------------------------------------------------------------------------------------
			// Invocamos el servicio webservice para el cierre de sesion.
			// ------------------------------------------------------------------------------------
			SeguridadService seguridadService = new SeguridadService();
			return seguridadService.logout(userId, tipoUsuario, unitId);
		}

		@Override
		protected void onPostExecute(BaseService.CommonResponse response)
		{
			// The result and the dialog go to whichever activity is attached when the task
			// completes; the dialog is dismissed after the result is handled.
			if (activity != null) {
				
				activity.executeLogoutResult(response);
				
				if (activity.mProgressDialog != null) {
					activity.mProgressDialog.dismiss();
				}
			}
		}

		void attach(BaseActivity activity)
		{
			this.activity = activity;
		}

		void detach()
		{
			this.activity = null;
		}
	}
}
