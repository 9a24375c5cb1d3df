/*
 * Lists Unit records in row_unidad rows showing the responsible party, with an icon for
 * independent or company units, plus the nickname, the vehicle's plate, brand and model, its year
 * and a vehicle photo. The constructor prepares the shared ImageLoader and its display options.
 * getView hands photo URLs to that loader, which fills the ImageView asynchronously. Rows are
 * inflated only when none is recycled, with seven child views cached in a ViewHolder set as the
 * tag.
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

import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Unit;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.util.Constantes;

public class UnidadAdapter extends ArrayAdapter<Unit> {

	private static final String TAG = "UnidadAdapter";
	private LayoutInflater layoutInflater;
	private DisplayImageOptions options;
	/**
	 * ImageLoader.getInstance returns one shared loader, so the configuration passed to init in
	 * the constructor applies to that loader wherever it is used.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public UnidadAdapter(Context context, int textViewResourceId, List<Unit> unidades, User user) {
		super(context, textViewResourceId, unidades);
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple()).build();
		// Devices on Gingerbread or older decode with RGB_565, which uses two bytes per pixel
		// instead of four, and skip the memory cache; newer devices cache in memory. Both option
		// sets show img_noimage while loading or for an empty URI, cache on disc and wait before
		// loading, 500 ms and 450 ms respectively.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
			options = new DisplayImageOptions.Builder().showStubImage(R.drawable.img_noimage)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.showImageForEmptyUri(R.drawable.img_noimage)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheOnDisc()
					.delayBeforeLoading(500).build();
		} else {
			options = new DisplayImageOptions.Builder().showStubImage(R.drawable.img_noimage)
					.showImageForEmptyUri(R.drawable.img_noimage).cacheInMemory()
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheOnDisc()
					.delayBeforeLoading(450).build();
		}
		// The loader has to be initialised before displayImage is called in getView.
		imageLoader.init(config);
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Unit unidad = getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.row_unidad, null);
			viewHolder = new ViewHolder();
			viewHolder.txvResponsable = (TextView) convertView.findViewById(R.id.txvResponsable);
			viewHolder.ivTipo = (ImageView) convertView.findViewById(R.id.ivTipoUnidad);
			viewHolder.txvNickname = (TextView) convertView.findViewById(R.id.txvNickname);
			viewHolder.txvPlaca = (TextView) convertView.findViewById(R.id.txvPlaca);
			viewHolder.txvModelo = (TextView) convertView.findViewById(R.id.txvModelo);
			viewHolder.txvAnio = (TextView) convertView.findViewById(R.id.txvAnio);
			viewHolder.imgVehiculo = (ImageView) convertView.findViewById(R.id.imgVehiculo);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.txvResponsable.setText(unidad.getResponsible());
		// Any responsible type other than TAXISTA_INDEPENDIENTE gets the company icon.
		if (unidad.getResponsibleType() == Constantes.TAXISTA_INDEPENDIENTE)
			viewHolder.ivTipo.setImageResource(R.drawable.ic_unidad_independiente);
		else
			viewHolder.ivTipo.setImageResource(R.drawable.ic_unidad_empresa);
		viewHolder.txvNickname.setText(String.valueOf(unidad.getNickname()));
		// A unit with no vehicle clears the vehicle lines, so a recycled row never keeps the
		// previous unit's.
		if (unidad.getVehicle() != null) {
			viewHolder.txvPlaca.setText(unidad.getVehicle().getNumberPlate());
			viewHolder.txvModelo.setText(unidad.getVehicle().getBrandName() + " "
					+ unidad.getVehicle().getModelName());
			viewHolder.txvAnio.setText(unidad.getVehicle().getYear());
		} else {
			viewHolder.txvPlaca.setText("");
			viewHolder.txvModelo.setText("");
			viewHolder.txvAnio.setText("");
		}
		// The photo loads only for a vehicle with a non-blank URL. Otherwise the placeholder is
		// set directly, which also replaces any photo a recycled row was showing.
		if (unidad.getVehicle() != null && unidad.getVehicle().getPictureUrl() != null
				&& !unidad.getVehicle().getPictureUrl().trim().equals("")) {			
			imageLoader.displayImage(unidad.getVehicle().getPictureUrl(), viewHolder.imgVehiculo,options);			
		} else {		
			viewHolder.imgVehiculo.setImageResource(R.drawable.img_noimage);
		}
		return convertView;
	}

	private static class ViewHolder {
		private TextView txvResponsable;
		private ImageView ivTipo;
		private TextView txvNickname;
		private TextView txvPlaca;
		private TextView txvModelo;
		private TextView txvAnio;
		private ImageView imgVehiculo;
	}
}
