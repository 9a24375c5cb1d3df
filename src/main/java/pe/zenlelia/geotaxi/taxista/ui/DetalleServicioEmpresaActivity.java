/*
 * Shows one company taxi service to the driver and moves it through its states: set an arrival
 * time, notify arrival, start, complete, edit costs, or open navigation. The service arrives as
 * Gson JSON in the launching intent. Each button handler builds a partial Service holding the id
 * and the fields to change, and hands it to one of five static AsyncTasks that call GeotaxiService
 * off the UI thread. Each task's onPostExecute passes the reply to a handler here, which updates
 * mService, the application's shared copy, the status label, the buttons and the menu. Running
 * tasks, the service and the user live in a DetalleServicioBundle that survives configuration
 * changes: onRetainCustomNonConfigurationInstance detaches the running task, and onCreate
 * reattaches it and shows its progress dialog again.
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
import android.util.Log;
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
import pe.zenlelia.geotaxi.taxista.util.UIUtils;
import pe.zenlelia.geotaxi.taxista.util.Util;

/**
 * mUser and setAvailability, used below, are inherited. Every server call here sends the first
 * unit of mUser, so mUser must hold at least one unit before any action button is pressed.
 */
public class DetalleServicioEmpresaActivity extends BaseFragmentActivity  {
	private static final String TAG = "DetalleServicioEmpresaActivity";
	/**
	 * Created fresh in onCreate when nothing was retained, and returned from
	 * onRetainCustomNonConfigurationInstance so the next instance finds the running task, the
	 * service and the user.
	 */
	private DetalleServicioBundle mDetalleServicioBundle = null;
	/**
	 * The service on screen. After a successful refresh it is replaced as a whole; after the other
	 * server calls the result handlers change it field by field.
	 */
	private Service mService = null;
	/**
	 * A single progress dialog shared by all tasks. The onPreExecute of whichever task runs stores
	 * it here, and onPostExecute, onPause and onDestroy dismiss it.
	 */
	private ProgressDialog mProgressDialog = null;
	private MenuItem mItemEditar = null;
	private MenuItem mItemItinerario = null;
	private DecimalFormat mDecimalFormat = null;
	/**
	 * Set when a refresh starts and cleared in executeGetServiceResult. The broadcast receiver and
	 * two of the error 88 branches check it so that a second refresh is not started while one is
	 * running.
	 */
	private boolean mIsUpdating = false;
	/**
	 * Holds the last alert shown so that onPause and onDestroy can dismiss it. Each new alert
	 * overwrites the reference.
	 */
	private AlertDialog mAlert = null;
    
    /**
     * Restores state from the retained bundle after a configuration change, or else decodes the
     * service from the intent. It then fills the views and starts listening for service alert
     * broadcasts.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_servicio_empresa);
        getSupportActionBar().setIcon(R.drawable.ic_logo);
        getSupportActionBar().setTitle("");
        // Non-null only when the previous instance returned a bundle from
        // onRetainCustomNonConfigurationInstance.
        mDetalleServicioBundle = (DetalleServicioBundle) getLastCustomNonConfigurationInstance();
        if(mDetalleServicioBundle != null){
        	mService = mDetalleServicioBundle.getService();
            mUser = mDetalleServicioBundle.getUser();
            // whichTask names the task that was running when the old instance went away. Its
            // dialog is shown again and the task gets this instance, so its onPostExecute reaches
            // live views.
            if(mDetalleServicioBundle.getWhichTask() == DetalleServicioBundle.UPDATE_STATUS){
            	mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.actualizando_servicio));
            	mDetalleServicioBundle.getUpdateStatusTask().attach(this);
        	   	// A task that finished while detached found no activity in its onPostExecute, so
        	   	// nothing else would close this dialog. It is closed here right away.
        	   	if(mDetalleServicioBundle.getUpdateStatusTask().getStatus()==AsyncTask.Status.FINISHED)
        	   		if(mProgressDialog != null)	mProgressDialog.dismiss();
			}
            if(mDetalleServicioBundle.getWhichTask()==DetalleServicioBundle.UPDATE_SERVICE){
            	mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.actualizando_servicio));
            	mDetalleServicioBundle.getUpdateServiceTask().attach(this);
        	   	if(mDetalleServicioBundle.getUpdateServiceTask().getStatus()==AsyncTask.Status.FINISHED)
        	   		if(mProgressDialog != null)	mProgressDialog.dismiss();
            }
            if(mDetalleServicioBundle.getWhichTask()==DetalleServicioBundle.NOTIFY_ON_PLACE){
            	mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.actualizando_servicio));
            	mDetalleServicioBundle.getNotifyOnPlaceTask().attach(this);
        	   	if(mDetalleServicioBundle.getNotifyOnPlaceTask().getStatus()==AsyncTask.Status.FINISHED)
        	   		if(mProgressDialog != null)	mProgressDialog.dismiss();
            }
            if(mDetalleServicioBundle.getWhichTask()==DetalleServicioBundle.UPDATE_ARRIVAL_DATE){
            	mProgressDialog = ProgressDialog.show(this, "", "Actualizando hora de arribo");
            	mDetalleServicioBundle.getUpdateArrivalDateTask().attach(this);
        	   	if(mDetalleServicioBundle.getUpdateArrivalDateTask().getStatus()==AsyncTask.Status.FINISHED)
        	   		if(mProgressDialog != null)	mProgressDialog.dismiss();
            }
            // The refresh case shows the same message that GetServiceTask.onPreExecute uses, so
            // the dialog looks the same after rotation.
            if(mDetalleServicioBundle.getWhichTask()==DetalleServicioBundle.GET_SERVICE){
				mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.refrescando_informacion));
            	mDetalleServicioBundle.getGetServiceTask().attach(this);
        	   	if(mDetalleServicioBundle.getGetServiceTask().getStatus()==AsyncTask.Status.FINISHED)
        	   		if(mProgressDialog != null)	mProgressDialog.dismiss();
            }
        }else{
        	// First launch. The caller passes the service as Gson JSON under the SERVICE extra.
        	Intent intent = getIntent();
        	if(intent != null){
        		// Gives later tasks a bundle to register in, since none was retained.
        		mDetalleServicioBundle = new DetalleServicioBundle();
        		String jsonService = intent.getStringExtra("pe.zenlelia.geotaxi.taxista.SERVICE");
        		mService = (new Gson()).fromJson(jsonService, Service.class);
        		// Copies the current status and debt flag into the previus fields before any
        		// update here changes them.
        		mService.setPreviusStatus(mService.getStatus());
        		mService.setPreviusFlagDebt(mService.getFlagDebt());
        	}
        }
        // Runs on both paths. On the retained path the views are filled from the saved service.
        setControles();
    	// Paired with unregisterReceiver in onDestroy. While this instance is alive, each matching
    	// broadcast can start a refresh.
    	registerReceiver(mNotificacionServicioReceiver, new IntentFilter("pe.zenlelia.geotaxi.taxista.INTENT_ALERTA_SERVICIO"));
    }
    
    /**
     * The action buttons are set only here and in the result handlers, not in onCreate. So each
     * return to the foreground applies them again from the current status.
     */
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Runs only when a service is loaded.
        if(mService != null)
			setButtons(mService.getStatus());
    }
	
    
    /**
     * Builds one overflow submenu. supportInvalidateOptionsMenu rebuilds it, so the itinerary
     * entry, which depends on the status, follows mService after a refresh.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        SubMenu subMenu = menu.addSubMenu(getResources().getString(R.string.menu));
        // There is no itinerary entry while the service is still ALERTADO or NUEVO_GEOTAXI.
        if(mService.getStatus() != ServiceStatus.ALERTADO && mService.getStatus() != ServiceStatus.NUEVO_GEOTAXI ){
	        mItemItinerario = subMenu.add(getResources().getString(R.string.itinerario));
			mItemItinerario.setIcon(R.drawable.ic_itinerario);
	        mItemItinerario.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
	        	public boolean onMenuItemClick(MenuItem item) {
					Gson gson = new Gson();
	        		Intent intent = new Intent(DetalleServicioEmpresaActivity.this, ServicioItinerarioActivity.class);
	        		// The itinerary screen gets the service the same way this screen does, as JSON
	        		// under the SERVICE extra.
	        		intent.putExtra("pe.zenlelia.geotaxi.taxista.SERVICE", gson.toJson(mService));
			        startActivity(intent);
					// Returning false lets the menu go on with its normal item handling. The other
					// items below do the same.
					return false;
				}
	        });
        }
        MenuItem itemGMaps = subMenu.add(getResources().getString(R.string.google_maps));
		itemGMaps.setIcon(R.drawable.ic_gmaps);
	    itemGMaps.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
				 // The route starts from the last location held by the application object. With no
				 // location yet, the item does nothing.
				 Location location = ((GeotaxiTaxista)getApplication()).getLocation();
				 if(location != null)
					 UIUtils.invokeGMaps(DetalleServicioEmpresaActivity.this, location.getLatitude(), location.getLongitude(), 
							 mService.getOriginLatitude(), mService.getOriginLongitude(), mService.getOriginAddress());
				return false;
			}
	    });
	    MenuItem itemWaze = subMenu.add(getResources().getString(R.string.waze));
		itemWaze.setIcon(R.drawable.ic_waze);
		itemWaze.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
				// Only the pickup coordinates are passed. The maps item, by contrast, also sends
				// the current location and the pickup address.
				UIUtils.invokeWaze(DetalleServicioEmpresaActivity.this, mService.getOriginLatitude(), mService.getOriginLongitude());
				return false;
			}
	    });
        mItemEditar = subMenu.add(getResources().getString(R.string.editar));
        mItemEditar.setIcon(R.drawable.ic_edit);
        mItemEditar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			public boolean onMenuItemClick(MenuItem item) {
				if(mService != null) {
					// Editing is refused for services not yet assigned: NUEVO_GEOTAXI,
					// NUEVA_RESERVA and ALERTADO.
					if(mService.getStatus() == ServiceStatus.NUEVO_GEOTAXI ||		mService.getStatus() == ServiceStatus.NUEVA_RESERVA || 	mService.getStatus() == ServiceStatus.ALERTADO){
						mAlert = UIUtils.createAlert(DetalleServicioEmpresaActivity.this,
													 "Edici\u00f3n deshabilitada",
													 "No se puede editar el servicio porque a\u00fan no ha sido asignado.");
						mAlert.show();
					}else{
						// Editing is also refused for finished services. Every other status falls
						// through to the edit dialog.
						if(mService.getStatus() == ServiceStatus.REALIZADO || mService.getStatus() == ServiceStatus.RECHAZADO || 	mService.getStatus() == ServiceStatus.CERRADO || mService.getStatus() == ServiceStatus.ANULADO  ){
							mAlert = UIUtils.createAlert(DetalleServicioEmpresaActivity.this,
														 "Edici\u00f3n deshabilitada",
														  "No se puede editar el servicio porque ya est\u00e1 finalizado.");
					        mAlert.show();
						}else{
							FragmentManager fm = getSupportFragmentManager();
					        EditarServicioDialog dialog = new EditarServicioDialog();
					        Gson gson = new Gson();
					        Bundle args = new Bundle();
					        // The dialog works on a JSON copy of the service. mService changes
					        // only when executeUpdateServiceResult copies fields back.
					        args.putString("pe.zenlelia.geotaxi.taxista.SERVICE", gson.toJson(mService));
					        dialog.setArguments(args);
					        dialog.show(fm, "fragment_dialog_editar_servicio");
						}
					}
				}else{
					FragmentManager fm = getSupportFragmentManager();
			        EditarServicioDialog dialog = new EditarServicioDialog();
			        Gson gson = new Gson();
			        Bundle args = new Bundle();
			        args.putString("pe.zenlelia.geotaxi.taxista.SERVICE", gson.toJson(mService));
			        dialog.setArguments(args);
			        dialog.show(fm, "fragment_dialog_editar_servicio");
				}
				return false;
			}
        });
	    // getItem returns the submenu's own entry in the action bar. It is always shown, with its
	    // text.
	    MenuItem subMenuItem = subMenu.getItem();
	    subMenuItem.setIcon(R.drawable.ic_menu_detalle);
	    subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT
	            | MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Called before this instance is torn down for a configuration change. It saves the service
     * and user into the bundle and detaches the running task, so the task does not call back into
     * the old instance. The next onCreate reattaches it. Returns null if onCreate never created a
     * bundle.
     */
    public Object onRetainCustomNonConfigurationInstance() {
    	if(mDetalleServicioBundle != null){
	        mDetalleServicioBundle.setService(mService);
	        mDetalleServicioBundle.setUser(mUser);
	        // Only the task named by whichTask is detached. After a result has been handled
	        // whichTask is NOTHING, and then no task is touched.
	        if(mDetalleServicioBundle.getWhichTask()==DetalleServicioBundle.UPDATE_SERVICE)
	        	mDetalleServicioBundle.getUpdateServiceTask().detach();
	        if(mDetalleServicioBundle.getWhichTask()==DetalleServicioBundle.UPDATE_STATUS)
	        	mDetalleServicioBundle.getUpdateStatusTask().detach();
	        if(mDetalleServicioBundle.getWhichTask()==DetalleServicioBundle.NOTIFY_ON_PLACE)
	        	mDetalleServicioBundle.getNotifyOnPlaceTask().detach();
	        if(mDetalleServicioBundle.getWhichTask()==DetalleServicioBundle.UPDATE_ARRIVAL_DATE)
	        	mDetalleServicioBundle.getUpdateArrivalDateTask().detach();
	        if(mDetalleServicioBundle.getWhichTask()==DetalleServicioBundle.GET_SERVICE)
	        	mDetalleServicioBundle.getGetServiceTask().detach();
    	}
    	return mDetalleServicioBundle;
    }
    
    /**
     * Dismissed here so that no dialog window outlives the activity window. A retained task's
     * dialog is created again in onCreate.
     */
    public void onPause() {
    	super.onPause();
    	if(mProgressDialog != null)
    		mProgressDialog.dismiss();
        if(mAlert != null)
        	 mAlert.dismiss();
    }
    
    public void onDestroy() {
   	 super.onDestroy();
   	 if(mProgressDialog != null)
		 mProgressDialog.dismiss();
   	// Releases the receiver registered in onCreate.
   	if(mNotificacionServicioReceiver != null)
		 unregisterReceiver(mNotificacionServicioReceiver);
   	 if(mAlert != null)
   		 mAlert.dismiss();
	}
    
    /**
     * Fills the detail views from mService. The optional rows (company, authorised by, cost
     * centre, benefit centre) are only switched to VISIBLE here when they have text, so when empty
     * their visibility is whatever the layout gives. For an ALERTADO service, the fare, payment,
     * priority, centre and authorisation rows are hidden at the end.
     */
    private void setControles(){
    	if(mService != null){
    		// If the server string does not parse as yyyy-MM-dd HH:mm:ss, the exception is
    		// swallowed and the raw string is shown unchanged.
    		String fechaRecojo = mService.getScheduledDate();
    		// Both formats use the device locale, so the month abbreviation in the output follows
    		// the phone's language.
    		SimpleDateFormat dateFormatOrigen = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    		SimpleDateFormat dateFormatFin = new SimpleDateFormat("dd MMM yyyy   HH:mm", Locale.getDefault());
    		try{
    			Date convertedDate = dateFormatOrigen.parse(mService.getScheduledDate());
    			fechaRecojo = dateFormatFin.format(convertedDate);
			}catch(Exception e){
				
			}
    		((TextView)findViewById(R.id.txvFechaProgramacion)).setText(fechaRecojo);
        	((TextView)findViewById(R.id.txvPasajero)).setText(mService.getPassengerName());
        	((TextView)findViewById(R.id.txvDireccion)).setText(mService.getOriginAddress());
        	((TextView)findViewById(R.id.txvInfoAdicional)).setText(mService.getObservation());
        	// The observation row, icon and text, is hidden when the text is null or empty and
        	// shown otherwise.
        	if(mService.getObservation()==null || mService.getObservation().equals("")){
        		((ImageView)findViewById(R.id.lblInfoAdicional)).setVisibility(View.GONE);
        		((TextView)findViewById(R.id.txvInfoAdicional)).setVisibility(View.GONE);
        	}else{
        		((ImageView)findViewById(R.id.lblInfoAdicional)).setVisibility(View.VISIBLE);
        		((TextView)findViewById(R.id.txvInfoAdicional)).setVisibility(View.VISIBLE);
        	}
        	
        	// TARIFA
        	mDecimalFormat = new DecimalFormat("0.00");
        	// The cost always gets two decimals: 12.5 becomes 12.50 and 3 becomes 3.00. The symbol
        	// from UIUtils.getCurrency is then placed in front, followed by a space.
        	String tarifa = mDecimalFormat.format(mService.getCost());
        	tarifa = UIUtils.getCurrency(mService.getCurrency()) + " " + tarifa;
        	TextView mTarifaView = (TextView)findViewById(R.id.txvTarifa);
			ImageView mTarifaLabel = (ImageView)findViewById(R.id.lblTarifa);
			mTarifaView.setText(tarifa);
			// A zero or negative cost hides the fare row. The text is still set on it.
			if(mService.getCost() <= 0){
				mTarifaLabel.setVisibility(View.GONE);
				mTarifaView.setVisibility(View.GONE);
			}else{
				mTarifaLabel.setVisibility(View.VISIBLE);
				mTarifaView.setVisibility(View.VISIBLE);
			}
			// EMPRESA
        	ImageView mEmpresaLabel = (ImageView)findViewById(R.id.lblEmpresa);
			TextView mEmpresaView = (TextView)findViewById(R.id.txvEmpresa);
			// The company text is set only when it is non-empty, so a refresh that clears it
			// leaves the previous text in place.
			if(mService.getCustomerName() != null && !mService.getCustomerName().equals("")) {
				mEmpresaLabel.setVisibility(View.VISIBLE);
				mEmpresaView.setVisibility(View.VISIBLE);
				mEmpresaView.setText(mService.getCustomerName());
			}
			// AUTORIZADO POR
			TextView mAutorizadoPorLabel = (TextView)findViewById(R.id.lblAutorizadoPor);
			TextView mAutorizadoPorView = (TextView)findViewById(R.id.txvAutorizadoPor);
			if(mService.getAuthorizedBy() != null && !mService.getAuthorizedBy().equals("")) {
				mAutorizadoPorLabel.setVisibility(View.VISIBLE);
				mAutorizadoPorView.setVisibility(View.VISIBLE);
				mAutorizadoPorView.setText(mService.getAuthorizedBy());
			}
			// CENTRO DE COSTOS
			TextView mCentroCostosLabel = (TextView)findViewById(R.id.lblCentroCostos);
			TextView mCentroCostosView = (TextView)findViewById(R.id.txvCentroCostos);
			if(mService.getCostCenter() != null && !mService.getCostCenter().equals("")) {
				mCentroCostosLabel.setVisibility(View.VISIBLE);
				mCentroCostosView.setVisibility(View.VISIBLE);
				mCentroCostosView.setText(mService.getCostCenter());
			}
			// CENTRO DE BENEFICIOS
			TextView mCentroBeneficiosLabel = (TextView)findViewById(R.id.lblCentroBeneficio);
			TextView mCentroBeneficiosView = (TextView)findViewById(R.id.txvCentroBeneficios);
			if(mService.getBenefitCenter() != null && !mService.getBenefitCenter().equals("")) {
				mCentroBeneficiosLabel.setVisibility(View.VISIBLE);
				mCentroBeneficiosView.setVisibility(View.VISIBLE);
				mCentroBeneficiosView.setText(mService.getBenefitCenter());
			}
			// TIPO DE PAGO
			ImageView mTipoPagoLabel = (ImageView)findViewById(R.id.lblTipoPago);
			TextView mTipoPagoView = (TextView)findViewById(R.id.txvTipoPago);
			// Payment type and priority are always shown, except for ALERTADO below.
			mTipoPagoLabel.setVisibility(View.VISIBLE);
			mTipoPagoView.setVisibility(View.VISIBLE);
			mTipoPagoView.setText(UIUtils.obtenerDescripcionTipoPago(this, mService.getPaymentType()));
			// PRIORIDAD
			ImageView mPrioridadLabel = (ImageView)findViewById(R.id.lblPrioridad);
			TextView mPrioridadText = (TextView)findViewById(R.id.txvPrioridad);
			mPrioridadLabel.setVisibility(View.VISIBLE);
			mPrioridadText.setVisibility(View.VISIBLE);
			mPrioridadText.setText(UIUtils.obtenerDescripcionPrioridad(this, mService.getPriority()));
			// ALERTADO overrides the visibility set above for fare, payment, priority, both
			// centres and authorisation. The company row keeps what was set for it.
			if(mService.getStatus() == ServiceStatus.ALERTADO) {
				mPrioridadLabel.setVisibility(View.GONE);
				mPrioridadText.setVisibility(View.GONE);
				mTipoPagoLabel.setVisibility(View.GONE);
				mTipoPagoView.setVisibility(View.GONE);
				mCentroBeneficiosLabel.setVisibility(View.GONE);
				mCentroBeneficiosView.setVisibility(View.GONE);
				mCentroCostosLabel.setVisibility(View.GONE);
				mCentroCostosView.setVisibility(View.GONE);
				mAutorizadoPorLabel.setVisibility(View.GONE);
				mAutorizadoPorView.setVisibility(View.GONE);
				mTarifaView.setVisibility(View.GONE);
				mTarifaLabel.setVisibility(View.GONE);
			}
			// The status label and header background are drawn last, from the same status.
			setLabelEstado(mService.getStatus());
        }
    }

    /**
     * Gets the driver availability for a new status from Util.getAvailabilityFromStatus and passes
     * it to setAvailability. For REALIZADO only, if the current activity registered in the
     * application is the services list, the list decides: 1 if this was the last assigned service,
     * 2 otherwise. With any other current activity, the mapped value is used unchanged.
     */
    private void updateAvailability(int serviceStatus){
		int availability = Util.getAvailabilityFromStatus(serviceStatus);
		if(serviceStatus == ServiceStatus.REALIZADO){
			Object activity = ((GeotaxiTaxista)getApplication()).getCurrentActivity();
			if(activity instanceof ServiciosEmpresaActivity){
				boolean isLastService = ((ServiciosEmpresaActivity)activity).isLastServiceAssigned(mService);
				if(isLastService)
					availability = 1;
				else
					availability = 2;
			}
		}
		setAvailability(availability);
	}
    
    /**
     * The header text and background resource both come from UIUtils for the given status, so they
     * cannot disagree.
     */
    private void setLabelEstado(int serviceStatus) {
    	RelativeLayout wrapper = (RelativeLayout)findViewById(R.id.upperWrapper);
    	TextView txvEstado = (TextView)findViewById(R.id.txvEstado);
    	txvEstado.setText(UIUtils.obtenerDescripcionEstado(this, serviceStatus));
    	wrapper.setBackgroundResource(UIUtils.getServiceStatusBackgroundResource(this, serviceStatus));
    }
    
    /**
     * Invalidating makes the framework call onCreateOptionsMenu again, which rebuilds the entries
     * from the current status.
     */
    private void setMenuServicio(){
    	supportInvalidateOptionsMenu();
    }
    
    /**
     * Shows and enables only the action buttons that fit the status. NUEVO_GEOTAXI and ALERTADO
     * get btnAceptar, relabelled to set the arrival time. ASIGNADO gets the arrival notice.
     * UBICADO and USUARIO_CONTACTADO get start plus the arrival notice again. EN_SERVICIO gets
     * complete. Other statuses, such as NUEVA_RESERVA, hit default and leave the buttons as they
     * were.
     */
    private void setButtons(int serviceStatus){
    	Button btnYaLlegue = (Button)findViewById(R.id.btnYaLlegue);
		Button btnIniciar = (Button)findViewById(R.id.btnIniciar);
		Button btnAceptar = (Button)findViewById(R.id.btnAceptar);
		Button btnRechazar = (Button)findViewById(R.id.btnRechazar);
		Button btnRealizar = (Button)findViewById(R.id.btnRealizar);
		// Set only by the terminal statuses. It controls whether the whole button bar is removed
		// after the switch.
		boolean hideLayout = false;
		switch(serviceStatus){
			case ServiceStatus.NUEVO_GEOTAXI :
			case ServiceStatus.ALERTADO :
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
				hideLayout = false;
				break;
			case ServiceStatus.ASIGNADO:
				btnRechazar.setEnabled(false);
				btnRechazar.setVisibility(View.GONE);
				btnAceptar.setEnabled(false);
				btnAceptar.setVisibility(View.GONE);
				btnYaLlegue.setEnabled(true);
				btnYaLlegue.setVisibility(View.VISIBLE);
				btnIniciar.setEnabled(false);
				btnIniciar.setVisibility(View.GONE);
				btnRealizar.setEnabled(false);
				btnRealizar.setVisibility(View.GONE);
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
			case ServiceStatus.UBICADO:
			case ServiceStatus.USUARIO_CONTACTADO:
				btnIniciar.setEnabled(true);
				btnIniciar.setVisibility(View.VISIBLE);
				btnRealizar.setEnabled(false);
				btnRealizar.setVisibility(View.GONE);
				btnYaLlegue.setEnabled(true);
				btnYaLlegue.setVisibility(View.VISIBLE);
				btnAceptar.setEnabled(false);
				btnAceptar.setVisibility(View.GONE);
				btnRechazar.setEnabled(false);
				btnRechazar.setVisibility(View.GONE);
				break;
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
			case ServiceStatus.CERRADO:
			case ServiceStatus.RECHAZADO:
			case ServiceStatus.ANULADO:
				btnAceptar.setEnabled(false);
				btnAceptar.setVisibility(View.GONE);
				hideLayout = true;
				btnYaLlegue.setEnabled(false);
				btnYaLlegue.setVisibility(View.GONE);
				btnIniciar.setEnabled(false);
				btnIniciar.setVisibility(View.GONE);
				btnRechazar.setEnabled(false);
				btnRechazar.setVisibility(View.GONE);
				btnRealizar.setEnabled(false);
				btnRealizar.setVisibility(View.GONE);
				break;
			default:
				break;
		}
		// For the terminal statuses, the bottom button bar is removed and the scroll view's
		// margins are set to zero so the details fill the freed space. No code in this class makes
		// the bar visible again.
		if(hideLayout){
			ScrollView sllDetalle = (ScrollView)findViewById(R.id.sllDetalle);
			LinearLayout lytBotones = (LinearLayout)findViewById(R.id.lytBotones);
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) sllDetalle.getLayoutParams();
			mlp.setMargins(0, 0, 0, 0);
			// The margin change takes effect only once the params are assigned back to the view.
			sllDetalle.setLayoutParams(mlp);
			lytBotones.setVisibility(View.GONE);
		}
    }
    
    /**
     * Opens the scheduling dialog for the arrival time. The dialog gets the service as JSON plus a
     * FRAGMENT_FROM marker, and nothing is sent to the server from here. Needs both a user and a
     * service.
     */
    public void onClickBtnAceptar(View view){
    	if(mUser != null && mService != null){
    		FragmentManager fm = getSupportFragmentManager();
            ProgramarServicioEmpresaDialog dialog = new ProgramarServicioEmpresaDialog();
            Gson gson = new Gson();
            Bundle args = new Bundle();
            args.putString("pe.zenlelia.geotaxi.taxista.SERVICE", gson.toJson(mService));
            args.putString("pe.zenlelia.geotaxi.taxista.FRAGMENT_FROM", "DETALLE_SERVICIO");
            dialog.setArguments(args);
            dialog.show(fm, "fragment_dialog_programar");
    	}
	}
    
    /**
     * Moves the service to EN_SERVICIO. The request carries only the id, the target status, the
     * notification status and the passenger email, and is sent with the user's first unit.
     */
    public void onClickBtnIniciar(View view){
    	if(mUser != null && mService != null){
    		Service serviceToUpdate = new Service();
			serviceToUpdate.setId(mService.getId());
			serviceToUpdate.setStatus(ServiceStatus.EN_SERVICIO);
			serviceToUpdate.setNotificationStatus(mService.getNotificationStatus());
			serviceToUpdate.setPassengerEmail(mService.getPassengerEmail());
			// get(0) throws if the user has no units, so a unit must be present.
			actualizarEstadoServicio(serviceToUpdate, mUser.getLstUnits().get(0));
    	}
	}
    
    /**
     * Sends an arrival date made from fecha, a space, hora and ":00" for the user's first unit.
     * The same string is also passed to the task as a third parameter, and that copy is the one
     * actually sent.
     */
    public void actualizarHoraArribo(String fecha, String hora){
    	if(mUser != null && mService != null){
    		String fechaProgramada = fecha + " " + hora + ":00";
    		Service serviceToUpdate = new Service();
    		serviceToUpdate.setId(mService.getId());
    		serviceToUpdate.setArrivalDate(fechaProgramada);
    		// A new task is created for each call because an AsyncTask can be executed only once.
    		// Storing it in the bundle lets a rotation detach and reattach it.
    		mDetalleServicioBundle.setUpdateArrivalDateTask(new UpdateArrivalDateTask(this));
    		mDetalleServicioBundle.getUpdateArrivalDateTask().execute(serviceToUpdate, mUser.getLstUnits().get(0), fechaProgramada);
    	}
    }
    
    /**
     * Sends edited fields. The id of the displayed service is written onto the caller's object, so
     * that object is changed. Does nothing for null. mService must be loaded, because its id is
     * read.
     */
    public void editarServicio(Service serviceToUpdate){
    	if(serviceToUpdate != null){
            serviceToUpdate.setId(mService.getId());
    		mDetalleServicioBundle.setUpdateServiceTask(new UpdateServiceTask(this));
			mDetalleServicioBundle.getUpdateServiceTask().execute(serviceToUpdate);
    	}
	}
    
    /**
     * Moves the service to RECHAZADO with the same request shape as the start and complete
     * handlers.
     */
    public void onClickBtnRechazar(View view){
    	if(mUser != null && mService != null){
    		Service serviceToUpdate = new Service();
			serviceToUpdate.setId(mService.getId());
			serviceToUpdate.setStatus(ServiceStatus.RECHAZADO);
			serviceToUpdate.setNotificationStatus(mService.getNotificationStatus());
			serviceToUpdate.setPassengerEmail(mService.getPassengerEmail());
			actualizarEstadoServicio(serviceToUpdate, mUser.getLstUnits().get(0));
    	}
	}
    
    /**
     * Moves the service to REALIZADO. When this succeeds, updateAvailability may ask the services
     * list whether this was the last assigned service.
     */
    public void onClickBtnRealizar(View view){
    	if(mUser != null && mService != null){
    		Service serviceToUpdate = new Service();
			serviceToUpdate.setId(mService.getId());
			serviceToUpdate.setStatus(ServiceStatus.REALIZADO);
			serviceToUpdate.setNotificationStatus(mService.getNotificationStatus());
			serviceToUpdate.setPassengerEmail(mService.getPassengerEmail());
			actualizarEstadoServicio(serviceToUpdate, mUser.getLstUnits().get(0));
    	}
	}
    
    /**
     * The arrival notice sends the current status unchanged. The local status becomes UBICADO only
     * after a successful reply, in actualizarServicioEnSitio.
     */
    public void onClickBtnYaLlegue(View view){
    	if(mUser != null && mService != null){
    		Service serviceToUpdate = new Service();
			serviceToUpdate.setId(mService.getId());
			serviceToUpdate.setPassengerEmail(mService.getPassengerEmail());
			serviceToUpdate.setStatus(mService.getStatus());
    		mDetalleServicioBundle.setNotifyOnPlaceTask(new NotifyOnPlaceTask(this));
    		mDetalleServicioBundle.getNotifyOnPlaceTask().execute(serviceToUpdate, mUser.getLstUnits().get(0));
    	}
	}
    
    /**
     * Handles the reply to the arrival notice. It clears whichTask first, so a later configuration
     * change does not reattach a finished task. errorId 0 marks the service UBICADO locally, hands
     * it to the application and redraws. 88 alerts and refreshes unless a refresh is running. 89
     * shows a dialog whose OK leaves this screen. -1 and 1 show the generic error, and any other
     * id shows nothing.
     */
    public void actualizarServicioEnSitio(GeotaxiService.UpdateServiceResponse response){
    	
    	if(mDetalleServicioBundle != null)
			mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.NOTHING);
		if(response == null){
			mAlert = UIUtils.createAlert(this,
										 getResources().getString(R.string.titulo_error_general),
										 getResources().getString(R.string.mensaje_error_general) );
			mAlert.show();
		}else{
			switch(response.getErrorId()){
				case 0:
					mService.setStatus(ServiceStatus.UBICADO);
					((GeotaxiTaxista)getApplication()).setServiceToUpdate(mService);
					setLabelEstado(mService.getStatus());
					setButtons(mService.getStatus());
					mAlert = UIUtils.createAlert(this,
												 getResources().getString(R.string.mensaje_enviado),
												 getResources().getString(R.string.mensaje_notificacion_llegada));
					mAlert.show();
					break;
				case 88:
					mAlert = UIUtils.createAlert(this,
												 getResources().getString(R.string.titulo_servicio_modificado_por_base),
												 getResources().getString(R.string.mensaje_servicio_modificado_por_base));
					mAlert.show();
					if(!mIsUpdating)
						refreshServiceFromServer();
					break;
				case 89:
					AlertDialog.Builder builder = new AlertDialog.Builder(DetalleServicioEmpresaActivity.this);
					builder.setTitle(getResources().getString(R.string.titulo_servicio_desasignado));
					builder.setMessage(getResources().getString(R.string.mensaje_servicio_desasignado));
					builder.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which){
				        	   finish();
				        	   Intent intent = new Intent(DetalleServicioEmpresaActivity.this, ServiciosEmpresaActivity.class);
				        	   // FLAG_ACTIVITY_CLEAR_TOP brings an existing services list to the
				        	   // front and finishes the activities above it, instead of stacking a
				        	   // second copy.
				        	   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        	   startActivity(intent); 
				           }
				       });
					mAlert = builder.create();
					mAlert.show();
					break;
				case -1:
				case 1:
					mAlert = UIUtils.createAlert(this,
							 					 getResources().getString(R.string.titulo_error_general),
							 					 getResources().getString(R.string.mensaje_error_general) );
					mAlert.show();
					break;
			}
		}
    	
    }
    
    /**
     * Only the arrival date is copied. UpdateArrivalDateTask puts the request object into the
     * response, so this is the date that was sent, not one read back from the server. Any errorId
     * other than 0 gives the arrival date error.
     */
    public void executeUpdateArrivalDateResult(GeotaxiService.UpdateServiceResponse response){
    	if(response.getErrorId() == 0){
    		Service serviceUpdated = response.getService();
			if(mService != null && serviceUpdated != null){
				mService.setArrivalDate(serviceUpdated.getArrivalDate());
				((GeotaxiTaxista)getApplication()).setServiceToUpdate(mService);
				mAlert = UIUtils.createAlert(this,
											 getResources().getString(R.string.titulo_hora_arribo),
											 getResources().getString(R.string.mensaje_hora_arribo) );
				mAlert.show();
			}
		}else{
			mAlert = UIUtils.createAlert(this,
										 getResources().getString(R.string.titulo_error_general),
										 getResources().getString(R.string.error_actualizar_hora_arribo) );
			mAlert.show();
		}
    }
    
    /**
     * Shared by start, complete and reject. It registers a fresh UpdateStatusTask in the bundle,
     * so rotation can detach and reattach it, then runs it with the partial service and the unit.
     */
    private void actualizarEstadoServicio(Service serviceToUpdate, Unit unit){
    	mDetalleServicioBundle.setUpdateStatusTask(new UpdateStatusTask(this));
		mDetalleServicioBundle.getUpdateStatusTask().execute(serviceToUpdate, unit);
    }
    
    /**
     * On success it copies toll, parking, coupon, AC cost and driver observation from the
     * response's service. That service is the edited object that was sent, because
     * UpdateServiceTask puts it there. mService is then marked as changed and handed to the
     * application. 88 shows an edit disabled alert and starts a refresh without checking
     * mIsUpdating. -1 and 1 show the generic error.
     */
    private void executeUpdateServiceResult(GeotaxiService.UpdateServiceResponse response){
    	if(mDetalleServicioBundle != null)
			mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.NOTHING);
		if(response == null){
			mAlert = UIUtils.createAlert(this,
										 getResources().getString(R.string.titulo_error_general),
										 getResources().getString(R.string.mensaje_error_general));
			mAlert.show();
		}else{
			switch(response.getErrorId()){
				case 0:
					mAlert = UIUtils.createAlert(this,
												 getResources().getString(R.string.servicio_actualizado),
												 getResources().getString(R.string.mensaje_servicio_actualizado));
					mAlert.show();
					Service serviceUpdated = response.getService();
					if(mService != null && serviceUpdated != null){
						mService.setTollCost(serviceUpdated.getTollCost());
						mService.setParkingCost(serviceUpdated.getParkingCost());
						mService.setCouponNumber(serviceUpdated.getCouponNumber());
						mService.setAcCost(serviceUpdated.getAcCost());
						mService.setDriverObservation(serviceUpdated.getDriverObservation());
						mService.setHasChanged(true);
						((GeotaxiTaxista)getApplication()).setServiceToUpdate(mService);
					}
					break;
				case 88:
					mAlert = UIUtils.createAlert(this,
												 "Edici\u00f3n deshabilitada.",
												 "La base ha actualizado el estado del servicio.");
					refreshServiceFromServer();
					mAlert.show();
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
     * On success the new status is read from the request object that UpdateStatusTask put in the
     * response, so mService takes the status the driver asked for. The buttons, label and
     * availability then follow it. Example: start sends EN_SERVICIO, and on errorId 0 setButtons
     * leaves only the complete button. 88 and 89 behave as in actualizarServicioEnSitio.
     */
    private void executeUpdateStatusResult(GeotaxiService.UpdateServiceResponse response){
    	if(mDetalleServicioBundle != null)
			mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.NOTHING);
		if(response == null){
			mAlert = UIUtils.createAlert(this,
										 getResources().getString(R.string.titulo_error_general),
										 getResources().getString(R.string.mensaje_error_general));
			mAlert.show();
		}else{
			switch(response.getErrorId()){
				case 0:
					mAlert = UIUtils.createAlert(this,
												 getResources().getString(R.string.servicio_actualizado),
												 getResources().getString(R.string.mensaje_servicio_actualizado_estado));
					mAlert.show();
					Service serviceUpdated = response.getService();
					if(mService != null && serviceUpdated != null){
						mService.setStatus(serviceUpdated.getStatus());
						((GeotaxiTaxista)getApplication()).setServiceToUpdate(mService);
						setButtons(mService.getStatus());
						setLabelEstado(mService.getStatus());
						// Availability is worked out from the new status. For REALIZADO this may
						// ask the services list whether this was the last assigned service.
						updateAvailability(mService.getStatus());
					}
					break;
				case 88:
					mAlert = UIUtils.createAlert(this,
												 getResources().getString(R.string.titulo_servicio_modificado_por_base),
												 getResources().getString(R.string.mensaje_servicio_modificado_por_base));
					mAlert.show();
					if(!mIsUpdating)
						refreshServiceFromServer();
					break;
				case 89:
					AlertDialog.Builder builder = new AlertDialog.Builder(DetalleServicioEmpresaActivity.this);
					builder.setTitle(getResources().getString(R.string.titulo_servicio_desasignado));
					builder.setMessage(getResources().getString(R.string.mensaje_servicio_desasignado));
					builder.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int which){
				        	   finish();
				        	   Intent intent = new Intent(DetalleServicioEmpresaActivity.this, ServiciosEmpresaActivity.class);
				        	   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        	   startActivity(intent); 
				           }
				       });
					mAlert = builder.create();
					mAlert.show();
					break;
				case -1:
				case 1:
					mAlert = UIUtils.createAlert(this,
											 	 getResources().getString(R.string.titulo_error_general),
											 	 getResources().getString(R.string.mensaje_error_general) );
					mAlert.show();
					break;
			}
		}
		
    }
    
    /**
     * Ends a refresh. mIsUpdating is cleared before anything else, so even an error reply allows
     * the next refresh. On success, if the server copy has the same unit id, it replaces mService
     * completely and the views, buttons, label and menu are redrawn. A different unit id gets the
     * same leave dialog as error 89. A success reply with a null service changes nothing.
     */
    private void executeGetServiceResult(GeotaxiService.GetServiceResponse response){
    	mIsUpdating = false;
    	if(mDetalleServicioBundle != null)
			mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.NOTHING);
		if(response == null){
			mAlert = UIUtils.createAlert(this,
										 getResources().getString(R.string.titulo_error_general),
										 getResources().getString(R.string.mensaje_error_general) );
			mAlert.show();
		}else{
			switch(response.getErrorId()){
				case 0:
					Service updatedService = response.getService();
					if(updatedService != null){
						if(updatedService.getUnitId() == mService.getUnitId()){
							mService = response.getService();
							((GeotaxiTaxista)getApplication()).setServiceToUpdate(mService);
							setControles();
							setButtons(mService.getStatus());
							setLabelEstado(mService.getStatus());
							setMenuServicio();
						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(DetalleServicioEmpresaActivity.this);
							builder.setTitle(getResources().getString(R.string.titulo_servicio_desasignado));
							builder.setMessage(getResources().getString(R.string.mensaje_servicio_desasignado));
							builder.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int which){
						        	   finish();
						        	   Intent intent = new Intent(DetalleServicioEmpresaActivity.this, ServiciosEmpresaActivity.class);
						        	   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						        	   startActivity(intent); 
						           }
						       });
							mAlert = builder.create();
							mAlert.show();
						}
					}
					break;
				case -1:
				case 1:
					mAlert = UIUtils.createAlert(this,
                                                 getResources().getString(R.string.titulo_error_general),
                                                 getResources().getString(R.string.mensaje_error_general) );
					mAlert.show();
					break;
			}
		}
    }
    
    //***************************************
    // ACCESS TO SERVER
    //***************************************
    static class UpdateServiceTask extends AsyncTask<Object, Void, GeotaxiService.UpdateServiceResponse> {
    	/**
    	 * The task is static, so it holds no hidden reference to the activity; this field is its
    	 * only link. detach clears it during a configuration change, and attach in the next
    	 * onCreate sets it again.
    	 */
    	private DetalleServicioEmpresaActivity activity;
    	
    	public UpdateServiceTask(DetalleServicioEmpresaActivity activity) {
    		attach(activity);
    	}
    	
    	@Override
		protected void onPreExecute() {
			if(activity != null){
				// whichTask is recorded here, on the UI thread before any configuration change can
				// come, so the change detaches this task. Each result handler resets it to NOTHING.
				activity.mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.UPDATE_SERVICE);
				// Shows the shared progress dialog on the activity that started the task and
				// stores it where onPostExecute and onPause can reach it.
				activity.mProgressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.actualizando_servicio));			
			}
		}
    	
		/**
		 * Runs on a worker thread. The response's service is replaced with the request object, and
		 * executeUpdateServiceResult later copies its fields from that object.
		 */
		protected GeotaxiService.UpdateServiceResponse doInBackground(Object... params) {
    		Service service = (Service)params[0];
    		GeotaxiService geotaxiService = new GeotaxiService();
    		GeotaxiService.UpdateServiceResponse response = geotaxiService.actualizarServicio(service);
    		response.setService(service);
    		return response;
    	}
    
    	/**
    	 * Runs on the UI thread. A detached task (activity null) or a finishing activity drops the
    	 * result. Otherwise the dialog is closed and the result handler runs.
    	 */
    	protected void onPostExecute(GeotaxiService.UpdateServiceResponse result){
    		if(activity != null){
    			if(!activity.isFinishing()){
    				if(activity.mProgressDialog != null)
    					activity.mProgressDialog.dismiss();
    				activity.executeUpdateServiceResult(result);
    			}
    		}
    	}
    	
    	void attach(DetalleServicioEmpresaActivity activity){
    		this.activity = activity;
    	}
    
    	void detach(){
    		this.activity = null;
    	}
    }
    
    /**
     * Same attach and detach pattern as UpdateServiceTask, used for start, complete and reject.
     * Each request is sent with a unit.
     */
    static class UpdateStatusTask extends AsyncTask<Object, Void, GeotaxiService.UpdateServiceResponse> {
    	private DetalleServicioEmpresaActivity activity;
    	
    	public UpdateStatusTask(DetalleServicioEmpresaActivity activity) {
    		attach(activity);
    	}
    	
    	@Override
		protected void onPreExecute() {
			if(activity != null){
				// Recorded on the UI thread before any rotation can arrive, so that
				// onRetainCustomNonConfigurationInstance detaches this task.
				activity.mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.UPDATE_STATUS);
				activity.mProgressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.actualizando_servicio));			
			}
		}
    	
		/**
		 * params holds the partial Service at index 0 and the Unit at index 1. The response's
		 * service becomes the request object, so the handler reads back the status that was sent.
		 */
		protected GeotaxiService.UpdateServiceResponse doInBackground(Object... params) {
			Service service = (Service)params[0];
			Unit unit = (Unit)params[1];
			GeotaxiService geotaxiService = new GeotaxiService();
	    	GeotaxiService.UpdateServiceResponse response = geotaxiService.actualizarEstadoServicio(service,unit);
	    	response.setService(service);
	    	return response;
		}

		/**
		 * Only a live activity that is not finishing gets the result. A detached task's result is
		 * dropped, and the next onCreate closes its dialog.
		 */
		protected void onPostExecute(GeotaxiService.UpdateServiceResponse result) {
			if(activity != null){
    			if(!activity.isFinishing()){
    				if(activity.mProgressDialog != null)
    					activity.mProgressDialog.dismiss();
    				activity.executeUpdateStatusResult(result);
    			}
    		}
			
		}
		
		void attach(DetalleServicioEmpresaActivity activity){
    		this.activity = activity;
    	}
    	
    	void detach(){
    		this.activity = null;
    	}
    	
    }
    
    /**
     * Sends the arrival notice. Its result goes to actualizarServicioEnSitio, which sets UBICADO
     * on success.
     */
    static class NotifyOnPlaceTask extends AsyncTask<Object, Void, GeotaxiService.UpdateServiceResponse> {
    	private DetalleServicioEmpresaActivity activity;
    	
    	public NotifyOnPlaceTask(DetalleServicioEmpresaActivity activity) {
    		attach(activity);
    	}
    	
    	@Override
		protected void onPreExecute() {
			if(activity != null){
				activity.mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.NOTIFY_ON_PLACE);
				activity.mProgressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.actualizando_servicio));			
			}
		}
    	
		/**
		 * params holds the partial Service, which carries the unchanged current status, at index 0
		 * and the Unit at index 1.
		 */
		protected GeotaxiService.UpdateServiceResponse doInBackground(Object... params) {
    		Service service = (Service)params[0];
    		Unit unit = (Unit)params[1];
    		GeotaxiService geotaxiService = new GeotaxiService();
    		GeotaxiService.UpdateServiceResponse response = geotaxiService.notificarEnSitio(service, unit);
    		response.setService(service);
    		return response;
    	}
    
    	protected void onPostExecute(GeotaxiService.UpdateServiceResponse result){
    		if(activity != null){
    			if(!activity.isFinishing()){
    				if(activity.mProgressDialog != null)
    					activity.mProgressDialog.dismiss();
    				activity.actualizarServicioEnSitio(result);
    			}
    		}
    	}
    	
    	void attach(DetalleServicioEmpresaActivity activity){
    		this.activity = activity;
    	}
    
    	void detach(){
    		this.activity = null;
    	}
    }
    
    /**
     * Sends the arrival date. Its result goes to executeUpdateArrivalDateResult.
     */
    static class UpdateArrivalDateTask extends AsyncTask<Object, Void, GeotaxiService.UpdateServiceResponse> {
    	private DetalleServicioEmpresaActivity activity;
    	
    	public UpdateArrivalDateTask(DetalleServicioEmpresaActivity activity) {
    		attach(activity);
    	}
    	
    	@Override
		protected void onPreExecute() {
			if(activity != null){
				activity.mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.UPDATE_ARRIVAL_DATE);
				// This message is a literal, not a string resource, and differs by a trailing
				// period from the one onCreate shows after rotation.
				activity.mProgressDialog = ProgressDialog.show(activity, "", "Actualizando hora de arribo.");			
			}
		}
    	
		protected GeotaxiService.UpdateServiceResponse doInBackground(Object... params) {
    		Service service = (Service)params[0];
    		Unit unit = (Unit)params[1];
    		// params[2] is the arrival string. String.valueOf turns it back into text and would
    		// give "null" for a null entry.
    		String arrivalDate = String.valueOf(params[2]);
    		GeotaxiService geotaxiService = new GeotaxiService();
    		// Only the service id, the unit id and the date go to the server here, not the whole
    		// Service.
    		GeotaxiService.UpdateServiceResponse response = geotaxiService.actualizarHoraArribo(service.getId(), unit.getId(), arrivalDate);
    		response.setService(service);
    		return response;
    	}
    
    	protected void onPostExecute(GeotaxiService.UpdateServiceResponse result){
    		if(activity != null){
    			if(!activity.isFinishing()){
    				if(activity.mProgressDialog != null)
    					activity.mProgressDialog.dismiss();
    				activity.executeUpdateArrivalDateResult(result);
    			}
    		}
    	}
    	
    	void attach(DetalleServicioEmpresaActivity activity){
    		this.activity = activity;
    	}
    
    	void detach(){
    		this.activity = null;
    	}
    }
    
    /**
     * Fetches the current server copy of the service. The parameters are strings, so the ids
     * travel as text and are parsed back.
     */
    static class GetServiceTask extends AsyncTask<String, Void, GeotaxiService.GetServiceResponse>{
    	private DetalleServicioEmpresaActivity activity;
    	
    	public GetServiceTask(DetalleServicioEmpresaActivity activity){
    		attach(activity);
    	}
    	
    	@Override
		protected void onPreExecute() {
    		if(activity != null){
    			activity.mDetalleServicioBundle.setWhichTask(DetalleServicioBundle.GET_SERVICE);
    			activity.mProgressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.refrescando_informacion));
    		}
			
		}

		@Override
		protected GeotaxiService.GetServiceResponse doInBackground(String... params) {
			// Example: service id 42 and company id 7 arrive as "42" and "7" and are parsed to 42L
			// and 7. A non-numeric string would throw NumberFormatException on the worker thread.
			long serviceId = Long.parseLong(params[0]);
			int companyId = Integer.parseInt(params[1]);
			GeotaxiService geotaxiService = new GeotaxiService();
			// Unlike the update tasks, the response is returned untouched, so
			// executeGetServiceResult sees the server's own service.
			return geotaxiService.getService(serviceId, companyId);
		}
		
		@Override
		protected void onPostExecute(GeotaxiService.GetServiceResponse result) {
			if(activity != null){
    			if(!activity.isFinishing()){
    				if(activity.mProgressDialog != null)
    					activity.mProgressDialog.dismiss();
    				// The result handler clears mIsUpdating. If the activity is detached or
    				// finishing, it is not called and the flag stays as it was on that instance.
    				activity.executeGetServiceResult(result);
    			}
    		}
		}
    	
		void attach(DetalleServicioEmpresaActivity activity){
    		this.activity = activity;
    	}
    	
    	/**
    	 * Called from onRetainCustomNonConfigurationInstance when whichTask is GET_SERVICE.
    	 */
    	void detach(){
    		 activity = null;
    	}
    }
    //***************************************
    // BUNDLE
    //***************************************
    static class DetalleServicioBundle {
    	/**
    	 * One slot per task kind. Each new action replaces its slot, and the whole bundle passes
    	 * from one activity instance to the next through the non-configuration instance.
    	 */
    	private UpdateServiceTask updateServiceTask = null;
    	private UpdateStatusTask updateStatusTask = null;
    	private NotifyOnPlaceTask notifyOnPlaceTask = null;
    	private UpdateArrivalDateTask updateArrivalDateTask = null;
    	private GetServiceTask getServiceTask = null;
    	/**
    	 * Holds a single value, so only the most recently started task is reattached or detached
    	 * on rotation. NOTHING means no task is tracked.
    	 */
    	private int whichTask = NOTHING;
    	/**
    	 * The service and user are copied in only when the instance is retained, and read back in
    	 * onCreate.
    	 */
    	private Service service = null;
    	private User user = null;
    	/**
    	 * Markers for whichTask. The code only compares them for equality, so the values only need
    	 * to differ.
    	 */
    	public final static int NOTHING = 0;
    	public final static int UPDATE_STATUS = 1;
    	public final static int UPDATE_SERVICE = 2;
    	public final static int NOTIFY_ON_PLACE = 3;
		public final static int UPDATE_ARRIVAL_DATE = 4;
		public final static int GET_SERVICE = 5;
		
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
		
		public UpdateArrivalDateTask getUpdateArrivalDateTask(){
			return updateArrivalDateTask;
		}
		
		public void setUpdateArrivalDateTask(UpdateArrivalDateTask updateArrivalDateTask){
			this.updateArrivalDateTask = updateArrivalDateTask;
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
    //***************************************
    // BROADCAST RECEIVER
    //***************************************
    private BroadcastReceiver mNotificacionServicioReceiver = new BroadcastReceiver(){
    	// A matching broadcast with a non-zero NOTIFICATION_ID starts a refresh of this service,
    	// unless one is already running. A missing id reads as 0 and is ignored.
    	public void onReceive(Context context, Intent intent) {
    		Bundle extras = intent.getExtras();
    		int notificationId = extras.getInt("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID");
    		if(notificationId != 0){
    			if(!mIsUpdating)
    				refreshServiceFromServer();
    			intent.getExtras().remove("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID");
    		}
    		
    	}
    };
    
    /**
     * Starts GetServiceTask with the displayed service's id and company id. mIsUpdating is set
     * before the task starts and cleared in executeGetServiceResult. Does nothing when no service
     * is loaded.
     */
    private void refreshServiceFromServer(){
    	if(mService != null){
    		mIsUpdating = true;
    		mDetalleServicioBundle.setGetServiceTask(new GetServiceTask(this));
    		mDetalleServicioBundle.getGetServiceTask().execute(String.valueOf(mService.getId()),String.valueOf(mService.getCompanyId()));
    	}
    }
}
