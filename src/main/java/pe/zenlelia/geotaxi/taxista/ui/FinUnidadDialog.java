/*
 * Lets the driver choose an end zone and end time for the logged-in user's first unit and save
 * both to the server. onCreateView reads the last saved zone (as Zone JSON) and time from shared
 * preferences, fills a spinner from the application's zone list and preselects the saved zone. The
 * time is changed through TimePickerFragment, whose onTimeSet calls the static setHora; for that
 * reason the time and the root view sit in static fields shared with that fragment. Grabar starts
 * UpdateEndTask, and colocarFinUnidad writes the zone and time back to preferences only after the
 * server reports success.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.model.Zone;
import pe.zenlelia.geotaxi.taxista.service.BaseService;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class FinUnidadDialog extends DialogFragment {

	private static final String TAG = "FinUnidadDialog";
	/**
	 * Static so that the static setHora can reach the time text view; it holds the view of the
	 * dialog inflated most recently.
	 */
	private static View mView = null;
	/**
	 * setHora stores the time as two-digit hours and minutes, for example "07:05". It is sent with
	 * the update and also seeds the time picker.
	 */
	private static String mHora = "";
	private static ProgressDialog mProgressDialog = null;

	private Zone mZone = null;
	private PrincipalActivity mActivity = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (getActivity() instanceof PrincipalActivity) {
			mActivity = (PrincipalActivity) getActivity();
		}
		mView = inflater.inflate(R.layout.dialog_fin_unidad, container);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRetainInstance(true);

		// Reads the time saved after the last successful update. When it is null, the text view
		// keeps its layout text and the picker opens at the current time.
		mHora = Util.getSharedPreferencesValue(mActivity,
				"pe.zenlelia.geotaxi.taxista.UNIT_END_CONTENT",
				"pe.zenlelia.geotaxi.taxista.UNIT_END_TIME_VALUE");

		TextView txvHoraFin = (TextView) mView.findViewById(R.id.txvHoraFin);

		if (mHora != null) {
			txvHoraFin.setText(mHora);
		}

		final GeotaxiTaxista app = (GeotaxiTaxista) mActivity.getApplication();

		List<Zone> lstZones = app.getLstZone();
		// A null zone list is treated as empty, so the spinner has no items and Grabar shows the
		// zones-unavailable alert.
		if (lstZones == null) {
			lstZones = new ArrayList<Zone>();
		}

		final Spinner spnZonas = (Spinner) mView
				.findViewById(R.id.spnZonas);

		ZoneAdapter adapter = new ZoneAdapter(mActivity, R.layout.spinner_item,
				lstZones);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnZonas.setAdapter(adapter);

		String jsonZone = Util.getSharedPreferencesValue(mActivity,
				"pe.zenlelia.geotaxi.taxista.UNIT_END_CONTENT",
				"pe.zenlelia.geotaxi.taxista.UNIT_END_ZONE_VALUE");

		if (jsonZone != null) {
			Gson gson = new Gson();
			mZone = gson.fromJson(jsonZone, Zone.class);
			// Zones are matched by their id as a string, so the saved zone gets selected even
			// though it is a different object from the list entry. If its id is not in the list,
			// the spinner keeps its default position.
			setSelectedValue(spnZonas, String.valueOf(mZone.getId()));
		}

		Button btnCambiarHora = (Button) mView
				.findViewById(R.id.btnCambiarHoraFin);
		Button btnGrabar = (Button) mView.findViewById(R.id.btnGrabar);

		btnCambiarHora.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogFragment newFragment = new TimePickerFragment();
				Bundle args = new Bundle();

				// Passes the current time so the picker opens on it.
				args.putString("HORA", mHora);
				newFragment.setArguments(args);

				newFragment.show(getFragmentManager(), "timePicker");
			}
		});

		User user = Util.getLoggedUser(mActivity);
		// When no user is logged in the id is -1, and that value is still sent.
		final long unitId = user != null ? user.getLstUnits().get(0).getId()
				: -1;

		btnGrabar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Zone zone = (Zone) spnZonas.getItemAtPosition(spnZonas
						.getSelectedItemPosition());
				// With no zones loaded nothing is selected, so there is no zone to send.
				if (zone == null) {
					UIUtils.showAlert(getActivity(), "Error", "No se pudieron obtener las zonas");
					return;
				}
				mZone = zone;

				// Every value goes as a string; for example, unit 15, zone 3 named Centro and time
				// 18:30 become ("15", "3", "Centro", "18:30").
				new UpdateEndTask().execute(String.valueOf(unitId),
						String.valueOf(mZone.getId()), mZone.getName(), mHora);
			}
		});

		return mView;
	}

	/**
	 * Walks the adapter in order and selects the first zone whose id, as a string, equals
	 * selectedItem; if none matches, the selection is left unchanged.
	 */
	private void setSelectedValue(Spinner spinner, String selectedItem) {
		for (int i = 0; i < spinner.getCount(); i++) {
			Zone item = (Zone) spinner.getItemAtPosition(i);

			if (String.valueOf(item.getId()).equals(selectedItem)) {
				spinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Called from TimePickerFragment.onTimeSet and relies on a dialog having been inflated,
	 * because it goes through the static mView. mHora gets the trimmed value, while the text view
	 * shows the value as received.
	 */
	public static void setHora(String hora) {
		mHora = hora.trim();
		TextView txvHoraFin = (TextView) mView.findViewById(R.id.txvHoraFin);
		txvHoraFin.setText(hora);
	}

	public void colocarFinUnidad(BaseService.CommonResponse response) {
		// Zone and time are saved only on success, so the next time the dialog opens they are
		// preselected. On failure nothing is saved and the dialog stays open.
		if (response.getErrorId() == 0) {
			Gson gson = new Gson();

			Util.setSharedPreferencesValue(mActivity,
					"pe.zenlelia.geotaxi.taxista.UNIT_END_CONTENT",
					"pe.zenlelia.geotaxi.taxista.UNIT_END_ZONE_VALUE", gson.toJson(mZone));
			Util.setSharedPreferencesValue(mActivity,
					"pe.zenlelia.geotaxi.taxista.UNIT_END_CONTENT",
					"pe.zenlelia.geotaxi.taxista.UNIT_END_TIME_VALUE", mHora);
			dismiss();

		} else {
			UIUtils.showAlert(getActivity(), "Error",
					"No se pudo actualizar el fin de la unidad");
		}
	}

	class ZoneAdapter extends ArrayAdapter<Zone> {
		LayoutInflater layoutInflater;

		public ZoneAdapter(Context context, int resourceId, List<Zone> items) {

			super(context, resourceId, items);
			layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Recycled rows reuse their ViewHolder from the tag, so findViewById runs only when a row
		 * is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Zone item = getItem(position);

			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.spinner_item,
						null);
				holder = new ViewHolder();

				holder.text1 = (TextView) convertView.findViewById(R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text1.setText(item.getName());

			return convertView;
		}

		private class ViewHolder {
			TextView text1;
		}
	}

	class UpdateEndTask extends AsyncTask<String, Void, BaseService.CommonResponse> {

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(getActivity(), "",
					"Actualizando fecha y zona de fin...");
		}

		@Override
		protected BaseService.CommonResponse doInBackground(String... params) {

			long unitId = Long.parseLong(params[0]);
			int zoneId = Integer.parseInt(params[1]);
			String zoneName = params[2];
			String endTime = params[3];

			GeotaxiService geotaxiService = new GeotaxiService();
			return geotaxiService.actualizarFinUnidad(unitId, zoneId, zoneName,
					endTime);
		}

		@Override
		protected void onPostExecute(BaseService.CommonResponse result) {
			// Handles the response first and only then dismisses the progress dialog.
			colocarFinUnidad(result);

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}

	}

	public static class TimePickerFragment extends DialogFragment implements
			TimePickerDialog.OnTimeSetListener {
		@SuppressLint("SimpleDateFormat")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// The time in the format setHora stores, for example "18:30".
			String hora = getArguments().getString("HORA");

			final SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			if (hora != null) {
				Date convertedDate;
				try {
					// A fixed date is put in front only so the full pattern can parse; just the
					// hour and minute are read back, so "18:30" gives 18 and 30. If parsing fails,
					// the current time set above stays.
					convertedDate = sdf.parse("2014-03-07 " + hora + ":00");
					c.setTime(convertedDate);
					hour = c.get(Calendar.HOUR_OF_DAY);
					minute = c.get(Calendar.MINUTE);
				} catch (Exception e) {
				}
			}

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute,
					DateFormat.is24HourFormat(getActivity()));
		}

		/**
		 * Pads each part to two digits by adding a leading 0 and keeping the last two characters:
		 * hour 7 gives "07", and hour 18 gives "018", then "18".
		 */
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			String hora = "0" + hourOfDay;
			hora = hora.substring(hora.length() - 2);
			String minuto = "0" + minute;
			minuto = minuto.substring(minuto.length() - 2);

			FinUnidadDialog.setHora(hora + ":" + minuto);
		}
	}

}
