/*
 * Shows one panic entry, read from a JSON argument, with an HTML description, a call button and an
 * alert button. The alert button builds an Alert from the optional user's first unit and the
 * current location. It sends the Alert through SendPanicAlertTask, which shows a progress dialog
 * during the request. The static executeSendAlertResult reports the outcome through static
 * references to the activity and dialog that onCreateView sets, so a view must have been created
 * before any result is handled.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Alert;
import pe.zenlelia.geotaxi.taxista.model.PanicoList;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.service.BaseService.CommonResponse;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class PanicoDialog extends DialogFragment {

	/**
	 * These are static so the static result handler can reach them. Each onCreateView overwrites
	 * them, so they point to the most recently created dialog and its activity.
	 */
	private static Dialog 		mDialogFragment	 = null;
	private static Activity		mActivity		 = null;

	private View 				mView 			 = null;
	private ProgressDialog      mProgressDialog  = null;       

	/**
	 * Filled only when a user JSON argument is given. Without it, the alert button only shows the
	 * "not available" toast.
	 */
	private User      			mUser			 = null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
	    mView = inflater.inflate(R.layout.dialog_panico, container);
	    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setRetainInstance(true);

	    mActivity 	    = getActivity();
	    mDialogFragment = getDialog();
        
        Gson gson = new Gson();

        Bundle bundle = getArguments();
        String jsonPanico = bundle.getString("pe.zenlelia.geotaxi.taxista.PANICO");
        String jsonUser = bundle.getString("pe.zenlelia.geotaxi.taxista.USER");

        if(jsonUser != null)
        	mUser = gson.fromJson(jsonUser, User.class);
        
        final PanicoList panico = gson.fromJson(jsonPanico, PanicoList.class); 
         
        TextView tvDescripcion 			= (TextView) mView.findViewById(R.id.tvDescripcion);
	    Button btLlamar 	 			= (Button) mView.findViewById(R.id.btnLlamar);
	    Button btAlertar			 	= (Button) mView.findViewById(R.id.btnAlertar);
 
        // The description may carry HTML markup, which is rendered here as styled text.
        tvDescripcion.setText(Html.fromHtml(panico.getDescription()));
        
    	btLlamar.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {

    			UIUtils.invokeCall(getActivity(), panico.getPhone());
    		}
    	});

    	// Mostrar boton de alertar off
    	if(panico.isAlertAvailable() == false) {
    		btAlertar.setBackgroundResource(R.drawable.btn_panico_qml_on);
    	}
    	
    	// Deshabilitar ambos botones cuando el id es -1
    	if(panico.getId() == Constantes.Panico.ASISTENCIA_GEOTAXI){
    		
    		btLlamar.setBackgroundResource(R.drawable.btn_panico_llamar_on);
       		btAlertar.setBackgroundResource(R.drawable.btn_panico_qml_on);
       		
    		btLlamar.setEnabled(false);
    		btAlertar.setEnabled(false);
    	}

    	// Registrar evento al presionar boton de 'Alertar'
    	btAlertar.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {
    			
				// Both an available alert and a user are required before the location is checked.
				if(panico.isAlertAvailable() && mUser != null){

					// Obtenemos la localización 
	    			Location location = ((GeotaxiTaxista) getActivity().getApplication()).getLocation();
					if(location != null){

						Alert alert = new Alert();
						alert.setType(Constantes.AlertType.GEOTAXI_ALERT);
						// Phone, unit and company come from the user's first unit, so the user
						// must have at least one unit; get(0) on an empty list throws.
						alert.setUserPhone(mUser.getLstUnits().get(0).getGeotaxiPhone());				
						alert.setUserName(mUser.getName() + " " + mUser.getLastName());
						alert.setUnitId(mUser.getLstUnits().get(0).getId());
						alert.setUserId(mUser.getId());
						alert.setCompanyId(mUser.getLstUnits().get(0).getCompanyId());
						alert.setLatitude(location.getLatitude());
						alert.setLongitude(location.getLongitude());
						
				    	// A new task is made per click, because an AsyncTask can run only once.
				    	SendPanicAlertTask sendPanicAlertTask = new SendPanicAlertTask();
						sendPanicAlertTask.execute(alert);
					} else {
						
						Toast.makeText(getActivity(), 
								"Todavía no podemos determinar tu ubicación. Por favor, inténtalo en unos momentos.", 
								Toast.LENGTH_SHORT).show();
					}
				} else {
	
					Toast.makeText(getActivity(), 
							"La alerta no está disponible", 
							Toast.LENGTH_SHORT).show();        					
    			}
    		}
    	});        

	    return mView;
	}

	/**
	 * 
	 * Enviar alerta de pánico
	 *
	 */
    private class SendPanicAlertTask extends AsyncTask<Object, Void, CommonResponse> {
    	
        @Override
        protected void onPreExecute() {
        	
            // The progress dialog stays up until onPostExecute dismisses it.
            mProgressDialog = ProgressDialog.show(getActivity(), "", 
            		"Enviando alerta...");  
        }

        @Override
        protected CommonResponse doInBackground(final Object... params) {

        	Alert alert= (Alert) params[0];

        	GeotaxiService geotaxiService = new GeotaxiService();
            return geotaxiService.sendAlert(alert);    
        }

        @Override
        protected void onPostExecute(final CommonResponse result) {

        	if(mProgressDialog != null)
        		mProgressDialog.dismiss();
        	
        	// The progress dialog is closed before any alert or toast is shown.
        	executeSendAlertResult(result);
        }
    }
    
    /**
     * 
     * Procesar la respuesta del envío de la alerta
     *
     * @param response
     */
    public static void executeSendAlertResult(CommonResponse response){
    	
    	if(response == null){    		
    		
    		UIUtils.showAlert(mActivity, mActivity.getResources().getString(R.string.titulo_error_general), 
    				mActivity.getResources().getString(R.string.mensaje_error_general));
    			
    	} else {
    		
            switch (response.getErrorId()){
    		case -1:
    		case 1:

    			UIUtils.showAlert(mActivity, mActivity.getResources().getString(R.string.titulo_error_general), 
    					mActivity.getResources().getString(R.string.mensaje_error_general));
    			break;

    		case 0:

    			Toast.makeText(mActivity, 
						"La alerta se ha enviado correctamente.", 
						Toast.LENGTH_SHORT).show();

    			// Ocultar el dialog fragment
    			mDialogFragment.dismiss();
    			break;
    		}
    	}
    }
}
