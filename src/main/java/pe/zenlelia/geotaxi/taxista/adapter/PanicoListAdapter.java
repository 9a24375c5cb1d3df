/*
 * Builds rows for panic-list entries with name, phone, and either a distance in kilometres or an
 * icon. Each entry's isDisplayDistance flag picks which of the two is shown. Rows are recycled
 * through ViewHolder.
 */
package pe.zenlelia.geotaxi.taxista.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.PanicoList;

public class PanicoListAdapter extends ArrayAdapter<PanicoList>{


    private LayoutInflater layoutInflater;

    public PanicoListAdapter(Context context, int resourceId,List<PanicoList> objects) {
        super(context, resourceId, objects);
        layoutInflater      = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
       
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final PanicoList panicolist = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.row_panicolist, null);
            holder = new ViewHolder();

           
            holder.ivIcon          = (ImageView)convertView.findViewById(R.id.ivIcon);
            holder.lblDistancia    = (TextView)convertView.findViewById(R.id.lblDistancia);
            holder.txvDistancia    = (TextView)convertView.findViewById(R.id.txvDistancia);
            holder.txvLugar        = (TextView) convertView.findViewById(R.id.txvLugar);
            holder.txvNombre       = (TextView) convertView.findViewById(R.id.txvNombre);
            holder.lyIcon          = (RelativeLayout) convertView.findViewById(R.id.lyIcon);

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }
        // The distance is treated as metres. For example, 1500 shows "1.5 km". The text is always
        // set, even when the distance views end up hidden.
        double dist =panicolist.getDistance()/1000.0;
        DecimalFormat format = new DecimalFormat("#.##");

        holder.txvDistancia.setText(format.format(dist) +" km");
        holder.txvNombre.setText(panicolist.getName());
        // The phone number is placed in the view held as txvLugar.
        holder.txvLugar.setText(panicolist.getPhone());
        
        // Each branch sets all three visibilities, so a recycled row never keeps the other mode's
        // views showing.
        if(panicolist.isDisplayDistance()){
            holder.lblDistancia.setVisibility(View.VISIBLE);
            holder.txvDistancia.setVisibility(View.VISIBLE);
            holder.lyIcon.setVisibility(View.GONE);
            
            
            
        }
        else{
            // The icon resource is only applied in icon mode, because its layout is hidden
            // otherwise.
            holder.ivIcon.setImageResource(panicolist.getIconId());
            holder.lblDistancia.setVisibility(View.GONE);
            holder.txvDistancia.setVisibility(View.GONE);
            holder.lyIcon.setVisibility(View.VISIBLE);
            
        }
        

        return convertView;
    }


    private static class ViewHolder {
        TextView txvDistancia;
        TextView lblDistancia;
        TextView txvLugar;
        TextView txvNombre;	
        
        
        ImageView ivIcon;
        RelativeLayout lyIcon;
        

    }

}
