/*
 * Shows a list of emergency contacts. Four fixed entries are built locally, and entries fetched
 * from GeotaxiService for the taxi's current location are added after them. loadList starts an
 * AsyncTask, and its result reaches ObtenerEmergenciaListResult, which appends entries through
 * setListadoPanico only when errorId is 0. Before a configuration change the running task is
 * detached and retained, and onCreate then attaches it to the new instance. Tapping a fixed entry
 * opens PanicoDialog, and tapping any other entry opens UbicarseDialog.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.adapter.PanicoListAdapter;
import pe.zenlelia.geotaxi.taxista.model.PanicoList;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

/**
 * mObtenerEmergenciaListTask is non-null from the moment loadList starts a task until
 * ObtenerEmergenciaListResult or onDestroy clears it. onCreateOptionsMenu relies on this to decide
 * whether to show progress.
 */
public class PanicoListActivity extends BaseFragmentActivity {
	//Constantes
	private static final String TAG = "PanicoActivity";
	
	//Objetos que controlan el menu principal
	private MenuItem mMenuItemRefrescar = null;
	
	//Objetos asincronos
	private ObtenerEmergenciaListTask mObtenerEmergenciaListTask = null;
	
	//Objetos para el listado
	private PanicoListAdapter mAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_panico);

		getSupportActionBar().setIcon(R.drawable.ic_logo);
		// An empty title leaves only the logo icon in the action bar.
		getSupportActionBar().setTitle("");

		//Obtengo la tarea asincrona en curso.
		mObtenerEmergenciaListTask = (ObtenerEmergenciaListTask)getLastCustomNonConfigurationInstance();
		
		//Si no hay tarea en curso, inicio el proceso
		//De lo contrario, vuelvo a enlazar la tarea a esta actividad
		if(mObtenerEmergenciaListTask == null){
			//Cargo los botones de emergencia fijos para el sistema
			cargarDataInicial();

			//Cargamos datos de ser necesarios
			loadList(0);
		}else{
			// A task retained across a configuration change is rebound here, after the fixed
			// entries it appends to. While its activity field is null, onPostExecute drops the result.
			cargarDataInicial();
			// From here on, a result from the retained task is delivered to this new instance
			// instead of the destroyed one.
			mObtenerEmergenciaListTask.attach(this);
		}		
	}
	
	/**
	 * Detaching first means a result that arrives between destruction and the next onCreate is
	 * dropped, not applied to the old instance. Returning null when no load runs sends the next
	 * onCreate down the fresh-load path.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if(mObtenerEmergenciaListTask!=null){
			mObtenerEmergenciaListTask.detach();
		}
		
		return mObtenerEmergenciaListTask;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenuItemRefrescar = menu.add(getResources().getString(R.string.actualizar));
		mMenuItemRefrescar.setIcon(R.drawable.ic_refresh);
		mMenuItemRefrescar.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mMenuItemRefrescar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Refresh rebuilds the fixed list before loading. setListadoPanico only appends,
				// so this prevents server entries from a previous load being duplicated.
				cargarDataInicial();
				loadList(0);
				// Returning false leaves the click unconsumed, so the normal options-item handling
				// still runs afterwards.
				return false;
			}
		});
		
		// Shows progress on the refresh item only while a load runs; its onPostExecute clears it.
		if (mObtenerEmergenciaListTask != null) {
			UIUtils.setActionView(this, mMenuItemRefrescar);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mMenuItemRefrescar = null;
		// This does not cancel a running task. Only the task's own activity reference decides
		// where its result goes.
		mObtenerEmergenciaListTask = null;
	}
	
	/**
	 * Each call builds a new adapter holding only the four fixed entries and replaces the previous
	 * one, which discards any server entries appended earlier. It also reinstalls the click
	 * listener. It must run before setListadoPanico, because that method adds to the adapter
	 * created here.
	 */
	public void cargarDataInicial(){
		ListView lvPanico = (ListView) findViewById(R.id.lvListaPanico);
		lvPanico.setEmptyView(findViewById(R.id.empty));

		//Lista de Servicios de Panico
    	List<PanicoList> lstPanico = new ArrayList<PanicoList>();
    	//Datos fijos del sistema
    	PanicoList pBomberos = new PanicoList();
    	pBomberos.setId(Constantes.Panico.BOMBEROS);
    	pBomberos.setName("Bomberos");
    	pBomberos.setPhone("116");
    	pBomberos.setDistance(0.0);
    	pBomberos.setLatitude(null);
    	pBomberos.setLongitude(null);
    	// Fixed entries carry no coordinates and a distance of 0, so no distance is shown for
    	// them.
    	pBomberos.setDisplayDistance(false);
    	pBomberos.setDescription("<p>Bomberos</p>" +
    			"<p>Central de emergencia del cuerpo general de bomberos</p>");    	
    	// The fixed flag is what onItemClick uses to choose PanicoDialog over UbicarseDialog.
    	pBomberos.setFixed(true);
    	pBomberos.setAlertAvailable(false);
    	pBomberos.setIconId(R.drawable.ic_bomberos);
    	lstPanico.add(pBomberos);
    	
    	PanicoList pAmbulancia = new PanicoList();
    	pAmbulancia.setId(Constantes.Panico.AMBULANCIA);
    	pAmbulancia.setName("Ambulancia");
    	pAmbulancia.setPhone("012174290");
    	pAmbulancia.setDistance(0.0);
    	pAmbulancia.setLatitude(null);
    	pAmbulancia.setLongitude(null);
    	pAmbulancia.setDisplayDistance(false);
    	pAmbulancia.setDescription("<p>Ambulancia</p>" +
    			"<p>Ambulancia para atención de accidentes de tránsito, disponible sólo en Lima metropolitana</p>");    	
    	pAmbulancia.setFixed(true);
    	pAmbulancia.setAlertAvailable(false);
    	pAmbulancia.setIconId(R.drawable.ic_ambulancia);
    	lstPanico.add(pAmbulancia);
    	
    	PanicoList pMecanico = new PanicoList();
    	pMecanico.setId(Constantes.Panico.AUXILIO_MECANICO);
    	pMecanico.setName("Auxilio Mecánico");
    	pMecanico.setPhone("012174290");
    	pMecanico.setDistance(0.0);
    	pMecanico.setLatitude(null);
    	pMecanico.setLongitude(null);
    	pMecanico.setDisplayDistance(false);
    	pMecanico.setDescription("<p>Auxilio Mecánico</p>" +
    			"<p>Servicio de grúa gratuito. De uso exclusivo para vías de evitamiento y vías expresas de Lima</p>");    	
    	pMecanico.setFixed(true);
    	pMecanico.setAlertAvailable(false);
    	pMecanico.setIconId(R.drawable.ic_auxilio_mecanico);
    	lstPanico.add(pMecanico);
    	
    	PanicoList pGeotaxi = new PanicoList();
    	pGeotaxi.setId(Constantes.Panico.ASISTENCIA_GEOTAXI);
    	pGeotaxi.setName("Asistencia Geotaxi");
    	pGeotaxi.setPhone("");
    	pGeotaxi.setDistance(0.0);
    	pGeotaxi.setLatitude(null);
    	pGeotaxi.setLongitude(null);
    	pGeotaxi.setDisplayDistance(false);
    	pGeotaxi.setDescription("<p>Asistencia Geotaxi</p>" +
    			"<p>Próximamente</p>");    	
    	pGeotaxi.setFixed(true);
    	// Among the four fixed entries, only this one has alerts enabled.
    	pGeotaxi.setAlertAvailable(true);
    	pGeotaxi.setIconId(R.drawable.ic_asistencia_geotaxi);
    	lstPanico.add(pGeotaxi);
    	
    	//Seteo la lista de eventos
        mAdapter = new PanicoListAdapter(this, R.layout.row_panicolist, lstPanico);
        lvPanico.setAdapter(mAdapter);
        
        final FragmentManager fm = getSupportFragmentManager();
        
        lvPanico.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				PanicoList panico = (PanicoList) parent.getItemAtPosition(position);
								
				if(panico != null){
					if(panico.isFixed()==true){
						PanicoDialog dialog = new PanicoDialog();
						Gson gson = new Gson();
						Bundle args  = new Bundle();
						// The entry and the user are passed as Gson JSON strings, because the
						// Bundle carries them as plain strings.
						args.putString("pe.zenlelia.geotaxi.taxista.PANICO", gson.toJson(panico));
						args.putString("pe.zenlelia.geotaxi.taxista.USER", gson.toJson(mUser));
						dialog.setArguments(args );
						dialog.show(fm, "fragment_dialog_panico");
					}else{
						UbicarseDialog dialog = new UbicarseDialog();
						Bundle args  = new Bundle();
						args.putString("pe.zenlelia.geotaxi.taxista.UBICARSE_DIRECCION", panico.getName());
						// String.valueOf turns a null coordinate into the text "null".
						args.putString("pe.zenlelia.geotaxi.taxista.UBICARSE_LATITUD", String.valueOf(panico.getLatitude()));
						args.putString("pe.zenlelia.geotaxi.taxista.UBICARSE_LONGITUD", String.valueOf(panico.getLongitude()));
						args.putString("pe.zenlelia.geotaxi.taxista.UBICARSE_TELEFONO", panico.getPhone());
						dialog.setArguments(args);
						dialog.show(fm, "fragment_dialog_ubicarse");
					}
				}
			}
        });
    }

	/**
	 * The location is read from the application object. The request asks for up to 20 entries
	 * starting at offset; for example, offset 0 with a limit of 20 asks for the first twenty. If
	 * no location is available, only an alert is shown, no task starts, and the refresh item shows
	 * no progress.
	 */
	public void loadList(int offset) {
		// Obtenemos la ubicación del taxi
		GeotaxiTaxista app = (GeotaxiTaxista) getApplication();
				
		if (app.getLocation() != null) {
			mObtenerEmergenciaListTask = new ObtenerEmergenciaListTask(this);
			// Every argument goes in as a string, in the order latitude, longitude, limit, offset,
			// and doInBackground parses them back in that same order.
			mObtenerEmergenciaListTask.execute(String.valueOf(app.getLocation().getLatitude()),
					String.valueOf(app.getLocation().getLongitude()),
					String.valueOf(20), String.valueOf(offset));
		} else {
			UIUtils.showAlert(this, "Sin ubicación",
					"Todavía no podemos determinar tu ubicación. Por favor, inténtalo más tarde");
		}
	}
	
	/**
	 * Server entries are appended after the fixed ones already in mAdapter. A null list is treated
	 * as empty, so notifyDataSetChanged still runs.
	 */
	public void setListadoPanico(List<PanicoList> lstPanico) {
		if (lstPanico == null) {
			lstPanico = new ArrayList<PanicoList>();
		}

		for (PanicoList panico : lstPanico) {
			mAdapter.add(panico);
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The task field is cleared first, so a menu rebuilt after this point no longer shows
	 * progress. A null response, error -1 and error 1 all show the same general alert. Any other
	 * code is ignored silently.
	 */
	public void ObtenerEmergenciaListResult(GeotaxiService.PanicoListResponse panicoListResponse){
		mObtenerEmergenciaListTask = null;
		
		if(panicoListResponse==null){
			UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), 
					getResources().getString(R.string.mensaje_error_general));
		}else{			
			switch(panicoListResponse.getErrorId()){
				//Error general
				case -1:
					UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), 
							getResources().getString(R.string.mensaje_error_general));
					break;
					
				//No Error
				case 0:
					setListadoPanico(panicoListResponse.getLstPanicoList());
					break;
					
				//Error de usuario
				case 1:
					UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), 
							getResources().getString(R.string.mensaje_error_general));
					break;

				default:
					break;
			}
		}
	
	}
	
	/**
	 * onPreExecute works on the enclosing instance that created the task. onPostExecute works on
	 * the attached activity field, which may point to a newer instance after a rotation.
	 */
	private class ObtenerEmergenciaListTask extends AsyncTask<String, Void, GeotaxiService.PanicoListResponse> {
		private PanicoListActivity activity;

		public ObtenerEmergenciaListTask(PanicoListActivity activity) {
			attach(activity);
		}
		
		@Override
		protected void onPreExecute() {
			// onPreExecute already runs on the main thread, so runOnUiThread executes this
			// Runnable immediately.
			PanicoListActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UIUtils.setActionView(PanicoListActivity.this, mMenuItemRefrescar);
				}
			});	
        }
		
		@Override
		protected GeotaxiService.PanicoListResponse doInBackground(String... params) {
			// The indexes must match the order of the execute call in loadList: 0 latitude, 1
			// longitude, 2 limit, 3 offset.
			double latitude = Double.parseDouble(params[0]);
			double longitude = Double.parseDouble(params[1]);
			int limit = Integer.parseInt(params[2]);
			int offset = Integer.parseInt(params[3]);

			GeotaxiService geotaxiService = new GeotaxiService();
			return geotaxiService.ObtenerEmergenciaList(latitude, longitude, limit, offset);
		}

		@Override
		protected void onPostExecute(GeotaxiService.PanicoListResponse result) {
			// The result is dropped while the task is detached or its activity is finishing. In
			// that case the refresh item on that instance is not reset either.
			if(activity == null || activity.isFinishing() == true){
                return;
			}
			
			// the attached activity may be a newer instance after a configuration change
			final PanicoListActivity target = activity;
			// The result is handled first, and the refresh item's progress view is removed
			// afterwards.
			target.ObtenerEmergenciaListResult(result);
			target.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(target.mMenuItemRefrescar!=null){
						target.mMenuItemRefrescar.setActionView(null);
					}
				}
			});
		}
		
		/**
		 * Used both by the constructor and by onCreate when it picks up a retained task.
		 */
		void attach(PanicoListActivity activity) {
            this.activity = activity;
        }

        void detach() {
            activity = null;
        }
	}
}
