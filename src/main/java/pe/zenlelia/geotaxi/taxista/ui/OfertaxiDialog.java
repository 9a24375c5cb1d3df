/*
 * Shows one offer, rebuilt from a JSON argument, with its name and description and three actions:
 * call its phone, get directions in Google Maps from the current location, or open it in Waze.
 * Each button closes the dialog before starting its action.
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
import pe.zenlelia.geotaxi.taxista.model.Ofertaxi;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class OfertaxiDialog extends DialogFragment {

	private View mView = null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
	    mView = inflater.inflate(R.layout.dialog_ofertaxi, container);
	    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setRetainInstance(true);
	    
	    Button btLlamar    = (Button) mView.findViewById(R.id.btnLlamar);
	    Button btGMaps 	   = (Button) mView.findViewById(R.id.btnGoogleMaps);
	    Button btWaze 	   = (Button) mView.findViewById(R.id.btnWaze);

        TextView tvTitulo = (TextView) mView.findViewById(R.id.tvTitulo);
        TextView tvDescripcion = (TextView) mView.findViewById(R.id.tvDescripcion);

        Gson gson = new Gson();
        // This key must match the one OfertaxiActivity writes. The offer is rebuilt from that JSON
        // each time the view is created.
        String jsonOfertaxi = getArguments().getString("pe.zenlelia.geotaxi.taxista.OFERTAXI");
        final Ofertaxi ofertaxi = gson.fromJson(jsonOfertaxi, Ofertaxi.class);

        tvTitulo.setText(ofertaxi.getName());
        tvDescripcion.setText(ofertaxi.getDescription());
        
    	// Establecer eventos al presionar los botones
    	btLlamar.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {

    	    	// Ocultar el dialog fragment
    			dismiss();

    			// With no phone, the button only closes the dialog.
    			if(ofertaxi.getPhone() != null)
    				UIUtils.invokeCall(getActivity(), ofertaxi.getPhone());
    		}
    	});
    	
    	btGMaps.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {

    	    	// Ocultar el dialog fragment
    			dismiss();

    			Location location = ((GeotaxiTaxista) getActivity().getApplication()).getLocation();
    			// Directions need a start point. With no known location, the dialog closes and
    			// nothing opens.
    			if(location != null){
    				UIUtils.invokeGMaps(getActivity(), location.getLatitude(), location.getLongitude(), 
    						ofertaxi.getLatitude(), ofertaxi.getLongitude(), ofertaxi.getAddress());
    			}
    		}
    	});
    	
    	btWaze.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {

    	    	// Ocultar el dialog fragment
    			dismiss();

    			// Only the offer's coordinates are needed here, so no current location is checked.
    			UIUtils.invokeWaze(getActivity(), ofertaxi.getLatitude(), ofertaxi.getLongitude());
    		}
    	});
    	
	    return mView;
	}
}
