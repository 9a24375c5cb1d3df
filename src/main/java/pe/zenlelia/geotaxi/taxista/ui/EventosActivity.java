/*
 * Lists events near the location held by the GeotaxiTaxista application, 20 per request, and opens
 * an EventoDialog for the row the user taps. loadList starts ObtenerEventosTask, whose result
 * arrives in obtenerEventosResult, which fills the ListView through setListadoEventos. A running
 * task survives configuration changes: onRetainCustomNonConfigurationInstance detaches it and the
 * next onCreate reattaches it instead of starting another load. While a task runs, the refresh
 * menu item shows a loading view, which onPostExecute clears.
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
import pe.zenlelia.geotaxi.taxista.adapter.EventAdapter;
import pe.zenlelia.geotaxi.taxista.model.Evento;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class EventosActivity extends BaseFragmentActivity {

	private final static String TAG = "EventosActivity";

	private MenuItem mMenuItemRefrescar = null;
	private ObtenerEventosTask mObtenerEventosTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eventos);

		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");

		// This is non-null only when a previous instance handed over a task that was still
		// running; in that case the task is reattached and no new load starts.
		mObtenerEventosTask = (ObtenerEventosTask) getLastCustomNonConfigurationInstance();

		if (mObtenerEventosTask == null) {
			loadList(0);
		} else {
			mObtenerEventosTask.attach(this);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		mMenuItemRefrescar = menu.add(getResources()
				.getString(R.string.actualizar));
		mMenuItemRefrescar.setIcon(R.drawable.ic_refresh);
		mMenuItemRefrescar
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mMenuItemRefrescar
				.setOnMenuItemClickListener(new com.actionbarsherlock.view.MenuItem.OnMenuItemClickListener() {

					public boolean onMenuItemClick(
							com.actionbarsherlock.view.MenuItem item) {
						// Refresh always reloads from offset 0 and replaces the list; returning
						// false leaves the click unconsumed.
						loadList(0);
						return false;
					}
				});

		// The item starts in its loading look while the load begun in onCreate (or a retained one)
		// still runs. onPostExecute clears it with setActionView(null).
		if (mObtenerEventosTask != null) {
			UIUtils.setActionView(this, mMenuItemRefrescar);
		}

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

		// Both references are dropped so the destroyed instance holds neither. A retained task was
		// already handed over in onRetainCustomNonConfigurationInstance.
		mMenuItemRefrescar = null;
		mObtenerEventosTask = null;
	}

	public Object onRetainCustomNonConfigurationInstance() {

		// Detaching keeps onPostExecute from reporting to the instance being destroyed; the next
		// onCreate calls attach. When nothing is loading this returns null, and the next onCreate
		// starts a fresh load.
		if (mObtenerEventosTask != null) {
			mObtenerEventosTask.detach();
		}

		return mObtenerEventosTask;
	}

	public void setListadoEventos(List<Evento> lstEvento) {
		// A null list is shown as an empty one, so the empty view appears.
		if (lstEvento == null) {
			lstEvento = new ArrayList<Evento>();
		}

		ListView lvEventos = (ListView) findViewById(R.id.lvEventos);
		lvEventos.setEmptyView(findViewById(R.id.empty));

		// Each call builds a new adapter, so a refresh replaces the rows rather than adding to
		// them.
		EventAdapter adapter = new EventAdapter(this, R.layout.row_eventos,
				lstEvento);
		lvEventos.setAdapter(adapter);

		final FragmentManager fm = getSupportFragmentManager();

		lvEventos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Evento event = (Evento) parent.getItemAtPosition(position);

				if (event != null) {
					EventoDialog dialog = new EventoDialog();
					Gson gson = new Gson();

					Bundle args = new Bundle();
					// The event goes as JSON under the key that EventoDialog reads back in
					// onCreateView.
					args.putString("pe.zenlelia.geotaxi.taxista.EVENTO", gson.toJson(event));

					dialog.setArguments(args);
					dialog.show(fm, "fragment_dialog_evento");
				}

			}
		});

	}

	public void loadList(int offset) {

		final GeotaxiTaxista app = (GeotaxiTaxista) getApplication();

		// Without a location nothing is loaded and mObtenerEventosTask keeps its previous value,
		// so the refresh item is not switched to its loading view.
		if (app.getLocation() != null) {
			mObtenerEventosTask = new ObtenerEventosTask(this);
			// Every value is passed as a string and parsed back in doInBackground; for example,
			// latitude -12.05 with the first page becomes ("-12.05", longitude, "20", "0").
			mObtenerEventosTask.execute(
					String.valueOf(app.getLocation().getLatitude()),
					String.valueOf(app.getLocation().getLongitude()),
					String.valueOf(20), String.valueOf(offset));
		} else {
			// No tenemos aún ubicación, no se puede listar eventos
			UIUtils.showAlert(this, "Sin ubicación",
					"Todavía no podemos determinar tu ubicación. Por favor, inténtalo más tarde");
		}
	}

	public void obtenerEventosResult(GeotaxiService.EventResponse response) {

		// Cleared first so that a configuration change after this point does not hand a finished
		// task to the next instance.
		mObtenerEventosTask = null;

		if (response == null) {
			UIUtils.showAlert(this,
					getResources().getString(R.string.titulo_error_general),
					getResources().getString(R.string.mensaje_error_general));
		} else {
			// Error ids -1 and 1 show the general error alert and 0 shows the list; any other id
			// shows nothing.
			switch (response.getErrorId()) {
			case -1:
			case 1:
				UIUtils.showAlert(this,
						getResources().getString(R.string.titulo_error_general),
						getResources()
								.getString(R.string.mensaje_error_general));
				break;
			case 0:
				setListadoEventos(response.getLstEvent());
				break;
			}
		}

	}

	private class ObtenerEventosTask extends
			AsyncTask<String, Void, GeotaxiService.EventResponse> {

		private EventosActivity activity;

		public ObtenerEventosTask(EventosActivity activity) {
			attach(activity);
		}

		@Override
		protected void onPreExecute() {

			// onPreExecute already runs on the UI thread, where runOnUiThread runs the action at
			// once. It uses the activity that created the task. On the first load from onCreate
			// the menu item may not exist yet; onCreateOptionsMenu then sets the loading view
			// itself.
			runOnUiThread(new Runnable() {
				public void run() {
					UIUtils.setActionView(EventosActivity.this,
							mMenuItemRefrescar);
				}
			});
		}

		@Override
		protected GeotaxiService.EventResponse doInBackground(String... params) {

			double latitude = Double.parseDouble(params[0]);
			double longitude = Double.parseDouble(params[1]);
			int limit = Integer.parseInt(params[2]);
			int offset = Integer.parseInt(params[3]);

			GeotaxiService geotaxiService = new GeotaxiService();
			return geotaxiService.obtenerEventos(latitude, longitude, limit,
					offset);
		}

		@Override
		protected void onPostExecute(GeotaxiService.EventResponse result) {
			// The result is dropped when the task is detached or the activity is finishing.
			if (activity != null && !activity.isFinishing()) {
				// the attached activity may be a newer instance after a configuration change
				final EventosActivity target = activity;
				target.obtenerEventosResult(result);

				// Clears the loading view set in onPreExecute or onCreateOptionsMenu; the null
				// check covers a menu that has not been created.
				target.runOnUiThread(new Runnable() {
					public void run() {
						if (target.mMenuItemRefrescar != null) {
							target.mMenuItemRefrescar.setActionView(null);
						}
					}
				});
			}
		}

		/**
		 * Sets the activity that onPostExecute reports to; onCreate calls this on the recreated
		 * instance after a configuration change.
		 */
		void attach(EventosActivity activity) {
			this.activity = activity;
		}

		void detach() {
			this.activity = null;
		}

	}

}
