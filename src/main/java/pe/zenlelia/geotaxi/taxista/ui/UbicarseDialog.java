/*
 * Shows a title-less dialog with up to three ways to reach a destination given in its arguments: a
 * phone call, Waze, or a Google Maps route. onCreateView reads the latitude, longitude, address
 * and phone as strings from the argument Bundle. It attaches a click listener to each button only
 * when the data that button needs is present. Every click dismisses the dialog before handing off
 * to UIUtils, and the Google Maps route also takes the device position held by the GeotaxiTaxista
 * application object.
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

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.util.Constantes.IntentParam;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class UbicarseDialog extends DialogFragment{

	private View mView = null;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
       
    	mView = inflater.inflate(R.layout.dialog_ubicarse, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps this fragment instance across configuration changes such as rotation, instead of
        // recreating it.
        setRetainInstance(true);
        
        // Arguments must be set before the dialog is shown; with none, getArguments returns null
        // and the next line throws a NullPointerException.
        Bundle bundle = getArguments();
		final String latitud 	= bundle.getString(IntentParam.UBICARSE_LATITUD);
		final String longitud 	= bundle.getString(IntentParam.UBICARSE_LONGITUD);
		final String direccion 	= bundle.getString(IntentParam.UBICARSE_DIRECCION);
		final String telefono 	= bundle.getString(IntentParam.UBICARSE_TELEFONO);
        
		Button btnLlamar = (Button) mView.findViewById(R.id.btnLlamar);
		Button btnWaze = (Button) mView.findViewById(R.id.btnWaze);
		Button btnGMaps = (Button) mView.findViewById(R.id.btnGoogleMaps);
		
		// The call button is shown and wired only when a phone number was passed; otherwise it
		// keeps the visibility set in the layout.
		if (telefono!=null){
			btnLlamar.setVisibility(View.VISIBLE);
			btnLlamar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					UIUtils.invokeCall(getActivity(), telefono);
				}
			});
		}
        
    	
        // Coordinates stay strings until a click, so a value that is not a number only throws
        // NumberFormatException from parseDouble at that point. Without both values, neither map
        // button gets a listener.
        if (latitud!=null && longitud!=null){
        	btnWaze.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dismiss();
    				UIUtils.invokeWaze(getActivity(), Double.parseDouble(latitud), Double.parseDouble(longitud));
    			}
    		});
    		
    		btnGMaps.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				dismiss();
    				// Google Maps needs the current position as the route origin
    				Location currentLocation = ((GeotaxiTaxista)getActivity().getApplication()).getLocation();
    				// With no known position yet, the click only dismisses the dialog and opens
    				// nothing.
    				if (currentLocation!=null)
    					UIUtils.invokeGMaps(getActivity(), 
    							currentLocation.getLatitude(), currentLocation.getLongitude(), 
    							Double.parseDouble(latitud), Double.parseDouble(longitud), direccion);
    			}
    		});
        }

        return mView;
    }
	
}
