/*
 * Shows a titleless options dialog for one service, decoded with Gson from the JSON string in its
 * arguments under the SERVICE key. Each of the three buttons first dismisses the dialog. It then
 * opens DetalleServicioEmpresaActivity with the same JSON, opens directions to the service's
 * origin through the UIUtils map helpers, or hands the origin coordinates to Waze. The decoded
 * service is kept in a field that the click handlers read after onCreateView has returned.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.google.gson.Gson;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class ServicioEmpresaDialog extends DialogFragment {

	private static final String TAG="ServicioDialog";
	private static Service mService=null;
	private View mView=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		mView=inflater.inflate(R.layout.dialog_servicio_empresa, container);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Retains this fragment instance across configuration changes; onCreateView still runs
        // again for the new activity and decodes the same arguments again.
        setRetainInstance(true);
        
        final Gson gson=new Gson();
        final String jsonService=getArguments().getString("pe.zenlelia.geotaxi.taxista.SERVICE");
        mService=gson.fromJson(jsonService, Service.class);
		
        Button btnVerDetalle=(Button)mView.findViewById(R.id.btnVerDetalle);
		Button btnGoogleMaps=(Button)mView.findViewById(R.id.btnGoogleMaps);
		Button btnWaze=(Button)mView.findViewById(R.id.btnWaze);
		 
		btnVerDetalle.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				dismiss();
        		Intent intent=new Intent(getActivity(),DetalleServicioEmpresaActivity.class);
        		// Passes the raw JSON string instead of serializing mService again, so the detail
        		// activity decodes exactly what this dialog received.
        		intent.putExtra("pe.zenlelia.geotaxi.taxista.SERVICE", jsonService);
        		getActivity().startActivity(intent);
			}
		});
		btnGoogleMaps.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				dismiss();
				Location location=((GeotaxiTaxista)getActivity().getApplication()).getLocation();
				// The location kept by the application object can be null; the origin-based Google
				// Maps call is then skipped, while verMapaComoLlegar below runs in both cases with
				// a freshly read, possibly null, location.
				if(location!=null){
        			UIUtils.invokeGMaps(getActivity(), location.getLatitude(), location.getLongitude(),
        					mService.getOriginLatitude(), mService.getOriginLongitude(),mService.getOriginAddress());
        		}
				UIUtils.verMapaComoLlegar(getActivity(), mService,
				((GeotaxiTaxista)getActivity().getApplication()).getLocation());
			}

			
		});
		btnWaze.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				dismiss();
        		UIUtils.invokeWaze(getActivity(),mService.getOriginLatitude(),mService.getOriginLongitude());
			}
		});
						
		return mView;
	}

	
}
