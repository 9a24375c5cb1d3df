/*
 * Edits a service's toll and parking amounts, coupon number and driver observation. onCreateView
 * decodes the Service passed as JSON in the arguments, prefills the fields and wires three
 * listeners. The two checkboxes enable or clear their amount field. The accept button parses the
 * amounts into a new Service and passes it to the host's editarServicio. The host must be a
 * DetalleServicioEmpresaActivity, because the accept handler casts getActivity() to it.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.Gson;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Service;

public class EditarServicioDialog extends DialogFragment {
	
	private static final String TAG = "EditarServicioDialog";
	/**
	 * The listeners below look up fields through it.
	 */
	private View mView = null;	
	/**
	 * Used only to prefill the form; the accept handler builds a separate Service.
	 */
	private Service mService = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.dialog_editar_servicio, container);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Button btnAceptar = (Button) mView.findViewById(R.id.btnAceptar);
		final CheckBox chkPeaje = (CheckBox) mView.findViewById(R.id.chkPeaje);
		final CheckBox chkEstacionamiento = (CheckBox) mView.findViewById(R.id.chkParking);
		final EditText edtMontoPeaje = (EditText) mView.findViewById(R.id.edtMontoPeaje);
		final EditText edtMontoParking = (EditText) mView.findViewById(R.id.edtMontoParking);
		final EditText edtNumeroVale = (EditText) mView.findViewById(R.id.edtNumeroVale);
		EditText edtObsConductor = (EditText) mView.findViewById(R.id.edtObsConductor);
		
		Gson gson = new Gson();
		Bundle bundle = getArguments();
		// The caller must put the service under this key as JSON that Gson can map to Service.
		String jsonService = bundle.getString("pe.zenlelia.geotaxi.taxista.SERVICE");
		mService = gson.fromJson(jsonService, Service.class);	
		
		edtNumeroVale.setVisibility(View.VISIBLE);
		edtNumeroVale.setText(mService.getCouponNumber());
		
		edtObsConductor.setText(mService.getDriverObservation());
		
		// Only a positive cost checks the box and fills the amount. A toll of 5.5 shows as "5.5",
		// while 0 leaves the box unchecked and the field empty.
		if (mService.getTollCost() > 0) {
			chkPeaje.setChecked(true);
			edtMontoPeaje.setText(String.valueOf(mService.getTollCost()));
		}
		
		if (mService.getParkingCost() > 0) {
			chkEstacionamiento.setChecked(true);
			edtMontoParking.setText(String.valueOf(mService.getParkingCost()));
		}
		
		// Each amount field starts editable only if its box is checked.
		setEditable(edtMontoPeaje, chkPeaje.isChecked());
		setEditable(edtMontoParking, chkEstacionamiento.isChecked());
		
		// Payment type 1 unchecks and disables both boxes and makes toll, parking and coupon
		// read-only. Prefilled amounts stay in their fields, because setChecked does not run the
		// click listeners that clear the text.
		if (mService.getPaymentType() == 1) {
			chkPeaje.setEnabled(false);
			chkPeaje.setChecked(false);
			chkEstacionamiento.setEnabled(false);
			chkEstacionamiento.setChecked(false);
			setEditable(edtMontoPeaje, false);
			setEditable(edtMontoParking, false);
			setEditable(edtNumeroVale, false);
		}
		
		btnAceptar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String sMontoPeaje = ((EditText) mView.findViewById(R.id.edtMontoPeaje)).getText().toString();
				String sMontoParking = ((EditText) mView.findViewById(R.id.edtMontoParking)).getText().toString();
				String numeroVale = ((EditText) mView.findViewById(R.id.edtNumeroVale)).getText().toString();
				String observaciones = ((EditText) mView.findViewById(R.id.edtObsConductor)).getText().toString();
				double montoPeaje = 0;
				double montoParking = 0;
				// Never read from the form, so the AC cost sent is always 0.
				double montoAc = 0;
				
				// A blank amount becomes 0. Non-numeric text keeps the dialog open, nothing sent.
				// Amounts are read whether or not their box is checked; unchecking a box clears its
				// amount.
				try {
					if (!sMontoPeaje.trim().equals("")) {
						montoPeaje = Double.parseDouble(sMontoPeaje);
					}
					
					if (!sMontoParking.trim().equals("")) {
						montoParking = Double.parseDouble(sMontoParking);
					}
				} catch (NumberFormatException e) {
					// Leaves the dialog open with nothing sent; for example, "5,5" fails
					// Double.parseDouble and returns here.
					return;
				}
					
				// Only the edited fields are set; nothing is copied from mService.
				Service serviceToUpdate = new Service();
				serviceToUpdate.setTollCost(montoPeaje);
				serviceToUpdate.setParkingCost(montoParking);
				serviceToUpdate.setCouponNumber(numeroVale);
				serviceToUpdate.setAcCost(montoAc);
				serviceToUpdate.setDriverObservation(observaciones);
				
				DetalleServicioEmpresaActivity activity = (DetalleServicioEmpresaActivity) getActivity();
				activity.editarServicio(serviceToUpdate);
				
				// Reached only after both amounts parsed and editarServicio was called.
				EditarServicioDialog.this.dismiss();
			}
		});
		
		chkPeaje.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox) v;
				// Looks the field up through mView rather than the final local.
				EditText edt = (EditText) mView.findViewById(R.id.edtMontoPeaje);
				
				setEditable(edt, chk.isChecked());
				if (!chk.isChecked())
					edt.setText("");
			}
		});
		
		chkEstacionamiento.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox chk = (CheckBox) v;
				EditText edt = (EditText) mView.findViewById(R.id.edtMontoParking);
				
				setEditable(edt, chk.isChecked());
				if (!chk.isChecked())
					edt.setText("");
			}
		});
		
		return mView;
    }
	
	/**
	 * Changes the enabled, focus and click flags together, so a locked field cannot take focus by
	 * touch either. A null field is ignored.
	 */
	private void setEditable(EditText edt, boolean isEditable) {
		if (edt != null) {
			edt.setEnabled(isEditable);
			edt.setFocusableInTouchMode(isEditable);
			edt.setFocusable(isEditable);
			edt.setClickable(isEditable);
		}
	}
}
