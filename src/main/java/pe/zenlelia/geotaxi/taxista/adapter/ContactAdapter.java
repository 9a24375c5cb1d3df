/*
 * Shows contacts as rows with name and mobile number, and opens MemoActivity for the tapped
 * contact. A name filter narrows the list. The filter always works from a private copy of the
 * starting list and replaces the adapter's contents with each result.
 */
package pe.zenlelia.geotaxi.taxista.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Contact;
import pe.zenlelia.geotaxi.taxista.ui.MemoActivity;

public class ContactAdapter extends ArrayAdapter<Contact>{

	private static final String TAG = "ContactAdapter";

	Context context;
	LayoutInflater layoutInflater;
	private Filter filter;
	/**
	 * Full, unfiltered contact list. It is copied at construction so every filter pass starts from
	 * all contacts.
	 */
	private List<Contact> original;
	/**
	 * Holds the list most recently published by the filter, which starts as the caller's list.
	 */
	private List<Contact> fitems;
	public ContactAdapter(Context _context, int resourceId,List<Contact> items) {
		super(_context, resourceId, items);
		this.context        = _context;
		// A separate copy is needed because clear() in publishResults empties the adapter's
		// backing list, which at first is the very list passed in here.
		this.original       = new ArrayList<Contact>(items);
		this.fitems         = items;
		layoutInflater      = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Contact contact = getItem(position);
		final ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.row_contacto, null);
			holder = new ViewHolder();			
			holder.txvUsuario      =(TextView)convertView.findViewById(R.id.txvUsuario);
			holder.txvCelular      =(TextView)convertView.findViewById(R.id.txvCelular);
			
			holder.lytMemo      = (LinearLayout)convertView.findViewById(R.id.lytMemo);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}			
		holder.txvUsuario.setText(contact.getName());
		holder.txvCelular.setText(contact.getMobilePhone());
		
		// The listener is set on every bind, so a recycled row opens the contact it now shows, not
		// the one it was created for.
		holder.lytMemo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Gson gson = new Gson();
				// The contact travels to MemoActivity as a JSON string under this extra key, so
				// the receiver must read it with the same key and rebuild it with Gson.
				String contactMem = gson.toJson(contact);
				
				Intent intentService = new Intent(context, MemoActivity.class);
				intentService.putExtra("pe.zenlelia.geotaxi.taxista.CONTACT", contactMem);
	    	    context.startActivity(intentService);
	    	    
				
			}
		});
		
		return convertView;
	}
	
	@Override
	public Filter getFilter() {
	 // The filter is created lazily and then reused for every later call.
	 if (filter == null)
	  filter = new ContactoFilter();

	 return filter;
	}
	
	private static class ViewHolder {
		TextView txvUsuario;
		TextView txvCelular;
		
		LinearLayout lytMemo;
		
	}
	
	
	private class ContactoFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// NOTE: this function is *always* called from a background thread, 
			// and not the UI thread.
			Contact c;
			// Lowercasing both sides with the default locale makes the match case-insensitive.
			String filterString = constraint.toString().toLowerCase(Locale.getDefault());
			FilterResults results = new FilterResults();
			if (filterString == null || filterString.length() == 0) {
				// An empty constraint returns a copy of every contact, which restores the full
				// list.
				List<Contact> list = new ArrayList<Contact>(original);
				results.values = list;
				results.count = list.size();
				return results;
			}

			List<Contact> list = new ArrayList<Contact>(original);
			List<Contact> nlist = new ArrayList<Contact>();
			int count = list.size();

			for (int i = 0; i < count; i++) {
				c = list.get(i);
				String filterableString = c.getName().toLowerCase(Locale.getDefault());
				// Matching is a substring test on the name only. For example, "ana" matches
				// "Mariana" but does not match a contact whose number contains it.
				if (filterableString.contains(filterString)) {
					nlist.add(c);
				}
			}			

			results.values = nlist;
			results.count = nlist.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {			
			// Runs on the UI thread. The adapter is rebuilt by clearing it and adding each result
			// in order, so it ends up holding exactly the filtered contacts.
			fitems = (ArrayList<Contact>)results.values;			
			clear();
			int count = fitems.size();
			for (int i = 0; i < count; i++) {
				Contact c = fitems.get(i);
				add(c);
			}
		}
	}
}
