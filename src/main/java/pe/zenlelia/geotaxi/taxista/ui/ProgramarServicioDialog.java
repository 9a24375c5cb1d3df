/*
 * Lets the driver pick a date and time for a service passed in as JSON, then hands the choice back
 * to whoever opened the dialog. onCreateView decodes the Service, prefills the date and time from
 * its arrival date or else its scheduled date, and wires buttons that open the nested date and
 * time pickers. The pickers report back through the static setFecha and setHora, which update the
 * static mFecha, mHora and mView, so onCreateView must have run first. Accept sends mFecha and
 * mHora to DetalleServicioActivity or to the ServicioDialog found by tag, chosen by the
 * FRAGMENT_FROM argument, and then dismisses.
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

public class ProgramarServicioDialog extends DialogFragment {

	@SuppressWarnings("unused")
	private final static String		TAG				= "ProgramarServicioDialog";

	/**
	 * Static so that the static setHora and setFecha can reach the text views. It holds the view
	 * inflated by the latest onCreateView and is null before any has run.
	 */
	private static View				mView			= null;
	private Service					mService		= null;

	/**
	 * mHora holds "HH:mm" and mFecha holds "yyyy-MM-dd". Both are static, so they keep the last
	 * values across dialog instances until onCreateView or a picker overwrites them.
	 */
	private static String			mHora			= "";
	private static String			mFecha			= "";

	/**
	 * dateFormatOrigen parses the full "yyyy-MM-dd HH:mm:ss" service timestamp, and dateFormatFin
	 * renders it as day, month abbreviation in the default locale, and year.
	 */
	private SimpleDateFormat		dateFormatOrigen	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	private SimpleDateFormat		dateFormatFin		= new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Definir el formato de tipo de programacion
		mView = inflater.inflate(R.layout.dialog_programar_servicio, container);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// DEFINICION DE TITULO
		getDialog().setTitle(R.string.mensaje_programacion);

		TextView txvFechaProgramada = (TextView) mView.findViewById(R.id.txvFechaProgramada);
		Button btnCambiarFecha = (Button) mView.findViewById(R.id.btnCambiarFecha);
		Button btnCambiarHora = (Button) mView.findViewById(R.id.btnCambiarHora);
		Button btnAceptar = (Button) mView.findViewById(R.id.btnAceptar);

		Gson gson = new Gson();
		Bundle bundle = this.getArguments();
		// The arguments must hold the SERVICE JSON, or fromJson yields null and the getArrivalDate
		// call below throws. FRAGMENT_FROM is read only when Accept is pressed.
		String jsonService = bundle.getString("pe.zenlelia.geotaxi.taxista.SERVICE");
		String fragmentFrom = bundle.getString("pe.zenlelia.geotaxi.taxista.FRAGMENT_FROM");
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

		String fechaProgramadaFin2 = "";
		String horaFin2 = "";
		// The header label always shows the scheduled date, even when the editable fields were
		// filled from the arrival date.
		fechaProgramadaFin2 = mService.getScheduledDate();
		// When neither date is set, both fields stay blank, and mFecha and mHora keep whatever the
		// previous dialog left in them.
		if (fechaProgramada != null && !fechaProgramada.equals("")) {
			String fecha = "";
			// Slicing needs a string of at least 16 characters. It runs outside the try, so a
			// shorter value throws instead of being skipped.
			fecha = fechaProgramada.substring(0, 10);
			// Characters 11 to 16 are "HH:mm".
			hora = fechaProgramada.substring(11, 16);
			mHora = hora;
			mFecha = fecha;
			try {
				Date convertedDate = dateFormatOrigen.parse(fechaProgramada);
				fechaFormateada = dateFormatFin.format(convertedDate);

				// If parsing fails or the scheduled date is missing, horaFin2 stays empty and
				// fechaProgramadaFin2 keeps the raw scheduled string, so the header degrades
				// instead of failing.
				horaFin2 = fechaProgramadaFin2.substring(11, 16);
				convertedDate = dateFormatOrigen.parse(mService.getScheduledDate());
				fechaProgramadaFin2 = dateFormatFin.format(convertedDate);
			} catch (Exception e) {
			}
		}
		TextView txvFecha = (TextView) mView.findViewById(R.id.txvFecha);
		txvFecha.setText(fechaFormateada);

		TextView txvHora = (TextView) mView.findViewById(R.id.txvHora);
		txvHora.setText(hora);
		txvFechaProgramada.setText(getResources().getString(R.string.fecha_programacion) + ": " + fechaProgramadaFin2
				+ " " + horaFin2);

		// Both pickers always start from this original timestamp, not from a date or time already
		// picked in this dialog.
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
				// A null FRAGMENT_FROM throws here. Any value other than the two handled ones only
				// dismisses, without sending the choice anywhere.
				if (fragmentFrom.equals("DETALLE_SERVICIO")) {
					DetalleServicioActivity activity = (DetalleServicioActivity) ProgramarServicioDialog.this
							.getActivity();
					activity.aceptarService(mFecha, mHora);
				} else if (fragmentFrom.equals("DIALOG_SERVICIO")) {
					// The target dialog is looked up by its tag; if it is no longer shown, the
					// choice is silently dropped.
					ServicioDialog fragment = (ServicioDialog) getFragmentManager().findFragmentByTag(
							"fragment_dialog_opciones");
					if (fragment != null) {
						fragment.aceptarService(mFecha, mHora);
					}

				}
				ProgramarServicioDialog.this.dismiss();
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

			// A null, empty or date-only string fails to parse, so the picker keeps the current
			// hour and minute.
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
			// Keeping the last two characters zero-pads the value: 7 becomes "07" and then "07",
			// while 14 becomes "014" and then "14".
			hora = hora.substring(hora.length() - 2);
			String minuto = "0" + minute;
			minuto = minuto.substring(minuto.length() - 2);
			setHora(hora + ":" + minuto);
		}
	}

	/**
	 * Stores the trimmed value for Accept but displays the untrimmed one. It needs mView from a
	 * prior onCreateView.
	 */
	public static void setHora(String hora)
	{
		mHora = hora.trim();
		TextView txvHora = (TextView) mView.findViewById(R.id.txvHora);
		txvHora.setText(hora);
	}

	/**
	 * mFecha keeps the raw "yyyy-MM-dd" text for Accept, while the label shows it reformatted. If
	 * the text fails to parse, the label falls back to the raw text.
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
			// Calendar months are zero-based, matching what DatePickerDialog expects, so no
			// adjustment is made here.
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
			// monthOfYear is zero-based, so 0 gives "01" and 11 gives "012", which is trimmed to
			// "12".
			mes = mes.substring(mes.length() - 2);
			String dia = "0" + dayOfMonth;
			dia = dia.substring(dia.length() - 2);
			setFecha(year + "-" + mes + "-" + dia);
		}
	}
}
