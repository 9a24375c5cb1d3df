/*
 * Binds each Poi in the list to a row_poi row showing its name, type name, district and distance.
 * getView inflates a row only when the list offers no recycled view, and caches its four TextView
 * lookups in a ViewHolder stored as the view's tag. Recycled rows reuse that holder and have every
 * text rewritten, so nothing from a previous Poi survives.
 */
package pe.zenlelia.geotaxi.taxista.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Poi;

public class PoiAdapter extends ArrayAdapter<Poi> {

	private LayoutInflater layoutInflater;

	public PoiAdapter(Context context, int textViewResourceId, List<Poi> objects) {
		super(context, textViewResourceId, objects);
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Poi poi = getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.row_poi, null);
			viewHolder = new ViewHolder();
			viewHolder.txvNombre = (TextView) convertView.findViewById(R.id.txvNombre);
			viewHolder.txvDistancia = (TextView) convertView.findViewById(R.id.txvDistancia);
			viewHolder.txvTipo = (TextView) convertView.findViewById(R.id.txvTipo);
			viewHolder.txvDistrito = (TextView) convertView.findViewById(R.id.txvDistrito);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.txvNombre.setText(poi.getName());
		viewHolder.txvTipo.setText(poi.getPoiTypeName());
		viewHolder.txvDistrito.setText(poi.getDistrict());
		// The distance is divided by 1000 and labelled km, so it is read as metres. For example,
		// 1234 becomes 1.234 and "#.##" prints "1.23 km", while 2500 prints "2.5 km" because
		// trailing zeros are dropped.
		double distancia = poi.getDistance() / 1000.0;
		DecimalFormat decimalFormat = new DecimalFormat("#.##");
		viewHolder.txvDistancia.setText(decimalFormat.format(distancia) + " km");
		return convertView;
	}

	private static class ViewHolder {
		private TextView txvNombre;
		private TextView txvDistancia;
		private TextView txvTipo;
		private TextView txvDistrito;
	}
}
