/*
 * Screen with four buttons, each sending an incident report of one type at the driver's current
 * location. saveLive packs latitude, longitude, type and the first unit's id into strings for
 * SaveLiveTask. The task rebuilds a Live from them, sends it through GeotaxiService.grabarLive in
 * the background and then shows a success or error alert. A progress dialog covers the request; it
 * is dismissed when the request completes or when the activity pauses.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Live;
import pe.zenlelia.geotaxi.taxista.service.BaseService;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class LiveActivity extends BaseFragmentActivity {

	private Button mPoliciaButton;
	private Button mRoboButton;
	private Button mProtestaButton;
	private Button mTraficoButton;
	/**
	 * Shared by SaveLiveTask, which shows and dismisses it, and onPause, which dismisses it.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live);
		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");

		mPoliciaButton = (Button) findViewById(R.id.btnPolicia);
		mRoboButton = (Button) findViewById(R.id.btnRobo);
		mProtestaButton = (Button) findViewById(R.id.btnProtesta);
		mTraficoButton = (Button) findViewById(R.id.btnTrafico);

		// Tipos de reporte: 1 policia, 2 robo, 3 protesta, 4 trafico
		mPoliciaButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveLive(Constantes.LiveType.POLICIA);
			}
		});

		mRoboButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveLive(Constantes.LiveType.ROBO);
			}
		});

		mProtestaButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveLive(Constantes.LiveType.PROTESTA);
			}
		});

		mTraficoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveLive(Constantes.LiveType.TRAFICO);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dismissing on pause keeps the dialog from staying attached to a window that is going
		// away.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	private void saveLive(int type) {
		GeotaxiTaxista app = (GeotaxiTaxista) getApplication();
		if (app.getLocation() != null) {
			// Without a logged-in user the report is sent with unit id 0.
			long unitId = 0;
			if (mUser != null) {
				unitId = mUser.getLstUnits().get(0).getId();
			}
			SaveLiveTask task = new SaveLiveTask();
			// Order is latitude, longitude, type, unit id, matching indices 0 to 3 in
			// doInBackground; for example, a robbery report from unit 7 yields type and unit
			// strings such as "2" and "7" (the robbery value from Constantes).
			task.execute(new String[] { String.valueOf(app.getLocation().getLatitude()), String.valueOf(app.getLocation().getLongitude()),
					String.valueOf(type), String.valueOf(unitId) });
		} else {
			// Without a location no request is made; only an alert is shown.
			UIUtils.showAlert(this, "Sin ubicaci\u00f3n", "Todav\u00eda no podemos determinar tu ubicaci\u00f3n. Por favor, int\u00e9ntalo m\u00e1s tarde");
		}
	}

	private class SaveLiveTask extends AsyncTask<String, Void, BaseService.CommonResponse> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(LiveActivity.this, "", "Reportando...");
		}

		@Override
		protected BaseService.CommonResponse doInBackground(String... params) {
			double latitude = Double.parseDouble(params[0]);
			double longitude = Double.parseDouble(params[1]);
			int type = Integer.parseInt(params[2]);
			int unitId = Integer.parseInt(params[3]);

			Live live = new Live();
			live.setLatitude(latitude);
			live.setLongitude(longitude);
			live.setUnitId(unitId);
			live.setType(type);

			GeotaxiService geotaxiService = new GeotaxiService();
			return geotaxiService.grabarLive(live);
		}

		@Override
		protected void onPostExecute(BaseService.CommonResponse result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			String message = "No se pudo registrar el reporte";
			String title = "Error";
			// Only errorId 0 counts as success; any other id keeps the error title and message.
			if (result.getErrorId() == 0) {
				message = "Su reporte se ha grabado correctamente";
				title = "Live!";
			}
			UIUtils.showAlert(LiveActivity.this, title, message);
		}
	}
}
