/*
 * Reads the items of a fixed RSS feed on a background GetRSSDataTask and shows them in the
 * lvTaxinews list through a TaxinewsAdapter. onCreate keeps itself in activity, so the task can
 * pass it as the adapter's context, then starts the task.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.adapter.TaxinewsAdapter;
import pe.zenlelia.geotaxi.taxista.model.RssItem;
import pe.zenlelia.geotaxi.taxista.util.RssReader;

public class TaxinewsActivity extends BaseFragmentActivity {

	private TaxinewsActivity activity;

	private class GetRSSDataTask extends AsyncTask<String, Void, List<RssItem>> {

		@Override
		protected List<RssItem> doInBackground(String... urls) {
			Log.d("GetRSSDataTask", Thread.currentThread().getName());

			try {
				RssReader rssReader = new RssReader(urls[0]);
				return rssReader.getItems();
			} catch (Exception e) {
				Log.e("GetRSSDataTask", e.getMessage() + "");
			}
			// Any failure while reading the feed is logged and becomes null.
			return null;
		}

		@Override
		protected void onPostExecute(List<RssItem> result) {
			
			if (result != null)
			{
				Log.d("GG", result.size() + "");	
			}
			

			// The adapter is built even when the result is null.
			ListView lvTaxinews = (ListView) findViewById(R.id.lvTaxinews);
			
			TaxinewsAdapter adapter = new TaxinewsAdapter(
					activity, R.layout.row_taxinews, result);
			
			lvTaxinews.setAdapter(adapter);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_taxinews);
        try {
        	activity = this;
        	GetRSSDataTask task = new GetRSSDataTask();
    		task.execute(new String[] { "http://elcomercio.feedsportal.com/rss/elecciones/municipales.xml" });
        } catch (Exception e) {
        	Log.e("LOL", e.getMessage() + "");
		}

	}

}
