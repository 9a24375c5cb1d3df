/*
 * Lists the itinerary of one service, passed in as JSON under the SERVICE intent extra. If the
 * decoded service already carries an itinerary list, that list is shown at once. Otherwise a
 * loading panel appears and ObtenerItinerarioTask fetches the itinerary by service id off the main
 * thread, then hides the panel and passes the response to executeObtenerItinerarioResult. Both
 * paths end in setListadoItineario, which binds an ItinerarioAdapter built from the list and the
 * service.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService.ItineraryResponse;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class ServicioItinerarioActivity extends BaseFragmentActivity {
	
	private static final String TAG="ServicioItinerarioActivity";
	private Service mService=null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_servicio_itinerario);
		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");
		
		final Gson gson=new Gson();		
		final String json=getIntent().getStringExtra("pe.zenlelia.geotaxi.taxista.SERVICE");
		mService=gson.fromJson(json, Service.class);
		// When decoding yields null, no task is started and no list is bound, so the screen keeps
		// its bare layout.
		if(mService!=null){
			if(mService.getLstItinerary()==null){
				setLoadingMessage(getResources().getString(R.string.cargando));
	    		ObtenerItinerarioTask task=new ObtenerItinerarioTask();
	    		// The id travels as a String because the task's parameter type is String;
	    		// doInBackground turns it back into a long with Long.parseLong.
	    		task.execute(String.valueOf(mService.getId()));
			}else{
				setListadoItineario(mService.getLstItinerary());
			}
		}		
	}
	
	private void executeObtenerItinerarioResult(ItineraryResponse response){
		if(response==null){
			UIUtils.showAlert(ServicioItinerarioActivity.this, 
					getResources().getString(R.string.titulo_error_general), 
					getResources().getString(R.string.mensaje_error_general));						
		}else{
			// Error ids -1 and 1 both show the general error alert, and 0 binds the returned list.
			// Any other id changes nothing, and the loader has already been hidden by then.
			switch (response.getErrorId()) {
			case -1:
				UIUtils.showAlert(ServicioItinerarioActivity.this, 
						getResources().getString(R.string.titulo_error_general), 
						getResources().getString(R.string.mensaje_error_general));
				break;
			case 1:
				UIUtils.showAlert(ServicioItinerarioActivity.this, 
					getResources().getString(R.string.titulo_error_general), 
					getResources().getString(R.string.mensaje_error_general));
				break;
			case 0:
				setListadoItineario(response.getLstItinerary());
				break;
			default:
				break;
				}
		}
	}
	
	private void setListadoItineario(List<Itinerary> lstItinerary){
		// A null list becomes an empty one, so the adapter always receives a non-null list.
		if(lstItinerary==null){
			lstItinerary=new ArrayList<Itinerary>();
		}	
		
		final ListView lvItinerario=(ListView)findViewById(R.id.lvItinerario);
		ItinerarioAdapter itinerarioAdapter=new ItinerarioAdapter(ServicioItinerarioActivity.this,
				R.layout.row_itinerario, lstItinerary,mService);
		
		lvItinerario.setAdapter(itinerarioAdapter);
	}
	
	private void setLoadingMessage(String message){
		findViewById(R.id.wrapperLoader).setVisibility(View.VISIBLE);		
		((ProgressBar)findViewById(R.id.bar1)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.txvLoading)).setText(message);
	}
	
	private void hideLoadingMessage(){
		findViewById(R.id.wrapperLoader).setVisibility(View.GONE);		
	}
	
	class ObtenerItinerarioTask extends AsyncTask<String, Void, ItineraryResponse> {

        @Override
        protected ItineraryResponse doInBackground(String... params) {
        	long serviceId=Long.parseLong(params[0]);
        	GeotaxiService geotaxiService=new GeotaxiService();
        	return geotaxiService.obtenerItinerario(serviceId);        	              	
        }

        @Override
        protected void onPostExecute(ItineraryResponse result) {
        	// The loader is hidden before the result is handled, so it disappears on success and
        	// on every error branch alike.
        	hideLoadingMessage();
        	executeObtenerItinerarioResult(result);
        }
    }
}
