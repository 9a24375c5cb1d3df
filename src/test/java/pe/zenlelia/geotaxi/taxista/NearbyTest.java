/*
 * Drives the driver app's nearby-information screens under Robolectric. Each test resets the
 * backend in backend(), fixes a position with fixAt, opens a screen from the home screen through
 * from(), waits with waitUntil for its list adapter, and then checks the rendered text with
 * inOrder. Rotation and failure cases hold or alter standin.Backend.store() under its own lock, so
 * a request can be kept pending or made to fail while the screen is recreated or retried. Dialog
 * taps are checked through the intents they start, such as call and navigation URIs.
 */
package pe.zenlelia.geotaxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.click;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.dialogView;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.fixAt;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.guest;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.installed;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.logIn;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.menuItem;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.next;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.shownText;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.started;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.tap;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.tapMenu;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pe.zenlelia.geotaxi.taxista.ui.ComentariosActivity;
import pe.zenlelia.geotaxi.taxista.ui.EventosActivity;
import pe.zenlelia.geotaxi.taxista.ui.HomeActivity;
import pe.zenlelia.geotaxi.taxista.ui.LiveActivity;
import pe.zenlelia.geotaxi.taxista.ui.OfertaxiActivity;
import pe.zenlelia.geotaxi.taxista.ui.PanicoListActivity;
import pe.zenlelia.geotaxi.taxista.ui.PerfilActivity;
import pe.zenlelia.geotaxi.taxista.ui.PrincipalActivity;
import pe.zenlelia.geotaxi.taxista.ui.RegistrateActivity;
import pe.zenlelia.geotaxi.taxista.ui.TaxinewsActivity;

/** The screens that show what is near the driver, and the live report. A tall screen keeps every row laid out. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class NearbyTest {

	/**
	 * Driver position used by most tests. The km figures asserted beside each row depend on it,
	 * and the Maps URL in the events test repeats it as the start address.
	 */
	private static final double LAT = -12.0464, LON = -77.0428;

	@Before
	public void backend() {
		// Runs before every test so each one starts from the same backend data. The page sizes and
		// row counts asserted below depend on that data.
		AppTestSupport.startFresh();
	}

	@Test
	public void ofertaxiShowsNearestOffersPagesOnAndOpensOne() {
		// The position must be known before the screen opens; otherwise the screen shows the
		// no-position alert checked in withoutAPositionTheNearbyScreensSaySo instead of loading.
		fixAt(LAT, LON);
		OfertaxiActivity screen = from(guest(), "Ofertaxi", OfertaxiActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.lvOfertaxi);
		waitUntil(() -> list.getAdapter() != null);
		// The first page holds five offers followed by the "Seguir buscando" footer. The offer
		// checked just below is held back for the second page.
		inOrder(shownText(screen), "Tapizado de asientos", "0.45 km", "Polarizado económico", "Lavado de auto 20% dscto.",
				"Chequeo de frenos gratis", "Menú del día S/ 10", "Seguir buscando");
		assertFalse(shownText(screen).contains("Café y pan gratis"));
		click(screen, "Seguir buscando");
		waitUntil(() -> shownText(screen).contains("Llantas 2x1"));
		// The second page is appended below the first, so the last offer of page one still comes
		// before the new ones and the footer moves to the end.
		inOrder(shownText(screen), "Menú del día S/ 10", "Café y pan gratis", "Seguro SOAT en cuotas", "Batería con garantía",
				"Cambio de aceite", "Llantas 2x1", "Seguir buscando");
		click(screen, "Seguir buscando");
		waitUntil(() -> shownText(screen).contains("GNV con descuento"));
		// The third page has only three offers and no footer, which is how the list shows there is
		// nothing more to load. The expired promotion appears on no page.
		inOrder(shownText(screen), "Llantas 2x1", "Jugos naturales", "Alineamiento y balanceo", "GNV con descuento");
		assertFalse(shownText(screen).contains("Seguir buscando"));
		assertFalse(shownText(screen).contains("Promoción vencida"));

		installed("com.google.android.apps.maps", "com.waze");
		// Row 1 is the second offer. Its dialog shows the offer's description and buttons for
		// calling and for the navigation apps marked installed just above.
		shadowOf(list).performItemClick(1);
		assertTrue(shownText(dialogView()).contains("Lámina de seguridad incluida."));
		tap(dialogView(), "Llamar");
		assertEquals("tel:014270008", started(Intent.ACTION_CALL).getDataString());
		shadowOf(list).performItemClick(1);
		tap(dialogView(), "Waze");
		// The Waze URI carries the offer's coordinates, not the driver's, with navigate=yes.
		assertEquals("waze://?ll=-12.0505,-77.04&navigate=yes", started(Intent.ACTION_VIEW).getDataString());
	}

	@Test
	public void ofertaxiRefreshStartsAgainFromTheFirstPage() {
		fixAt(LAT, LON);
		OfertaxiActivity screen = from(guest(), "Ofertaxi", OfertaxiActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.lvOfertaxi);
		waitUntil(() -> rows(list) == 6);   // 5 offers and the footer
		click(screen, "Seguir buscando");
		// Eleven rows: ten offers from two pages plus the footer.
		waitUntil(() -> rows(list) == 11);
		// Refresh drops the appended pages and reloads only the first, so the row count falls back
		// to six.
		tapMenu(screen, "Actualizar");
		waitUntil(() -> rows(list) == 6);
		click(screen, "Seguir buscando");
		// Asking for more after the refresh must bring page two again, not page three, which shows
		// the paging position was reset. The order below is the first page followed directly by
		// the second.
		waitUntil(() -> rows(list) != 6);
		inOrder(shownText(screen), "Tapizado de asientos", "Menú del día S/ 10", "Café y pan gratis", "Seguro SOAT en cuotas",
				"Batería con garantía", "Cambio de aceite", "Llantas 2x1", "Seguir buscando");
	}

	@Test
	public void ofertaxiRotatedWhileLoadingShowsTheListOnTheNewScreen() {
		fixAt(LAT, LON);
		ActivityController<OfertaxiActivity> screen;
		// Holding the store's lock keeps the backend from answering, so the activity is recreated
		// while its first request is pending. The reply must then reach the new instance.
		synchronized (standin.Backend.store()) {   // the first page is still on its way
			click(guest(), "Ofertaxi");
			// The activity started by the click is rebuilt from its own intent, so the recreated
			// instance keeps the same extras.
			screen = Robolectric.buildActivity(OfertaxiActivity.class, started(OfertaxiActivity.class)).setup();
			screen.recreate();
		}
		ListView list = (ListView) screen.get().findViewById(R.id.lvOfertaxi);
		waitUntil(() -> rows(list) == 6);
		assertTrue(shownText(screen.get()).contains("Tapizado de asientos"));
		// The refresh item must have no action view left once the reply has landed on the
		// recreated screen.
		assertEquals(null, menuItem(screen.get(), "Actualizar").getActionView());
	}

	@Test
	public void ofertaxiNextPageThatFailedCanBeAskedAgain() {
		fixAt(LAT, LON);
		OfertaxiActivity screen = from(guest(), "Ofertaxi", OfertaxiActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.lvOfertaxi);
		waitUntil(() -> rows(list) == 6);
		JsonObject broken = new JsonObject();   // an offer the stand-in cannot read: it answers a general error
		broken.add("ofertaxi_valid_until_s", new JsonObject());
		// The entry is appended under the store's lock, so it is in place before the next-page
		// request is served. The first page, already loaded, is unaffected.
		synchronized (standin.Backend.store()) {
			standin.Backend.store().offers.add(broken);
		}
		click(screen, "Seguir buscando");
		// After the failure the footer comes back with its normal label instead of staying on the
		// loading text, so the same button can ask again.
		waitUntil(() -> shownText(screen).contains("Seguir buscando"));
		assertFalse(shownText(screen).contains("Cargando..."));
		// With the broken entry removed, the retry fetches page two as if nothing had failed: 5 +
		// 5 offers plus the footer give 11 rows.
		synchronized (standin.Backend.store()) {
			standin.Backend.store().offers.remove(broken);
		}
		click(screen, "Seguir buscando");
		waitUntil(() -> rows(list) == 11);
		inOrder(shownText(screen), "Menú del día S/ 10", "Café y pan gratis", "Llantas 2x1", "Seguir buscando");
	}

	@Test
	public void eventosShowsNearbyEventsAndRoutesToOne() {
		fixAt(LAT, LON);
		EventosActivity screen = from(guest(), "Eventos", EventosActivity.class);
		waitUntil(() -> ((ListView) screen.findViewById(R.id.lvEventos)).getAdapter() != null);
		// Events are checked by title and venue in sequence; only the nearest and farthest
		// distances are asserted.
		inOrder(shownText(screen), "Procesión del Señor de los Milagros", "Iglesia de las Nazarenas", "0.98 km",
				"Festival de la Marinera", "Clásico del fútbol", "Feria del Libro", "Circuito Mágico del Agua",
				"Concierto sinfónico", "6.31 km");
		installed("com.google.android.apps.maps", "com.waze");
		// Row 1 is the second event. Its dialog holds the description and the navigation choices.
		shadowOf((ListView) screen.findViewById(R.id.lvEventos)).performItemClick(1);
		assertTrue(shownText(dialogView()).contains("Concurso de marinera con parejas de todo el país."));
		tap(dialogView(), "Google Maps");
		String maps = started(Intent.ACTION_VIEW).getDataString();
		// saddr is the driver's fix and daddr is the event's position. startsWith lets the app
		// append further query parameters.
		assertTrue(maps, maps.startsWith("http://maps.google.com/maps?saddr=-12.0464,-77.0428&daddr=-12.0453,-77.0311"));
	}

	@Test
	public void homeRefreshListsPointsOfInterestNearby() {
		logIn("jperez", "clave123", 0);
		fixAt(LAT, LON);
		// HomeActivity is built directly after logging in. The test taps refresh and then waits
		// for the points-of-interest list.
		HomeActivity screen = Robolectric.buildActivity(HomeActivity.class).setup().get();
		tapMenu(screen, "Actualizar");
		waitUntil(() -> ((ListView) screen.findViewById(R.id.lvPoi)).getAdapter() != null);
		// Each entry is checked as name, then category and district, with the distance asserted
		// for the first one.
		inOrder(shownText(screen), "Grifo Primax Alfonso Ugarte", "Grifo", "Cercado de Lima", "0.2 km", "Hospital Loayza", "Plaza San Martín",
				"Estación Central del Metropolitano", "Taller mecánico El Rápido", "Breña", "Alameda del Rímac",
				"Grifo Repsol Argentina", "Parque de la Reserva");
	}

	@Test
	public void registrateShowsSignUpPointsAndHowToGetThere() {
		fixAt(LAT, LON);
		RegistrateActivity screen = from(guest(), "Regístrate", RegistrateActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.lvRegistrate);
		waitUntil(() -> list.getAdapter() != null);
		inOrder(shownText(screen), "Módulo de validación Plaza Dos de Mayo", "Plaza Dos de Mayo 15, Cercado de Lima", "0.07 km",
				"Módulo de validación Plaza San Martín", "Módulo de validación Breña", "Módulo de validación Rímac");
		installed("com.google.android.apps.maps", "com.waze");
		// Row 1 has a phone, so its dialog offers a call. Row 2's dialog lacks that button but
		// still offers navigation.
		shadowOf(list).performItemClick(1);
		tap(dialogView(), "Llamar");
		assertEquals("tel:016001002", started(Intent.ACTION_CALL).getDataString());
		shadowOf(list).performItemClick(2);   // no phone: no call button
		assertFalse(shownText(dialogView()).contains("Llamar"));
		tap(dialogView(), "Waze");
		assertEquals("waze://?ll=-12.056,-77.053&navigate=yes", started(Intent.ACTION_VIEW).getDataString());
	}

	@Test
	public void nearbyScreensOpenedWithoutAPositionLoadOnRefreshOnceOneIsKnown() {
		// Both screens are opened before fixAt, so each starts without a position. Each must load
		// after its own refresh, once the fix exists.
		PrincipalActivity home = guest();
		EventosActivity eventos = from(home, "Eventos", EventosActivity.class);
		RegistrateActivity registrate = from(home, "Regístrate", RegistrateActivity.class);
		fixAt(LAT, LON);
		tapMenu(eventos, "Actualizar");
		waitUntil(() -> ((ListView) eventos.findViewById(R.id.lvEventos)).getAdapter() != null);
		assertTrue(shownText(eventos).contains("Festival de la Marinera"));
		tapMenu(registrate, "Actualizar");
		waitUntil(() -> ((ListView) registrate.findViewById(R.id.lvRegistrate)).getAdapter() != null);
		assertTrue(shownText(registrate).contains("Módulo de validación Breña"));
	}

	@Test
	public void panicListShowsFixedAndNearbyEntriesAndCallsThem() {
		fixAt(LAT, LON);
		PanicoListActivity screen = from(guest(), "Pánico", PanicoListActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.lvListaPanico);
		// Ten rows: the four fixed numbers, which show even without a position, followed by six
		// nearby places from the backend.
		waitUntil(() -> list.getAdapter().getCount() == 10);
		inOrder(shownText(screen), "Bomberos", "116", "Ambulancia", "Auxilio Mecánico", "Asistencia Geotaxi",
				"Hospital Nacional Arzobispo Loayza", "0.38 km", "Comisaría de Alfonso Ugarte", "0.52 km",
				"Comisaría de Monserrate", "Compañía de Bomberos Roma 2", "Clínica Centenario Peruano Japonesa",
				"Hospital Nacional Dos de Mayo", "3.15 km");
		// Row 0 is the first fixed entry. Its dialog shows the description and calls the short
		// emergency number.
		shadowOf(list).performItemClick(0);
		assertTrue(shownText(dialogView()).contains("Central de emergencia del cuerpo general de bomberos"));
		tap(dialogView(), "Llamar");
		assertEquals("tel:116", started(Intent.ACTION_CALL).getDataString());
		// Row 4 is the first nearby place, right after the four fixed rows, so the call goes to
		// that place's phone.
		shadowOf(list).performItemClick(4);
		tap(dialogView(), "Llamar");
		assertEquals("tel:016144646", started(Intent.ACTION_CALL).getDataString());
	}

	@Test
	public void panicListRotatedWhileLoadingShowsTheEntriesOnTheNewScreen() {
		fixAt(LAT, LON);
		ActivityController<PanicoListActivity> screen;
		// Uses the same locking as the offers rotation test, here delaying the nearby places that
		// follow the fixed rows.
		synchronized (standin.Backend.store()) {   // the nearby places are still on their way
			click(guest(), "Pánico");
			screen = Robolectric.buildActivity(PanicoListActivity.class, started(PanicoListActivity.class)).setup();
			screen.recreate();
		}
		ListView list = (ListView) screen.get().findViewById(R.id.lvListaPanico);
		// The wait checks for ten rows rather than just an adapter, so it passes only once the
		// nearby places are included.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);
		inOrder(shownText(screen.get()), "Bomberos", "Asistencia Geotaxi", "Hospital Nacional Arzobispo Loayza");
		assertEquals(null, menuItem(screen.get(), "Actualizar").getActionView());
	}

	@Test
	public void profileShowsTheUnitAndItsComments() {
		// The third logIn argument differs between this independent unit and the company profile
		// below. The independent profile shows a distributor and no shift.
		PrincipalActivity home = logIn("jperez", "clave123", 0);
		PerfilActivity perfil = from(home, "Mi perfil", PerfilActivity.class);
		assertFalse(shownText(perfil).contains("Turno:"));
		// The unit, owner and vehicle fields are checked as one sequence, so a field moved
		// elsewhere in the layout fails the test.
		inOrder(shownText(perfil), "JP-01", "4411", "Juan Pérez", "Central de taxis 24 horas", "Distribuidor:", "Independiente",
				"Juan Pérez Gómez", "ABC-123", "Toyota", "Yaris", "2015", "Amarillo", "12", "1");
		ComentariosActivity comments = from(perfil, "Ver comentarios", ComentariosActivity.class);
		waitUntil(() -> ((ListView) comments.findViewById(R.id.lvComentarios)).getAdapter() != null);
		// Each author line must be followed by that author's comment.
		inOrder(shownText(comments), "Luis Ramírez", "El auto estaba limpio, buen servicio.", "Ana Torres",
				"Muy puntual y amable.", "Carmen Ñique", "Tomó una ruta más larga de lo necesario.");
	}

	@Test
	public void commentsWhoseFirstRequestGetsNoReplyAreAskedAgain() {
		// Makes the backend leave the first request to this path unanswered. The comment text can
		// then appear only if the screen sends the request again.
		standin.Backend.stallNext("/index.php/comment_service/comments");
		PerfilActivity perfil = from(logIn("jperez", "clave123", 0), "Mi perfil", PerfilActivity.class);
		ComentariosActivity comments = from(perfil, "Ver comentarios", ComentariosActivity.class);
		waitUntil(() -> shownText(comments).contains("Muy puntual y amable."));
	}

	@Test
	public void companyProfileShowsCompanyShiftAndGroupAndNoComments() {
		// For a company driver, the profile replaces the distributor line with company, shift and
		// group lines.
		PrincipalActivity home = logIn("mquispe", "año2024", 1);
		PerfilActivity perfil = from(home, "Mi perfil", PerfilActivity.class);
		assertFalse(shownText(perfil).contains("Distribuidor:"));
		inOrder(shownText(perfil), "SOL-14", "5522", "Taxi Sol S.A.C.", "Empresa:", "Taxi Sol", "Turno:", "Tarde", "Grupo:",
				"Flota Centro", "María Quispe Huamán", "C2Z-789");
		ComentariosActivity comments = from(perfil, "Ver comentarios", ComentariosActivity.class);
		waitUntil(() -> ((ListView) comments.findViewById(R.id.lvComentarios)).getAdapter() != null);
		// This unit has no comments, so the list must show the empty-state text instead of staying
		// blank.
		assertTrue(shownText(comments).contains("No hay comentarios"));
	}

	@Test
	public void commentsThatFailedToLoadShowNoEndlessLoadingAfterRotation() {
		PrincipalActivity home = logIn("jperez", "clave123", 0);
		PerfilActivity perfil = from(home, "Mi perfil", PerfilActivity.class);
		JsonObject broken = new JsonObject();   // a comment the stand-in cannot read: it answers a general error
		broken.add("_unit_id", new JsonObject());
		// Adding the unreadable comment under the store's lock makes the comments request fail for
		// this unit.
		synchronized (standin.Backend.store()) {
			standin.Backend.store().comments.add(broken);
		}
		click(perfil, "Ver comentarios");
		ActivityController<ComentariosActivity> comments = Robolectric.buildActivity(ComentariosActivity.class,
				started(ComentariosActivity.class)).setup();
		// Waiting for the loader to be hidden marks the failed load as finished before the
		// rotation.
		waitUntil(() -> comments.get().findViewById(R.id.wrapperLoader).getVisibility() == View.GONE);
		comments.recreate();
		// This is checked right after recreate, without waiting, so the new instance must start
		// with the loader hidden rather than restart the load or restore a visible loader.
		assertEquals(View.GONE, comments.get().findViewById(R.id.wrapperLoader).getVisibility());
	}

	@Test
	public void withoutAPositionTheNearbyScreensSaySo() {
		PrincipalActivity home = guest();
		from(home, "Ofertaxi", OfertaxiActivity.class);
		// Each screen opened without a fix shows the same alert, read from the latest dialog.
		assertNoPosition();
		from(home, "Eventos", EventosActivity.class);
		assertNoPosition();
		from(home, "Regístrate", RegistrateActivity.class);
		assertNoPosition();
		PanicoListActivity panic = from(home, "Pánico", PanicoListActivity.class);
		assertNoPosition();
		inOrder(shownText(panic), "Bomberos", "Ambulancia", "Auxilio Mecánico", "Asistencia Geotaxi");
		// Without a position, the panic list falls back to its four fixed rows.
		assertEquals(4, ((ListView) panic.findViewById(R.id.lvListaPanico)).getAdapter().getCount());
	}

	@Test
	public void taxinewsShowsTheFeedItems() {
		// The activity is built directly, with no login or position. The news list loads on its
		// own, and items are checked as titles, some followed by their summaries.
		TaxinewsActivity screen = Robolectric.buildActivity(TaxinewsActivity.class).setup().get();
		waitUntil(() -> ((ListView) screen.findViewById(R.id.lvTaxinews)).getAdapter() != null);
		inOrder(shownText(screen), "Lima renueva la señalización del Cercado",
				"La municipalidad instaló nuevos semáforos en la Av. Alfonso Ugarte.", "Cierre temporal de la Vía Expresa",
				"Debate de candidatos a la alcaldía", "Nuevo paradero en la Plaza Dos de Mayo",
				"Campaña de revisión técnica gratuita", "Taxistas podrán revisar frenos y luces sin costo este mes.");
	}

	@Test
	public void liveReportIsStoredAtThePosition() {
		PrincipalActivity home = logIn("jperez", "clave123", 0);
		fixAt(-12.05, -77.04);
		LiveActivity screen = from(home, "Live", LiveActivity.class);
		// The size is read before the tap, so the new report can be found at that index afterwards
		// whatever the store already held.
		int before = standin.Backend.store().lives.size();
		click(screen, "Robo");
		// startsWith is used because more text follows the confirmation in the dialog.
		waitUntil(() -> shownText(dialogView()).startsWith("Live!\nSu reporte se ha grabado correctamente"));
		List<JsonObject> lives = standin.Backend.store().lives;
		assertEquals(before + 1, lives.size());
		JsonObject live = lives.get(before);
		// 101 is the unit id expected for this login, and 2 is the type the "Robo" button sends.
		// The stored coordinates must match the fix to within 1e-9.
		assertEquals(101, live.get("unit_id").getAsLong());
		assertEquals(2, live.get("live_type").getAsInt());
		assertEquals(-12.05, live.get("live_latitude").getAsDouble(), 1e-9);
		assertEquals(-77.04, live.get("live_longitude").getAsDouble(), 1e-9);
	}

	// ---- helpers ------------------------------------------------------------------------------

	private static void assertNoPosition() {
		// Reads the latest dialog. Title and message are joined by a newline, so startsWith checks
		// both.
		String alert = shownText(dialogView());
		assertTrue(alert, alert.startsWith("Sin ubicación\nTodavía no podemos determinar tu ubicación."));
	}

	private static int rows(ListView list) {
		// Returns 0 while the adapter is still unset, so waitUntil conditions can poll before the
		// first reply without a NullPointerException.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** Taps the button with the given text and returns the screen it opens. */
	private static <T extends Activity> T from(Activity screen, String button, Class<T> opens) {
		click(screen, button);
		// next(opens) yields the screen the click started, as the requested type.
		return next(opens);
	}

	/** Each text appears in the shown text, after the one before it. */
	private static void inOrder(String shown, String... texts) {
		// Starting at -1 lets the first search begin at index 0.
		int at = -1;
		for (String t : texts) {
			// Each text must be followed by a newline, so it matches only at the end of a line.
			// Searching from at + 1 means a text equal to the previous one needs a second
			// occurrence.
			int i = shown.indexOf(t + "\n", at + 1);
			// indexOf returns -1 when a text is missing, which is never above at. For example,
			// with shown "A\nB\n", texts A then B are found at 0 and then 2. B then A fails,
			// because no A follows index 2.
			assertTrue("\"" + t + "\" missing or out of order in:\n" + shown, i > at);
			at = i;
		}
	}
}
