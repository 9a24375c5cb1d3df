/*
 * Builds list rows for comments, showing the author's full name, the text and the creation date.
 * Recycled rows reuse the views cached in ViewHolder. The date arrives as text and is reformatted
 * for display.
 */
package pe.zenlelia.geotaxi.taxista.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Comment;

@SuppressLint("SimpleDateFormat")
public class ComentarioAdapter extends ArrayAdapter<Comment>{

	private static final String TAG = "ComentarioAdapter";
	
	private LayoutInflater layoutInflater;
	/**
	 * Parses the incoming creation date, which must match day/month/year followed by hours,
	 * minutes and seconds.
	 */
	private SimpleDateFormat dateFormatOrigen;
	/**
	 * Display form: the month is written as an abbreviated name in the default locale, and the
	 * seconds are dropped.
	 */
	private SimpleDateFormat dateFormatFin;
	
	public ComentarioAdapter(Context _context, int resourceId,List<Comment> items) {
		super(_context, resourceId, items);
		
		layoutInflater      = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dateFormatOrigen    = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		dateFormatFin       = new SimpleDateFormat("dd MMM yyyy   HH:mm", Locale.getDefault());
		
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Comment comentario = getItem(position);
		final ViewHolder holder;
		
		
		// A new row is inflated only when there is no recycled view, and its child views are
		// cached in the tag so later binds skip findViewById.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.row_comentario, null);
			
			
			holder = new ViewHolder();
			
			holder.txvUsuario      =(TextView)convertView.findViewById(R.id.txvUsuario);
			holder.txvFecha        =(TextView)convertView.findViewById(R.id.txvFecha);
			holder.txvComentario   = (TextView)convertView.findViewById(R.id.txvComentario);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}	

		
		// The first and last name are joined with a single space.
		holder.txvUsuario.setText(comentario.getUser().getName() +" "+ comentario.getUser().getLastName());
		holder.txvComentario.setText(comentario.getContent());

		// The raw text is kept as the fallback, so a date that fails to parse is shown unchanged
		// instead of being left blank.
		String dateF = comentario.getCreationDate();
		Date d;
		try {
			d = dateFormatOrigen.parse(comentario.getCreationDate());
			dateF = dateFormatFin.format(d);
		}
		catch(Exception _e){}

		holder.txvFecha.setText(dateF);
		
		return convertView;
	}
	
	
	
	private static class ViewHolder {
		TextView txvUsuario;
		TextView txvFecha;
		TextView txvComentario;
		
	}

}
