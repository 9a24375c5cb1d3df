/*
 * Builds rows for offers with name, distance, validity date and a picture. Pictures load through
 * the shared Universal Image Loader singleton, configured once per adapter construction with
 * display options chosen by Android version. Rows without a picture URL show a bundled drawable
 * instead.
 */
package pe.zenlelia.geotaxi.taxista.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Ofertaxi;

public class OfertaxiAdapter extends ArrayAdapter<Ofertaxi>{

	/**
	 * Shared singleton instance, so configuration and caches are common to every user of the
	 * loader in the app.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Input layout for the validity date.
	 */
	SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	/**
	 * Display layout for the validity date.
	 */
	private SimpleDateFormat dateFormatFin  = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
	DisplayImageOptions options;
	private LayoutInflater layoutInflater;

	public OfertaxiAdapter(Context context, int resourceId,List<Ofertaxi> objects) {
		super(context, resourceId, objects);	
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
		.build();               

		// On Gingerbread and older, bitmaps are decoded as RGB_565, which uses two bytes per pixel
		// instead of four, and nothing is cached in memory. Newer versions cache in memory and
		// wait 450 ms instead of 500 ms before loading.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
			options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.img_nooferta)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.showImageForEmptyUri(R.drawable.img_nooferta)

			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.delayBeforeLoading(500)
			.build();
		}
		else {
			options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.img_nooferta)
			.showImageForEmptyUri(R.drawable.img_nooferta)
			.cacheInMemory()

			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.delayBeforeLoading(450)
			.build();
		}

		// The loader must be initialised before getView calls displayImage, so initialisation
		// happens here in the constructor.
		imageLoader.init(config);

		layoutInflater      = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final Ofertaxi ofertaxi = getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.row_ofertaxi, null);
			holder = new ViewHolder();	

			holder.txvNombre               =(TextView)convertView.findViewById(R.id.txvNombre);
			holder.txvDistancia            =(TextView)convertView.findViewById(R.id.txvDistancia);
			holder.txvVigencia             =(TextView)convertView.findViewById(R.id.txvVigencia);
			holder.imgOfertaxi             =(ImageView)convertView.findViewById(R.id.imgOfertaxi);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}	

		holder.txvNombre.setText(ofertaxi.getName());
		// The distance is treated as metres. For example, 850 becomes 0.85 and is shown as "0.85
		// km".
		double dist =ofertaxi.getDistance()/1000.0;
		DecimalFormat format = new DecimalFormat("#.##");

		holder.txvDistancia.setText(format.format(dist) +" km");

		// A null or blank URL skips loading and sets the local drawable directly.
		if(ofertaxi.getPictureUrl() !=null && !ofertaxi.getPictureUrl().trim().equals("")){
			imageLoader.displayImage(ofertaxi.getPictureUrl(),holder.imgOfertaxi, options);}
		else{
			holder.imgOfertaxi.setImageResource(R.drawable.img_no_oferta);
		}

		// The raw text is kept as the fallback, so an unparsable validity date is shown as
		// received.
		String dateF=ofertaxi.getValidUntil();
		Date d;
		try {
			d = dateFormat.parse(ofertaxi.getValidUntil());
			dateF = dateFormatFin.format(d);
		}
		catch(Exception _e){}
		
		holder.txvVigencia.setText(dateF);

		return convertView;
	}


	private static class ViewHolder {
		TextView txvNombre;
		TextView txvDistancia;
		TextView txvVigencia;	
		ImageView imgOfertaxi;
	}			

}
