/*
 * Lets the driver pick a new arrival date and time for a company service passed in as JSON.
 * onCreateView decodes the Service, prefills the date and time fields from its arrival date or
 * else its scheduled date, and wires buttons to the nested date and time pickers. The pickers
 * write back through the static setFecha and setHora, which update the static mFecha, mHora and
 * mView, so onCreateView must have run first. Accept hands mFecha and mHora to
 * DetalleServicioEmpresaActivity.actualizarHoraArribo when opened from the detail screen, and then
 * dismisses.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Service;

public class ProgramarServicioEmpresaDialog extends DialogFragment {

	@SuppressWarnings("unused")
	private final static String		TAG				= "ProgramarServicioDialog";

	/**
	 * Static so that the static setHora and setFecha can reach the inflated views. It holds the
	 * view from the latest onCreateView of this class and is null before any has run.
	 */
	private static View				mView			= null;
	private Service					mService		= null;

	/**
	 * mHora holds "HH:mm" and mFecha holds "yyyy-MM-dd". Both are static, so they carry over
	 * between dialog instances until overwritten by onCreateView or a picker.
	 */
	private static String			mHora			= "";
	private static String			mFecha			= "";

	/**
	 * dateFormatOrigen parses full "yyyy-MM-dd HH:mm:ss" timestamps. dateFormatFin renders them as
	 * day, month abbreviation in the default locale, and year for display.
	 */
	private SimpleDateFormat		dateFormatOrigen	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private SimpleDateFormat		dateFormatFin		= new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Definir el formato de tipo de programacion
		mView = inflater.inflate(R.layout.dialog_programar_servicio, container);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		Button btnCambiarFecha = (Button) mView.findViewById(R.id.btnCambiarFecha);
		Button btnCambiarHora = (Button) mView.findViewById(R.id.btnCambiarHora);
		Button btnAceptar = (Button) mView.findViewById(R.id.btnAceptar);

		Gson gson = new Gson();
		Bundle bundle = this.getArguments();
		String jsonService = bundle.getString("pe.zenlelia.geotaxi.taxista.SERVICE");
		// The arguments must contain the SERVICE JSON, or the Service is null and the
		// getArrivalDate call below throws.
		final String fragmentFrom = bundle.getString("pe.zenlelia.geotaxi.taxista.FRAGMENT_FROM");
		mService = gson.fromJson(jsonService, Service.class);
		String fechaProgramada = "";
		// Si esta configurado el arrivaldate poner dicho valor
		if (mService.getArrivalDate() != null && !mService.getArrivalDate().equals("")) {
			fechaProgramada = mService.getArrivalDate();
		} else {
			fechaProgramada = mService.getScheduledDate();
		}
		String fechaFormateada = "";
		String hora = "";

		// When neither date is set, both fields stay blank, and mFecha and mHora keep the values
		// left by an earlier dialog.
		if (fechaProgramada != null && !fechaProgramada.equals("")) {
			String fecha = "";
			// Requires at least 16 characters, because this is outside the try.
			fecha = fechaProgramada.substring(0, 10);
			// Characters 11 to 16 of the timestamp are "HH:mm". The first ten characters are the
			// "yyyy-MM-dd" part kept in mFecha.
			hora = fechaProgramada.substring(11, 16);
			mHora = hora;
			mFecha = fecha;
			try {
				// A parse failure only leaves the date label empty; mFecha and mHora were already
				// set from the slices above.
				Date convertedDate = dateFormatOrigen.parse(fechaProgramada);
				fechaFormateada = dateFormatFin.format(convertedDate);
			} catch (Exception e) {
			}
		}
		TextView txvFecha = (TextView) mView.findViewById(R.id.txvFecha);
		txvFecha.setText(fechaFormateada);

		TextView txvHora = (TextView) mView.findViewById(R.id.txvHora);
		txvHora.setText(hora);

		// Both pickers always open at this original timestamp, not at a value already picked in
		// this dialog.
		final String fechaInicial = fechaProgramada;
		btnCambiarFecha.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{

				DialogFragment newFragment = new DatePickerFragment();
				Bundle args = new Bundle();
				args.putString("FECHA", fechaInicial);
				newFragment.setArguments(args);
				newFragment.show(getFragmentManager(), "datePicker");

			}
		});

		btnCambiarHora.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{

				DialogFragment newFragment = new TimePickerFragment();
				Bundle args = new Bundle();
				args.putString("FECHA", fechaInicial);
				newFragment.setArguments(args);
				newFragment.show(getFragmentManager(), "timePicker");

			}
		});

		btnAceptar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// A null FRAGMENT_FROM throws here. Any value other than DETALLE_SERVICIO just
				// dismisses without passing on the choice.
				if (fragmentFrom.equals("DETALLE_SERVICIO")) {
					// The cast assumes the host is DetalleServicioEmpresaActivity whenever the
					// caller says DETALLE_SERVICIO.
					DetalleServicioEmpresaActivity activity = (DetalleServicioEmpresaActivity) ProgramarServicioEmpresaDialog.this
							.getActivity();
					activity.actualizarHoraArribo(mFecha, mHora);
				} else {
					if (fragmentFrom.equals("DIALOG_SERVICIO")) {
					}
				}
				ProgramarServicioEmpresaDialog.this.dismiss();
			}
		});

		return mView;
	}

	/**
	 * Opens a time picker that starts at the service's time and writes the chosen time back
	 * through setHora.
	 */
	public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

		@SuppressLint("SimpleDateFormat")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			String fecha = this.getArguments().getString("FECHA");

			// A null, empty or date-only argument fails to parse, so the picker keeps the current
			// time.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Use the current time as the default values for the picker
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			try {
				Date convertedDate;
				convertedDate = sdf.parse(fecha);
				c.setTime(convertedDate);
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
			} catch (Exception e) {
			}

			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			// Show the chosen time as HH:mm

			String hora = "0" + hourOfDay;
			// Padding with "0" and keeping the last two characters gives "05" for 5 and "23" for
			// 23.
			hora = hora.substring(hora.length() - 2);
			String minuto = "0" + minute;
			minuto = minuto.substring(minuto.length() - 2);
			setHora(hora + ":" + minuto);
		}
	}

	/**
	 * Stores the trimmed value for Accept, updates the visible label, and needs mView to be set
	 * already.
	 */
	public static void setHora(String hora)
	{
		mHora = hora.trim();
		TextView txvHora = (TextView) mView.findViewById(R.id.txvHora);
		txvHora.setText(hora);
	}

	/**
	 * mFecha keeps the raw "yyyy-MM-dd" text for Accept, while the label shows the reformatted
	 * date, or the raw text if parsing fails.
	 */
	public static void setFecha(String fecha)
	{
		mFecha = fecha.trim();
		String fechaFormateada = fecha.trim();

		SimpleDateFormat dateFormatOrigen = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		SimpleDateFormat dateFormatFin = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
		try {
			Date convertedDate;
			convertedDate = dateFormatOrigen.parse(fecha.trim());
			fechaFormateada = dateFormatFin.format(convertedDate);
		} catch (Exception e) {
		}

		TextView txvFecha = (TextView) mView.findViewById(R.id.txvFecha);
		txvFecha.setText(fechaFormateada);

	}

	/**
	 * Opens a date picker that starts at the service's date and writes the chosen date back
	 * through setFecha.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		@SuppressLint("SimpleDateFormat")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{

			String fecha = this.getArguments().getString("FECHA");

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			// Calendar months are zero-based, which is the form DatePickerDialog takes directly.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			try {
				Date convertedDate;
				convertedDate = sdf.parse(fecha);
				c.setTime(convertedDate);
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
			} catch (Exception e) {
			}

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// Show the chosen date as yyyy-MM-dd
			String mes = "0" + (monthOfYear + 1);
			// monthOfYear is zero-based, so +1 plus padding turns 0 into "01" and 11 into "12".
			mes = mes.substring(mes.length() - 2);
			String dia = "0" + dayOfMonth;
			dia = dia.substring(dia.length() - 2);
			setFecha(year + "-" + mes + "-" + dia);
		}
	}
}
