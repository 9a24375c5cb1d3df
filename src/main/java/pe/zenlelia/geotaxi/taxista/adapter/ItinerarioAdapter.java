/*
 * Builds rows for the stops of a service's itinerary. Each row shows an origin or destination
 * marker, the address, zone, reference, observation, label and a fare. The fare is formatted with
 * the service's currency and hidden depending on the stop number and the service status.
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
import pe.zenlelia.geotaxi.taxista.model.Itinerary;
import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class ItinerarioAdapter extends ArrayAdapter<Itinerary>{

	private LayoutInflater layoutInflater;
	/**
	 * The one service supplies the currency and status used for every row.
	 */
	private Service mService;
	private DecimalFormat mDecimalFormat = null;
	
	public ItinerarioAdapter(Context context, int resourceId,List<Itinerary> items,Service _service) {
		super(context, resourceId, items);
		layoutInflater      = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		mService=_service;
		// "0.00" always prints two decimals, so a cost of 12.5 shows "12.50".
		mDecimalFormat = new DecimalFormat("0.00");
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Itinerary route = getItem(position);
		final ViewHolder holder;
		
		
		
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.row_itinerario, null);
			holder = new ViewHolder();			

			holder.lblTarifa = (TextView)convertView.findViewById(R.id.lblTarifa);
			holder.txvTarifa = (TextView)convertView.findViewById(R.id.txvTarifa);
			
			holder.txvDestino      =(TextView)convertView.findViewById(R.id.txvDestino);
			holder.txvItem         =(TextView)convertView.findViewById(R.id.txvItem);
			holder.txvItem2        = (TextView)convertView.findViewById(R.id.txvItem2);
			holder.txvZona             = (TextView)convertView.findViewById(R.id.txvZona);
			holder.txvReferencia       = (TextView)convertView.findViewById(R.id.txvReferencia);
			holder.txvObservaciones    = (TextView)convertView.findViewById(R.id.txvObservaciones);
			holder.txvEtiqueta         = (TextView)convertView.findViewById(R.id.txvEtiqueta);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Stop number 1 is the origin, marked "O" with an empty second label. Any other stop is
		// marked "D" and numbered from 1 among destinations, so stop 3 shows "D" and "2".
		holder.txvItem.setText(route.getNumber()==1?"O":"D");
		holder.txvItem2.setText(route.getNumber()==1?"":String.valueOf(route.getNumber()-1));
		
		holder.txvDestino.setText(route.getDestinationAddress());
		holder.txvZona.setText(""+ route.getZoneName());
		holder.txvReferencia.setText(""+ route.getReference());
		holder.txvObservaciones.setText(""+ route.getObservation());
		holder.txvEtiqueta.setText(route.getAddressLabel());
		
		
		String costo=mDecimalFormat.format(route.getCost());
		// The currency text from UIUtils is put in front of the amount, separated by a space.
		costo=UIUtils.getCurrency(mService.getCurrency())+" "+ costo;
		
		holder.txvTarifa.setText(costo);
		
		// no fare for the origin or once the service status is 2
		if(route.getNumber()==1 || mService.getStatus()==Constantes.ServiceStatus.ALERTADO){
			holder.txvTarifa.setVisibility(View.GONE);
			holder.lblTarifa.setVisibility(View.GONE);
		}
		else{
			holder.txvTarifa.setVisibility(View.VISIBLE);
			holder.lblTarifa.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		TextView lblTarifa;
		TextView txvTarifa;
		
		TextView txvDestino;
		TextView txvItem;
		TextView txvItem2;
		
		TextView txvZona;
		TextView txvReferencia;
		TextView txvObservaciones;
		TextView txvEtiqueta;
	}


}
