/*
 * Shows the driver's home screen, a list of points of interest that GeotaxiService returns for the
 * user's first unit and the app's current location. Tapping the action bar refresh item starts a
 * single-thread scheduler that fetches at once and then every 300 seconds, until the activity
 * pauses or the item is tapped again. Each fetch runs in a static ObtenerHomeInfoTask kept in a
 * HomeBundle. The bundle, together with the base class's logout task, is handed across
 * configuration changes so a running fetch can detach from the old activity and reattach to the
 * new one. onCreate also registers a broadcast receiver and checks the device's GCM and server
 * registration.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.adapter.PoiAdapter;
import pe.zenlelia.geotaxi.taxista.gcm.CommonUtilities;
import pe.zenlelia.geotaxi.taxista.model.Poi;
import pe.zenlelia.geotaxi.taxista.service.GCMService;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class HomeActivity extends BaseActivity {

	private static final String TAG = "HomeActivity";
	/**
	 * Holds the fetch task that is running, if any; restored in onCreate and returned from
	 * onRetainNonConfigurationInstance.
	 */
	private HomeBundle mHomeBundle = null;
	/**
	 * A new scheduler is created on each refresh tap, and the previous one is shut down first, so
	 * a tap replaces the old schedule instead of adding a second one.
	 */
	private ScheduledExecutorService mScheduler = null;
	/**
	 * Initial delay in seconds for the schedule; the refresh listener sets it to 0 before
	 * scheduling.
	 */
	int mSecondsToStart = 15;
	MenuItem mItemRefresh = null;
	/**
	 * Pending server registration task; onDestroy cancels it and it clears itself on completion.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The progress feature has to be requested before setContentView, or Android rejects the
		// request.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_home);
		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");
		setSupportProgressBarIndeterminateVisibility(false);

		GeotaxiTaxista app = (GeotaxiTaxista) getApplication();
		if (app != null) {
			setAvailability(app.getAvailability());
		}

		// After a rotation this returns the previous instance's bundle; if its task is still
		// running, the spinner is shown again and the task is reattached so its result reaches
		// this activity.
		mHomeBundle = (HomeBundle) getLastNonConfigurationInstance();
		if (mHomeBundle != null) {
			if (mHomeBundle.getObtenerHomeInfoTask() != null) {// la tarea esta en ejecucion actualmente
				setSupportProgressBarIndeterminateVisibility(true);
				mHomeBundle.getObtenerHomeInfoTask().attach(this);
			}
		}
		suscribirseGCM();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {// configura la referencia a nulo antes de poner a dormir la tarea
		if (mHomeBundle != null) {
			if (mHomeBundle.getObtenerHomeInfoTask() != null) {
				mHomeBundle.getObtenerHomeInfoTask().detach();
			}
		} else {
			// With no fetch yet a fresh bundle is still needed to carry the logout task.
			mHomeBundle = new HomeBundle();
		}
		// The base menu's logout task travels in the same bundle.
		mHomeBundle.setLogoutTask(super.onRetainNonConfigurationInstance());
		return mHomeBundle;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume does not restart the scheduler, so periodic fetches resume only after another
		// refresh tap.
		if (mScheduler != null) {
			mScheduler.shutdownNow();
		}
	}

	@Override
	protected void onDestroy() {
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}

		if (mScheduler != null) {
			mScheduler.shutdownNow();
		}

		// Registered in suscribirseGCM from onCreate.
		unregisterReceiver(mHandleMessageReceiver);
		
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mItemRefresh = menu.add(getResources().getString(R.string.actualizar));
		mItemRefresh.setIcon(R.drawable.ic_refresh);
		mItemRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mItemRefresh.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (mScheduler != null) {
					mScheduler.shutdownNow();
				}
				// With delay 0 and period 300, fetches run 0 s, 300 s, 600 s and so on after the
				// tap.
				mSecondsToStart = 0;
				programarObtenerHomeInfo();
				return false;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	private void programarObtenerHomeInfo() {
		mScheduler = Executors.newSingleThreadScheduledExecutor();
		mScheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				obtenerHomeInfo();
			}
		}, mSecondsToStart, 300, TimeUnit.SECONDS);
	}

	private void obtenerHomeInfo() {
		// Without a user or a location the tick does nothing, and the scheduler tries again on its
		// next run.
		if (mUser != null) {
			final GeotaxiTaxista app = (GeotaxiTaxista) getApplication();
			if (app.getLocation() != null) {
				if (mHomeBundle == null) {
					mHomeBundle = new HomeBundle();
				}
				// This runs on the scheduler thread, but the action view swap touches views and an
				// AsyncTask must be executed on the UI thread, so both are posted there.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						UIUtils.setActionView(HomeActivity.this, mItemRefresh);
						mHomeBundle.setObtenerHomeInfoTask(new ObtenerHomeInfoTask(HomeActivity.this));
						// Arguments go as strings in the order unit id, latitude, longitude,
						// matching the indices parsed in doInBackground.
						mHomeBundle.getObtenerHomeInfoTask().execute(new String[] {
								String.valueOf(mUser.getLstUnits().get(0).getId()),
								String.valueOf(app.getLocation().getLatitude()), String.valueOf(app.getLocation().getLongitude()) });
					}
				});
			}
		}
	}

	/**
	 * Clears the spinner set by obtenerHomeInfo. The list is rebuilt only when errorId is 0, and a
	 * null list becomes empty so the view is cleared. A null response or any other id leaves the
	 * list as it was.
	 */
	public void executeObtenerHomeInfoResult(GeotaxiService.HomeResponse response) {
		mItemRefresh.setActionView(null);
		if (response != null) {
			switch (response.getErrorId()) {
			case 0:
				List<Poi> lstPoi = response.getLstPoi();
				if (lstPoi == null) {
					lstPoi = new ArrayList<Poi>();
				}

				ListView lvPoi = (ListView) findViewById(R.id.lvPoi);
				PoiAdapter adapter = new PoiAdapter(this, R.layout.row_poi, lstPoi);
				lvPoi.setAdapter(adapter);
				break;
			}
		}
	}

	public void suscribirseGCM() {
		// Registered here, so it must be unregistered in onDestroy.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
		// An empty id means there is no GCM registration yet, so registration is requested.
		final String regId = GCMRegistrar.getRegistrationId(this);
		if (regId.equals("")) {
			// Automaticamente, registrar al dispositivo al servidor de GCM
			GCMRegistrar.register(getApplicationContext(), CommonUtilities.SENDER_ID);
		} else {
			// Dispositivo ya se ecuentra registrado en GCM
			if (!GCMRegistrar.isRegisteredOnServer(this)) {
				// Existe GCM registration ID, pero aun no se encuentra registrado en el servidor Geotaxi
				final Context homeActivity = this;
				mRegisterTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						String imei = Util.obtenerIMEI(homeActivity);
						if (imei != null) {
							// Server registration needs both the IMEI and the GCM id and is
							// skipped when no IMEI is available.
							GCMService.registrarDispositivo(homeActivity, imei, regId);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Clearing the field keeps onDestroy from cancelling a task that has
						// already finished.
						mRegisterTask = null;
					}
				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getExtras().getString("message");
		}
	};

	/**
	 * Carries the fetch task and the logout task across a configuration change.
	 */
	static class HomeBundle implements LogoutTaskHolder {
		private ObtenerHomeInfoTask obtenerHomeInfoTask;
		private Object logoutTask;

		public Object getLogoutTask() {
			return logoutTask;
		}

		public void setLogoutTask(Object logoutTask) {
			this.logoutTask = logoutTask;
		}

		public ObtenerHomeInfoTask getObtenerHomeInfoTask() {
			return obtenerHomeInfoTask;
		}

		public void setObtenerHomeInfoTask(ObtenerHomeInfoTask obtenerHomeInfoTask) {
			this.obtenerHomeInfoTask = obtenerHomeInfoTask;
		}

	}

	/**
	 * Static so it holds no implicit reference to an activity; its only link is the field set by
	 * attach and cleared by detach.
	 */
	static class ObtenerHomeInfoTask extends AsyncTask<String, Void, GeotaxiService.HomeResponse> {
		private HomeActivity activity;

		public ObtenerHomeInfoTask(HomeActivity activity) {
			this.attach(activity);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected GeotaxiService.HomeResponse doInBackground(String... params) {
			long unitId = Long.parseLong(params[0]);
			double latitude = Double.parseDouble(params[1]);
			double longitude = Double.parseDouble(params[2]);

			GeotaxiService geotaxiService = new GeotaxiService();
			return geotaxiService.obtenerHomeInfo(unitId, latitude, longitude);
		}

		@Override
		protected void onPostExecute(GeotaxiService.HomeResponse result) {
			// If the task finished while detached, the result is dropped. Clearing the bundle's
			// task tells the next onCreate that nothing is running.
			if (activity != null) {
				activity.mHomeBundle.setObtenerHomeInfoTask(null);
				activity.executeObtenerHomeInfoResult(result);
			}
		}

		void attach(HomeActivity activity) {
			this.activity = activity;
		}

		void detach() {
			this.activity = null;
		}

	}
}
