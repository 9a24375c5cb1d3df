/*
 * Lets a driver review a single service and act on it. Accepting goes through
 * ProgramarServicioDialog, rejecting sends a RECHAZADO update at once, and the other buttons open
 * the detail screen, a phone call or navigation. Status changes run in UpdateStatusTask, which
 * calls GeotaxiService off the UI thread, attaches the requested Service to the response and
 * passes it to executeUpdateStatusResult. On success that method copies the new status, and for
 * ASIGNADO the arrival date, into mService. It then hands mService to the application object,
 * refreshes the host ServiciosActivity and updates the unit's availability.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.google.gson.Gson;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.model.Unit;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService.UpdateServiceResponse;
import pe.zenlelia.geotaxi.taxista.util.Constantes.ServiceStatus;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;
import pe.zenlelia.geotaxi.taxista.util.Util;

/**
 * Shows one service received as JSON in the "pe.zenlelia.geotaxi.taxista.SERVICE" argument. The
 * activity, service and dialog are kept in static fields so the static executeUpdateStatusResult
 * can reach them, which means the latest dialog created overwrites them.
 */
public class ServicioDialog extends DialogFragment {
	
	private final static String TAG = "ServicioDialog";
	/**
	 * Static so that onPostExecute can dismiss the spinner that onPreExecute showed.
	 */
	private static ProgressDialog mProgressDialog = null;
	private static Service mService = null;
	private static Activity mActiviy = null; 
	private static Dialog mDialogFragment = null;
	
	private View mView = null;
	private User mUser = null;
	
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.dialog_servicio, container);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps this fragment instance across configuration changes, so its fields survive a
		// rotation.
		setRetainInstance(true);
		Gson gson = new Gson();	
		final String jsonService = getArguments().getString("pe.zenlelia.geotaxi.taxista.SERVICE");
		
		mActiviy = getActivity();
		mDialogFragment = getDialog();
		
		mService = gson.fromJson(jsonService, Service.class);
		// Records the status and debt flag as they arrived, before executeUpdateStatusResult
		// overwrites the status.
		mService.setPreviusStatus(mService.getStatus());
		mService.setPreviusFlagDebt(mService.getFlagDebt());
				
		// The user comes from stored login data, not from the arguments. Both the reject and
		// accept updates are sent for its first unit.
		mUser = Util.getLoggedUser(getActivity());
				
		Button btnVerDetalle = (Button)mView.findViewById(R.id.btnVerDetalle);
		Button btnLlamar = (Button)mView.findViewById(R.id.btnLlamar);
		Button btnAceptar = (Button)mView.findViewById(R.id.btnAceptar);
		Button btnRechazar = (Button)mView.findViewById(R.id.btnRechazar);
		Button btnGoogleMaps = (Button)mView.findViewById(R.id.btnGoogleMaps);
		Button btnWaze = (Button)mView.findViewById(R.id.btnWaze);
		
		// Button state reflects only the status at creation time. After a successful update the
		// dialog is dismissed, not redrawn.
		setButtons(mService.getStatus(), btnAceptar, btnRechazar);
		
		btnVerDetalle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ServicioDialog.this.dismiss();
				Intent intent = new Intent(getActivity(), DetalleServicioActivity.class);
				// Passes the original JSON, so the detail screen shows the service as it was
				// received, without any later local change.
				intent.putExtra("pe.zenlelia.geotaxi.taxista.SERVICE", jsonService);
				getActivity().startActivity(intent);				
			}
		});
		
		if (mService.getResponsibleType() != Constantes.TAXISTA_INDEPENDIENTE) {
			btnLlamar.setVisibility(View.GONE);
		}
		
		btnLlamar.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ServicioDialog.this.dismiss();
				if (mService != null && mService.getPassengerPhone() != null) {
					UIUtils.invokeCall(getActivity(), mService.getPassengerPhone());					
				}								
			}
		});
		
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mUser != null && mService != null) {
					FragmentManager fm = getFragmentManager();					
					// Acceptance is not sent from here. A date and time are chosen in
					// ProgramarServicioDialog first, and aceptarService builds the ASIGNADO update
					// from a date and a time.
					ProgramarServicioDialog dialog = new ProgramarServicioDialog();
					Bundle args = new Bundle();
					args.putString("pe.zenlelia.geotaxi.taxista.SERVICE", jsonService);
					args.putString("pe.zenlelia.geotaxi.taxista.FRAGMENT_FROM", "DIALOG_SERVICIO");
					dialog.setArguments(args);
					dialog.show(fm, "fragment_dialog_programar");
				}	
			}
		});
		
		btnRechazar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mUser != null && mService != null) {
					// Only the id, status, notification status and passenger email are copied into
					// a new Service, so the update carries just these fields.
					Service serviceToUpdate = new Service();
					serviceToUpdate.setId(mService.getId());
					serviceToUpdate.setStatus(ServiceStatus.RECHAZADO);
					serviceToUpdate.setNotificationStatus(mService.getNotificationStatus());
					serviceToUpdate.setPassengerEmail(mService.getPassengerEmail());
					actualizarEstadoServicio(serviceToUpdate, mUser.getLstUnits().get(0));					
				}
			}
		});
		
		btnGoogleMaps.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ServicioDialog.this.dismiss();
				
				// Without a known location the direct map launch is skipped. verMapaComoLlegar
				// below still runs in either case and receives the location even when it is null.
				Location location = ((GeotaxiTaxista)getActivity().getApplication()).getLocation();
				if (location != null) {					
					UIUtils.invokeGMaps(
						getActivity(), 
						location.getLatitude(), 
						location.getLongitude(),
						mService.getOriginLatitude(),
						mService.getOriginLongitude(),
						mService.getOriginAddress());
				}				
				UIUtils.verMapaComoLlegar(getActivity(), mService, ((GeotaxiTaxista)getActivity().getApplication()).getLocation());
			}
		});
		
		btnWaze.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ServicioDialog.this.dismiss();
				UIUtils.invokeWaze(
						getActivity(), 
						mService.getOriginLatitude(), 
						mService.getOriginLongitude());				
			}
		});
		
		return mView;
	}
	
	/**
	 * Maps each status to which buttons are usable. A disabled button keeps its visibility but
	 * switches to an "_on" background. For example, ASIGNADO and UBICADO leave only reject usable,
	 * RECHAZADO enables accept again, and any unknown status disables both.
	 */
	private void setButtons(int serviceStatus, Button btnAceptar, Button btnRechazar) {
		/**
		 * Se validan los posibles estados del servicio... 
		 */
		switch (serviceStatus) {
			case ServiceStatus.NUEVA_RESERVA: 
				btnAceptar.setEnabled(true); btnAceptar.setVisibility(View.VISIBLE);
				btnRechazar.setEnabled(true); btnRechazar.setVisibility(View.VISIBLE);
				break;
			case ServiceStatus.ASIGNADO: 
				btnRechazar.setEnabled(true); btnRechazar.setVisibility(View.VISIBLE);
				btnAceptar.setEnabled(false); btnAceptar.setBackgroundResource(R.drawable.btn_aceptar2_on);
				break;
			case ServiceStatus.UBICADO:
				btnRechazar.setEnabled(true); btnRechazar.setVisibility(View.VISIBLE);
				btnAceptar.setEnabled(false); btnAceptar.setBackgroundResource(R.drawable.btn_aceptar2_on);
				break;																			
			case ServiceStatus.EN_SERVICIO:
				btnAceptar.setEnabled(false); btnAceptar.setBackgroundResource(R.drawable.btn_aceptar2_on);
				btnRechazar.setEnabled(false); btnRechazar.setBackgroundResource(R.drawable.btn_rechazar_on);
				break;
			case ServiceStatus.REALIZADO:
				btnAceptar.setEnabled(false); btnAceptar.setBackgroundResource(R.drawable.btn_aceptar2_on);
				btnRechazar.setEnabled(false); btnRechazar.setBackgroundResource(R.drawable.btn_rechazar_on);				
				break;
			case ServiceStatus.RECHAZADO:
				btnAceptar.setEnabled(true); btnAceptar.setVisibility(View.VISIBLE);
				btnRechazar.setEnabled(false); btnRechazar.setBackgroundResource(R.drawable.btn_rechazar_on);
				break;
			case ServiceStatus.ANULADO:
				btnAceptar.setEnabled(false); btnAceptar.setBackgroundResource(R.drawable.btn_aceptar2_on);
				btnRechazar.setEnabled(false); btnRechazar.setBackgroundResource(R.drawable.btn_rechazar_on);
				break;
			default:
				btnAceptar.setEnabled(false); btnAceptar.setBackgroundResource(R.drawable.btn_aceptar2_on);
				btnRechazar.setEnabled(false); btnRechazar.setBackgroundResource(R.drawable.btn_rechazar_on);				
				break;
		}		
	}
	
	/**
	 * Does nothing when the user or service is missing. The date and time are joined with a space
	 * and ":00" is appended, so hora "08:30" ends the string as "08:30:00".
	 */
	public void aceptarService(String fecha, String hora) {
		if (mUser != null && mService != null) {
			Service serviceToUpdate = new Service();
			String fechaProgramada = fecha + " " + hora + ":00";
			
			serviceToUpdate.setId(mService.getId());
			serviceToUpdate.setStatus(ServiceStatus.ASIGNADO);
			serviceToUpdate.setNotificationStatus(mService.getNotificationStatus());
			serviceToUpdate.setPassengerEmail(mService.getPassengerEmail());
			serviceToUpdate.setArrivalDate(fechaProgramada);
			actualizarEstadoServicio(serviceToUpdate, mUser.getLstUnits().get(0));
		}	
	}
	
	/**
	 * Arguments go in as Object varargs in the order doInBackground casts them: the service first,
	 * then the unit.
	 */
	private void actualizarEstadoServicio(Service serviceToUpdate, Unit unit) {
		UpdateStatusTask updateStatusTask = new UpdateStatusTask();
		updateStatusTask.execute(serviceToUpdate, unit);
	}
	
	class UpdateStatusTask extends AsyncTask<Object, Void, UpdateServiceResponse> {
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.actualizando_servicio));
		}

		@Override
		protected UpdateServiceResponse doInBackground(Object... params) {
			Service service = (Service)params[0];
			Unit unit = (Unit)params[1];
			GeotaxiService geotaxiService = new GeotaxiService();
			UpdateServiceResponse response = geotaxiService.actualizarEstadoServicio(service, unit);
			// Attaching the request lets executeUpdateStatusResult read the status and arrival
			// date that were sent through getService.
			response.setService(service);
			return response;
		}
				
		@Override
		protected void onPostExecute(UpdateServiceResponse result) {			
			// If the activity is gone or finishing, the spinner is not dismissed and the result is
			// not handled.
			if (getActivity() != null && !getActivity().isFinishing()) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				executeUpdateStatusResult(result);
			}
		}		
	}
	
	/**
	 * Error id 0 means success. Ids 1 and -1 show the generic error, and other ids do nothing,
	 * which leaves the dialog open.
	 */
	public static void executeUpdateStatusResult(UpdateServiceResponse response) {
		if (response == null) {
			UIUtils.showAlert(mActiviy
					, mActiviy.getResources().getString(R.string.titulo_error_general)
					, mActiviy.getResources().getString(R.string.mensaje_error_general));
		}else {
			switch (response.getErrorId()) {
			case 0:				
				UIUtils.showAlert(mActiviy
						, mActiviy.getResources().getString(R.string.servicio_actualizado)
						, mActiviy.getString(R.string.mensaje_servicio_actualizado));
				Service serviceUpdated = response.getService();
				
				if (mService != null && serviceUpdated != null) {
					// Only an ASIGNADO update carries an arrival date, which becomes both the
					// arrival and the scheduled date. A RECHAZADO update leaves both dates
					// unchanged.
					if (serviceUpdated.getStatus() == ServiceStatus.ASIGNADO) {
						mService.setArrivalDate(serviceUpdated.getArrivalDate());
						mService.setScheduledDate(serviceUpdated.getArrivalDate());
					}
					
					// The refresh step below casts the stored activity, so the host must be a
					// ServiciosActivity.
					mService.setStatus(serviceUpdated.getStatus());
					((GeotaxiTaxista)mActiviy.getApplication()).setServiceToUpdate(mService);					
					((ServiciosActivity)mActiviy).refreshListFromUpdate();
					
					// The unit's availability is derived from the new status, so accepting or
					// rejecting also changes the unit's local state.
					Util.updateUnitState(mActiviy, Util.getAvailabilityFromStatus(serviceUpdated.getStatus()));
										
					// The dialog closes only on success with both services present. After an error
					// it stays open, and the user can try again.
					mDialogFragment.dismiss();
				}				
				break;
			case 1:
			case -1:
				UIUtils.showAlert(mActiviy
						, mActiviy.getResources().getString(R.string.titulo_error_general)
						, mActiviy.getResources().getString(R.string.mensaje_error_general));
				break;
	
			default:
				break;
			}
		}
	}
}
