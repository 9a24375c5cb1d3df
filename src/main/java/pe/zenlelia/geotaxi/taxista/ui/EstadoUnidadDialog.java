/*
 * Shows a title-less dialog with three buttons, each of which sends a new state for the logged-in
 * user's first unit to the server. A click stores the chosen code in mStateToUpdate and starts
 * UpdateUnitStateTask. That task shows a progress dialog, calls
 * GeotaxiService.actualizarEstadoUnidad off the UI thread and passes the response to
 * colocarEstadoUnidad. On success the host PrincipalActivity, if it is the host, receives the same
 * code and the dialog closes; on failure an alert is shown and the dialog stays open.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.service.BaseService;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class EstadoUnidadDialog extends DialogFragment {

	/**
	 * Static, so all instances share one progress dialog: onPreExecute replaces it and
	 * onPostExecute dismisses whichever one is stored.
	 */
	private static ProgressDialog mProgressDialog = null;

	private View mView = null;
	/**
	 * Holds -1 until a button is pressed. colocarEstadoUnidad reads it once the task ends, so each
	 * button sets it before starting the task.
	 */
	private int mStateToUpdate = -1;
	private PrincipalActivity mActivity = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With any other host, mActivity stays null: Util.getLoggedUser then receives null and
		// colocarEstadoUnidad does not notify the host.
		if (getActivity() instanceof PrincipalActivity) {
			mActivity = (PrincipalActivity) getActivity();
		}
		mView = inflater.inflate(R.layout.dialog_estado_unidad, container);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Retaining the fragment across configuration changes keeps mStateToUpdate while a task is
		// still running.
		setRetainInstance(true);

		Button mLibreButton = (Button) mView.findViewById(R.id.btnEstadoLibre);
		Button mOcupadoButton = (Button) mView.findViewById(R.id.btnEstadoOcupado);
		Button mInoperativoButton = (Button) mView.findViewById(R.id.btnEstadoInoperativo);

		User user = Util.getLoggedUser(mActivity);
		// When no user is logged in the id is -1, and each button still sends that value.
		final long unitId = user != null ? user.getLstUnits().get(0).getId() : -1;

		mLibreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// libre
				mStateToUpdate = 1;
				// The values travel as strings and doInBackground parses them back; for example,
				// unit 15 with state 1 is sent as ("15", "1").
				new UpdateUnitStateTask().execute(String.valueOf(unitId), String.valueOf(mStateToUpdate));
			}
		});

		mOcupadoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ocupado
				mStateToUpdate = 2;
				new UpdateUnitStateTask().execute(String.valueOf(unitId), String.valueOf(mStateToUpdate));
			}
		});

		mInoperativoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// inoperativo
				mStateToUpdate = 0;
				new UpdateUnitStateTask().execute(String.valueOf(unitId), String.valueOf(mStateToUpdate));
			}
		});

		return mView;
	}

	public void colocarEstadoUnidad(BaseService.CommonResponse response) {
		// An error id of 0 means success; any other value leaves the dialog open so the state can
		// be chosen again.
		if (response.getErrorId() == 0) {
			if (mActivity != null) {
				mActivity.setEstadoUnidad(mStateToUpdate);
			}
			dismiss();
		} else {
			UIUtils.showAlert(getActivity(), "Error", "No se pudo actualizar el estado de la unidad");
		}
	}

	class UpdateUnitStateTask extends AsyncTask<String, Void, BaseService.CommonResponse> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(getActivity(), "",
					"Actualizando estado de unidad...");
		}

		@Override
		protected BaseService.CommonResponse doInBackground(String... params) {

			long unitId = Long.parseLong(params[0]);
			int state = Integer.parseInt(params[1]);

			GeotaxiService geotaxiService = new GeotaxiService();
			return geotaxiService.actualizarEstadoUnidad(unitId, state);
		}

		@Override
		protected void onPostExecute(BaseService.CommonResponse result) {
			// The response is handled first, and only then is the progress dialog dismissed.
			colocarEstadoUnidad(result);

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}

	}

}
