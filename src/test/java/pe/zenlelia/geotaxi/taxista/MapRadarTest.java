/*
 * Robolectric tests of the map, the address search and the radar alerts. The map's overlays are
 * found by index: 0 is the tile layer, 1 the my-location overlay, 2 the folder of event markers
 * and 3 the folder holding the searched place. Radar rounds are run by moving the main looper past
 * one minute. Alerts are read as AlertDialogs, and the counts of what was reported are read as
 * rows through RadarDAO. ShadowZoomButtons is installed through @Config so MapView's zoom-change
 * calls reach empty setters.
 */
package pe.zenlelia.geotaxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.app;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.click;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.dialogView;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.fixAt;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.guest;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.message;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.next;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.started;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.tap;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.title;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.waitUntil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ZoomButtonsController;

import com.google.gson.JsonObject;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.FolderOverlay;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowZoomButtonsController;

import pe.zenlelia.geotaxi.taxista.dao.RadarDAO;
import pe.zenlelia.geotaxi.taxista.model.Radar;
import pe.zenlelia.geotaxi.taxista.ui.BuscadorActivity;
import pe.zenlelia.geotaxi.taxista.ui.ConfiguracionActivity;
import pe.zenlelia.geotaxi.taxista.ui.HomeActivity;
import pe.zenlelia.geotaxi.taxista.ui.MapaActivity;
import pe.zenlelia.geotaxi.taxista.ui.PrincipalActivity;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.Util;

@RunWith(AppTestRunner.class)
@Config(shadows = MapRadarTest.ShadowZoomButtons.class)
public class MapRadarTest {

	/**
	 * Host gap: Robolectric's own shadow skips the ZoomButtonsController constructor, so the zoom
	 * controls osmdroid's MapView enables on every zoom change are null. Nothing is shown of them.
	 */
	@Implements(ZoomButtonsController.class)
	public static class ShadowZoomButtons extends ShadowZoomButtonsController {
		/**
		 * Both setters do nothing, so MapView's calls on zoom changes complete.
		 */
		@Implementation
		protected void setZoomInEnabled(boolean enabled) {
		}

		@Implementation
		protected void setZoomOutEnabled(boolean enabled) {
		}
	}

	@Before
	public void backend() {
		// The network provider is turned on. Every media source reports a duration of 1000 ms with
		// no preparation delay, so the radar sound can be prepared and played.
		AppTestSupport.startFresh();
		// The device as a driver has it: location on for both providers, and the radar's sound playable.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@Test
	public void mapShowsDriverEventsAndTrafficLayer() {
		ActivityController<MapaActivity> screen = openMap(guest());
		MapView mapView = (MapView) screen.get().findViewById(R.id.mapview);
		// There is one marker per fotopapeleta record. Each title is the name and the address
		// joined by a newline.
		List<Marker> events = markers(mapView, 2);
		assertEquals(standin.Backend.store().fotopapeletas.size(), events.size());
		assertEquals("Fotopapeleta Alfonso Ugarte\nAv. Alfonso Ugarte cdra. 8", events.get(0).getTitle());
		assertEquals(-12.048, events.get(0).getPosition().getLatitude(), 1e-5);

		fixAt(-12.0464, -77.0428);
		// Overlay 1 follows the fix, so its position must equal the latitude and longitude sent.
		GeoPoint me = ((MyLocationNewOverlay) mapView.getOverlays().get(1)).getMyLocation();
		assertEquals(-12.0464, me.getLatitude(), 1e-5);
		assertEquals(-77.0428, me.getLongitude(), 1e-5);

		// Tráfico switches the tile source to "OnlineTrafic". Drawing onto a bitmap the size of
		// the map makes osmdroid fetch tiles, which then show up in that source's cache folder.
		click(screen.get(), "Tr\u00e1fico");
		assertEquals("OnlineTrafic", tileSource(mapView));
		File trafficTiles = new File(MapTileProviderBasic.OSMDROID_PATH, "tiles/OnlineTrafic");
		mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		waitUntil(() -> countFiles(trafficTiles) > 0);

		// Tapping again goes back to Mapnik, and the event markers stay.
		click(screen.get(), "Tr\u00e1fico");
		assertEquals("Mapnik", tileSource(mapView));
		assertEquals(events.size(), markers(mapView, 2).size());
	}

	@Test
	public void mapClosedWhileEventsLoadLeavesNoDialog() {
		click(guest(), "Buscar lugar");
		ActivityController<MapaActivity> map;
		// With the events held back, the loading dialog is showing. Destroying the map must
		// dismiss it.
		synchronized (standin.Backend.store()) {   // the events still on their way
			map = Robolectric.buildActivity(MapaActivity.class, started(MapaActivity.class)).setup();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			map.pause().stop().destroy();
			assertFalse(loading.isShowing());
		}
		MapView mapView = (MapView) map.get().findViewById(R.id.mapview);
		// Once the monitor is released, the late answer still fills the events folder of the
		// destroyed screen's map.
		waitUntil(() -> !markers(mapView, 2).isEmpty());   // the late answer is taken without harm
	}

	@Test
	public void mapStaysWhenTheEventsServerAnswersAnError() {
		// Empty coordinates make the events server answer an error. The map must stay open and
		// show no markers.
		JsonObject unplaced = new JsonObject();   // a camera the base has not placed yet: the server fails on it
		unplaced.addProperty("_name", "Fotopapeleta nueva");
		unplaced.addProperty("_lat", "");
		unplaced.addProperty("_lng", "");
		synchronized (standin.Backend.store()) {
			standin.Backend.store().fotopapeletas.add(unplaced);
		}
		ActivityController<MapaActivity> map = openMap(guest());
		assertTrue(markers((MapView) map.get().findViewById(R.id.mapview), 2).isEmpty());
		assertFalse(map.get().isFinishing());
	}

	@Test
	public void addressSearchShowsPickedPlaceOnMap() {
		ActivityController<MapaActivity> map = openMap(guest());
		// The map is paused because the search screen covers it. It is resumed after the choice.
		click(map.get(), "Buscar");
		map.pause();
		BuscadorActivity search = next(BuscadorActivity.class);
		((EditText) search.findViewById(R.id.Txt_Places)).setText("plaza");
		click(search, "Buscar");
		ListView list = (ListView) search.findViewById(R.id.listView1);
		waitUntil(() -> list.getAdapter() != null);
		// "plaza" gives 4 results. Clicking index 1 picks that place and closes the search.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Plaza San Mart\u00edn, Cercado de Lima", list.getAdapter().getItem(1).toString());
		shadowOf(list).performItemClick(1);
		assertTrue(search.isFinishing());

		map.resume();
		MapView mapView = (MapView) map.get().findViewById(R.id.mapview);
		// The chosen place must be the only marker in folder 3, and the map must be centered on it
		// to within 1e-3 degrees.
		List<Marker> place = markers(mapView, 3);
		assertEquals(1, place.size());
		assertEquals("Plaza San Mart\u00edn, Cercado de Lima", place.get(0).getTitle());
		assertEquals(-12.0516, place.get(0).getPosition().getLatitude(), 1e-4);
		assertEquals(-77.0346, place.get(0).getPosition().getLongitude(), 1e-4);
		assertEquals(-12.0516, mapView.getMapCenter().getLatitude(), 1e-3);
		// The events stay on the map beside the place.
		assertEquals(standin.Backend.store().fotopapeletas.size(), markers(mapView, 2).size());
	}

	@Test
	public void addressSearchAnsweredWithAnErrorListsNothing() {
		// nombre is an object, so the address service answers an error. The list comes back empty
		// and the search stays open.
		JsonObject unreadable = new JsonObject();   // a place record the address service cannot read: it answers an error
		unreadable.add("nombre", new JsonObject());
		synchronized (standin.Backend.store()) {
			standin.Backend.store().places.add(unreadable);
		}
		BuscadorActivity search = Robolectric.buildActivity(BuscadorActivity.class).setup().get();
		((EditText) search.findViewById(R.id.Txt_Places)).setText("plaza");
		click(search, "Buscar");
		ListView list = (ListView) search.findViewById(R.id.listView1);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(search.isFinishing());
	}

	@Test
	public void radarAlertIsShownOnceAndRemembered() {
		// The fix is placed before any screen opens, so the first radar round checks this
		// position.
		fixAt(-12.059, -77.024);   // on the Vía Expresa camera, a police report 1 km away
		PrincipalActivity principal = guest();
		// Both kinds of screen listen while open: the fragment screens and the plain ones (Home).
		Robolectric.buildActivity(HomeActivity.class).setup();
		radarRound();
		waitUntil(() -> alertTitles().contains("POLIC\u00cdA"));
		List<AlertDialog> cameras = alerts("FOTOPAPELETA");
		// Two alerts appear, one for each open screen. The distance is 0.0 m because the fix lies
		// on the camera.
		assertEquals(2, cameras.size());
		for (AlertDialog camera : cameras) {
			assertEquals("Distancia: 0.0 m. \nVe. Max: 80\nV\u00eda Expresa Grau km 2", message(camera));
		}
		// The first round records quantity 1 for fotopapeleta 4 and police report 2.
		assertEquals(1, radarRow(Constantes.Radar.FOTOPAPELETAS, 4).getQuantity());
		assertEquals(1, radarRow(Constantes.Radar.POLICIA, 2).getQuantity());

		// The second round only raises both quantities to 2. No new dialog appears, because shown
		// dialogs stay counted, so each point is alerted only once.
		int shown = ShadowDialog.getShownDialogs().size();
		radarRound();
		waitUntil(() -> radarRow(Constantes.Radar.POLICIA, 2).getQuantity() == 2);
		assertEquals(2, radarRow(Constantes.Radar.FOTOPAPELETAS, 4).getQuantity());
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertFalse(principal.isFinishing());
	}

	@Test
	public void radarSwitchAndSettingsGovernTheAlerts() {
		fixAt(-12.059, -77.024);
		PrincipalActivity principal = guest();
		click(principal, "Radar");
		// Apagar stores "0" under RADAR_IS_ENABLED.
		tap(dialogView(), "Apagar");
		assertEquals("Radar apagado", ShadowToast.getTextOfLatestToast());
		assertEquals("0", Util.getSharedPreferencesValue(principal,
				Constantes.SharedPreferences.RADAR_SETTINGS_CONTENT, Constantes.SharedPreferences.RADAR_IS_ENABLED));
		// An absent alert cannot be waited for, so the test lets a fixed time pass before checking
		// that there is none.
		radarRound();
		pause(1500);
		assertTrue(alertTitles().isEmpty());

		click(principal, "Radar");
		tap(dialogView(), "Configuraci\u00f3n");
		ConfiguracionActivity settings = next(ConfiguracionActivity.class);
		ListView prefs = settings.getListView();
		// There are nine preferences, with Fotopapeletas at index 3. Clicking it turns that kind
		// off while police stays on.
		assertEquals(9, prefs.getAdapter().getCount());
		assertEquals(3, indexOf(prefs, "Fotopapeletas"));
		shadowOf(prefs).performItemClick(3);
		assertFalse(Util.getPreferenceValue(settings, Constantes.SharedPreferences.RADAR_FOTOPAPELETAS_VALUE));
		assertTrue(Util.getPreferenceValue(settings, Constantes.SharedPreferences.RADAR_POLICIA_VALUE));

		click(principal, "Radar");
		tap(dialogView(), "Encender");
		assertEquals("Radar encendido", ShadowToast.getTextOfLatestToast());
		// With the radar on again, only the police alert appears, and no fotopapeleta row is ever
		// written.
		radarRound();
		waitUntil(() -> alertTitles().contains("POLIC\u00cdA"));
		assertFalse(alertTitles().contains("FOTOPAPELETA"));
		assertNull(radarRow(Constantes.Radar.FOTOPAPELETAS, 4));
	}

	// ---- helpers --------------------------------------------------------------------------------

	/** The map from the main screen's "Buscar lugar", once its events have loaded. */
	private static ActivityController<MapaActivity> openMap(PrincipalActivity principal) {
		// The map is built from the intent that the button asked for. The last dialog is its
		// loader, and it closes once the events have loaded.
		click(principal, "Buscar lugar");
		ActivityController<MapaActivity> map = Robolectric.buildActivity(MapaActivity.class, started(MapaActivity.class)).setup();
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return map;
	}

	/**
	 * The folder index picks which FolderOverlay is read: 2 holds the events and 3 the place.
	 */
	private static List<Marker> markers(MapView mapView, int folder) {
		List<Marker> out = new ArrayList<>();
		for (Overlay o : ((FolderOverlay) mapView.getOverlays().get(folder)).getItems()) {
			out.add((Marker) o);
		}
		return out;
	}

	/** The name of the tile source drawn at the bottom of the map. */
	private static String tileSource(MapView mapView) {
		// The tile provider is a private field of the TilesOverlay at index 0, so it is read by
		// reflection. A reflection failure fails the test as an AssertionError.
		try {
			java.lang.reflect.Field f = TilesOverlay.class.getDeclaredField("mTileProvider");
			f.setAccessible(true);
			return ((MapTileProviderBase) f.get(mapView.getOverlays().get(0))).getTileSource().name();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Counts regular files in all subfolders. listFiles gives null for a folder that does not
	 * exist yet, and that counts as zero before any tile is cached.
	 */
	private static int countFiles(File dir) {
		File[] files = dir.listFiles();
		int n = 0;
		for (File f : files == null ? new File[0] : files) {
			n += f.isDirectory() ? countFiles(f) : 1;
		}
		return n;
	}

	/** One turn of the tracking service's radar timer (every minute). */
	private static void radarRound() {
		// 61 seconds is just over the one-minute period, so exactly one round runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	/**
	 * Real time passes so background threads can reply. Each pass also moves the looper 100 ms:
	 * about 30 passes in 1500 ms give some 3 s of looper time.
	 */
	private static void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// The interrupt flag is set again, so the interrupt is not lost.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Dismissed alerts stay in getShownDialogs, so this lists every alert shown since the test
	 * began.
	 */
	private static List<String> alertTitles() {
		List<String> titles = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog) {
				titles.add(title((AlertDialog) d));
			}
		}
		return titles;
	}

	private static List<AlertDialog> alerts(String named) {
		List<AlertDialog> out = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && named.equals(title((AlertDialog) d))) {
				out.add((AlertDialog) d);
			}
		}
		return out;
	}

	/**
	 * Looks up the row for this type id and point id, or gives null if the radar never recorded
	 * it. The DAO is opened for each call and always closed.
	 */
	private static Radar radarRow(int typeId, long id) {
		RadarDAO dao = new RadarDAO(app());
		dao.open();
		try {
			Radar key = new Radar();
			key.setTypeId(typeId);
			key.setId(id);
			return dao.getRadar(key);
		} finally {
			dao.close();
		}
	}

	/**
	 * Finds a preference by its title and gives its position, or -1 when no title matches.
	 */
	private static int indexOf(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(String.valueOf(((android.preference.Preference) list.getAdapter().getItem(i)).getTitle()))) {
				return i;
			}
		}
		return -1;
	}
}
