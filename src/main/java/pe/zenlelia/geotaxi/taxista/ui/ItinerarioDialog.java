/*
 * Dialog that lists a service's itinerary. The service arrives as JSON in the fragment arguments.
 * If it already has an itinerary the list is shown at once; otherwise a loading panel is shown
 * while ObtenerItinerarioTask fetches the itinerary by service id. The result then fills the list,
 * or a general error alert is shown instead.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.adapter.ItinerarioAdapter;
import pe.zenlelia.geotaxi.taxista.model.Itinerary;
import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class ItinerarioDialog extends DialogFragment {

	private static final String TAG = "ItinerarioDialog";
	private View mView = null;
	private Service mService = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.dialog_itinerario, container);
		getDialog().setTitle(R.string.itinerario);
		// The retained fragment keeps mService across configuration changes.
		setRetainInstance(true);

		Gson gson = new Gson();
		String jsonService = getArguments().getString("pe.zenlelia.geotaxi.taxista.SERVICE");
		// A missing argument gives a null string, and Gson returns null for it, so
		// onActivityCreated then shows nothing.
		mService = gson.fromJson(jsonService, Service.class);

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mService != null) {
			if (mService.getLstItinerary() == null) {
				setLoadingMessage(getActivity().getResources().getString(R.string.cargando));
				// The service id is passed as a string and parsed back with Long.parseLong in the
				// task.
				new ObtenerItinerarioTask().execute(new String[] { String.valueOf(mService.getId()) });
			} else {
				setListadoItineario(mService.getLstItinerary());
			}
		}
	}

	/**
	 * A null response and error ids -1 and 1 all show the same general alert; any other id leaves
	 * the list untouched.
	 */
	private void executeObtenerItinerarioResult(GeotaxiService.ItineraryResponse response) {
		if (response == null) {
			UIUtils.showAlert(this.getActivity(), getActivity().getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_general));
		} else {
			switch (response.getErrorId()) {
			case 0:
				setListadoItineario(response.getLstItinerary());
				break;
			case -1:
			case 1:
				UIUtils.showAlert(this.getActivity(), getActivity().getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_general));
				break;
			}
		}
	}

	private void setListadoItineario(List<Itinerary> lstItinerary) {
		// A null itinerary becomes empty so the adapter always gets a list; the adapter also
		// receives mService.
		if (lstItinerary == null) {
			lstItinerary = new ArrayList<Itinerary>();
		}
		ListView lvItinerario = (ListView) mView.findViewById(R.id.lvItinerario);
		ItinerarioAdapter adapter = new ItinerarioAdapter(getActivity(), R.layout.row_itinerario, lstItinerary, mService);
		lvItinerario.setAdapter(adapter);
	}

	private void setLoadingMessage(String message) {
		// mView is set in onCreateView, so before that these helpers do nothing.
		if (mView != null) {
			mView.findViewById(R.id.wrapperLoader).setVisibility(View.VISIBLE);
			((ProgressBar) mView.findViewById(R.id.bar1)).setVisibility(View.VISIBLE);
			((TextView) mView.findViewById(R.id.txvLoading)).setText(message);
		}
	}

	private void hideLoadingMessage() {
		if (mView != null) {
			mView.findViewById(R.id.wrapperLoader).setVisibility(View.GONE);
		}
	}

	class ObtenerItinerarioTask extends AsyncTask<String, Void, GeotaxiService.ItineraryResponse> {

		@Override
		protected GeotaxiService.ItineraryResponse doInBackground(String... params) {
			long serviceId = Long.parseLong(params[0]);

			GeotaxiService geotaxiService = new GeotaxiService();
			return geotaxiService.obtenerItinerario(serviceId);
		}

		@Override
		protected void onPostExecute(GeotaxiService.ItineraryResponse result) {
			// getActivity is null once the fragment is detached, so a late result is ignored
			// instead of touching views or showing an alert.
			if (ItinerarioDialog.this.getActivity() != null) {
				hideLoadingMessage();
				executeObtenerItinerarioResult(result);
			}
		}
	}
}
