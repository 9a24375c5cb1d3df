/*
 * Asks how to tell the passenger that the unit has arrived. It decodes the Service and User passed
 * as JSON arguments and lists two options. Picking index 1 texts the passenger's phone a message
 * built from the first unit's plate and driver name; index 0 sends nothing by itself. Either pick
 * then starts a ServiceInvoker.NotificarEnSitio thread with the service and first unit, and shows
 * a confirmation alert.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.gson.Gson;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.model.Unit;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.util.ServiceInvoker;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class EnSitioDialog extends DialogFragment {
	
	private static final String TAG = "EnSitioDialog";
	private Service mService = null;
	private User mUser = null;
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		Gson gson = new Gson();
		Bundle bundle = getArguments();
		String jsonService = bundle.getString("pe.zenlelia.geotaxi.taxista.SERVICE");
		String jsonUser = bundle.getString("pe.zenlelia.geotaxi.taxista.USER");
		mService = gson.fromJson(jsonService, Service.class);
		mUser = gson.fromJson(jsonUser, User.class);
		
		final String[] items = {"Correo", "SMS"};
		 
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Seleccionar medio");
        builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				switch (which) {
					// Index 0 sends no message of its own but still reaches the notification
					// below.
					case 0:		
						break;
					case 1:
						if (mUser != null && mService != null) {
							Unit unit = mUser.getLstUnits().get(0);
							String message = "La unidad con placa '" + unit.getVehicle().getNumberPlate()
									+ "' del se\u00f1or '" + unit.getDriver().getName() 
									+ " " + unit.getDriver().getFirstSurname() 
									+ " " + unit.getDriver().getSecondSurname() + "' ya se encuentra en el punto de recojo.";
							// No SMS is sent when the service has no passenger phone.
							if (mService.getPassengerPhone() != null) {
								Util.sendSMS(mService.getPassengerPhone(), message);
							}
							
						}
						break;					
				}
				
				// Runs on its own thread, so the click handler returns without waiting for it.
				Thread thread = new ServiceInvoker.NotificarEnSitio(mService, mUser.getLstUnits().get(0));
				thread.start();
				
				UIUtils.showAlert(getActivity(), getResources().getString(R.string.mensaje_enviado), getResources().getString(R.string.mensaje_notificacion_llegada));
			}
		});
		
        //Create an AlertDialog from the AlertDialog.Builder
        return builder.create();
    }
	
}
