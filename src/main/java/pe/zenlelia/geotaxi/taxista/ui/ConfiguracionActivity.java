/*
 * Shows the preference screen from R.xml.settings_radar under an action bar with the logo and an
 * empty title.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import pe.zenlelia.geotaxi.taxista.R;

public class ConfiguracionActivity extends SherlockPreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");
        addPreferencesFromResource(R.xml.settings_radar);
    }
}
