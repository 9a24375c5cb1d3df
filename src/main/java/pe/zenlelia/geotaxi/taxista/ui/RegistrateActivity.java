/*
 * Lists validators near the device's current location and lets the user open one in
 * UbicarseDialog. loadList starts a GetValidadoresTask with the app's coordinates, a page size of
 * 20 and an offset. The task fetches through GeotaxiService off the UI thread and passes the
 * response to obtenerValidadoresResult. That method either fills the ListView through
 * setListadoValidadores or shows a generic error alert. The mGetValidadoresTask field is non-null
 * only while a load is pending, and during that time the refresh menu item shows a progress action
 * view.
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

import java.util.ArrayList;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.adapter.ValidadorAdapter;
import pe.zenlelia.geotaxi.taxista.model.Validador;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService.ValidadorResponse;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class RegistrateActivity extends BaseFragmentActivity {

	private static final String TAG = "RegistrateActivity";
	
	private MenuItem						mMenuItemRefrescar = null;
	/**
	 * Set by loadList and cleared in obtenerValidadoresResult. A non-null value tells
	 * onCreateOptionsMenu that a load is still running, for example when the menu is built after
	 * onCreate has already started the first load.
	 */
	private GetValidadoresTask 	mGetValidadoresTask = null;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registrate);
		
		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");
		
		// The first page is requested at once. If the location is not known yet, the user sees the
		// alert instead, and the list stays unset until refresh is tapped.
		loadList(0);
	}
	
	@Override
  public boolean onCreateOptionsMenu(Menu menu) {
		mMenuItemRefrescar = menu.add(getResources().getString(R.string.actualizar));
		mMenuItemRefrescar.setIcon(R.drawable.ic_refresh);
		mMenuItemRefrescar.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mMenuItemRefrescar.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {				
				loadList(0);
				// Returning false does not consume the click, so further menu handling still runs.
				return false;
			}
		});
		
		// Shows progress only while a load runs; onPostExecute sets this item's action view back to
		// null once it finishes.
		if (mGetValidadoresTask != null) {
			UIUtils.setActionView(this, mMenuItemRefrescar);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Starts one fetch of up to 20 validators from offset. Every argument is turned into a String
	 * because the task takes String varargs, and doInBackground parses them back by position:
	 * latitude, longitude, limit, offset. The shown callers always pass 0. Each call replaces
	 * mGetValidadoresTask without touching a task that is already running.
	 */
	public void loadList(int offset) {
		GeotaxiTaxista app = (GeotaxiTaxista)getApplication();
		if (app.getLocation() != null) {
			mGetValidadoresTask = new GetValidadoresTask();
			mGetValidadoresTask.execute(String.valueOf(app.getLocation().getLatitude())
					, String.valueOf(app.getLocation().getLongitude())
					, String.valueOf(20)
					, String.valueOf(offset));
		}else {
			UIUtils.showAlert(this, "Sin ubicación", "Todavía no podemos determinar tu ubicación. Por favor, inténtalo más tarde");
		}
	}
	
	/**
	 * Builds a new adapter on each call, so a fetched page replaces the list contents instead of
	 * adding to them. A null list is treated as empty, so the empty view shows.
	 */
	public void setListadoValidadores(List<Validador> lstValidador) {
		if (lstValidador == null) {
			lstValidador = new ArrayList<Validador>();
		}
		
		ListView lvValidadores = (ListView)findViewById(R.id.lvRegistrate);
		lvValidadores.setEmptyView(findViewById(R.id.empty));
		
		ValidadorAdapter adapter = new ValidadorAdapter(this, R.layout.row_validador, lstValidador);
		lvValidadores.setAdapter(adapter);
		
		final FragmentManager fm = getSupportFragmentManager();
		
		lvValidadores.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Validador validador = (Validador)parent.getItemAtPosition(position);
				if (validador != null) {
					UbicarseDialog dialog = new UbicarseDialog();
					Bundle args = new Bundle();
					// Coordinates are passed as strings, so the dialog receives text such as
					// "-12.05" rather than a double.
					args.putString("pe.zenlelia.geotaxi.taxista.UBICARSE_DIRECCION", validador.getAddress());
					args.putString("pe.zenlelia.geotaxi.taxista.UBICARSE_LATITUD", String.valueOf(validador.getLatitude()));
					args.putString("pe.zenlelia.geotaxi.taxista.UBICARSE_LONGITUD", String.valueOf(validador.getLongitude()));
					args.putString("pe.zenlelia.geotaxi.taxista.UBICARSE_TELEFONO", validador.getPhone());
					dialog.setArguments(args);
					dialog.show(fm, "fragment_dialog_ubicarse");					
				}				
			}
		});
	}
	
	public void obtenerValidadoresResult(ValidadorResponse response) {
		// Cleared first, so the task counts as finished even when an error alert follows.
		mGetValidadoresTask = null;
		if (response == null) {
			UIUtils.showAlert(this
					, getResources().getString(R.string.titulo_error_general)
					, getResources().getString(R.string.mensaje_error_general));
		}else {
			// Error id 0 means success. Ids 1 and -1 show the same generic alert as a null
			// response, and any other id is ignored, which leaves the list unchanged.
			switch (response.getErrorId()) {
			case 0:
				setListadoValidadores(response.getLstValidador());			
				break;
			case 1:
			case -1:
				UIUtils.showAlert(this
						, getResources().getString(R.string.titulo_error_general)
						, getResources().getString(R.string.mensaje_error_general));
				break;

			default:
				break;
			}
		}
	}
	
	public class GetValidadoresTask extends AsyncTask<String, Void, ValidadorResponse> {
		
		@Override
		protected void onPreExecute() {
			// The first load can start in onCreate before the menu exists, so onCreateOptionsMenu
			// repeats this step whenever the task is still set.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UIUtils.setActionView(RegistrateActivity.this, mMenuItemRefrescar);					
				}
			});
		}
		
		@Override
		protected ValidadorResponse doInBackground(String... params) {
			// Reads the strings built by loadList in the same positional order.
			double latitude = Double.parseDouble(params[0]);
			double longitude = Double.parseDouble(params[1]);
			int limit = Integer.parseInt(params[2]);
			int offset = Integer.parseInt(params[3]);
			
			GeotaxiService geotaxiService = new GeotaxiService();
			return geotaxiService.obtenerValidadores(latitude, longitude, limit, offset);
		}
		
		@Override
		protected void onPostExecute(ValidadorResponse result) {
			// The result is handled before the progress action view is removed.
			obtenerValidadoresResult(result);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mMenuItemRefrescar != null) {
						mMenuItemRefrescar.setActionView(null);
					}					
				}
			});
		}
		
	}
}
