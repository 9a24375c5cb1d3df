/*
 * Shows each RssItem in a row_taxinews row with its title and description. A row is inflated only
 * when the list passes no recycled view, and its two TextViews are looked up once and kept in a
 * ViewHolder stored as the view's tag. Every bind overwrites both texts, so a recycled row shows
 * only the current item.
 */
package pe.zenlelia.geotaxi.taxista.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.RssItem;

public class TaxinewsAdapter extends ArrayAdapter<RssItem> {

	private LayoutInflater layoutInflater;

	public TaxinewsAdapter(Context context, int textViewResourceId, List<RssItem> objects) {
		super(context, textViewResourceId, objects);
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RssItem rssItem = getItem(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.row_taxinews, null);
			viewHolder = new ViewHolder();
			viewHolder.txvTitle = (TextView) convertView.findViewById(R.id.txvTitle);
			viewHolder.txvDescription = (TextView) convertView.findViewById(R.id.txvDescription);
			convertView.setTag(viewHolder);
		} else {
			// The tag set at inflation is the holder, so this cast relies on the view having been
			// created by this adapter.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.txvTitle.setText(rssItem.getTitle());
		viewHolder.txvDescription.setText(rssItem.getDescription());
		return convertView;
	}

	private static class ViewHolder {
		private TextView txvTitle;
		private TextView txvDescription;
	}
}
