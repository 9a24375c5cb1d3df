/*
 * Renders each Service as a row_servicio row with the origin address, the passenger name and
 * phone, and a status text and status background taken from UIUtils. The scheduled date is
 * reformatted for display. Rows are inflated only when no recycled view is given, and the six
 * child view lookups are cached in a ViewHolder kept as the view's tag. Both date formats are
 * built once in the constructor and reused by every getView call.
 */
package pe.zenlelia.geotaxi.taxista.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

@SuppressLint("SimpleDateFormat")
public class ServicioAdapter extends ArrayAdapter<Service> {

	private static final String TAG = "ServicioAdapter";
	private Context context;
	private LayoutInflater layoutInflater;
	private SimpleDateFormat dateFormatOrigen;
	private SimpleDateFormat dateFormatFin;

	public ServicioAdapter(Context context, int textViewResourceId, List<Service> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This is the pattern the scheduled date is expected to arrive in. The second pattern is
		// the display form, with the month name abbreviated in the device locale and three spaces
		// before the time.
		dateFormatOrigen = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormatFin = new SimpleDateFormat("dd MMM yyyy   HH:mm", Locale.getDefault());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Service service = getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.row_servicio, null);
			viewHolder = new ViewHolder();
			viewHolder.viewEstado = (RelativeLayout) convertView.findViewById(R.id.viewEstado);
			viewHolder.txvFecha = (TextView) convertView.findViewById(R.id.txvFecha);
			viewHolder.txvDireccion = (TextView) convertView.findViewById(R.id.txvDireccion);
			
			viewHolder.txvUsuario = (TextView) convertView.findViewById(R.id.txvUsuario);
			viewHolder.txvCelular = (TextView) convertView.findViewById(R.id.txvCelular);
			
			viewHolder.txvEstado = (TextView) convertView.findViewById(R.id.txvEstado);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.txvDireccion.setText(service.getOriginAddress());
		
		viewHolder.txvUsuario.setText(service.getPassengerName());
		viewHolder.txvEstado.setText(UIUtils.obtenerDescripcionEstado(context,
						service.getStatus()));
		
		viewHolder.txvCelular.setText(service.getPassengerPhone());
		// Visibility is set on every bind, so the phone shows whatever state a recycled row was
		// left in.
		viewHolder.txvCelular.setVisibility(View.VISIBLE);
		// This starts as the raw string, and if parsing throws for any reason the catch leaves it
		// unchanged. A date in an unexpected form is therefore shown as received rather than
		// dropped, while a parsed one loses its seconds.
		String fechaServicio = service.getScheduledDate();
		try {
			Date fecha = dateFormatOrigen.parse(service.getScheduledDate());
			fechaServicio = dateFormatFin.format(fecha);
		} catch (Exception e) {
		}
		viewHolder.viewEstado.setBackgroundResource(UIUtils
				.getServiceStatusBackgroundResource(context, service.getStatus()));
		viewHolder.txvFecha.setText(fechaServicio);
		return convertView;
	}

	private static class ViewHolder {
		private RelativeLayout viewEstado;
		private TextView txvFecha;
		private TextView txvDireccion;
		private TextView txvUsuario;
		private TextView txvCelular;
		private TextView txvEstado;
	}
}
