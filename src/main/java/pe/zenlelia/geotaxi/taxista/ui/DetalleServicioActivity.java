/*
 * Shows one taxi service to the driver and lets them move it through its statuses from a row of
 * action buttons. The service arrives as JSON in the launching intent and is rendered by
 * setControles, setLabelEstado and setButtons. Each button builds a small Service with just the
 * fields to send and passes it to one of four AsyncTasks. Each task calls GeotaxiService in the
 * background and routes the response to a result handler, which updates mService, the views and
 * the application's service-to-update. DetalleServicioBundle survives configuration changes by
 * holding the service, the user, the task references and which task is in flight; onCreate
 * reattaches that task and onRetainCustomNonConfigurationInstance detaches it. A response with
 * error id 88, or a service alert broadcast, starts a refresh from the server, guarded by
 * mIsUpdating so only one runs at a time.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.model.Unit;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.util.Constantes.ServiceStatus;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.ServiceInvoker;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class DetalleServicioActivity extends BaseFragmentActivity {
	private static final String TAG = "DetalleServicioActivity";

	/**
	 * Created on first launch or handed over from the previous instance; every task start and
	 * every result handler goes through it, so it must be non-null before any button handler runs.
	 */
	private DetalleServicioBundle mDetalleServicioBundle = null;
	/**
	 * The service on screen; result handlers change it in place and then publish it through the
	 * application's setServiceToUpdate.
	 */
	private Service mService = null;
	private ProgressDialog mProgressDialog = null;
	private DecimalFormat mDecimalFormat = null;
	/**
	 * True from refreshServiceFromServer until executeGetServiceResult runs, so a second trigger
	 * (error 88 or a broadcast) does not start an overlapping GetServiceTask.
	 */
	private boolean mIsUpdating = false;
	/**
	 * Last alert shown, kept so onPause and onDestroy can dismiss it instead of leaving it
	 * attached to a window that is going away.
	 */
	private AlertDialog mAlert = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detalle_servicio);

		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");

		// Non-null only after a configuration change, when it holds the object returned by the
		// previous instance's onRetainCustomNonConfigurationInstance.
		mDetalleServicioBundle = (DetalleServicioBundle) getLastCustomNonConfigurationInstance();

		if (mDetalleServicioBundle != null) {
			mService = mDetalleServicioBundle.getService();
			// Restores the user kept by the previous instance, because the button handlers and
			// status updates need its unit list.
			mUser = mDetalleServicioBundle.getUser();

			// A status update was running during the change: show a new dialog on this instance
			// and point the task here, so its onPostExecute dismisses this dialog and calls this
			// activity's handler.
			if (mDetalleServicioBundle.getWhichTask() == DetalleServicioBundle.UPDATE_STATUS) {
				mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.actualizando_servicio));
				mDetalleServicioBundle.getUpdateStatusTask().attach(this);

				// If the task finished while detached, its onPostExecute saw a null activity and
				// dropped the result, so nothing else would close the dialog just shown.
				if (mDetalleServicioBundle.getUpdateStatusTask().getStatus() == AsyncTask.Status.FINISHED &&
					mProgressDialog != null)
					mProgressDialog.dismiss();
			}

			if (mDetalleServicioBundle.getWhichTask() == DetalleServicioBundle.UPDATE_SERVICE) {
				mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.actualizando_servicio));
				mDetalleServicioBundle.getUpdateServiceTask().attach(this);

				if (mDetalleServicioBundle.getUpdateServiceTask().getStatus() == AsyncTask.Status.FINISHED &&
					mProgressDialog != null)
					mProgressDialog.dismiss();
			}

			if (mDetalleServicioBundle.getWhichTask() == DetalleServicioBundle.NOTIFY_ON_PLACE) {
				mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.actualizando_servicio));
				mDetalleServicioBundle.getNotifyOnPlaceTask().attach(this);

				if (mDetalleServicioBundle.getNotifyOnPlaceTask().getStatus() == AsyncTask.Status.FINISHED &&
					mProgressDialog != null)
					mProgressDialog.dismiss();
			}

			// Same reattach pattern for a refresh, with the refreshing message instead of the
			// updating one.
			if (mDetalleServicioBundle.getWhichTask() == DetalleServicioBundle.GET_SERVICE) {
				mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.refrescando_informacion));
				mDetalleServicioBundle.getGetServiceTask().attach(this);

				if (mDetalleServicioBundle.getGetServiceTask().getStatus() == AsyncTask.Status.FINISHED &&
					mProgressDialog != null)
					mProgressDialog.dismiss();
			}
		}
		else {
			// First launch: build a fresh bundle and decode the service the caller passed.
			Intent intent = getIntent();

			if (intent != null) {
				mDetalleServicioBundle = new DetalleServicioBundle();

				// Gson rebuilds the Service from the JSON string stored under this extra.
				String jsonService = intent.getStringExtra("pe.zenlelia.geotaxi.taxista.SERVICE");
				mService = new Gson().fromJson(jsonService, Service.class);
				// Snapshots the current status and debt flag as the previous values before
				// anything on this screen changes them.
				mService.setPreviusStatus(mService.getStatus());
				mService.setPreviusFlagDebt(mService.getFlagDebt());

				// Opening a service that is new (NUEVO_GEOTAXI or NUEVA_RESERVA) with notification
				// status 1 marks it as 3, both locally and on the server; this is skipped when no
				// user is known.
				if (mService.getNotificationStatus() == 1 &&
					(mService.getStatus() == ServiceStatus.NUEVO_GEOTAXI ||
					 mService.getStatus() == ServiceStatus.NUEVA_RESERVA) &&
					mUser != null) {

					// Only the id, status, new notification status and passenger email are sent,
					// not the whole service.
					Service serviceToUpdate = new Service();
					serviceToUpdate.setId(mService.getId());
					serviceToUpdate.setStatus(mService.getStatus());
					serviceToUpdate.setNotificationStatus(3);
					serviceToUpdate.setPassengerEmail(mService.getPassengerEmail());
					mService.setNotificationStatus(3);
					mService.setHasChanged(true);
					((GeotaxiTaxista)getApplication()).setServiceToUpdate(mService);

					// Runs on a bare thread with no callback, so its result never reaches the UI;
					// the user must have at least one unit, since get(0) is used.
					Thread thread = new ServiceInvoker.ActualizarEstadoServicio(serviceToUpdate, mUser.getLstUnits().get(0));
					thread.start();
				}
			}
		}

		// The receiver is registered on every onCreate and unregistered in onDestroy, so each
		// activity instance holds exactly one registration.
		setControles();
		registerReceiver(mNotificacionServicioReceiver,
						 new IntentFilter("pe.zenlelia.geotaxi.taxista.INTENT_ALERTA_SERVICIO"));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Buttons are set here rather than in onCreate so they match the status each time the
		// screen comes back to the front.
		if (mService != null)
			setButtons(mService.getStatus());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// One submenu, shown as an always-visible action icon, holds the Google Maps and Waze
		// entries, both aimed at the service's origin.
		SubMenu subMenu1 = menu.addSubMenu(getResources().getString(R.string.menu));

		MenuItem itemGMaps = subMenu1.add(getResources().getString(R.string.google_maps));
		itemGMaps.setIcon(R.drawable.ic_gmaps);
		itemGMaps.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Google Maps needs the driver's current location from the application; if none is
				// known yet, the click does nothing.
				Location location = ((GeotaxiTaxista)getApplication()).getLocation();				
				
				if (location != null) {
					UIUtils.invokeGMaps(DetalleServicioActivity.this, location.getLatitude(), location.getLongitude(), mService.getOriginLatitude(), mService.getOriginLongitude(), mService.getOriginAddress());
				}
				
				// Returning false leaves the click unconsumed, so default menu handling still
				// runs.
				return false;
			}
		});
		
		MenuItem itemWaze = subMenu1.add(getResources().getString(R.string.waze));		
		itemWaze.setIcon(R.drawable.ic_waze);
		itemWaze.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {			
			@Override
			public boolean onMenuItemClick(MenuItem item) {				
				// Waze is given only the destination coordinates, with no start point.
				UIUtils.invokeWaze(DetalleServicioActivity.this, mService.getOriginLatitude(), mService.getOriginLongitude());
				
				return false;
			}
		});

		MenuItem subMenuItem1 = subMenu1.getItem();		
		subMenuItem1.setIcon(R.drawable.ic_menu_detalle);
		subMenuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);		
		
		return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public Object onRetainCustomNonConfigurationInstance() {		
		// Saves the current service and user, then detaches the running task so it stops referring
		// to the dying activity; the next instance reattaches it in onCreate.
		if (mDetalleServicioBundle != null) {
			mDetalleServicioBundle.setService(mService);
			mDetalleServicioBundle.setUser(mUser);

			if (mDetalleServicioBundle.getWhichTask() == DetalleServicioBundle.UPDATE_SERVICE)
				mDetalleServicioBundle.getUpdateServiceTask().detach();

			if (mDetalleServicioBundle.getWhichTask() == DetalleServicioBundle.UPDATE_STATUS)
				mDetalleServicioBundle.getUpdateStatusTask().detach();

			if (mDetalleServicioBundle.getWhichTask() == DetalleServicioBundle.NOTIFY_ON_PLACE)
				mDetalleServicioBundle.getNotifyOnPlaceTask().detach();

			if (mDetalleServicioBundle.getWhichTask() == DetalleServicioBundle.GET_SERVICE)
				mDetalleServicioBundle.getGetServiceTask().detach();
		}

		return mDetalleServicioBundle;
	}

	@Override
	public void onPause() {
		super.onPause();

		// The dialog and alert are closed when the screen leaves the front; onCreate shows a new
		// dialog if a task is still running after a configuration change.
		if (mProgressDialog != null)
			mProgressDialog.dismiss();

		if (mAlert != null)
			mAlert.dismiss();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mNotificacionServicioReceiver != null)
			unregisterReceiver(mNotificacionServicioReceiver);

		if (mAlert != null)
			mAlert.dismiss();
	}

	private void setControles() {
		if (mService != null) {
			// Falls back to the raw string when parsing fails; on success the "yyyy-MM-dd
			// HH:mm:ss" text is shown as "dd MMM yyyy   HH:mm", with three spaces before the time.
			String fechaRecojo = mService.getScheduledDate();
			SimpleDateFormat dateFormatOrigen = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			SimpleDateFormat dateFormatFin = new SimpleDateFormat("dd MMM yyyy   HH:mm", Locale.getDefault());

			try {
				Date convertedDate = dateFormatOrigen.parse(mService.getScheduledDate());
				fechaRecojo = dateFormatFin.format(convertedDate);
			}
			catch(Exception exc) { }			

			((TextView)findViewById(R.id.txvFechaProgramacion)).setText(fechaRecojo);
			((TextView)findViewById(R.id.txvPasajero)).setText(mService.getPassengerName());
			((TextView)findViewById(R.id.txvDireccion)).setText(mService.getOriginAddress());
			((TextView)findViewById(R.id.txvInfoAdicional)).setText(mService.getObservation());

			// The observation label and text are hidden together when the observation is null or
			// empty, and shown otherwise.
			if (mService.getObservation() == null || mService.getObservation().equals("")) {
				((ImageView)findViewById(R.id.lblInfoAdicional)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.txvInfoAdicional)).setVisibility(View.GONE);
			}
			else {
				((ImageView)findViewById(R.id.lblInfoAdicional)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.txvInfoAdicional)).setVisibility(View.VISIBLE);
			}

			// Always two decimals, so a cost of 12.5 becomes "12.50", then prefixed with the
			// symbol UIUtils gives for the currency and a space.
			mDecimalFormat = new DecimalFormat("0.00");
			String tarifa = mDecimalFormat.format(mService.getCost());
			tarifa = UIUtils.getCurrency(mService.getCurrency()) + " " + tarifa;
			((TextView)findViewById(R.id.txvTarifa)).setText(tarifa);

			// A cost of zero or less hides the fare label and value.
			if (mService.getCost() <= 0) {
				((ImageView)findViewById(R.id.lblTarifa)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.txvTarifa)).setVisibility(View.GONE);
			}
			else {
				((ImageView)findViewById(R.id.lblTarifa)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.txvTarifa)).setVisibility(View.VISIBLE);
			}			

			setLabelEstado(mService.getStatus());
		}
	}
	
	/**
	 * Maps a service status to the driver's availability through Util and passes it to
	 * setAvailability; called after a status change succeeds.
	 */
	private void updateAvailability(int status) {
		setAvailability(Util.getAvailabilityFromStatus(status));
	}

	/**
	 * Shows the status text and paints the upper wrapper with that status's background.
	 */
	private void setLabelEstado(int status) {
		RelativeLayout wrapper = (RelativeLayout)findViewById(R.id.upperWrapper);
		TextView txvEstado = (TextView)findViewById(R.id.txvEstado);
		txvEstado.setText(UIUtils.obtenerDescripcionEstado(this, status));
		wrapper.setBackgroundResource(UIUtils.getServiceStatusBackgroundResource(this, status));
	}

	/**
	 * Enables and shows only the buttons that apply to the status, hiding the rest. A status not
	 * listed leaves the buttons as they were, and ANULADO leaves btnIniciar untouched. btnIniciar
	 * is hidden in every case listed.
	 */
	private void setButtons(int status) {
		boolean hideLayout = false;
		Button btnYaLlegue = (Button)findViewById(R.id.btnYaLlegue);
		Button btnIniciar = (Button)findViewById(R.id.btnIniciar);
		Button btnAceptar = (Button)findViewById(R.id.btnAceptar);
		Button btnRechazar = (Button)findViewById(R.id.btnRechazar);
		Button btnRealizar = (Button)findViewById(R.id.btnRealizar);

		// For a new reservation the accept button is relabelled to assign an arrival time and is
		// the only action offered.
		if (status == ServiceStatus.NUEVA_RESERVA) {
			btnYaLlegue.setEnabled(false);
			btnYaLlegue.setVisibility(View.GONE);
			btnIniciar.setEnabled(false);
			btnIniciar.setVisibility(View.GONE);
			btnAceptar.setText(getResources().getString(R.string.asignar_hora_arribo));
			btnAceptar.setEnabled(true);
			btnAceptar.setVisibility(View.VISIBLE);
			btnRechazar.setEnabled(false);
			btnRechazar.setVisibility(View.GONE);
			btnRealizar.setEnabled(false);
			btnRealizar.setVisibility(View.GONE);
		}
		else {			
			switch (status) {
			// Once assigned, the driver can reject or report arrival.
			case ServiceStatus.ASIGNADO:
				btnRechazar.setEnabled(true);
				btnRechazar.setVisibility(View.VISIBLE);
				btnAceptar.setEnabled(false);
				btnAceptar.setVisibility(View.GONE);
				btnYaLlegue.setEnabled(true);
				btnYaLlegue.setVisibility(View.VISIBLE);
				btnIniciar.setEnabled(false);
				btnIniciar.setVisibility(View.GONE);
				btnRealizar.setEnabled(false);
				btnRealizar.setVisibility(View.GONE);
				break;

			// After arrival, the driver can finish the service or send the arrival notice again.
			case ServiceStatus.UBICADO:
				btnIniciar.setEnabled(false);
				btnIniciar.setVisibility(View.GONE);
				btnRealizar.setEnabled(true);
				btnRealizar.setVisibility(View.VISIBLE);
				btnYaLlegue.setEnabled(true);
				btnYaLlegue.setVisibility(View.VISIBLE);
				btnAceptar.setEnabled(false);
				btnAceptar.setVisibility(View.GONE);
				btnRechazar.setEnabled(false);
				btnRechazar.setVisibility(View.GONE);
				break;

			case ServiceStatus.USUARIO_CONTACTADO:
				btnIniciar.setEnabled(false);
				btnIniciar.setVisibility(View.GONE);
				btnRealizar.setEnabled(true);
				btnRealizar.setVisibility(View.VISIBLE);
				btnYaLlegue.setEnabled(false);
				btnYaLlegue.setVisibility(View.GONE);
				btnAceptar.setEnabled(false);
				btnAceptar.setVisibility(View.GONE);
				btnRechazar.setEnabled(false);
				btnRechazar.setVisibility(View.GONE);
				break;

			case ServiceStatus.EN_SERVICIO:
				btnYaLlegue.setEnabled(false);
				btnYaLlegue.setVisibility(View.GONE);
				btnIniciar.setEnabled(false);
				btnIniciar.setVisibility(View.GONE);
				btnAceptar.setEnabled(false);
				btnAceptar.setVisibility(View.GONE);
				btnRealizar.setEnabled(true);
				btnRealizar.setVisibility(View.VISIBLE);
				btnRechazar.setEnabled(false);
				btnRechazar.setVisibility(View.GONE);
				break;

			// A finished service offers no actions, so the whole button bar is removed below.
			case ServiceStatus.REALIZADO:
				btnYaLlegue.setEnabled(false);
				btnYaLlegue.setVisibility(View.GONE);
				btnIniciar.setEnabled(false);
				btnIniciar.setVisibility(View.GONE);
				btnAceptar.setEnabled(false);
				btnAceptar.setVisibility(View.GONE);
				btnRechazar.setEnabled(false);
				btnRechazar.setVisibility(View.GONE);
				btnRealizar.setEnabled(false);
				btnRealizar.setVisibility(View.GONE);
				hideLayout = true;
				break;

			// A rejected service can be accepted again.
			case ServiceStatus.RECHAZADO:
				btnAceptar.setEnabled(true);
				btnAceptar.setVisibility(View.VISIBLE);
				btnYaLlegue.setEnabled(false);
				btnYaLlegue.setVisibility(View.GONE);
				btnIniciar.setEnabled(false);
				btnIniciar.setVisibility(View.GONE);
				btnRechazar.setEnabled(false);
				btnRechazar.setVisibility(View.GONE);
				btnRealizar.setEnabled(false);
				btnRealizar.setVisibility(View.GONE);
				break;

			case ServiceStatus.ANULADO:
				btnYaLlegue.setEnabled(false);
				btnYaLlegue.setVisibility(View.GONE);
				btnAceptar.setEnabled(false);
				btnAceptar.setVisibility(View.GONE);
				btnRechazar.setEnabled(false);
				btnRechazar.setVisibility(View.GONE);
				btnRealizar.setEnabled(false);
				btnRealizar.setVisibility(View.GONE);
				break;	
			}

			// Set only for REALIZADO; the scroll view's margins are cleared at the same time as
			// the button bar is hidden.
			if (hideLayout) {
				ScrollView sllDetalle = (ScrollView)findViewById(R.id.sllDetalle);
				LinearLayout lytBotones = (LinearLayout)findViewById(R.id.lytBotones);
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)sllDetalle.getLayoutParams();
				mlp.setMargins(0, 0, 0, 0);
				sllDetalle.setLayoutParams(mlp);
				lytBotones.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Opens ProgramarServicioDialog with the service as JSON and tags the caller as
	 * "DETALLE_SERVICIO".
	 */
	public void onClickBtnAceptar(View view) {
		if (mUser != null && mService != null) {
			FragmentManager fm = getSupportFragmentManager();
			ProgramarServicioDialog dialog = new ProgramarServicioDialog();
			Gson gson = new Gson();
			Bundle args = new Bundle();
			args.putString("pe.zenlelia.geotaxi.taxista.SERVICE", gson.toJson(mService));
			args.putString("pe.zenlelia.geotaxi.taxista.FRAGMENT_FROM", "DETALLE_SERVICIO");			
			dialog.setArguments(args);
			dialog.show(fm, "fragment_dialog_programar");
		}
	}

	/**
	 * Requests EN_SERVICIO and keeps the current notification status.
	 */
	public void onClickBtnIniciar(View view) {
		if (mUser != null && mService != null) {
			Service serviceToUpdate = new Service();
			serviceToUpdate.setId(mService.getId());
			serviceToUpdate.setStatus(ServiceStatus.EN_SERVICIO);
			serviceToUpdate.setNotificationStatus(mService.getNotificationStatus());
			serviceToUpdate.setPassengerEmail(mService.getPassengerEmail());
			actualizarEstadoServicio(serviceToUpdate, mUser.getLstUnits().get(0));
		}
	}

	/**
	 * Builds the arrival time by appending seconds, so an hora of "14:30" gives fecha + "
	 * 14:30:00". It requests ASIGNADO and resets the notification status to 0. On success,
	 * executeUpdateStatusResult copies this arrival time into the scheduled date.
	 */
	public void aceptarService(String fecha, String hora) {
		if (mUser != null && mService != null) {
			Service serviceToUpdate = new Service();
			String fechaProgramada = fecha + " " + hora + ":00";
			serviceToUpdate.setId(mService.getId());
			serviceToUpdate.setStatus(ServiceStatus.ASIGNADO);
			serviceToUpdate.setNotificationStatus(0);	
			serviceToUpdate.setPassengerEmail(mService.getPassengerEmail());
			serviceToUpdate.setArrivalDate(fechaProgramada);
			actualizarEstadoServicio(serviceToUpdate, mUser.getLstUnits().get(0));
		}
	}

	/**
	 * The caller fills the fields to change; only the id is added here. Needs mService and the
	 * bundle to be non-null. The result is merged in executeUpdateServiceResult.
	 */
	public void editarServicio(Service serviceToUpdate) {
		if (serviceToUpdate != null) {
			serviceToUpdate.setId(mService.getId());
			mDetalleServicioBundle.setUpdateServiceTask(new UpdateServiceTask(this));
			mDetalleServicioBundle.getUpdateServiceTask().execute(serviceToUpdate);
		}
	}

	/**
	 * Requests RECHAZADO and keeps the current notification status.
	 */
	public void onClickBtnRechazar(View view) {
		if (mUser != null && mService != null) {
			Service serviceToUpdate = new Service();
			serviceToUpdate.setId(mService.getId());
			serviceToUpdate.setStatus(ServiceStatus.RECHAZADO);
			serviceToUpdate.setNotificationStatus(mService.getNotificationStatus());
			serviceToUpdate.setPassengerEmail(mService.getPassengerEmail());
			actualizarEstadoServicio(serviceToUpdate, mUser.getLstUnits().get(0));
		}
	}

	/**
	 * Requests REALIZADO and keeps the current notification status.
	 */
	public void onClickBtnRealizar(View view) {
		if (mUser != null && mService != null) {
			Service serviceToUpdate = new Service();
			serviceToUpdate.setId(mService.getId());
			serviceToUpdate.setStatus(ServiceStatus.REALIZADO);
			serviceToUpdate.setNotificationStatus(mService.getNotificationStatus());
			serviceToUpdate.setPassengerEmail(mService.getPassengerEmail());
			actualizarEstadoServicio(serviceToUpdate, mUser.getLstUnits().get(0));
		}
	}

	/**
	 * Sends the current status unchanged, because the on-site notice is its own call
	 * (notificarEnSitio). On success, actualizarServicioEnSitio moves the service to UBICADO
	 * locally.
	 */
	public void onClickBtnYaLlegue(View view) {
		if (mUser != null && mService != null) {
			Service serviceToUpdate = new Service();
			serviceToUpdate.setId(mService.getId());
			serviceToUpdate.setPassengerEmail(mService.getPassengerEmail());
			serviceToUpdate.setStatus(mService.getStatus());
			mDetalleServicioBundle.setNotifyOnPlaceTask(new NotifyOnPlaceTask(DetalleServicioActivity.this));
			mDetalleServicioBundle.getNotifyOnPlaceTask().execute(serviceToUpdate, mUser.getLstUnits().get(0));
		}
	}

	/**
	 * Result of NotifyOnPlaceTask. A null response and error ids -1 and 1 show the general error,
	 * 0 marks arrival, and 88 reports a change made by the base and refreshes. Any other id shows
	 * nothing.
	 */
	public void actualizarServicioEnSitio(GeotaxiService.UpdateServiceResponse response) {
		if (mDetalleServicioBundle != null)
			mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.NOTHING);

		if (response == null) {
			mAlert = UIUtils.createAlert(this,
										 getResources().getString(R.string.titulo_error_general),
										 getResources().getString(R.string.mensaje_error_general));
			mAlert.show();
		}
		else {			
			switch (response.getErrorId()) {
			case 0:				
				// The new status is set locally rather than read from the response.
				mService.setStatus(ServiceStatus.UBICADO);
				((GeotaxiTaxista)getApplication()).setServiceToUpdate(mService);				
				setLabelEstado(mService.getStatus());
				setButtons(mService.getStatus());
				
				mAlert = UIUtils.createAlert(this,
											 getResources().getString(R.string.mensaje_enviado),
											 getResources().getString(R.string.mensaje_notificacion_llegada));
				mAlert.show();
				break;

			case -1:
			case 1:
				mAlert = UIUtils.createAlert(this,
											 getResources().getString(R.string.titulo_error_general),
											 getResources().getString(R.string.mensaje_error_general));
				mAlert.show();
				break;

			case 88:
				mAlert = UIUtils.createAlert(this,
											 getResources().getString(R.string.titulo_servicio_modificado_por_base),
											 getResources().getString(R.string.mensaje_servicio_modificado_por_base));
				mAlert.show();				

				// Skips the refresh when one is already in flight.
				if (!mIsUpdating)
					refreshServiceFromServer();

				break;				
			}
		}
	}

	/**
	 * Every status change goes through here with a new task each time, because an AsyncTask
	 * instance can execute only once.
	 */
	private void actualizarEstadoServicio(Service serviceToUpdate, Unit unit) {
		mDetalleServicioBundle.setUpdateStatusTask(new UpdateStatusTask(DetalleServicioActivity.this));
		mDetalleServicioBundle.getUpdateStatusTask().execute(serviceToUpdate, unit);
	}

	/**
	 * Result of UpdateServiceTask. On success it copies only the debt flag, cost, toll, parking
	 * cost and coupon number into mService; it does not redraw the fields.
	 */
	private void executeUpdateServiceResult(GeotaxiService.UpdateServiceResponse response) {
		if (mDetalleServicioBundle != null)
			mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.NOTHING);

		if (response == null) {
			mAlert = UIUtils.createAlert(this,
										 getResources().getString(R.string.titulo_error_general),
										 getResources().getString(R.string.mensaje_error_general));
			mAlert.show();
		}
		else {			
			switch (response.getErrorId()) {
			case 0:				
				mAlert = UIUtils.createAlert(this,
											 getResources().getString(R.string.servicio_actualizado),
											 getResources().getString(R.string.mensaje_servicio_actualizado));
				mAlert.show();
				// This is the Service object that was sent, because doInBackground puts its own
				// input onto the response, so the merged values are the ones the driver submitted.
				Service serviceUpdated = response.getService();

				if (mService != null && serviceUpdated != null) {
					mService.setFlagDebt(serviceUpdated.getFlagDebt());
					mService.setCost(serviceUpdated.getCost());
					mService.setTollCost(serviceUpdated.getTollCost());
					mService.setParkingCost(serviceUpdated.getParkingCost());
					mService.setCouponNumber(serviceUpdated.getCouponNumber());
					mService.setHasChanged(true);
					((GeotaxiTaxista)getApplication()).setServiceToUpdate(mService);
				}
				break;

			case -1:
			case 1:
				mAlert = UIUtils.createAlert(this,
											 getResources().getString(R.string.titulo_error_general),
											 getResources().getString(R.string.mensaje_error_general));
				mAlert.show();
				break;				
			}
		}
	}

	/**
	 * Result of UpdateStatusTask. On success it applies the new status to mService, the buttons,
	 * the label and the availability. Error 88 shows the service-modified message and refreshes.
	 */
	private void executeUpdateStatusResult(GeotaxiService.UpdateServiceResponse response) {
		if (mDetalleServicioBundle != null)
			mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.NOTHING);

		if (response == null) {
			mAlert = UIUtils.createAlert(this,
										 getResources().getString(R.string.titulo_error_general),
										 getResources().getString(R.string.mensaje_error_general));
			mAlert.show();
		}
		else {			
			switch (response.getErrorId()) {
			case 0:				
				mAlert = UIUtils.createAlert(this,
											 getResources().getString(R.string.servicio_actualizado),
											 getResources().getString(R.string.mensaje_servicio_actualizado_estado));
				mAlert.show();
				Service serviceUpdated = response.getService();

				if (mService != null && serviceUpdated != null) {
					// Only an ASIGNADO result carries an arrival time, which becomes both the
					// arrival and the scheduled date.
					if (serviceUpdated.getStatus() == ServiceStatus.ASIGNADO) {
						mService.setArrivalDate(serviceUpdated.getArrivalDate());
						mService.setScheduledDate(serviceUpdated.getArrivalDate());						
					}
					
					// The status comes from the request object (see doInBackground), so it is the
					// status the driver asked for.
					mService.setStatus(serviceUpdated.getStatus());										
					((GeotaxiTaxista)getApplication()).setServiceToUpdate(mService);
					setButtons(mService.getStatus());
					setLabelEstado(mService.getStatus());
					updateAvailability(mService.getStatus());					
				}
				break;			

			case -1:
			case 1:
				mAlert = UIUtils.createAlert(this,
											 getResources().getString(R.string.titulo_error_general),
											 getResources().getString(R.string.mensaje_error_general));
				mAlert.show();
				break;			

			case 88:
				mAlert = UIUtils.createAlert(this,
											 getResources().getString(R.string.titulo_servicio_modificado),
											 getResources().getString(R.string.mensaje_servicio_modificado));
				mAlert.show();				

				if (!mIsUpdating)
					refreshServiceFromServer();
				break;
			}
		}
	}

	private void executeGetServiceResult(GeotaxiService.GetServiceResponse response) {
		// Cleared first, before any outcome is checked, so a failed refresh still allows later
		// ones.
		mIsUpdating = false;

		if (mDetalleServicioBundle != null)
			mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.NOTHING);

		if (response == null) {
			mAlert = UIUtils.createAlert(this,
										 getResources().getString(R.string.titulo_error_general),
										 getResources().getString(R.string.mensaje_error_general));
			mAlert.show();
		}
		else {			
			switch (response.getErrorId()) {
			case 0:				
				Service updatedService = response.getService();

				if (updatedService != null) {
					// A different unit means the service was reassigned. Accepting the alert
					// closes this screen and opens the services list.
					if (updatedService.getUnitId() != mService.getUnitId()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(DetalleServicioActivity.this);
						builder.setTitle(getResources().getString(R.string.titulo_servicio_desasignado));
						builder.setMessage(getResources().getString(R.string.mensaje_servicio_desasignado));
						// Finishes this screen before opening the services list, so back
						// navigation does not return to a service that was reassigned.
						builder.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DetalleServicioActivity.this.finish();
								Intent intent = new Intent(DetalleServicioActivity.this, ServiciosActivity.class);
								DetalleServicioActivity.this.startActivity(intent);
							}
						});
						mAlert = builder.create();
						mAlert.show();
					}
					else {
						// Replaces the whole local service with the server copy, and setControles
						// redraws every field from it.
						mService = response.getService();
						((GeotaxiTaxista)getApplication()).setServiceToUpdate(mService);
						setControles();
						setButtons(mService.getStatus());
						setLabelEstado(mService.getStatus());
					}					
				}
				break;

			case -1:
			case 1:
				mAlert = UIUtils.createAlert(this,
											 getResources().getString(R.string.titulo_error_general),
											 getResources().getString(R.string.mensaje_error_general));
				mAlert.show();
				break;				
			}
		}
	}
	
	private void refreshServiceFromServer() {
		if (mService != null) {			
			// Set before the task starts so triggers arriving meanwhile are ignored. The ids
			// travel as strings because GetServiceTask takes String parameters and parses them
			// back.
			mIsUpdating = true;
			mDetalleServicioBundle.setGetServiceTask(new GetServiceTask(DetalleServicioActivity.this));
			mDetalleServicioBundle.getGetServiceTask().execute(String.valueOf(mService.getId()), String.valueOf(mService.getCompanyId()));
		}
	}

	/**
	 * State kept across a configuration change: the service, the user, the tasks and which of them
	 * is in flight. whichTask is set from each task's onPreExecute and reset to NOTHING by the
	 * result handlers.
	 */
	static class DetalleServicioBundle {
		/**
		 * Values for whichTask; only onCreate and onRetainCustomNonConfigurationInstance branch on
		 * them, and no constant uses 4.
		 */
		public static final int NOTHING = 0;
		public static final int UPDATE_STATUS = 1;
		public static final int UPDATE_SERVICE = 2;
		public static final int NOTIFY_ON_PLACE = 3;
		public static final int GET_SERVICE = 5;

		private UpdateServiceTask updateServiceTask = null;
		private UpdateStatusTask updateStatusTask = null;
		private NotifyOnPlaceTask notifyOnPlaceTask = null;
		private GetServiceTask getServiceTask = null;
		/**
		 * NOTHING until a task's onPreExecute sets it, and back to NOTHING in every result
		 * handler.
		 */
		private int whichTask = NOTHING;
		private Service service = null;
		private User user = null;

		public UpdateServiceTask getUpdateServiceTask() {
			return updateServiceTask;
		}

		public void setUpdateServiceTask(UpdateServiceTask updateServiceTask) {
			this.updateServiceTask = updateServiceTask;
		}

		public UpdateStatusTask getUpdateStatusTask() {
			return updateStatusTask;
		}

		public void setUpdateStatusTask(UpdateStatusTask updateStatusTask) {
			this.updateStatusTask = updateStatusTask;
		}

		public NotifyOnPlaceTask getNotifyOnPlaceTask() {
			return notifyOnPlaceTask;
		}

		public void setNotifyOnPlaceTask(NotifyOnPlaceTask notifyOnPlaceTask) {
			this.notifyOnPlaceTask = notifyOnPlaceTask;
		}

		public int getWhichTask() {
			return whichTask;
		}

		public void setWhichTask(int whichTask) {
			this.whichTask = whichTask;
		}

		public Service getService() {
			return service;
		}

		public void setService(Service service) {
			this.service = service;
		}

		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}

		public GetServiceTask getGetServiceTask() {
			return getServiceTask;
		}

		public void setGetServiceTask(GetServiceTask getServiceTask) {
			this.getServiceTask = getServiceTask;
		}
	}

	/**
	 * Sends a status change with params [Service, Unit]. Its activity reference is swapped on
	 * attach and cleared on detach across configuration changes, so the result reaches whichever
	 * instance is current.
	 */
	static class UpdateStatusTask extends AsyncTask<Object, Void, GeotaxiService.UpdateServiceResponse> {
		private DetalleServicioActivity activity;

		public UpdateStatusTask(DetalleServicioActivity activity) {
			attach(activity);
		}	

		@Override
		protected void onPreExecute() {
			if (activity != null) {
				// Recorded here, on the UI thread before any configuration change can come, so that
				// the change knows which task to detach and reattach.
				activity.mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.UPDATE_STATUS);
				// The dialog is stored on the activity so onPostExecute, onPause and onCreate can
				// all reach it.
				activity.mProgressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.actualizando_servicio));
			}
		}

		@Override
		protected GeotaxiService.UpdateServiceResponse doInBackground(Object... params) {
			// The order is fixed by actualizarEstadoServicio: the service first, then the unit.
			Service service = (Service)params[0];
			Unit unit = (Unit)params[1];
			GeotaxiService geotaxiService = new GeotaxiService();
			GeotaxiService.UpdateServiceResponse response = geotaxiService.actualizarEstadoServicio(service, unit);
			// Replaces whatever service the server response held with the request object, which
			// the result handler then reads.
			response.setService(service);
			return response;
		}

		@Override
		protected void onPostExecute(GeotaxiService.UpdateServiceResponse result) {
			// A null activity means a configuration change is in progress, and the result is
			// dropped; the new instance dismisses its own dialog when it sees the task FINISHED.
			if (activity != null && !activity.isFinishing()) {			
				if (activity.mProgressDialog != null)
					activity.mProgressDialog.dismiss();

				activity.executeUpdateStatusResult(result);
			}
		}

		void attach(DetalleServicioActivity activity) {
			this.activity = activity;
		}

		void detach() {
			this.activity = null;
		}
	}

	/**
	 * Sends field edits for a service, with one param: the Service built by editarServicio. It
	 * uses the same attach and detach scheme as UpdateStatusTask.
	 */
	static class UpdateServiceTask extends AsyncTask<Object, Void, GeotaxiService.UpdateServiceResponse> {
		private DetalleServicioActivity activity;

		public UpdateServiceTask(DetalleServicioActivity activity) {
			attach(activity);
		}

		@Override
		protected void onPreExecute() {
			if (activity != null) {
				activity.mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.UPDATE_SERVICE);
				activity.mProgressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.actualizando_servicio));
			}
		}

		@Override
		protected GeotaxiService.UpdateServiceResponse doInBackground(Object... params) {
			Service service = (Service)params[0];
			GeotaxiService geotaxiService = new GeotaxiService();
			GeotaxiService.UpdateServiceResponse response = geotaxiService.actualizarServicio(service);
			// As in UpdateStatusTask, the response carries the request object back to the handler.
			response.setService(service);
			return response;
		}

		@Override
		protected void onPostExecute(GeotaxiService.UpdateServiceResponse result) {
			if (activity != null && !activity.isFinishing()) {			
				if (activity.mProgressDialog != null)
					activity.mProgressDialog.dismiss();

				activity.executeUpdateServiceResult(result);
			}
		}

		void attach(DetalleServicioActivity activity) {
			this.activity = activity;
		}

		void detach() {
			this.activity = null;
		}
	}

	/**
	 * Sends the on-site notice with params [Service, Unit] and reports to
	 * actualizarServicioEnSitio.
	 */
	static class NotifyOnPlaceTask extends AsyncTask<Object, Void, GeotaxiService.UpdateServiceResponse> {
		private DetalleServicioActivity activity;

		public NotifyOnPlaceTask(DetalleServicioActivity activity) {
			attach(activity);
		}

		@Override
		protected void onPreExecute() {
			if (activity != null) {
				activity.mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.NOTIFY_ON_PLACE);
				activity.mProgressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.actualizando_servicio));
			}
		}

		@Override
		protected GeotaxiService.UpdateServiceResponse doInBackground(Object... params) {
			Service service = (Service)params[0];
			Unit unit = (Unit)params[1];
			GeotaxiService geotaxiService = new GeotaxiService();
			GeotaxiService.UpdateServiceResponse response = geotaxiService.notificarEnSitio(service, unit);
			response.setService(service);
			return response;
		}

		@Override
		protected void onPostExecute(GeotaxiService.UpdateServiceResponse result) {
			if (activity != null && !activity.isFinishing()) {			
				if (activity.mProgressDialog != null)
					activity.mProgressDialog.dismiss();

				activity.actualizarServicioEnSitio(result);
			}
		}

		void attach(DetalleServicioActivity activity) {
			this.activity = activity;
		}

		void detach() {
			this.activity = null;
		}
	}

	/**
	 * Fetches the current server copy of the service with params [serviceId, companyId] as
	 * strings; unlike the update tasks, the response is returned untouched.
	 */
	static class GetServiceTask extends AsyncTask<String, Void, GeotaxiService.GetServiceResponse> {
		private DetalleServicioActivity activity;

		public GetServiceTask(DetalleServicioActivity activity) {
			attach(activity);
		}

		@Override
		protected void onPreExecute() {
			if (activity != null) {
				activity.mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.GET_SERVICE);
				activity.mProgressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.refrescando_informacion));
			}
		}

		@Override
		protected GeotaxiService.GetServiceResponse doInBackground(String... params) {
			// A non-numeric string throws NumberFormatException here; the callers always pass
			// String.valueOf of numbers.
			long serviceId = Long.parseLong(params[0]);
			int companyId = Integer.parseInt(params[1]);
			GeotaxiService geotaxiService = new GeotaxiService();
			return geotaxiService.getService(serviceId, companyId);
		}

		@Override
		protected void onPostExecute(GeotaxiService.GetServiceResponse result) {
			if (activity != null && !activity.isFinishing()) {			
				if (activity.mProgressDialog != null)
					activity.mProgressDialog.dismiss();

				activity.executeGetServiceResult(result);
			}
		}

		void attach(DetalleServicioActivity activity) {
			this.activity = activity;
		}

		void detach() {
			this.activity = null;
		}
	}

	/**
	 * Listens for the service alert broadcast registered in onCreate. Getting a nonzero
	 * notification id starts a refresh unless one is already running.
	 */
	private BroadcastReceiver mNotificacionServicioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getInt returns 0 when the key is absent, so broadcasts without an id are ignored.
			int notificationId = intent.getExtras().getInt("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID");

			if (notificationId != 0) {
				if (!mIsUpdating)
					refreshServiceFromServer();
				
				intent.getExtras().remove("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID");
			}
		}
	};
}
