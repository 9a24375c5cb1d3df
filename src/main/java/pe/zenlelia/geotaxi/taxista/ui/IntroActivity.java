/*
 * Entry screen that empties the local radar table and offers a free or a premium path.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.dao.RadarDAO;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class IntroActivity extends Activity {

	private Button mGratuitoButton;
	private Button mPremiumButton;
	private RadarDAO mRadarDAO = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
		
		mRadarDAO = new RadarDAO(this);
		// The DAO stays open for the activity's lifetime and is closed in onDestroy.
		mRadarDAO.open();
		// Limpiar radar de la DB local
		mRadarDAO.clearRadar();
		
		mGratuitoButton = (Button) findViewById(R.id.btnGratuito);
		mPremiumButton = (Button) findViewById(R.id.btnPremium);
		
		mGratuitoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both buttons finish this activity before starting the next one, so Back does not
				// return here.
				finish();
				// Only the free path starts GPS tracking before opening PrincipalActivity; the
				// premium path goes to LoginActivity without it.
				Util.iniciarTrackingGPS(IntroActivity.this);
				Intent animActivity = new Intent(IntroActivity.this, PrincipalActivity.class);
				startActivity(animActivity);
			}
		});
		
		mPremiumButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				Intent animActivity = new Intent(IntroActivity.this, LoginActivity.class);
				overridePendingTransition(R.anim.anim_right_to_left, R.anim.anim_left_to_right);
				startActivity(animActivity);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mRadarDAO != null) {
			mRadarDAO.close();
		}
	}
	
}
