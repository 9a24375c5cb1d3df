/*
 * Binds each Validador to a row_validador row with its name, address and distance in kilometres.
 * Rows are inflated only when the list supplies no recycled view, and their three TextViews are
 * cached in a ViewHolder set as the view's tag. Each bind rewrites all three texts.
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
import pe.zenlelia.geotaxi.taxista.model.Validador;

public class ValidadorAdapter extends ArrayAdapter<Validador> {

	private LayoutInflater layoutInflater;

	public ValidadorAdapter(Context context, int textViewResourceId, List<Validador> objects) {
		super(context, textViewResourceId, objects);
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Validador validador = getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.row_validador, null);
			viewHolder = new ViewHolder();
			viewHolder.txvDistancia = (TextView) convertView.findViewById(R.id.txvDistancia);
			viewHolder.txvDireccion = (TextView) convertView.findViewById(R.id.txvDireccion);
			viewHolder.txvNombre = (TextView) convertView.findViewById(R.id.txvNombre);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The distance is treated as metres. For example, 3456 divided by 1000 is 3.456, which
		// "#.##" rounds to "3.46 km", and a whole 2000 prints "2 km" since the optional decimals
		// are omitted.
		double distancia = validador.getDistance() / 1000.0;
		DecimalFormat decimalFormat = new DecimalFormat("#.##");
		viewHolder.txvDistancia.setText(decimalFormat.format(distancia) + " km");
		viewHolder.txvNombre.setText(validador.getName());
		viewHolder.txvDireccion.setText(validador.getAddress());
		return convertView;
	}

	private static class ViewHolder {
		private TextView txvDistancia;
		private TextView txvDireccion;
		private TextView txvNombre;
	}
}
