/*
 * Shows one event, received as Gson JSON in its arguments, with its name and description, plus two
 * buttons that pass its coordinates to Google Maps or Waze through UIUtils. EventosActivity writes
 * that JSON when the user taps a list row, and onCreateView parses it back into an Evento.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Evento;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class EventoDialog extends DialogFragment {

	private View mView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.dialog_evento, container);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRetainInstance(true);
		
		Button btGMaps = (Button)mView.findViewById(R.id.btnGoogleMaps);
		Button btWaze = (Button)mView.findViewById(R.id.btnWaze);
		
		TextView tvTitulo = (TextView)mView.findViewById(R.id.tvTitulo);
		TextView tvDescripcion = (TextView)mView.findViewById(R.id.tvDescripcion);
		
		Gson gson = new Gson();
		// The key has to match the one EventosActivity uses when it builds the arguments Bundle.
		String jsonEvento = getArguments().getString("pe.zenlelia.geotaxi.taxista.EVENTO");
		
		final Evento evento = gson.fromJson(jsonEvento, Evento.class);
		tvTitulo.setText(evento.getName());
		tvDescripcion.setText(evento.getDescription());
		
		btGMaps.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The dialog closes first. The route is launched only if the application already
				// has a current location, which serves as the route's start; otherwise the click
				// just closes the dialog.
				dismiss();
				Location location = ((GeotaxiTaxista)getActivity().getApplication()).getLocation();
				
				if (location != null) {
					UIUtils.invokeGMaps(getActivity(), location.getLatitude(), location
							.getLongitude(), evento.getLatitude(), evento.getLongitude(), evento.getPlace());
				}
			}
		});
		

		btWaze.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dismiss();
				// Waze receives only the destination, so unlike the Google Maps button this one
				// does not depend on the current location.
				UIUtils.invokeWaze(getActivity(), evento.getLatitude(), evento.getLongitude());					
				
			}
		});

		return mView;
	}
	
}
