/*
 * Shows the company services assigned to the driver's first unit in a list. The list is fetched by
 * a background ObtenerServiciosTask and drawn through a ServicioEmpresaAdapter. The list, the
 * adapter and the running task live together in a ServiciosActivityBundle that survives
 * configuration changes; the task is detached from the old instance and reattached to the new one.
 * Full reloads come from the refresh menu item, a notification broadcast or a notification intent.
 * On resume, a single changed service that another screen left in the application's
 * service-to-update slot is merged in place by refreshListFromUpdate and updateList.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.adapter.ServicioEmpresaAdapter;
import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.util.Constantes.ActionInList;
import pe.zenlelia.geotaxi.taxista.util.Constantes.ServiceStatus;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class ServiciosEmpresaActivity extends BaseFragmentActivity {
	private static final String TAG = "ServiciosEmpresaActivity";
	private ServiciosActivityBundle mServiciosActivityBundle = null;
	private MenuItem mMenuItemRefrescar = null;
	private TextView mEmptyView = null;
	
	//Broadcast
	private BroadcastReceiver mNotificacionServicioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int notificationId = intent.getExtras().getInt("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID");
			if (notificationId != 0) {
				loadList();
				intent.getExtras().remove("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID");
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mUser == null) {
			UIUtils.redirectoToLogin(this);
		}
		
		//Limpia el servicio a actualizar
		((GeotaxiTaxista) getApplication()).setServiceToUpdate(null);
		
		setContentView(R.layout.activity_servicios_empresa);
		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");
		
		mEmptyView = (TextView) findViewById(R.id.empty);

		// A null bundle means a first creation, so a load starts. A retained task is reattached so
		// its onPostExecute reaches this instance. Otherwise a retained list is bound to a new
		// adapter on this instance's ListView. The task reference is cleared only on errorId 0, so
		// the second branch also covers a finished task whose result was an error.
		mServiciosActivityBundle = (ServiciosActivityBundle) getLastCustomNonConfigurationInstance();
		if (mServiciosActivityBundle == null) {
			loadList();
		}
		else if (mServiciosActivityBundle.getObtenerServiciosTask() != null) {
			mServiciosActivityBundle.getObtenerServiciosTask().attach(this);
			if (mServiciosActivityBundle.getObtenerServiciosTask().getStatus() == AsyncTask.Status.FINISHED) {
				// turn off the indeterminate spinner (just in case it is still on)
				setIndeterminateProgess(false);
			}
		}
		else if (mServiciosActivityBundle.getLstService() != null) {
			setIndeterminateProgess(false);
			setListadoServicios(mServiciosActivityBundle.getLstService());
		}
		
		registerReceiver(mNotificacionServicioReceiver, new IntentFilter("pe.zenlelia.geotaxi.taxista.INTENT_ALERTA_SERVICIO"));
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		mMenuItemRefrescar = menu.add(getResources().getString(R.string.actualizar));
		mMenuItemRefrescar.setIcon(R.drawable.ic_refresh);
		mMenuItemRefrescar.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		mMenuItemRefrescar.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Returning false means the click is not reported as consumed.
				loadList();
				return false;
			}
		});

		// The refresh item shows progress only while a load runs
		if (mServiciosActivityBundle != null && mServiciosActivityBundle.getObtenerServiciosTask() != null
				&& mServiciosActivityBundle.getObtenerServiciosTask().getStatus() != AsyncTask.Status.FINISHED) {
			// After a rotation the task's onPreExecute has already run against the previous menu,
			// so the new refresh item gets its progress view here.
			UIUtils.setActionView(this, mMenuItemRefrescar);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		//Si se abrio desde una notificacion se recarga la lista; si no, se aplica el servicio pendiente de actualizar
		Intent intent = getIntent();
        // Only a string extra counts here. It is removed after the reload, so a later resume with
        // the same intent falls through to applying a pending single-service update instead of
        // reloading again.
        String fromNotification = intent.getStringExtra("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID");
        if (fromNotification != null) {
            loadList();
            intent.removeExtra("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID");
        }
        else {
        	//En caso se tenga un servicio que actualizar
        	refreshListFromUpdate();
        }
        
		UIUtils.removeAllServiceNotification(this);
		
		//Registra la activity actual en la aplicación
		((GeotaxiTaxista) getApplication()).setCurrentActivity(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mNotificacionServicioReceiver != null) {
			unregisterReceiver(mNotificacionServicioReceiver);
		}
		
		//Libera la activity actual en la aplicación
		((GeotaxiTaxista) getApplication()).setCurrentActivity(null);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// While detached, onPostExecute skips its work because its activity is null. The new
		// instance's onCreate calls attach again.
		if (mServiciosActivityBundle != null && mServiciosActivityBundle.getObtenerServiciosTask() != null) {
			mServiciosActivityBundle.getObtenerServiciosTask().detach();
		}
		
		return mServiciosActivityBundle;
	}

	@Override
	public void onBackPressed() {
		// Back does not simply finish this screen. With CLEAR_TOP, if PrincipalActivity is already
		// in the task, the activities above it, this one included, are closed.
		Intent backIntent = new Intent(this, PrincipalActivity.class);
		backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(backIntent);
	}
	
	/**
	 * Does nothing without a logged user. The task reference in the bundle is replaced by the new
	 * task.
	 */
	public void loadList() {
		if (mUser != null) {
			//Inicializando bundle
			if (mServiciosActivityBundle == null) {
				mServiciosActivityBundle = new ServiciosActivityBundle();
			}
			
			//Limpiando informacion previa
			if (mServiciosActivityBundle.getServicioAdapter() != null) {
				// Empties the rows before the request so stale services are not shown while
				// loading.
				mServiciosActivityBundle.getServicioAdapter().clear();
				mServiciosActivityBundle.getServicioAdapter().notifyDataSetChanged();
			}

			mServiciosActivityBundle.setObtenerServiciosTask(new ObtenerServiciosTask(this));
			// The order must match the parsing in doInBackground: unit id, company id, responsible
			// type, limit 25, offset 0. Only the user's first unit is used, so the list of units
			// must not be empty.
			mServiciosActivityBundle.getObtenerServiciosTask().execute(
					String.valueOf(mUser.getLstUnits().get(0).getId()),
					String.valueOf(mUser.getLstUnits().get(0).getCompanyId()),
					String.valueOf(mUser.getLstUnits().get(0).getResponsibleType()),
					String.valueOf(25),
					String.valueOf(0));
		}
	}
	
	/**
	 * The pending single update is dropped because the full reload already brings the current
	 * state of that service.
	 */
	public void refreshFromNotification() {
		//Eliminando el servicio a actualizar
		((GeotaxiTaxista) getApplication()).setServiceToUpdate(null);
		
		loadList();
	}
	
	/**
	 * Acts only once a list has been loaded. ADD inserts at position 0. Any other action looks for
	 * the first entry with the same id, replaces or removes it, and stops; an id not in the list
	 * changes nothing. Example: ids [5, 8, 9] with REMOVE of 8 gives [5, 9], then the adapter is
	 * notified.
	 */
	public void updateList(Service serviceToUpdate, int action) {
		if (mServiciosActivityBundle != null && mServiciosActivityBundle.getLstService() != null) {
			//Inserta el nuevo servicio en la lista
			if (action == ActionInList.ADD) {
				mServiciosActivityBundle.getLstService().add(0, serviceToUpdate);
				if (mServiciosActivityBundle.getServicioAdapter() != null) {
					mServiciosActivityBundle.getServicioAdapter().notifyDataSetChanged();
				}
			}
			//Update/Delete el servicio de la lista
			else {
				for (int i = 0; i < mServiciosActivityBundle.getLstService().size(); i++) {
					//Elimina o actualiza el servicio de la lista
					if (mServiciosActivityBundle.getLstService().get(i).getId() == serviceToUpdate.getId()) {
						switch (action) {
							case ActionInList.UPDATE:
								mServiciosActivityBundle.getLstService().set(i, serviceToUpdate);
								break;
							case ActionInList.REMOVE:
								// The break right after the removal keeps the loop from going on
								// over shifted indices.
								mServiciosActivityBundle.getLstService().remove(i);
								break;
						}
						
						if (mServiciosActivityBundle.getServicioAdapter() != null) {
							mServiciosActivityBundle.getServicioAdapter().notifyDataSetChanged();
						}
						
						break;
					}
				}
			}
		}
	}
	
	/**
	 * A null list becomes empty, so the adapter and the empty view still work. The bundle must
	 * already exist: it comes from loadList or from the retained instance. The adapter is built
	 * over the same list object kept in the bundle, so later changes made by updateList show up
	 * after notifyDataSetChanged.
	 */
	public void setListadoServicios(List<Service> lstServicios) {
		if (lstServicios == null) {
			lstServicios = new ArrayList<Service>();
		}
		
		mServiciosActivityBundle.setLstService(lstServicios);

		ListView lvServicios = (ListView) findViewById(R.id.lvServicios);

		mServiciosActivityBundle.setServicioAdapter(new ServicioEmpresaAdapter(
				this, R.layout.row_servicio_empresa, lstServicios));

		lvServicios.setEmptyView(findViewById(R.id.empty));
		lvServicios.setAdapter(mServiciosActivityBundle.getServicioAdapter());

		final FragmentManager fm = getSupportFragmentManager();
		lvServicios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// ListView Clicked item value
				Service service = (Service) parent.getItemAtPosition(position);
				if (service != null) {
					ServicioEmpresaDialog dialog = new ServicioEmpresaDialog();
					Gson gson = new Gson();
					Bundle args = new Bundle();
					// The dialog gets the service as JSON in its arguments, that is, a serialized
					// copy rather than the list entry itself.
					args.putString("pe.zenlelia.geotaxi.taxista.SERVICE", gson.toJson(service));
					dialog.setArguments(args);
					dialog.show(fm, "fragment_dialog_opciones");
				}
			}
		});
	}

	/**
	 * A null response or errorId -1 or 1 shows the general error alert. errorId 0 clears the task
	 * reference and draws the list. Any other errorId does nothing.
	 */
	public void obtenerServiciosResult(GeotaxiService.ServiceResponse response) {
		if (response == null) {
			UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_general));
		}
		else {
			switch (response.getErrorId()) {
				case 0:
					mServiciosActivityBundle.setObtenerServiciosTask(null);
					setListadoServicios(response.getLstService());
					break;
				case -1:
				case 1:
					UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_general));
					break;
			}
		}
	}

	public void setIndeterminateProgess(boolean status) {
		setSupportProgressBarIndeterminateVisibility(status);
	}
	
	/*
	 * Carga la información del servicio guardado en la variable global de la aplicación
	 */
	public void refreshListFromUpdate() {
		// The action is never ADD: it is REMOVE for the three closing statuses and UPDATE
		// otherwise. The slot is cleared even when no list is loaded and updateList ignored it, so
		// each pending update is used at most once.
		Service serviceToUpdate = ((GeotaxiTaxista) getApplication()).getServiceToUpdate();
		
		//En caso exista un servicio a actualizar
		if (serviceToUpdate != null) {
			int action = ActionInList.UPDATE;
			//Los servicios con estado 10, 9 o 7 se eliminan de la lista
			if (serviceToUpdate.getStatus() == ServiceStatus.ANULADO ||
				serviceToUpdate.getStatus() == ServiceStatus.RECHAZADO ||
				serviceToUpdate.getStatus() == ServiceStatus.REALIZADO) {
				action = ActionInList.REMOVE;
			}
			
			updateList(serviceToUpdate, action);
			
			//Eliminando el servicio a actualizar
			((GeotaxiTaxista) getApplication()).setServiceToUpdate(null);
		}
	}
	
	/**
	 * Returns false as soon as another service with a different id is ASIGNADO; it is also true
	 * when no list is loaded. Example: A and B both ASIGNADO with A as current gives false; only A
	 * ASIGNADO gives true.
	 */
	public boolean isLastServiceAssigned(Service currentService) {
		boolean status = true;
		if (mServiciosActivityBundle != null && mServiciosActivityBundle.getLstService() != null) {
			for (int i = 0; i < mServiciosActivityBundle.getLstService().size(); i++) {
				Service s = mServiciosActivityBundle.getLstService().get(i);
				if (s.getId() != currentService.getId() && s.getStatus() == ServiceStatus.ASIGNADO) {
					status = false;
					break;
				}
			}
		}
		
		return status;
	}
	
	/**
	 * A plain holder returned by onRetainCustomNonConfigurationInstance, so the same list, adapter
	 * and task pass to the recreated activity.
	 */
	static class ServiciosActivityBundle {
		private ObtenerServiciosTask obtenerServiciosTask = null;
		private List<Service> lstService = null;
		private ServicioEmpresaAdapter servicioAdapter = null;
		
		public ObtenerServiciosTask getObtenerServiciosTask() {
			return obtenerServiciosTask;
		}
		public void setObtenerServiciosTask(ObtenerServiciosTask obtenerServiciosTask) {
			this.obtenerServiciosTask = obtenerServiciosTask;
		}
		public List<Service> getLstService() {
			return lstService;
		}
		public void setLstService(List<Service> lstService) {
			this.lstService = lstService;
		}
		public ServicioEmpresaAdapter getServicioAdapter() {
			return servicioAdapter;
		}
		public void setServicioAdapter(ServicioEmpresaAdapter servicioAdapter) {
			this.servicioAdapter = servicioAdapter;
		}
	}

	/**
	 * An inner class: onPreExecute reaches mEmptyView and mMenuItemRefrescar through the enclosing
	 * instance that created it. onPostExecute uses only the attached activity field, which changes
	 * across rotation.
	 */
	private class ObtenerServiciosTask extends AsyncTask<String, Void, GeotaxiService.ServiceResponse> {
		/*
		 * params[0] = idUnidad
		 * params[1] = idEmpresa
		 * params[2] = tipoResponsable
		 * params[3] = limit
		 * params[4] = offset
		 */
		private ServiciosEmpresaActivity activity;

		public ObtenerServiciosTask(ServiciosEmpresaActivity activity) {
			attach(activity);
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute already runs on the UI thread, so the runnable runs at once. It shows
			// the updating text in the empty view and the progress view on the refresh item.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mEmptyView != null) {
						mEmptyView.setText(activity.getResources().getString(R.string.actualizando_servicio));
						mEmptyView.setVisibility(View.VISIBLE);
					}
					UIUtils.setActionView(ServiciosEmpresaActivity.this, mMenuItemRefrescar);
				}
			});
		}

		@Override
		protected GeotaxiService.ServiceResponse doInBackground(String... params) {
			// A value that is not numeric would throw here on the background thread; loadList
			// always passes numbers formatted with String.valueOf.
			long unitId = Long.parseLong(params[0]);
			int companyId = Integer.parseInt(params[1]);
			int responsibleType = Integer.parseInt(params[2]);
			int limit = Integer.parseInt(params[3]);
			int offset = Integer.parseInt(params[4]);
			
			GeotaxiService geotaxiService = new GeotaxiService();
			return geotaxiService.obtenerServicios(unitId, companyId, responsibleType, limit, offset);
		}

		@Override
		protected void onPostExecute(GeotaxiService.ServiceResponse result) {
			// When detached or finishing, the result is dropped. Otherwise the refresh item's
			// progress is removed whatever the outcome, and the empty view's text becomes no
			// results; that text is seen only when the list is empty.
			if (activity != null && !activity.isFinishing()) {
				activity.obtenerServiciosResult(result);
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (activity.mMenuItemRefrescar != null) {
							activity.mMenuItemRefrescar.setActionView(null);
						}
						if (activity.mEmptyView != null) {
							activity.mEmptyView.setText(activity.getResources().getString(R.string.servicio_list_no_results));
						}
					}
				});
			}
		}

		void attach(ServiciosEmpresaActivity activity) {
			this.activity = activity;
		}

		void detach() {
			activity = null;
		}
	}
}
