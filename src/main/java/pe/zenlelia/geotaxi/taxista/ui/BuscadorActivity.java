/*
 * Address search screen. Pressing Enter or the locate button URL-encodes the typed text and starts
 * an HttpGetter request with a progress dialog. Callback parses the JSON "results" array into
 * Places items and lists them. Tapping an item stores its nombre, x and y in the default shared
 * preferences under the places_ keys and finishes, so the screen that opened this one can read the
 * pick. Those keys are cleared on create and on every resume, so empty strings mean no choice was
 * made.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pe.zenlelia.geotaxi.taxista.R;

public class BuscadorActivity extends BaseFragmentActivity {

	private Button btLocate;
	private Context context;
	public ProgressDialog pd;
	private ListView lstOpciones;
	SharedPreferences pref;
	EditText txtPlaces;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("BuscadorActivity", "onCreate: BuscadorActivity");

		setContentView(R.layout.activity_buscador);
		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");

		txtPlaces = (EditText) findViewById(R.id.Txt_Places);
		// Only key-down events for Enter or D-pad center start a search and are consumed; other
		// keys go on to the view's normal handling.
		txtPlaces.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER:
						// Perform action on key press
						doSearchPlace();
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});

		// context must be set before clearExtra, which reads the default preferences through it.
		context = this;

		// Resetea campos
		clearExtra();

		btLocate = (Button) findViewById(R.id.Bt_Locate);
		btLocate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearchPlace();
			}
		});
		lstOpciones = (ListView) findViewById(R.id.listView1);
	}

	/**
	 * The text is encoded as UTF-8 for the query parameter s; for example "Av. Lima" becomes
	 * "Av.+Lima".
	 */
	public void doSearchPlace() {
		URL url = null;
		try {
			String qryPlace = URLEncoder.encode(txtPlaces.getText().toString(),
					"utf-8");
			url = new URL("http://ws.mapcity.pe/rest/api/v2/predictions/address"
					+ "?s=" + qryPlace);

		} catch (MalformedURLException e) {
			e.printStackTrace();
			pd.cancel();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			pd.cancel();
		}

		new HttpGetter(new Callback()).execute(url);
		// The dialog stays open until Callback cancels it in its finally block.
		pd = ProgressDialog.show(context, "", "Buscando direcciones...", true);
	}

	/**
	 * Empty strings act as the "nothing chosen" marker. commit writes synchronously, so the reset
	 * is stored before the method returns.
	 */
	public void clearExtra() {
		pref = PreferenceManager.getDefaultSharedPreferences((context));
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("places_nombre", "");
		editor.putString("places_x", "");
		editor.putString("places_y", "");
		editor.commit();
	}

	public class Callback implements OnTaskCompleted {

		@Override
		public void onTaskCompleted(String result) {
			Log.d("CALLBACK::", result.toString());

			// Genera el Array
			Places[] items = null;
			try {
				JSONObject root = new JSONObject(result);
				JSONArray jsonMainNode = root.getJSONArray("results");
				int lengthJsonArr = jsonMainNode.length();

				items = new Places[lengthJsonArr];

				for (int i = 0; i < lengthJsonArr; i++) {
					JSONObject jsonChildNode;
					jsonChildNode = jsonMainNode.getJSONObject(i);

					// optString returns an empty string for a missing key, so a result without
					// coordinates still becomes a list item.
					String x = jsonChildNode.optString("x").toString();
					String y = jsonChildNode.optString("y").toString();
					String nombre = jsonChildNode.optString("nombre")
							.toString();
					Log.d("ARRAY:", "" + x + "|" + nombre);

					items[i] = new Places(nombre, x, y);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Sin respuesta válida se muestra la lista vacía
				items = new Places[0];
			} finally {
				pd.cancel();
			}

			fillResultPlaces(items);

			// Hides the keyboard so the result list is not covered.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(btLocate.getWindowToken(), 0);

		}
	}

	/**
	 * datos must really be a Places array, because the click handler casts it. The adapter shows
	 * each item's toString in custom_place_item.
	 */
	public void fillResultPlaces(Object datos[]) {
		Log.d("DATOS::", "" + datos.length);
		// Agrega a ListView
		final Places PlacesData[] = (Places[]) datos;
		ArrayAdapter<Object> adaptador = new ArrayAdapter<Object>(this,
				R.layout.custom_place_item, datos);
		lstOpciones.setAdapter(adaptador);

		lstOpciones.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				lstOpciones.getItemAtPosition(position);

				Log.d("CLICK::", PlacesData[position].getNombre());

				// position indexes PlacesData directly, because the adapter holds the same array
				// in the same order.
				pref = PreferenceManager.getDefaultSharedPreferences((context));
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("places_nombre",
						PlacesData[position].getNombre());
				editor.putString("places_x", PlacesData[position]
						.getX());
				editor.putString("places_y", PlacesData[position]
						.getY());
				editor.commit();
				finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		EditText txtPlaces = (EditText) findViewById(R.id.Txt_Places);
		txtPlaces.setSelectAllOnFocus(true);
		txtPlaces.selectAll();

		Log.d("BuscadorActivity", "onResume: BuscadorActivity");

		// Clearing again on resume means a pick saved by an earlier visit is never read as the
		// current one.
		clearExtra();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("KeyDown:", "" + keyCode);

		// Enter that reaches the activity itself also starts a search; returning false leaves the
		// event unhandled for the framework.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			doSearchPlace();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
