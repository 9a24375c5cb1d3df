/*
 * Turns the unit list of a deserialized User into a tappable list. The tap handler saves the
 * narrowed user to the application object and to preferences before any server call, so later
 * screens see only the chosen unit. If the extra is absent, Gson returns null and the list is
 * never filled.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.adapter.UnidadAdapter;
import pe.zenlelia.geotaxi.taxista.model.Unit;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.ServiceInvoker;
import pe.zenlelia.geotaxi.taxista.util.Util;

/**
 * Receives the user as JSON in the "pe.zenlelia.geotaxi.taxista.USER" extra. Picking a unit logs
 * in with that unit only, starts GPS tracking and opens PrincipalActivity.
 */
public class SeleccionarUnidadActivity extends SherlockActivity {

	private static final String TAG = "SeleccionarUnidadActivity";
	
	/**
	 * Holds the deserialized user. The click handler changes it in place by replacing its unit
	 * list.
	 */
	private User mUser = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_seleccionar_unidad);

		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");
		
		Intent intent = getIntent();
		if (intent != null) {
			String jsonUser = intent.getStringExtra("pe.zenlelia.geotaxi.taxista.USER");
			Gson gson = new Gson();
			mUser = gson.fromJson(jsonUser, User.class);
			if (mUser != null) {
				List<Unit> lstUnit = mUser.getLstUnits(); 
				ListView lvUnidad = (ListView)findViewById(R.id.lvUnidad);
				// The adapter receives the full unit list taken before any narrowing, together
				// with mUser itself.
				UnidadAdapter adapter = new UnidadAdapter(this, R.layout.row_unidad, lstUnit, mUser);
				lvUnidad.setAdapter(adapter);
				
				lvUnidad.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Unit unit = (Unit)parent.getItemAtPosition(position);
						// A one-element list makes get(0) mean the chosen unit. ServicioDialog
						// also sends its updates for get(0) of the logged user's units.
						List<Unit> lstUnit = new ArrayList<Unit>();
						lstUnit.add(unit);
						mUser.setLstUnits(lstUnit);
						((GeotaxiTaxista)getApplication()).setUser(mUser);
						Util.setLoggedUser(SeleccionarUnidadActivity.this, mUser);
						Util.setSharedPreferencesValue(SeleccionarUnidadActivity.this, "LAST_LOGIN_CONTENT", "LAST_LOGIN", mUser.getLogin());
						
						Log.d(TAG, "tipo unidad => " + mUser.getLstUnits().get(0).getResponsibleType());
						
						// Stays 0 for every other responsible type. That value is only sent to the
						// server, because the local unit state is updated only in the branch
						// below.
						int unitAvailability = 0;
						
						// Responsible type 0 starts the unit as available
						if (mUser.getLstUnits().get(0).getResponsibleType() == Constantes.TAXISTA_INDEPENDIENTE){
							unitAvailability = 1; 
							Util.updateUnitState(SeleccionarUnidadActivity.this, unitAvailability);
						}						
						ServiceInvoker.updateState(mUser.getLstUnits().get(0).getId(), unitAvailability);
						
						Util.iniciarTrackingGPS(SeleccionarUnidadActivity.this);
						// finish is called before startActivity, so this screen leaves the back
						// stack and pressing back from PrincipalActivity does not return here.
						SeleccionarUnidadActivity.this.finish();
						Intent intent = new Intent(SeleccionarUnidadActivity.this, PrincipalActivity.class);
						SeleccionarUnidadActivity.this.startActivity(intent);
					}
					
				});
			}
		}
	}
}
