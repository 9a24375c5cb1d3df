/*
 * Shows the list of services for the user's first unit, fetched from GeotaxiService (first 25,
 * offset 0) by a background ObtenerServiciosTask and kept in a ServiciosActivityBundle. The bundle
 * holds the task, the list and its adapter, and is handed over through the
 * non-configuration-instance mechanism. A rotation therefore reattaches the running task or
 * rebinds the stored list instead of loading again. Full reloads come from the refresh menu item,
 * a notification id in the launching intent or a broadcast. On resume, a single service changed
 * elsewhere is merged in from the application's serviceToUpdate slot. Tapping a row opens
 * ServicioDialog with that service as JSON.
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

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.adapter.ServicioAdapter;
import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService.ServiceResponse;
import pe.zenlelia.geotaxi.taxista.util.Constantes.ActionInList;
import pe.zenlelia.geotaxi.taxista.util.Constantes.ServiceStatus;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class ServiciosActivity extends BaseFragmentActivity {
	private static final String TAG="ServiciosActivity";	
	private ServiciosActivityBundle mServiciosActivityBundle=null;
	private boolean mIsFromDebtTab=false;
	private MenuItem mMenuItemRefrescar=null;
	private TextView mEmptyView=null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState){	
		super.onCreate(savedInstanceState);
        if (mUser==null){
            UIUtils.redirectoToLogin(this);
        }
        
        ((GeotaxiTaxista)getApplication()).setServiceToUpdate(null);        
        
        setContentView(R.layout.activity_servicios);   
        getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");	
        
        mEmptyView=(TextView)findViewById(R.id.empty);        
        // Non-null only when this instance is recreated after a configuration change and
        // onRetainCustomNonConfigurationInstance returned a bundle.
        mServiciosActivityBundle=(ServiciosActivityBundle)getLastCustomNonConfigurationInstance();
        
        if(mServiciosActivityBundle==null){
        	loadList();
        }else{
			// A retained task is reattached so its onPostExecute reports to this new instance; if
			// it has already finished, nothing more will come from it, so only the progress
			// indicator is cleared.
			if(mServiciosActivityBundle.getObtenerServiciosTask()!=null){
				mServiciosActivityBundle.getObtenerServiciosTask().attach(this);
				if(mServiciosActivityBundle.getObtenerServiciosTask().getStatus()==AsyncTask.Status.FINISHED){
					setIndeterminateProgess(false);	
				}
			}else if(mServiciosActivityBundle.getLstService()!=null){
				setIndeterminateProgess(false);	
				setListadoServicios(mServiciosActivityBundle.getLstService());
			}
        }      
        
        // Registered in onCreate and unregistered in onDestroy, so broadcasts trigger reloads for
        // the whole lifetime of the activity, not only while it is visible.
        registerReceiver(mNotificacionServicioReceiver,new IntentFilter("pe.zenlelia.geotaxi.taxista.INTENT_ALERTA_SERVICIO"));
	}  
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {        
        mMenuItemRefrescar=menu.add(getResources().getString(R.string.actualizar));
        mMenuItemRefrescar.setIcon(R.drawable.ic_refresh);
        mMenuItemRefrescar.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
        mMenuItemRefrescar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
				loadList();
				return false;
			}
		});      
        // Shows progress on the refresh item while a load runs; onPostExecute clears it with
        // setActionView(null).
        if(mServiciosActivityBundle!=null && mServiciosActivityBundle.getObtenerServiciosTask()!=null
        		&& mServiciosActivityBundle.getObtenerServiciosTask().getStatus()!=AsyncTask.Status.FINISHED){
        	UIUtils.setActionView(this, mMenuItemRefrescar);
        }
      
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent=getIntent();
        // A launch from a notification carries this id: the list is reloaded and the extra
        // removed, so later resumes with the same intent fall back to merging a single update.
        final String stringExtra=intent.getStringExtra("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID");
        if(stringExtra!=null){        	
        	loadList();
        	intent.removeExtra("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID");
        }else{
        	refreshListFromUpdate();	 
        }
        
        UIUtils.removeAllServiceNotification(this);        
        
        ((GeotaxiTaxista)getApplication()).setCurrentActivity(this);	
	}
	
	@Override
	protected void onStop() {		
		super.onStop();		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		if(mNotificacionServicioReceiver!=null){
			unregisterReceiver(mNotificacionServicioReceiver);
		}
		
		((GeotaxiTaxista)getApplication()).setCurrentActivity(null);		
	}
	
	@Override
	public void onBackPressed(){
		// Back returns to PrincipalActivity with FLAG_ACTIVITY_CLEAR_TOP, closing the activities
		// above it if it is already in the task, instead of simply finishing this one.
		Intent intent=new Intent(this,PrincipalActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaches the task before the old instance goes away, so onPostExecute does not call into
		// it; the new instance's onCreate reattaches the task.
		if(mServiciosActivityBundle!=null && mServiciosActivityBundle.getObtenerServiciosTask()!=null){
			mServiciosActivityBundle.getObtenerServiciosTask().detach();
		}
	    return mServiciosActivityBundle;
	}
	
	public void loadList(){
		// Does nothing without a user. The request uses only the first unit, which must exist. The
		// params are unit id, company id, responsible type, limit 25 and offset 0, and
		// doInBackground parses them back in that same order.
		if (mUser != null) {
			if(mServiciosActivityBundle==null){
				mServiciosActivityBundle=new ServiciosActivityBundle();
			}

			// Clearing the current adapter empties the visible rows while the new request runs.
			if (mServiciosActivityBundle.getServicioAdapter() != null) {
				mServiciosActivityBundle.getServicioAdapter().clear();
				mServiciosActivityBundle.getServicioAdapter()
						.notifyDataSetChanged();
			}

			mServiciosActivityBundle
					.setObtenerServiciosTask(new ObtenerServiciosTask(this));
			mServiciosActivityBundle.getObtenerServiciosTask()
					.execute(
							String.valueOf(mUser.getLstUnits().get(0).getId()),
							String.valueOf(mUser.getLstUnits().get(0)
									.getCompanyId()),
							String.valueOf(mUser.getLstUnits().get(0)
									.getResponsibleType()),
							String.valueOf(25), String
									.valueOf(0));
		}
	}
	
	
	/**
	 * Drops any pending single update, because the full reload that follows replaces it.
	 */
	public void refreshFromNotification(){
		((GeotaxiTaxista)getApplication()).setServiceToUpdate(null);
		loadList();
	}
	
	// action: 0 adds the service, 1 removes it, 2 replaces it
    public void updateList(Service serviceToUpdate,int action){        
    	// Works only on a list that is already loaded; a change arriving before the first
    	// successful load is ignored.
    	if(mServiciosActivityBundle!=null && mServiciosActivityBundle.getLstService()!=null){
    		if(action!=ActionInList.ADD){
    			for(int i=0;i<mServiciosActivityBundle.getLstService().size();i++){
    				// Only the first entry with a matching id is changed. The break after
    				// notifying ends the loop, so a removal does not shift indexes under it.
    				if(mServiciosActivityBundle.getLstService().get(i).getId()==serviceToUpdate.getId()){
    					switch (action) {    				
    					case ActionInList.REMOVE:
    						mServiciosActivityBundle.getLstService().remove(i);		
    						break;
    					case ActionInList.UPDATE:
    						mServiciosActivityBundle.getLstService().set(i, serviceToUpdate);
    						break;
    					}
    					
    					if(mServiciosActivityBundle.getServicioAdapter()!=null){
    						mServiciosActivityBundle.getServicioAdapter().notifyDataSetChanged();
    					} 
    					break; 
    				}    				
    			}
    		}else{
    			// A new service is inserted at the top of the list.
    			mServiciosActivityBundle.getLstService().add(0,serviceToUpdate);
    			if(mServiciosActivityBundle.getServicioAdapter()!=null){
					mServiciosActivityBundle.getServicioAdapter().notifyDataSetChanged();
				}
    		}    		
    	}
    }
	
	public void setListadoServicios(List<Service> lstServicios){		
		if(lstServicios==null){
			lstServicios=new ArrayList<Service>();
		}	
		// The list is stored in the bundle so that updateList can edit it and a rotation can
		// rebind it without reloading.
		mServiciosActivityBundle.setLstService(lstServicios);
		
		final ListView lvServicios=(ListView)findViewById(R.id.lvServicios);
		mServiciosActivityBundle.setServicioAdapter(new ServicioAdapter(ServiciosActivity.this, R.layout.row_servicio, lstServicios));
		// The empty view shows the text the task sets on it: the updating message during a load
		// and the no-results message afterwards.
		lvServicios.setEmptyView(findViewById(R.id.empty));
		lvServicios.setAdapter(mServiciosActivityBundle.getServicioAdapter());
		final FragmentManager fm = getSupportFragmentManager();
		lvServicios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		Service elemento=(Service)parent.getItemAtPosition(position);
        		if(elemento!=null){	        			
        			ServicioDialog dialog=new ServicioDialog();
        			Gson gson=new Gson();
        			Bundle bundle=new Bundle();
        			bundle.putString("pe.zenlelia.geotaxi.taxista.SERVICE", gson.toJson(elemento));
        			// The debt-tab flag is passed along to the dialog; nothing in this class
        			// changes it from false.
        			bundle.putBoolean("pe.zenlelia.geotaxi.taxista.SERVICE_TAB_DEBT", mIsFromDebtTab);
        			dialog.setArguments(bundle);
            		dialog.show(fm, "fragment_dialog_opciones");	
        		}			
        	}
        });
	}
	
	public void obtenerServiciosResult(ServiceResponse response){
		if(response==null){
			UIUtils.showAlert(ServiciosActivity.this, 
					getResources().getString(R.string.titulo_error_general), 
					getResources().getString(R.string.mensaje_error_general));						
		}else{
			// Ids -1 and 1 show the general error alert and leave the finished task in the bundle.
			// Id 0 clears the task reference, so a later rotation rebinds the stored list in
			// onCreate, and then binds the new list.
			switch (response.getErrorId()) {
			case -1:
				UIUtils.showAlert(ServiciosActivity.this, 
						getResources().getString(R.string.titulo_error_general), 
						getResources().getString(R.string.mensaje_error_general));
				break;
			case 1:
				UIUtils.showAlert(ServiciosActivity.this, 
					getResources().getString(R.string.titulo_error_general), 
					getResources().getString(R.string.mensaje_error_general));
				break;
			case 0:
				mServiciosActivityBundle.setObtenerServiciosTask(null);
				setListadoServicios(response.getLstService());
				break;
			default:
				break;
				}
		}			
	}
	
	public void setIndeterminateProgess(boolean status){
		setSupportProgressBarIndeterminateVisibility(status);					
	}
	
	public void refreshListFromUpdate(){
		Service serviceToUpdate=((GeotaxiTaxista)getApplication()).getServiceToUpdate();
		if (serviceToUpdate!=null) {
			  // A service whose new status is ANULADO, RECHAZADO or REALIZADO leaves the list. Any
			  // other status replaces the entry with the same id, so a service that becomes
			  // REALIZADO is removed, while any other change overwrites its row.
			  int action = ActionInList.UPDATE;

			  // services in these states leave the list
			  if (serviceToUpdate.getStatus() == ServiceStatus.ANULADO
					  || serviceToUpdate.getStatus() == ServiceStatus.RECHAZADO
					  || serviceToUpdate.getStatus() == ServiceStatus.REALIZADO) {
				  action = ActionInList.REMOVE;
			  }

			  updateList(serviceToUpdate, action);
			  ((GeotaxiTaxista) getApplication()).setServiceToUpdate(null);
		}
	}
		
	private BroadcastReceiver mNotificacionServicioReceiver=new BroadcastReceiver(){
		@Override
	    public void onReceive(Context context, Intent intent) {
			// getInt returns 0 when the key is absent, so only a non-zero id triggers a reload.
			int notificationId=intent.getExtras().getInt("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID");
			if(notificationId!=0){
				loadList();
				intent.getExtras().remove("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID");
			}		
	    }
	};
	
	private class ObtenerServiciosTask extends AsyncTask<String, Void, ServiceResponse> {
		
		/**
		 * The activity this task reports to; it is null while detached across a configuration
		 * change.
		 */
		private ServiciosActivity activity;
		
		public ObtenerServiciosTask(ServiciosActivity activity) {
			attach(activity);
		}
		
		@Override 
        protected void onPreExecute() { 
            // Puts the updating message in the empty view and the progress action view on the
            // refresh item before the request starts.
            runOnUiThread(new Runnable() {
    			public void run() { 
    				if (mEmptyView!=null){
    					mEmptyView.setText(activity.getResources().getString(R.string.actualizando_servicio));
    					mEmptyView.setVisibility(View.VISIBLE);
    				}
    				UIUtils.setActionView(ServiciosActivity.this, mMenuItemRefrescar);
    			}
    		});
        }

        @Override
        protected ServiceResponse doInBackground(String... params) {
        	long unitId=Long.parseLong(params[0]);
        	int companyId=Integer.parseInt(params[1]);
        	int responsibleType=Integer.parseInt(params[2]);        	
        	int limit=Integer.parseInt(params[3]);
        	int offset=Integer.parseInt(params[4]);
        	GeotaxiService geotaxiService=new GeotaxiService();       	
        	
        	return geotaxiService.obtenerServicios(unitId, companyId, responsibleType, limit, offset);      	              	
        }

        @Override
        protected void onPostExecute(ServiceResponse result) {         	
        	// Results reach only an attached activity that is not finishing; otherwise nothing is
        	// applied, including the reset of the loading indicators below.
        	if (activity != null && !activity.isFinishing()) {
        		activity.obtenerServiciosResult(result);
        		runOnUiThread(new Runnable() {
        			public void run() { 
        				// The refresh item stays null until the options menu has been created.
        				if(activity.mMenuItemRefrescar!=null){
        					activity.mMenuItemRefrescar.setActionView(null);
        				}
        				if (activity.mEmptyView!=null){
        					activity.mEmptyView.setText(activity.getResources().getString(R.string.servicio_list_no_results));
        				}				
        			}
        		});
        	}        	
        }
        
        void attach(ServiciosActivity activity) {
            this.activity = activity;
        }

        void detach() {
            activity = null;
        }
    }
	
	/**
	 * The object retained across configuration changes; obtenerServiciosTask is non-null from the
	 * start of a load until a successful result clears it.
	 */
	static class ServiciosActivityBundle {
		private ObtenerServiciosTask obtenerServiciosTask=null;
		private List<Service> lstService=null;
		private ServicioAdapter servicioAdapter=null;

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

		public ServicioAdapter getServicioAdapter() {
			return servicioAdapter;
		}
		public void setServicioAdapter(ServicioAdapter servicioAdapter) {
			this.servicioAdapter = servicioAdapter;
		}				
	}
}
