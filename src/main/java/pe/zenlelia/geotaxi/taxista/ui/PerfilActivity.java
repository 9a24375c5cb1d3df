/*
 * Fills a profile screen from the first unit of the signed-in user, or redirects to login when
 * there is no user. Company nickname, shift and group are shown unless the unit's responsible type
 * marks an independent driver, in which case the distributor name is shown instead. Driver,
 * vehicle and QR images load through Universal Image Loader, with a placeholder used when a URL is
 * missing. The comments button opens ComentariosActivity.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Unit;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

/**
 * All fields are filled once in onCreate, and nothing here refreshes them later.
 */
public class PerfilActivity extends BaseFragmentActivity {
	private static String TAG = "PerfilActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfil);

		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");

		setDatos();
	}
	
	/**
	 * Only the unit at index 0 is displayed, so the user's unit list must hold at least one entry
	 * for get(0) to succeed.
	 */
	private void setDatos(){
		if (mUser == null) {
			UIUtils.redirectoToLogin(this);
		} else {
			Unit unit = mUser.getLstUnits().get(0); 
				
			//Configuracion de Universal Image Loader
			ImageLoader imageLoader = ImageLoader.getInstance();
			// The loader is configured and initialized on every call, before any displayImage call
			// below.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
			.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
			.build();
			
			// These options show img_noimage while loading and for an empty URI, and cache
			// downloads on disc.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.img_noimage)
			.showImageForEmptyUri(R.drawable.img_noimage)
			.cacheOnDisc()
			.build();
			
			imageLoader.init(config);
			
			//-- Obtengo las etiquetas
			TextView lblNicknameEmpresaView = (TextView) findViewById(R.id.lblNickEmpresa);
			TextView nicknameEmpresaView = (TextView) findViewById(R.id.txvNickEmpresa);
			TextView lblDistribuidorView = (TextView) findViewById(R.id.lblDistribuidor);
			TextView distribuidorView = (TextView) findViewById(R.id.txvDistribuidor);
			TextView lblTurno = (TextView) findViewById(R.id.lblTurno);
			TextView txvTurno = (TextView) findViewById(R.id.txvTurno);
			TextView lblGrupo = (TextView) findViewById(R.id.lblGrupo);
			TextView txvGrupo = (TextView) findViewById(R.id.txvGrupo);
			
			// This method only makes the views of the chosen branch visible and never hides any.
			// The other branch's views keep whatever visibility the layout gives them.
			if(unit.getResponsibleType()!=Constantes.TAXISTA_INDEPENDIENTE){
				lblNicknameEmpresaView.setVisibility(TextView.VISIBLE);
				nicknameEmpresaView.setVisibility(TextView.VISIBLE);
				nicknameEmpresaView.setText(unit.getCompanyNickname());
				
				lblTurno.setVisibility(TextView.VISIBLE);
				txvTurno.setVisibility(TextView.VISIBLE);
				txvTurno.setText(unit.getShiftName());
				
				lblGrupo.setVisibility(TextView.VISIBLE);
				txvGrupo.setVisibility(TextView.VISIBLE);
				txvGrupo.setText(unit.getUnitGroupName());
			}else{
				lblDistribuidorView.setVisibility(TextView.VISIBLE);
				distribuidorView.setVisibility(TextView.VISIBLE);
				distribuidorView.setText(unit.getCompanyName());
			}
			
			((TextView) findViewById(R.id.txvNickEmpresa)).setText(unit.getCompanyNickname());
			((TextView) findViewById(R.id.txvNickname)).setText(unit.getNickname());
			((TextView) findViewById(R.id.txvID)).setText(String.valueOf(unit.getPin()));
			((TextView) findViewById(R.id.txvResponsable)).setText(unit.getResponsible());
			((TextView) findViewById(R.id.txvInfoAdicional)).setText(unit.getGeotaxiInfo());
			
			if(unit.getDriver()!=null){
				((TextView) findViewById(R.id.txvConductor)).setText(unit.getDriver().getName() 
						+ " " + unit.getDriver().getFirstSurname() + " " + unit.getDriver().getSecondSurname());
				ImageView imgConductor = (ImageView)findViewById(R.id.imgConductor);
				
				// A null or whitespace-only URL skips the loader and sets the placeholder
				// directly.
				if(unit.getDriver().getPictureUrl()!=null && !unit.getDriver().getPictureUrl().trim().equals("")){
					imageLoader.displayImage(unit.getDriver().getPictureUrl(), imgConductor, options);
				}else{
					imgConductor.setImageResource(R.drawable.img_noimage);
				}
			}
			
			if(unit.getVehicle()!=null){
				((TextView) findViewById(R.id.txvPlaca)).setText(unit.getVehicle().getNumberPlate());
				((TextView) findViewById(R.id.txvMarca)).setText(unit.getVehicle().getBrandName());
				((TextView) findViewById(R.id.txvModelo)).setText(unit.getVehicle().getModelName());
				((TextView) findViewById(R.id.txvAnio)).setText(unit.getVehicle().getYear());
				((TextView) findViewById(R.id.txvColor)).setText(unit.getVehicle().getColor());				
					
				ImageView imgVehiculo = (ImageView)findViewById(R.id.imgVehiculo);
				if(unit.getVehicle().getPictureUrl()!=null && !unit.getVehicle().getPictureUrl().trim().equals("")){
					imageLoader.displayImage(unit.getVehicle().getPictureUrl(), imgVehiculo, options);
				}else{
					imgVehiculo.setImageResource(R.drawable.img_noimage);
				}
			}
			
			ImageView imgQR = (ImageView)findViewById(R.id.imgQR);
			if(unit.getQrUrl()!=null && !unit.getQrUrl().trim().equals("")){
				imgQR.setVisibility(ImageView.VISIBLE);
				imageLoader.displayImage(unit.getQrUrl(), imgQR, options);
			}else{
				// Without a QR URL the image is hidden entirely rather than showing the
				// placeholder.
				imgQR.setVisibility(ImageView.GONE);
				imgQR.setImageResource(R.drawable.img_noimage);				
			}
			
			((TextView) findViewById(R.id.megusta)).setText(String.valueOf(unit.getLikes()));
			((TextView) findViewById(R.id.nomegusta)).setText(String.valueOf(unit.getDislikes()));
		}
	}
	
	/**
	 * Takes the clicked View, as a click handler does, and starts ComentariosActivity without
	 * extras.
	 */
	public void onClickVerComentarios(View view){
		//Abro la lista de comentarios
		Intent intent = new Intent(this, ComentariosActivity.class);
        startActivity(intent);
	}
}
