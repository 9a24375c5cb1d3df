/*
 * Shows an osmdroid map with a base tile layer, a location overlay and two marker folders, and
 * drives a simple taximeter. Overlays are kept in a fixed order: the tile overlay at index 0, then
 * the location overlay, the events folder and the search-place folder. The traffic toggle replaces
 * only index 0. Event markers come from a web request whose reply is parsed by Callback into
 * Markers_Eventos. A place kept in the default preferences is read by onResume through GoToPlace
 * and shown as a marker. Location fixes add to TaximetroDistancia and rotate the map while
 * vIsTracking is true.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

import pe.zenlelia.geotaxi.taxista.R;

public class MapaActivity extends BaseFragmentActivity	
{  
    private static final String TAG = "MapaActivity";
    private static final int BUSCADOR = 1;

    //Mapas
	FolderOverlay Markers_Eventos;
	FolderOverlay Markers_PlaceSearch;
	ItemizedOverlayWithFocus<OverlayItem> EventosOverlay;
	ItemizedOverlayWithFocus<OverlayItem> PlaceItemOverlay;
	
	private MapTileProviderBasic tileProvider;
	private TilesOverlay tilesOverlay;
    private MapView mapView;
    private MyLocationNewOverlay myLocationoverlay;
    /**
     * Taximeter distance in metres, summed from Location.distanceTo between consecutive fixes; the
     * counter reset button sets it back to 0.
     */
    private float TaximetroDistancia = 0;
    /**
     * The last fix used for the distance; null means the next fix starts a new leg and adds 0.
     */
    private Location TaximeterPreviousLocation = null;
    /**
     * While true, fixes rotate the map to the bearing; GoToPlace sets it false and the locate
     * button sets it true again.
     */
    private Boolean vIsTracking = true;
   
    //Carga de Markers en Background
    public ProgressDialog pd;
    SharedPreferences pref;
    URL url = null;
    
	private Handler customHandler = null;
	/**
	 * Uptime in milliseconds when the map was created or the counter was last reset;
	 * updateTimerThread measures elapsed time from it.
	 */
	private long startTime = 0;
	
	/**
	 * Which source the tile overlay at index 0 uses: false for the default tiles, true for the
	 * "OnlineTrafic" traffic tiles.
	 */
	private boolean mTraficoOn = false;

	/**
	 * A single tap logs the item's snippet and returns true so the tap is consumed; long presses
	 * return false and pass through.
	 */
	ItemizedIconOverlay.OnItemGestureListener<OverlayItem> myOnItemGestureListener = new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
		@Override
		public boolean onItemLongPress(int index, OverlayItem item) {
			return false;
		}

		@Override
		public boolean onItemSingleTapUp(int index, OverlayItem item) {
			Log.d("ItemSingleTap", item.getSnippet());
			return true;
		}
	};

protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa);
        
    	Markers_PlaceSearch = new FolderOverlay(this);
    	Markers_Eventos = new FolderOverlay(this);
    	
    	// Set Action Bar
    	getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");
		
		customHandler = new Handler();
		
        mapView = (MapView) this.findViewById(R.id.mapview);
        mapView.setClickable(true);
        mapView.setMultiTouchControls(true);
        
        //Lanzamos el Recuperador Asincrono de Markers
        try 
        {
			url = new URL("http://ws.taxiservice.example/index.php/geotaxi_service/mapevents");
			// The request starts before the dialog is created; Callback.onTaskCompleted cancels pd
			// in its finally block once the reply has been handled.
			new HttpGetter(new Callback()).execute(url);
			
			pd = ProgressDialog.show(this, "", "Cargando. Por favor, espere...", true);
		} 
        catch (MalformedURLException e1) 
		{
			e1.printStackTrace();
		}	
   
        mapView.setMapOrientation(0);
        
        // TileProvider
        tileProvider = new MapTileProviderBasic(getApplicationContext());
        tileProvider.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        tilesOverlay = new TilesOverlay(tileProvider, this.getBaseContext());
        tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
        // Clearing first puts the tile overlay at index 0, which the traffic button's
        // remove(0)/add(0, …) depends on.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(tilesOverlay);
        
        //Add MyLocation
        myLocationoverlay = new GeotaxiMyLocationOverlay(this, mapView);
        // Disabling and then enabling leaves location updates and follow mode on, whatever state
        // the overlay started in.
        myLocationoverlay.disableMyLocation();
	    myLocationoverlay.disableFollowLocation();
	    myLocationoverlay.enableMyLocation();
	    myLocationoverlay.enableFollowLocation();
	    myLocationoverlay.setDrawAccuracyEnabled(true);
        
        // Centrar el mapa en la primera posicion GPS
        myLocationoverlay.runOnFirstFix(new Runnable() 
        {
            public void run() 
            {
             		Log.d("Run:",myLocationoverlay.getMyLocation().toString());

            	// Moves the view from the fixed starting centre to the first GPS fix once one
            	// arrives.
            	mapView.getController().animateTo(myLocationoverlay.getMyLocation());
            	
                Log.d("ORIENT:::",""+mapView.getMapOrientation());
            }
       });
        
        
	   mapView.getOverlays().add(myLocationoverlay);
 
	   startTime = SystemClock.uptimeMillis();
	   
       mapView.getController().setZoom(17);
       // Initial view at zoom 17 on a fixed point (latitude −12.125, longitude −76.985), shown
       // until the first fix recentres it.
       mapView.getController().setCenter(new GeoPoint(-12.125,-76.985));
       
       List<org.osmdroid.views.overlay.Overlay> markers = mapView.getOverlays();
       
       // Added after the location overlay, so both marker folders draw above it, with the search
       // place drawn last.
       markers.add(Markers_Eventos);
       markers.add(Markers_PlaceSearch);
       
       mapView.invalidate();
       
       //Boton Centrar GPS
       Button btLocate = (Button)findViewById(R.id.Bt_Locate);
       btLocate.setOnClickListener(new Button.OnClickListener() {
	   		public void onClick(View v) {
	   			// Turns rotation and following back on after GoToPlace switched them off.
	   			vIsTracking = true;
	   			mapView.destroyDrawingCache();
	   			mapView.invalidate();
	   	        myLocationoverlay.enableMyLocation();
	   		    myLocationoverlay.enableFollowLocation();
	   		}
       });
       
       //Boton Zoom IN 
       ImageButton btZoomIn = (ImageButton)findViewById(R.id.Bt_ZoomIn);
       btZoomIn.setOnClickListener(new Button.OnClickListener() {
	   		public void onClick(View v) {
	   			int curZoomLevel = mapView.getZoomLevel();
		        // Zoom changes by one level and is bounded by the map's limits; at the maximum or
		        // minimum the press does nothing.
		        if (curZoomLevel < mapView.getMaxZoomLevel()) {
		    		mapView.getController().setZoom(curZoomLevel+1);
		       }
	   				   			
	   		}
       });
       
       //Boton Zoom OUT
       ImageButton btZoomOut = (ImageButton)findViewById(R.id.Bt_ZoomOut);
       btZoomOut.setOnClickListener(new Button.OnClickListener() {
	   		public void onClick(View v) {
	   			int curZoomLevel = mapView.getZoomLevel();
	            if (curZoomLevel > mapView.getMinZoomLevel()) {
	        		mapView.getController().setZoom(curZoomLevel-1);
	           }

	   				   			
	   		}
       });
       
       //Boton Taximetro Reset 
       ImageButton btResetCount = (ImageButton)findViewById(R.id.Bt_CountReset);
       btResetCount.setOnClickListener(new Button.OnClickListener() {
	   		public void onClick(View v) {
	   			// Resets the taximeter: distance to 0, no previous fix so the next fix adds 0, and
	   			// a new start time.
	   			TaximetroDistancia = 0;
	   			TaximeterPreviousLocation = null;
	   			startTime = SystemClock.uptimeMillis();
	   		    mapView.destroyDrawingCache();
	   		    mapView.setVisibility(View.VISIBLE);   
	   		    mapView.getTileProvider().clearTileCache();
	   		    // The folder name matches the "OnlineTrafic" tile source name used by the traffic
	   		    // button, so this removes the traffic tiles stored on disk.
	   		    deleteDirectory(new File(MapTileProviderBasic.OSMDROID_PATH.getAbsolutePath()+"/tiles/OnlineTrafic")); 
	   		    mapView.setVisibility(1);
	   			mapView.invalidate();
	   				   			
	   		}
       });
       
       //Boton Buscador
       Button btBuscador= (Button)findViewById(R.id.Bt_buscador);
       btBuscador.setOnClickListener(new Button.OnClickListener() {
	   		public void onClick(View v) {
	   			Intent i = new Intent(getApplicationContext(),BuscadorActivity.class);
                // Coming back from the search screen runs onResume, where GoToPlace shows any
                // place stored in the preferences.
                startActivityForResult(i, BUSCADOR);
 	   				   			
	   		}
       });
       
       // Boton Cerrar
		Button btnCerrar = (Button)findViewById(R.id.btnCerrar);
		btnCerrar.setOnClickListener(new Button.OnClickListener() {
	   		public void onClick(View v) {
	   			onBackPressed();
	   		}
		});
		   
       // Boton Trafico
		final Button btnTrafico = (Button)findViewById(R.id.btnTrafico);
		btnTrafico.setOnClickListener(new Button.OnClickListener() {
	   		public void onClick(View v) {
	   			mapView = (MapView) findViewById(R.id.mapview);
				// The provider being replaced stops its tile threads; the map detaches only the
				// current one when it goes.
				tileProvider.detach();
				tileProvider = new MapTileProviderBasic(getApplicationContext());
				ITileSource tileSource = null;
				if (!mTraficoOn) {
					// Switching to traffic; pressing again goes back to
					// TileSourceFactory.DEFAULT_TILE_SOURCE, so the layer alternates on each
					// press.
					tileSource = new XYNavegoTiles ("OnlineTrafic",  null, 15, 18, 128, "");
					mTraficoOn = true;
				} else {
					tileSource = TileSourceFactory.DEFAULT_TILE_SOURCE;
					mTraficoOn = false;
				}
			    tileProvider.setTileSource(tileSource);
			    tileProvider.clearTileCache();
			    tilesOverlay = new TilesOverlay(tileProvider, MapaActivity.this);
			    tilesOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
			    // Replaces only the tile overlay at index 0 and keeps the location and marker
			    // overlays in place.
			    mapView.getOverlays().remove(0);
			    mapView.getOverlays().add(0,tilesOverlay);
			    if (mTraficoOn) {
					// The button background shows the new state: bg_btn_trafico when traffic is
					// on, bg_btn_trafico_off when it is off.
					btnTrafico.setBackgroundResource(R.drawable.bg_btn_trafico);
				} else {
					btnTrafico.setBackgroundResource(R.drawable.bg_btn_trafico_off);
				}
		    }
		});
     
    }

    
 // Borra un directorio de forma recursiva
    public boolean deleteDirectory(File path) {
    	Log.d("deleteDirectory:",path.toString());
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      Log.d("deletefiles:",String.valueOf(files));
	      if (files == null) {
	          return true;
	      }
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	           deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	    }
	  }
	  return( path.delete() );
	}
	   
		
    public OverlayItem createMarker(String Id,String Title,String Description,GeoPoint MyPoint,int DrawableIcon)
    {
         // Builds an item with an id, title, description and point, using the given drawable
         // resource as its icon.
         OverlayItem olItem = new OverlayItem(Id,Title,Description,MyPoint);
         Drawable newMarker = this.getResources().getDrawable(DrawableIcon);
         olItem.setMarker(newMarker);
         return olItem;
    }

    @Override
    public void onDestroy() {
            Log.d("OSMDroidMapActivity", "Destroy");

            // The markers may still be loading; their dialog must not outlive this window.
            if (pd != null)
                    pd.dismiss();

            if (myLocationoverlay != null) {
                    // Stops location updates and following so the overlay stops receiving fixes
                    // once the window goes away.
                    myLocationoverlay.disableMyLocation();
                    myLocationoverlay.disableFollowLocation();
                    myLocationoverlay = null;
            }

            System.gc();
            
            finish();

            super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
    	// Clears the cached tiles and deletes the stored traffic tiles before leaving the map.
    	mapView.getTileProvider().clearTileCache();
    	deleteDirectory(new File(MapTileProviderBasic.OSMDROID_PATH.getAbsolutePath()+"/tiles/OnlineTrafic"));  
    	System.gc();
	    // When pressed go to the Main Activity
	    Intent backIntent = new Intent(this, PrincipalActivity.class);
	    // With FLAG_ACTIVITY_CLEAR_TOP, if PrincipalActivity is already in the task, the
	    // activities above it are finished, this one included.
	    backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
	    startActivity(backIntent);
	    // Clears the stored place so a later return to the map does not recentre on it again.
	    clearExtra();
    }
	 
    
    /**
     * Writes empty strings instead of removing the keys; GoToPlace treats an empty places_x as no
     * place to show.
     */
    public void clearExtra(){
    	pref = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor editor = pref.edit();
		editor.putString("places_nombre", "");
		editor.putString("places_x", "");
		editor.putString("places_y", "");
		editor.commit();	
    }
    
    private void GoToPlace() 
    {	
    	pref = PreferenceManager.getDefaultSharedPreferences(this);
	    mapView.setMapOrientation(0);
	    // Acts only when places_x holds a non-empty value, so a place is shown once per time it is
	    // stored.
	    if (pref.contains("places_x") && !"".equals(pref.getString("places_x", "")))
	    {
	    	// Showing a place stops following and rotation; the locate button turns them back on.
	    	vIsTracking = false;
	    	Log.d("GoToPlace","GOOOO");
	    	myLocationoverlay.disableFollowLocation();
	    	// places_y is the latitude and places_x is the longitude, and both must parse as
	    	// floats. For example, y "-12.1" and x "-76.9" give GeoPoint(-12.1, -76.9).
	    	GeoPoint P = new GeoPoint(Float.parseFloat(pref.getString("places_y", "0")), Float.parseFloat(pref.getString("places_x", "0")));  
	    	// Only one search place is shown; the previous marker is removed before the new one is
	    	// added.
	    	Markers_PlaceSearch.getItems().clear();
	    	Marker PlaceMarker = new Marker(mapView);
			PlaceMarker.setPosition(P);
			PlaceMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
			PlaceMarker.setTitle(pref.getString("places_nombre", ""));
			PlaceMarker.setIcon(this.getResources().getDrawable(R.drawable.marker_punto));
			PlaceMarker.showInfoWindow();
	    	Markers_PlaceSearch.add(PlaceMarker);
	    	mapView.getController().setZoom(17);
	    	mapView.getController().setCenter(P);
	    	mapView.invalidate();
			// The place is consumed, so the next onResume does not move the map again.
			clearExtra();
	    }
    }
    
    @SuppressWarnings("deprecation")
	@Override
    public void onResume()
    {
	 super.onResume();
	 Log.d("RESUME","onResume: Mapa");
	 mapView = (MapView) findViewById(R.id.mapview);
     // Sets the map back to north-up before checking for a stored place.
     mapView.setMapOrientation(0);
     GoToPlace();
    }
    
    /**
     * A location overlay that also feeds the taximeter and rotates the map on each fix.
     */
    private class GeotaxiMyLocationOverlay extends MyLocationNewOverlay {
		private MapView myMap;

		public GeotaxiMyLocationOverlay(Context context, MapView mapView) {
			super(context, mapView);
			myMap = mapView;
		}

		/**
		 * Accumulates the taximeter distance and rotates the map to the
		 * bearing while tracking.
		 */
		@Override
		public void onLocationChanged(final Location location, IMyLocationProvider source) {
			
			location.getSpeed();
			
			// On the first fix after a reset the previous fix is the fix itself, so distanceTo
			// adds 0.
			if (TaximeterPreviousLocation == null)
				TaximeterPreviousLocation = location;
			
			// For example, a fix 50 m from the previous one raises TaximetroDistancia by 50.
			TaximetroDistancia = TaximetroDistancia + location.distanceTo(TaximeterPreviousLocation);
			if (location.hasBearing() && vIsTracking) {
				location.getBearing();
				// A bearing of 90° (heading east) gives an orientation of 270°, so the direction
				// of travel points up on the screen.
				myMap.setMapOrientation((float) (360.0 - location.getBearing()));
			}
			TaximeterPreviousLocation = location;

			// The base handling runs last, after the distance and orientation have been updated.
			super.onLocationChanged(location, source);
		}
	}
    
    
//JSON
  
    public class Callback implements OnTaskCompleted{
  	    @Override
  	    public void onTaskCompleted(String result) 
  	    {  	    	
  	    	Log.d("CALLBACK::",result.toString());
  	    	try
			{
  	    		// Each element of "fotopapeleta" needs lat and lng that parse as floats; a reply
  	    		// without the array, or an element without them, stops the loading there. The title
  	    		// joins nombre and address on two lines.
  	    		JSONArray jsonMainNode = new JSONObject(result).getJSONArray("fotopapeleta");
  			    int lengthJsonArr = jsonMainNode.length();    
  			    for(int i=0; i < lengthJsonArr; i++)
  			    {
  			       JSONObject jsonChildNode = jsonMainNode.getJSONObject(i);
  			       
  			       GeoPoint P;
	  			   P = new GeoPoint(Float.parseFloat(jsonChildNode.optString("lat")), Float.parseFloat(jsonChildNode.optString("lng")));  
	  			   Marker myMarker = new Marker(mapView);
	  			   myMarker.setPosition(P);
	  			   myMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
	  			   myMarker.setTitle(jsonChildNode.optString("nombre").toString()+"\n"+jsonChildNode.optString("address").toString());
	  			   myMarker.setIcon(getResources().getDrawable(R.drawable.marker_fotopapeleta));
	  			  
	  			   Markers_Eventos.add(myMarker);
  			       
  			    }
  			}
  			catch (JSONException | NumberFormatException e)
  			{
  				e.printStackTrace();  				 
  			}
  			finally
  			{
  				// Runs on success and on parse failure alike; markers added before a failure stay
  				// on the map.
  				pd.cancel();
  				mapView.invalidate();
  			}
  	    } 
  	}
    
	private Runnable updateTimerThread = new Runnable() {
		public void run() {
			int hours, minutes, seconds;
			// Elapsed milliseconds since startTime; for example, 65000 ms gives seconds = 65.
			long timeInMilliseconds = SystemClock.uptimeMillis() - startTime;
			seconds = (int) (timeInMilliseconds / 1000);
			minutes = hours = seconds / 60;
			
			customHandler.postDelayed(this, 0);
		}
	};
	
}
