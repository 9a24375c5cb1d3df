/*
 * Builds list rows for events, showing name, place, distance in kilometres, and a date and time
 * split out of one timestamp. Rows are recycled through ViewHolder, and the three date formats are
 * created once per adapter and shared by every row.
 */
package pe.zenlelia.geotaxi.taxista.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Evento;

public class EventAdapter extends ArrayAdapter<Evento>{
	
	private LayoutInflater layoutInflater;
	/**
	 * Input timestamp layout: year-month-day, then a 24-hour time with seconds.
	 */
	private SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
	/**
	 * Date part shown in the date view: day, abbreviated month name and year.
	 */
	private SimpleDateFormat dateFormatFin  = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
	/**
	 * Time part shown in the hour view, 24-hour clock without seconds.
	 */
	private SimpleDateFormat dateFormatHora= new SimpleDateFormat("HH:mm", Locale.getDefault());

	public EventAdapter(Context context, int resourceId,List<Evento> objects) {
		super(context, resourceId, objects);
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	public View getView(int position, View convertView, ViewGroup parent) {

		final Evento event = getItem(position);
		ViewHolder holder;
		// A row is inflated only when none is recycled, and its views are cached in the tag for
		// reuse.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.row_eventos, null);
			holder = new ViewHolder();

			holder.txvDistancia     = (TextView)convertView.findViewById(R.id.txvDistancia);
			holder.txvFecha         = (TextView) convertView.findViewById(R.id.txvFecha);
			holder.txvHora          = (TextView) convertView.findViewById(R.id.txvHora);
			holder.txvLugar         = (TextView) convertView.findViewById(R.id.txvLugar);
			holder.txvNombre        = (TextView) convertView.findViewById(R.id.txvNombre);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		// The distance is treated as metres and divided to kilometres. With "#.##" a value of 1234
		// shows "1.23 km", and 2000 shows "2 km" because trailing zeros are dropped.
		double dist =event.getDistance()/1000.0;
		// The pattern keeps at most two decimals.
		DecimalFormat format = new DecimalFormat("#.##");

		holder.txvDistancia.setText(format.format(dist) +" km");
		holder.txvNombre.setText(event.getName());
		holder.txvLugar.setText(event.getPlace());
		
		// Both the date text and the HH:mm time come from one parsed timestamp; on a parse failure
		// both views are cleared, so a recycled row never keeps the previous event's.
		try{
			Date d= dateFormat.parse(event.getDate());
            String fecha=dateFormatFin.format(d);
            String hora=dateFormatHora.format(d);
            
            holder.txvFecha.setText(fecha);
            holder.txvHora.setText(hora);

		}
		catch(Exception ex){
			holder.txvFecha.setText("");
			holder.txvHora.setText("");
		}
		
		

		return convertView;
	}


	private static class ViewHolder {
		TextView txvDistancia;
		TextView txvFecha;
		TextView txvHora;
		TextView txvLugar;
		TextView txvNombre;	

	}

}
