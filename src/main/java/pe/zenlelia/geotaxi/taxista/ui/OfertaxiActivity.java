/*
 * Shows a paged list of offers around the device's current location and opens a detail dialog for
 * the one tapped. loadList starts an ObtenerOfertaxiTask with latitude, longitude, page size and
 * offset. The task queries GeotaxiService off the UI thread and hands the response to
 * obtenerOfertasResult, which reports errors or passes the rows to setListadoOfertas. That method
 * builds the adapter on the first page and appends later pages, advancing mCurrentOffset, while
 * mFooterView switches between a "see more" button and a loading row. The running task is kept
 * across configuration changes by detaching it in onRetainCustomNonConfigurationInstance and
 * reattaching it in onCreate.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.adapter.OfertaxiAdapter;
import pe.zenlelia.geotaxi.taxista.model.Ofertaxi;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService.OfertaxiResponse;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class OfertaxiActivity extends BaseFragmentActivity {

	private static final String TAG = "OfertaxiActivity";

	/**
	 * Rows shown per page; it is also the limit sent to the service and the step between offsets.
	 */
	private static final int 	mPageSize = 5;	
	
	private MenuItem 			mMenuItemRefrescar 		= null;
	private ObtenerOfertaxiTask	mObtenerOfertaxiTask	= null;
	private View 				mFooterView				= null;
	/**
	 * Offset of the last page appended. It stays 0 for the first page and grows by mPageSize only
	 * when a later page is appended, so a failed page is asked for again at the same offset.
	 */
	private int 				mCurrentOffset			= 0;
	
	/**
	 * Null until the first page arrives; setListadoOfertas uses null to choose between creating
	 * the list and appending to it.
	 */
	private OfertaxiAdapter		mAdapter				= null;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ofertaxi);		

		// Mostramos en el ActionBar el icono de Geotaxi
	    getSupportActionBar().setIcon(R.drawable.ic_logo);
	    getSupportActionBar().setTitle("");
	    
	    // A task retained by the previous instance comes back here. It is reattached so its result
	    // reaches this instance, and no second load starts. With no retained task, the list is
	    // loaded again from offset 0.
	    if((mObtenerOfertaxiTask = (ObtenerOfertaxiTask) getLastCustomNonConfigurationInstance()) == null){
	    	
	    	// Cargamos por primera vez el listado
	    	loadList(0);
	    } else {
	    	
	    	// Usar esta tarea
    		mObtenerOfertaxiTask.attach(this);    		
	    }
		
	}
	   
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	    mMenuItemRefrescar = menu.add(getResources().getString(R.string.actualizar));
	    mMenuItemRefrescar.setIcon(R.drawable.ic_refresh);
	    mMenuItemRefrescar.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    mMenuItemRefrescar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				// Limpiamos la lista
				if(mAdapter != null){
					
					mAdapter.clear();
					mAdapter.notifyDataSetChanged();
				}
				// Restarts from the first page. The old rows are cleared first so the new page
				// does not land below them; the page then makes a new adapter and the offset
				// starts again from 0. A page still loading is cancelled, so it adds nothing.
				if(mObtenerOfertaxiTask != null) mObtenerOfertaxiTask.cancel(false);
				mAdapter = null;
				mCurrentOffset = 0;
				loadList(0);
				return false;
			}
		});
	    
	    // Shows progress on the refresh item only while a load runs; its onPostExecute clears it.
	    if(mObtenerOfertaxiTask != null) UIUtils.setActionView(this, mMenuItemRefrescar);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {

		super.onResume();
		
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
	}
	
    @Override
    public void onDestroy() {
    	
    	super.onDestroy();
    	mAdapter = null;
    	mMenuItemRefrescar	  = null;
    	mObtenerOfertaxiTask  = null;
    }

    @Override 
    public Object onRetainCustomNonConfigurationInstance(){

    	// Detaching keeps the old instance from being reached by the task. While detached,
    	// onPostExecute delivers nothing; the new instance attaches in onCreate.
    	if(mObtenerOfertaxiTask != null) mObtenerOfertaxiTask.detach();
    	return mObtenerOfertaxiTask;
    }
    
	/**
	 * Needs a known location from the application object. Without one the user is alerted and no
	 * request is made.
	 */
	public void loadList(int offset){

		GeotaxiTaxista app = (GeotaxiTaxista) getApplication();
    	
    	if(app.getLocation() != null) {

    		mObtenerOfertaxiTask = new ObtenerOfertaxiTask(this);
    		// All four arguments travel as strings and are parsed back in doInBackground in this
    		// same order.
    		mObtenerOfertaxiTask.execute(String.valueOf(app.getLocation().getLatitude()),
    				  String.valueOf(app.getLocation().getLongitude()), 
    				  String.valueOf(mPageSize),
    				  String.valueOf(offset));
    	} else {
    		
        	UIUtils.showAlert(this, "Sin ubicación", 
        			"Todavía no podemos determinar tu ubicación. Por favor, inténtalo más tarde");
    	}
	}
	
    /**
     * Takes one page of rows. Example with mPageSize 5: six rows arrive, the sixth is dropped,
     * five are shown and a "see more" footer is added. Five or fewer rows add no footer, which
     * marks the last page.
     */
    public void setListadoOfertas(List<Ofertaxi> lstOferta){

    	// A null list is treated as empty, so on the first page the empty view shows.
    	if(lstOferta == null) lstOferta = new ArrayList<Ofertaxi>();

    	ListView lvOfertaxi = (ListView) findViewById(R.id.lvOfertaxi);
    	
    	// Removes whichever footer is present, the button or the loading row, before deciding
    	// whether a new one is needed.
    	if(mFooterView != null) {
    		
    		lvOfertaxi.removeFooterView(mFooterView);
    		mFooterView = null;
    	}

    	lvOfertaxi.setEmptyView(findViewById(R.id.empty));
    	    	
    	if(lstOferta.size() > mPageSize){

    		// Eliminar el último registro
    	    lstOferta.remove(lstOferta.size() - 1);

        	// Crear el footer
			Button btnVerMas = (Button) View.inflate(this, R.drawable.btn_seguir_buscando, null);
			btnVerMas.setText(R.string.seguir_buscando);
			btnVerMas.setOnClickListener(new VerMasListener()); 

			// Ingresar el footer al final de la lista
	    	mFooterView = btnVerMas;
	    	lvOfertaxi.addFooterView(mFooterView);   
		}
    	
    	
		// On a later page, rows are appended to the existing adapter instead of replacing the
		// list.
		if(mAdapter != null){    		
			
			// Actualizar offset
    		mCurrentOffset += mPageSize;
    		
    		// Saves the first visible row so the list can be scrolled back near it after the
    		// append; it is restored one row further down.
    		int currentPosition = lvOfertaxi.getFirstVisiblePosition();
    		
    		for(Ofertaxi oferta: lstOferta){
    			mAdapter.add(oferta);
    		}
    		mAdapter.notifyDataSetChanged();

    		lvOfertaxi.setSelectionFromTop(currentPosition + 1, 0);
		} else {
			
	    	// On the first page, or the first after a refresh, a new adapter is built on this list
	    	// and mCurrentOffset is left at 0.
	    	mAdapter = new OfertaxiAdapter(this, R.layout.row_ofertaxi, lstOferta);
	    	lvOfertaxi.setAdapter(mAdapter);
		}
    	
        final FragmentManager fm = getSupportFragmentManager();

    	// The listener is set again on every page. A row with no item, such as a footer added
    	// without data, yields null and opens nothing.
    	lvOfertaxi.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					
					Ofertaxi ofertaxi = (Ofertaxi) parent.getItemAtPosition(position);
					
				    if(ofertaxi != null){
				    	
				        OfertaxiDialog dialog = new OfertaxiDialog();
				        
				    	Gson gson = new Gson();
				        Bundle args = new Bundle();
				        // The offer is passed as JSON under the key that OfertaxiDialog reads
				        // back.
				        args.putString("pe.zenlelia.geotaxi.taxista.OFERTAXI", gson.toJson(ofertaxi));
				        dialog.setArguments(args);

				        dialog.show(fm, "fragment_dialog_ofertaxi");
				        
				    }
				}
		});		
    }

    /**
     * Handles the "see more" footer: it becomes a loading row and the next page is requested.
     */
    class VerMasListener implements View.OnClickListener{

    	public void onClick(View viewClicked){

    		ListView listView = (ListView) findViewById(R.id.lvOfertaxi);

        	// El footer existe
    		if(mFooterView != null) listView.removeFooterView(mFooterView);

    		// Crear footer loading
    		mFooterView = 
    				LayoutInflater.from(OfertaxiActivity.this).inflate(R.layout.row_loading, null);
        	listView.addFooterView(mFooterView);
        	
    		// Calcular el offset de la siguiente página
    		int offset = mCurrentOffset + mPageSize;
    		loadList(offset);
    	}
    }
    	    	                
    /**
     * Receives the task's result on the UI thread. Clearing the task reference means a later
     * onCreateOptionsMenu shows no progress.
     */
    public void obtenerOfertasResult(OfertaxiResponse response){

    	// Finalizar la tarea
    	mObtenerOfertaxiTask = null;
    	
    	// The loading row of a next page goes back to "see more", so a failed page can be asked
    	// again. A page that arrives replaces it as setListadoOfertas decides.
    	if(mFooterView != null){
    		
    		ListView lvOfertaxi = (ListView) findViewById(R.id.lvOfertaxi);
    		lvOfertaxi.removeFooterView(mFooterView);
			Button btnVerMas = (Button) View.inflate(this, R.drawable.btn_seguir_buscando, null);
			btnVerMas.setText(R.string.seguir_buscando);
			btnVerMas.setOnClickListener(new VerMasListener());
	    	mFooterView = btnVerMas;
	    	lvOfertaxi.addFooterView(mFooterView);
    	}
    	
    	// A null response means no usable answer from the service and gets the general error
    	// alert.
    	if(response == null){    		

    		UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), 
    				getResources().getString(R.string.mensaje_error_general));
    	} else {

        	// Error ids -1 and 1 show the same alert, and 0 carries the rows. Any other id changes
        	// nothing beyond the footer above.
        	switch (response.getErrorId()){
    		case -1:
    		case 1:

    			UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), 
    					getResources().getString(R.string.mensaje_error_general));
    			break;

    		case 0:
    			
    			setListadoOfertas(response.getLstOfertaxi());
    			break;
    		}
    	}
    }
    
	@SuppressWarnings("unused")
	private class ObtenerOfertaxiTask extends AsyncTask<String, Void, OfertaxiResponse>{

		private OfertaxiActivity activity;
		
		public ObtenerOfertaxiTask(OfertaxiActivity activity) {

			attach(activity);
		}
		
		@Override
		protected void onPreExecute() {
			
	    	// Marks the refresh item as busy on the activity that created the task.
	    	runOnUiThread(new Runnable(){
	    		
				@Override
				public void run() {

					UIUtils.setActionView(OfertaxiActivity.this, mMenuItemRefrescar);
				}
	    	});    	
		}

		@Override
		protected OfertaxiResponse doInBackground(String... params) {
			
			double latitude = Double.parseDouble(params[0]);
			double longitude = Double.parseDouble(params[1]);
			int limit = Integer.parseInt(params[2]);
			int offset = Integer.parseInt(params[3]);
			
			GeotaxiService geotaxiService = new GeotaxiService();
			return geotaxiService.obtenerOfertas(latitude, longitude, limit, offset);
		}
		
		@Override
		protected void onPostExecute(OfertaxiResponse result) {

            // Nothing is delivered while detached or when the attached activity is finishing.
            if (activity != null && !activity.isFinishing()){  
            	
            	// the attached activity may be a newer instance after a configuration change
            	final OfertaxiActivity target = activity;
    			target.obtenerOfertasResult(result);
    			target.runOnUiThread(new Runnable(){  
    				
    				public void run() {
    					
    					// The menu may not exist yet when the first page arrives, so the item can
    					// still be null.
    					if(target.mMenuItemRefrescar != null)
    		    			target.mMenuItemRefrescar.setActionView(null);
    		    	}
    			});            
            }
		}
		
        void attach(OfertaxiActivity activity){
        	this.activity = activity;
        }
        
        void detach(){
        	this.activity = null;
        }
	}
}
