/*
 * Main screen of the taxi driver app: it builds the button grid according to whether a logged-in
 * user exists when the activity is created, and routes each click to another activity or a dialog
 * fragment. Two handler loops run on the main thread: updateTimerThread refreshes the GPS and data
 * icons in the action bar about once a minute, and updateRadarLayout cycles four radar images once
 * a second while the radar setting is "1". onCreate must run setLayout before onResume calls
 * refreshLayout, because refreshLayout only toggles the row and button fields that setLayout
 * assigned. The end-of-shift flow loads company zones through LoadZonesTask, caches them in the
 * application object, and then shows FinUnidadDialog.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TableRow;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService.ZoneResponse;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class PrincipalActivity extends BaseFragmentActivity 
{

    /**
     * Static, so every instance of the activity shares one progress dialog; LoadZonesTask shows it
     * in onPreExecute and dismisses it in onPostExecute.
     */
    private static ProgressDialog mProgressDialog = null;

    private static final String TAG = "PrincipalActivity";

	private Button mRegistrarButton;
    private Button mPanicoButton;
    private Button mBuscarDireccionesButton;
    private Button mOfertaxiButton;
    private Button mEventosButton;
    private Button mRadarButton;
	private Button mSalirNoLoginButton;
	private Button mIngresarNoLoginButton;
	private Button mServiciosButton;
	private Button mMiPerfilButton;
	private Button mEstadoButton;
	private Button mFinButton;
	private Button mLiveButton;
	
	private TableRow mLogueo1TableRow;
	private TableRow mLogueo2TableRow;
	private TableRow mRegistroTableRow;
	private TableRow mTableRowFooter;
	
	/**
	 * Both stay null until onCreateOptionsMenu runs, so the indicator setters check for null
	 * before changing icons.
	 */
	private MenuItem mIndicadorItemGPS = null;
	private MenuItem mIndicadorItemDATA = null;
	
	/**
	 * Drives updateTimerThread; onDestroy sets it to null, and the runnable only reposts itself
	 * while it is non-null, so the loop ends at its next run.
	 */
	private Handler mSignalHandler = new Handler();
	
	/**
	 * Created in refreshLayout only when the radar is enabled; mRadarCount picks the next of four
	 * frames (1 to 4), and mRadarInterval is 1000 ms between frames.
	 */
	private Handler mRadarHandler;
	private int mRadarCount = 1;
	private int mRadarInterval = 1 * 1000;
	
    /**
     * On create.
     * 
     * @param savedInstanceState
     *            the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        
        // Obteniendo la referencia al ActionBar para el logo y el titulo
        ActionBar mActionBar;
        mActionBar = getSupportActionBar();
        mActionBar.setIcon(R.drawable.ic_logo);
        mActionBar.setTitle("");
        
        // Inicializando los botones de inicio de la actividad
        setLayout();
        
        // The first signal check runs after 500 ms, possibly before the menu exists; in that case
        // the indicator setters skip the icon change and the next check comes 60 s later.
        mSignalHandler.postDelayed(updateTimerThread, 500);
        
        // Verificar si los proveedores de ubicacion estan habilitados
        Util.checkLocationProviders(this);
    }

    /**
     * On create options menu.
     * 
     * @param menu
     *            the menu
     * @return true, if successful
     */
    public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Both indicators start with the "ko" icon until updateTimerThread reports the real state.
    	mIndicadorItemGPS = menu.add(getResources().getString(R.string.gps));
    	mIndicadorItemGPS.setIcon(R.drawable.ic_indicador_gps_ko);
    	mIndicadorItemGPS.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	
    	mIndicadorItemDATA = menu.add(getResources().getString(R.string.data));
    	mIndicadorItemDATA.setIcon(R.drawable.ic_indicador_data_ko);
    	mIndicadorItemDATA.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	
        return super.onCreateOptionsMenu(menu);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.FragmentActivity#onResume()
     */
    protected void onResume() {
        super.onResume();

        // The availability state is stored as a string; a missing value means state 0, and a
        // stored value must be an integer string, because Integer.parseInt throws
        // NumberFormatException otherwise.
        String unitEstado = Util.getSharedPreferencesValue(this, "pe.zenlelia.geotaxi.taxista.AVAILABILITY_CONTENT", "pe.zenlelia.geotaxi.taxista.AVAILABILITY_VALUE");
        if (unitEstado == null)
            unitEstado = String.valueOf(0);
        
    	// The layout is refreshed first, then setEstadoUnidad paints the state button and also
    	// saves the state again through Util.updateUnitState.
    	refreshLayout();
        setEstadoUnidad(Integer.parseInt(unitEstado));
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy()
    {
            super.onDestroy();
            // Pending callbacks are not removed here; both runnables check their handler for null
            // before reposting, so each loop ends at its next run.
            mSignalHandler = null;
            mRadarHandler = null;
    }
    
    @Override 
    public void onBackPressed() 
    {
    	// Back sends the whole task to the background instead of finishing this activity.
    	moveTaskToBack(true);
    }
    
    public void refreshLayout()
    {
    	try
    	{
	    	// Controlando los botones habilitados segun el estado de logueo
    		
	    	String isRadarEnabled = Util.getSharedPreferencesValue(this, "pe.zenlelia.geotaxi.taxista.RADAR_SETTINGS_CONTENT", "pe.zenlelia.geotaxi.taxista.RADAR_IS_ENABLED");
    		// A missing setting counts as radar enabled.
    		if (isRadarEnabled == null)
    			isRadarEnabled = "1"; //Por defecto Activado en caso de que entre por primera vez
	    		
    		if(mRadarButton != null)
    		{
    			// The frame counter restarts at 1. For example, the background is set to radar1
    			// now; after 1000 ms the runnable shows radar1 again and moves to 2, after 2000 ms
    			// it shows radar2, and so on.
    			mRadarCount = 1;
    			
    			if (isRadarEnabled.equals("1"))
    			{
    				mRadarButton.setBackgroundResource(R.drawable.bg_btn_radar1);
    				
    				// The old handler's pending post is removed before a new handler replaces it;
    				// otherwise each onResume would add another chain, and the frames would
    				// advance two or more times per second.
    				if (mRadarHandler != null)
    					mRadarHandler.removeCallbacks(updateRadarLayout);
    				
    				mRadarHandler = new Handler();
    				mRadarHandler.postDelayed(updateRadarLayout, mRadarInterval);
    			}
    			else
    			{
    				mRadarButton.setBackgroundResource(R.drawable.bg_btn_radar);
    				// With the handler null, any updateRadarLayout run still pending will not
    				// reschedule itself.
    				mRadarHandler = null;
    			}
    		}
    		
            User user = Util.getLoggedUser(this);

            if (user != null)
            {	
            	{
            		// The rows and mLiveButton are only assigned when setLayout saw a logged-in
            		// user, so checking this one field covers them all; if onCreate ran logged
            		// out, nothing here changes.
            		if (mLogueo1TableRow != null)
            		{
            			mLogueo1TableRow.setVisibility(TableRow.VISIBLE);
            			mLogueo2TableRow.setVisibility(TableRow.VISIBLE);
            			mRegistroTableRow.setVisibility(TableRow.GONE);
            			mTableRowFooter.setVisibility(TableRow.VISIBLE);
            			mRegistrarButton.setVisibility(Button.GONE);
        				mLiveButton.setVisibility(Button.VISIBLE);
            		}
            	}            	
            }
    	 	else
    	 	{
    	 		// Covers a user who was logged in at onCreate and has since logged out: the
    	 		// logged-in rows are hidden and the registration row is shown.
    	 		if (mLogueo1TableRow != null)
    	 		{
    	 			mLogueo1TableRow.setVisibility(TableRow.GONE);
    	 			mLogueo2TableRow.setVisibility(TableRow.GONE);
    	 			mRegistroTableRow.setVisibility(TableRow.VISIBLE);
    	 			mTableRowFooter.setVisibility(TableRow.GONE);
    	 			mRegistrarButton.setVisibility(Button.GONE);
    	 			mLiveButton.setVisibility(Button.GONE);
    	 		}
			}
	    }
    	catch(Exception ex)
    	{
    		
    	}
    }
    
    /**
     * Sets the layout.
     */
    private void setLayout() {
    	
    	// The login state is read once here, and it decides which listeners are attached; later
    	// changes only affect visibility, through refreshLayout.
    	User user = Util.getLoggedUser(this);
    	
        // Acciones para los botones de Panico, Buscar Direcciones, Ofertaxi, Eventos y Radar
        final FragmentManager fm = getSupportFragmentManager();
        
        
        mRegistrarButton = (Button)findViewById(R.id.btnRegistrar);
        
        mPanicoButton = (Button)findViewById(R.id.btnPanico);
        mBuscarDireccionesButton = (Button)findViewById(R.id.btnBuscarLugar);
        mOfertaxiButton = (Button)findViewById(R.id.btnOfertaxi);
        mEventosButton = (Button)findViewById(R.id.btnEventos);
        mRadarButton = (Button)findViewById(R.id.btnRadar);
        
        mBuscarDireccionesButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v)
            {
                // A garbage collection is requested before opening the map; REORDER_TO_FRONT
                // brings an existing MapaActivity forward instead of starting another instance on
                // the stack.
                System.gc();
            	Intent intent = new Intent(PrincipalActivity.this, MapaActivity.class);
            	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            	startActivity(intent);
            }
        });
        
        mOfertaxiButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
            	Intent intent = new Intent(PrincipalActivity.this, OfertaxiActivity.class);
            	
            	startActivity(intent);
            }
        });
        
        mEventosButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
            	Intent intent = new Intent(PrincipalActivity.this, EventosActivity.class);
            	startActivity(intent);
            }
        });
        
        mRadarButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
            	RadarDialog radarDialog = new RadarDialog();
            	// The tag names the dialog fragment inside the fragment manager.
            	radarDialog.show(fm, "fragment_dialog_radar");
            }
        });
        
        mPanicoButton.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
        		Intent intent = new Intent(PrincipalActivity.this, PanicoListActivity.class);
            	
	            startActivity(intent);
            }
        });
        
    	// Inicializando los controles segun el estado logueado o no logueado
    	if (user != null)
    	{	
    		mLogueo1TableRow = (TableRow)findViewById(R.id.rowLogueado1);
    		mLogueo2TableRow = (TableRow)findViewById(R.id.rowLogueado2);
    		mRegistroTableRow = (TableRow)findViewById(R.id.rowRegistro);
    		mTableRowFooter = (TableRow)findViewById(R.id.rowLogueadoFooter);
    		
    		mLogueo1TableRow.setVisibility(TableRow.VISIBLE);
    		mLogueo2TableRow.setVisibility(TableRow.VISIBLE);
    		mRegistroTableRow.setVisibility(TableRow.GONE);
    		mTableRowFooter.setVisibility(TableRow.VISIBLE);
    		
        	{
		    	mServiciosButton = (Button)findViewById(R.id.btnServicios);
        	}
        	
        	{
		        mMiPerfilButton = (Button)findViewById(R.id.btnPerfil);
            	mEstadoButton = (Button)findViewById(R.id.btnEstado);
            	mFinButton = (Button)findViewById(R.id.btnFin);
            	mLiveButton = (Button)findViewById(R.id.btnLive);
            	
                mRegistrarButton.setVisibility(Button.GONE);
				mLiveButton.setVisibility(Button.VISIBLE);
				
				mLiveButton.setOnClickListener(new OnClickListener(){
					public void onClick(View v){
						Intent intent = new Intent(PrincipalActivity.this, LiveActivity.class);
		            	
		            	startActivity(intent);
		            }
		        });
            	
    			mServiciosButton.setOnClickListener(new OnClickListener(){
	    			public void onClick(View v){
	    				
	    				Intent intent;
	                	
	                	// Si es Responsable 0, se trata de Unidades Taxis
		            	if(mUser.getLstUnits().get(0).getResponsibleType() == Constantes.TAXISTA_INDEPENDIENTE)
		                {
		                	intent = new Intent(PrincipalActivity.this, ServiciosActivity.class);
		                }else
		                {
		                	intent = new Intent(PrincipalActivity.this, ServiciosEmpresaActivity.class);
		                }
		            	
		            	startActivity(intent);
		            }
		        });
	    	
            	mMiPerfilButton.setOnClickListener(new OnClickListener(){
	                public void onClick(View v){
	                	Intent intent = new Intent(PrincipalActivity.this, PerfilActivity.class);
	                	
	                	startActivity(intent);
	                }
	            });
            	
            	mEstadoButton.setOnClickListener(new OnClickListener(){
	                public void onClick(View v){
	                	EstadoUnidadDialog estadoUnidadDialog = new EstadoUnidadDialog();
	                	estadoUnidadDialog.show(fm, "fragment_dialog_estado_unidad");
	                }
	            });
            	
            	mFinButton.setOnClickListener(new OnClickListener(){
            		
	                public void onClick(View v){
	                	// Es exclusivo para las unidades de Empresas
	                	if(mUser != null && mUser.getLstUnits().get(0).getResponsibleType() == Constantes.TAXISTA_INDEPENDIENTE)
	                	{
	                		UIUtils.showAlert(PrincipalActivity.this, "No Disponible", "Este bot\u00f3n es exclusivo para las unidades de empresas de taxi");
	                	}
	                	else // Proceso de fin
	                	{
	                		GeotaxiTaxista geotaxiTaxista = (GeotaxiTaxista) getApplication();
					
	                		// Si las zonas aun no estan cargadas, se obtienen antes de mostrar el dialogo
	                		if (geotaxiTaxista.getLstZone() == null)
	                		{
	                			new LoadZonesTask().execute(String.valueOf(mUser.getLstUnits().get(0).getCompanyId()));
	                		}
	                		else
	                		{
			                	FinUnidadDialog finUnidadDialog = new FinUnidadDialog();
			                	finUnidadDialog.show(fm, "fragment_dialog_fin_unidad");
	                		}
	                	}
	            	}
	            });
        	}
        } else
        {
        	// Usuario no logueado
        	mSalirNoLoginButton = (Button)findViewById(R.id.btnSalirNoLogin);
        	mIngresarNoLoginButton = (Button)findViewById(R.id.btnIngresarNoLogin);
        	
            mRegistrarButton.setOnClickListener(new OnClickListener(){
                public void onClick(View v){
                	Intent intent = new Intent(PrincipalActivity.this, RegistrateActivity.class);
                	startActivity(intent);
                }
            });
            
            mSalirNoLoginButton.setOnClickListener(new OnClickListener(){
                public void onClick(View v)
                {
                    // Realiza el proceso de Salir de la Aplicacion con una confirmacion
                	AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalActivity.this);
    	    		
    	    		builder.setTitle("Salir");
    	    		builder.setMessage("\u00bfEst\u00e1 seguro que desea salir?");
    	    		
 				    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener(){
 				    	public void onClick(DialogInterface dialog, int which){

                            // The activity finishes, then Util.logOut resets the app to its
                            // first-use state, and finally the process is killed so that nothing
                            // of the app keeps running.
                            PrincipalActivity.this.finish();

                            // Regresamos al estado inicial donde la aplicacion
                            // es usada por primera vez
                            Util.logOut(PrincipalActivity.this);

                            android.os.Process.killProcess(android.os.Process.myPid());

                        }
 				    });
 				    
 				    builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
 				    	public void onClick(DialogInterface dialog, int which) {
 				    	}
 				    });
 				    
 				   android.app.AlertDialog alert = builder.create();
 				   alert.show();

                }
            });
            
            mIngresarNoLoginButton.setOnClickListener(new OnClickListener(){
                public void onClick(View v){
                	// Finishing first removes this activity from the back stack, so Back from the
                	// login screen does not return here.
                	PrincipalActivity.this.finish();
                	Intent intent = new Intent(PrincipalActivity.this, LoginActivity.class);

            		startActivity(intent);
                }
            });
        }
    }

    /**
     * Maps a state code to a button drawable: 0 and 3 both give the inoperative image, 1 gives the
     * free image and 2 gives the busy image. Any other code leaves resourceEstado at 0, which
     * clears the background. The code is saved through Util.updateUnitState even when the button
     * does not exist. For example, estado 2 gives btn_estado_ocupado, and 2 is stored.
     */
    public void setEstadoUnidad(int estado)
    {
    	Integer resourceEstado=0;
    	
    	switch(estado)
    	{
    		case 0:
    			resourceEstado = R.drawable.btn_estado_inoperativo;
    			break;
    		case 1:
    			resourceEstado = R.drawable.btn_estado_libre;
    			break;
    		case 2:
    			resourceEstado = R.drawable.btn_estado_ocupado;
    			break;
    		case 3:
    			resourceEstado = R.drawable.btn_estado_inoperativo;
    			break;
    	}
    	
    	// mEstadoButton exists only in the logged-in layout.
    	if(mEstadoButton != null)
    		mEstadoButton.setBackgroundResource(resourceEstado);
    	
    	Util.updateUnitState(this, estado);
    }
    
    // Guarda las zonas obtenidas y muestra el dialogo de fin de unidad
    private void cargarZonas(ZoneResponse zoneResponse)
    {
        // An errorId of 0 means success; on success with a null or empty list nothing happens,
        // neither a dialog nor an alert, while any nonzero errorId shows the error alert.
        if(zoneResponse.getErrorId()==0)
        {
            if(zoneResponse.getLstZone()!=null)
            {
                if(zoneResponse.getLstZone().size()>0)
                {
                	GeotaxiTaxista geotaxiTaxista = (GeotaxiTaxista) getApplication();
                	
                	// Caching the list here makes later presses of the Fin button skip the network
                	// fetch.
                	geotaxiTaxista.setLstZone(zoneResponse.getLstZone());
                	
                	// Luego de setear las nuevas zonas, mostrar la lista de Zonas
                	final FragmentManager fm = getSupportFragmentManager();
                	
                	FinUnidadDialog finUnidadDialog = new FinUnidadDialog();
                	finUnidadDialog.show(fm, "fragment_dialog_fin_unidad");
                	
                }
            }
        }else
        {
        	UIUtils.showAlert(this, "Error", "No se pudieron obtener las zonas");
        }
    }
    
    /**
     * Runs on the main thread through mSignalHandler, so it can change the menu icons directly.
     */
    private Runnable updateTimerThread = new Runnable() 
    {

    public void run() 
    {
            // Verificar estado del GPS
            LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if(!enabled)
            {
            	setIndicadorItemGPS(false);
            }else
            {
            	setIndicadorItemGPS(true);
            }
            
            // Verificar estado de Data
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, which the check below
            // treats as no data.
            NetworkInfo info = cm.getActiveNetworkInfo();
            
            // Si esta conectado
            if (info != null && info.isConnected())
            {
            	 Log.d(TAG, "Eval notifications status");
            	 
            	 // When connected, the data icon follows a stored preference; a missing value
            	 // counts as enabled. Boolean.parseBoolean gives true only for "true" in any case,
            	 // so any other stored text shows "ko".
            	 String str_dataBackgroundEnabled = Util.getSharedPreferencesValue(PrincipalActivity.this, "pe.zenlelia.geotaxi.taxista.DATA_SIGNAL_CONTENT", "pe.zenlelia.geotaxi.taxista.DATA_SIGNAL_VALUE");
     			 
            	 try
                 {
            		 // Sin valor guardado en preferencias se asume Data habilitado
                     Boolean backgroundDataEnabled = true;
                     
                     if (str_dataBackgroundEnabled != null)
                    	 backgroundDataEnabled = Boolean.parseBoolean(str_dataBackgroundEnabled);
     			     	 
     			     setIndicadorItemDATA(backgroundDataEnabled);
                 }catch(Exception e)
                 {
                	 setIndicadorItemDATA(false);
                 }
            }else
            {
            	setIndicadorItemDATA(false);
            }

            // Reschedules itself every 60000 ms, that is one minute, for as long as the handler is
            // set.
            if(mSignalHandler != null)
            	mSignalHandler.postDelayed(this, 60000);
    	}
    };
    
    // Cambia el icono del indicador de GPS
    public void setIndicadorItemGPS(Boolean statusGPS)
    {
    	// Calls made before onCreateOptionsMenu are ignored.
    	if(mIndicadorItemGPS != null)
    	{
	    	if(statusGPS)
	    		mIndicadorItemGPS.setIcon(R.drawable.ic_indicador_gps_ok);
	    	else
	    		mIndicadorItemGPS.setIcon(R.drawable.ic_indicador_gps_ko);
    	}
    }
    
    // Cambia el icono del indicador de Data
    public void setIndicadorItemDATA(Boolean statusDATA)
    {
    	if(mIndicadorItemDATA != null)
    	{
    		if(statusDATA)
	    		mIndicadorItemDATA.setIcon(R.drawable.ic_indicador_data_ok);
	    	else
	    		mIndicadorItemDATA.setIcon(R.drawable.ic_indicador_data_ko);
    	}
    }
    
    private Runnable updateRadarLayout = new Runnable() 
    {

    public void run() 
    {
    	// The setting is read again on every frame, so turning the radar off stops the animation
    	// at the next tick even without refreshLayout.
    	String isRadarEnabled = Util.getSharedPreferencesValue(PrincipalActivity.this, "pe.zenlelia.geotaxi.taxista.RADAR_SETTINGS_CONTENT", "pe.zenlelia.geotaxi.taxista.RADAR_IS_ENABLED");
		
		if (isRadarEnabled == null)
			isRadarEnabled = "1"; // Por defecto, radar activado la primera vez que ingresa
		
		if (isRadarEnabled.equals("1"))
		{
			int resource;
			
			// Animacion del radar: rota entre las cuatro imagenes
			switch (mRadarCount)
			{
				case 1:
					resource = R.drawable.bg_btn_radar1;
					mRadarCount = 2;
					break;
				case 2:
					resource = R.drawable.bg_btn_radar2;
					mRadarCount = 3;
					break;
				case 3:
					resource = R.drawable.bg_btn_radar3;
					mRadarCount = 4;
					break;
				case 4:
					resource = R.drawable.bg_btn_radar4;
					mRadarCount = 1;
					break;
				default:
					resource = R.drawable.bg_btn_radar1;
					mRadarCount = 2;
					break;
			}
			
			if (mRadarButton != null)
				mRadarButton.setBackgroundResource(resource);
			
			// Reposts only while the handler is set; refreshLayout and onDestroy set it to null to
			// stop the loop.
			if (mRadarHandler != null)
				mRadarHandler.postDelayed(this, mRadarInterval);
		}
    }
    };
    
    /**
     * Takes the company id as a string. onPreExecute and onPostExecute run on the UI thread, and
     * doInBackground runs the service call off it.
     */
    public class LoadZonesTask extends AsyncTask<String, Void, ZoneResponse> 
    {
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = ProgressDialog.show(PrincipalActivity.this, "", "Obteniendo zonas...");
		}
		
		// Obtiene las zonas de la empresa en segundo plano
	    protected ZoneResponse doInBackground(String... companyId) 
	    { 
	    	// The id must be an integer string; the caller builds it with String.valueOf of the
	    	// unit's company id.
	    	int intCompanyId = Integer.parseInt(companyId[0]);
	    	
	    	GeotaxiService geotaxiService = new GeotaxiService();

	    	return geotaxiService.obtenerZonas(intCompanyId);
	    	 
	    }
	    
	    @Override
	    protected void onPostExecute(ZoneResponse zoneResponse)
	    {   	    	
	    	// The result is handled, which may open the Fin dialog, before the progress dialog is
	    	// dismissed.
	    	cargarZonas(zoneResponse);
	    	
	    	if (mProgressDialog != null)
	    		mProgressDialog.dismiss();
	    }
    }
}
