/*
 * Offers the driver three actions: turn the radar on, turn it off, or open the settings screen. On
 * and Off store "1" or "0" through Util in shared preferences, show a toast, ask a hosting
 * PrincipalActivity to refresh its layout, and dismiss. The settings button dismisses the dialog
 * and starts ConfiguracionActivity.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class RadarDialog extends DialogFragment {

	private View mView = null;

	/**
	 * Stays null when the dialog is hosted by any other activity, and then the layout refresh is
	 * skipped.
	 */
	private PrincipalActivity	mActivity	= null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (getActivity() instanceof PrincipalActivity) {
			mActivity = (PrincipalActivity) getActivity();
		}

		mView = inflater.inflate(R.layout.dialog_radar, container);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A retained fragment instance survives configuration changes, so its fields outlive the
		// view and activity they were set from.
		setRetainInstance(true);
		
		Button mEncenderButton = (Button) mView.findViewById(R.id.btnEncender);
		Button mApagarButton = (Button) mView.findViewById(R.id.btnApagar);
		Button mConfigButton = (Button) mView.findViewById(R.id.btnConfiguracionRadar);

		mEncenderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				String message = getResources().getString(R.string.menu_radar_on);
				String isRadarEnabled = "1"; // 0:false 1:true
				// The flag is stored as the string "1" or "0", never as a boolean, under the
				// RADAR_IS_ENABLED key of the RADAR_SETTINGS_CONTENT preferences.
				Util.setSharedPreferencesValue(getActivity(), "pe.zenlelia.geotaxi.taxista.RADAR_SETTINGS_CONTENT", "pe.zenlelia.geotaxi.taxista.RADAR_IS_ENABLED", isRadarEnabled);
				Toast.makeText(getActivity(), message.toString(), Toast.LENGTH_SHORT).show();

				if (mActivity != null) {
					mActivity.refreshLayout();
				}

				RadarDialog.this.dismiss();
			}
		});

		mApagarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				String message = getResources().getString(R.string.menu_radar_off);
				String isRadarEnabled = "0"; // 0:false 1:true
				Util.setSharedPreferencesValue(getActivity(), "pe.zenlelia.geotaxi.taxista.RADAR_SETTINGS_CONTENT", "pe.zenlelia.geotaxi.taxista.RADAR_IS_ENABLED", isRadarEnabled);
				Toast.makeText(getActivity(), message.toString(), Toast.LENGTH_SHORT).show();

				if (mActivity != null) {
					mActivity.refreshLayout();
				}

				RadarDialog.this.dismiss();
			}
		});

		mConfigButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The dialog is dismissed first, then the settings activity is started from the
				// same hosting activity.
				RadarDialog.this.dismiss();
				Intent intent = new Intent(RadarDialog.this.getActivity(), ConfiguracionActivity.class);
				startActivity(intent);
			}
		});

		return mView;
	}
}
