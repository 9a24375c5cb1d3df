/*
 * Robolectric tests of the driver's main screens. They cover which buttons a guest and a logged-in
 * driver get, the GPS and data indicators, the unit-state and end-of-shift dialogs, the menus, and
 * the distress alert. Each test starts from startFresh and works through the AppTestSupport
 * helpers. Results are checked either through the activity the app asked to start or through the
 * backend store (availability, unit, alerts). The helpers opens, chooses and icon at the end
 * shorten the repeated click-then-check steps.
 */
package pe.zenlelia.geotaxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.alert;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.app;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.availability;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.click;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.dialogView;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.fragment;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.guest;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.logIn;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.menuItem;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.message;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.next;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.shownText;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.started;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.tap;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.tapMenu;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.unit;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.waitUntil;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pe.zenlelia.geotaxi.taxista.ui.AgendaActivity;
import pe.zenlelia.geotaxi.taxista.ui.CambiarPasswordActivity;
import pe.zenlelia.geotaxi.taxista.ui.EventosActivity;
import pe.zenlelia.geotaxi.taxista.ui.HomeActivity;
import pe.zenlelia.geotaxi.taxista.ui.IntroActivity;
import pe.zenlelia.geotaxi.taxista.ui.LiveActivity;
import pe.zenlelia.geotaxi.taxista.ui.LoginActivity;
import pe.zenlelia.geotaxi.taxista.ui.MapaActivity;
import pe.zenlelia.geotaxi.taxista.ui.MemoActivity;
import pe.zenlelia.geotaxi.taxista.ui.OfertaxiActivity;
import pe.zenlelia.geotaxi.taxista.ui.PanicoListActivity;
import pe.zenlelia.geotaxi.taxista.ui.PerfilActivity;
import pe.zenlelia.geotaxi.taxista.ui.PrincipalActivity;
import pe.zenlelia.geotaxi.taxista.ui.RegistrateActivity;
import pe.zenlelia.geotaxi.taxista.ui.ServiciosActivity;
import pe.zenlelia.geotaxi.taxista.ui.ServiciosEmpresaActivity;
import pe.zenlelia.geotaxi.taxista.ui.TaxinewsActivity;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.Util;

@RunWith(AppTestRunner.class)
public class DashboardTest {

	@Before
	public void backend() {
		// Each test relies on the seeded accounts: one login is tied to unit 101 and the other to
		// unit 301.
		AppTestSupport.startFresh();
	}

	@Test
	public void guestAndDriverEachSeeTheirButtonsAndEachOpensItsScreen() {
		// "Gratuito" on the intro screen leads to the main screen as a guest.
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		click(intro, "Gratuito");
		PrincipalActivity guest = next(PrincipalActivity.class);
		String shown = shownText(guest);
		// The shown text is passed as the message, so a failure prints what the screen really
		// showed.
		assertTrue(shown, shown.contains("Regístrate") && shown.contains("Ingresar"));
		assertFalse(shown, shown.contains("Servicios") || shown.contains("Mi perfil") || shown.contains("Live"));
		opens(guest, "Buscar lugar", MapaActivity.class);
		opens(guest, "Ofertaxi", OfertaxiActivity.class);
		opens(guest, "Eventos", EventosActivity.class);
		opens(guest, "Pánico", PanicoListActivity.class);
		opens(guest, "Regístrate", RegistrateActivity.class);
		// Radar opens a dialog fragment rather than an activity, so it is checked by tag and not
		// with opens.
		click(guest, "Radar");
		assertNotNull(dialogView(guest, "fragment_dialog_radar"));
		opens(guest, "Ingresar", LoginActivity.class);

		PrincipalActivity driver = logIn("rnunez", "taxi789", 0);
		shown = shownText(driver);
		assertFalse(shown, shown.contains("Regístrate"));
		opens(driver, "Servicios", ServiciosEmpresaActivity.class);
		opens(driver, "Mi perfil", PerfilActivity.class);
		opens(driver, "Live", LiveActivity.class);
		opens(driver, "Cambiar clave", CambiarPasswordActivity.class);
		click(driver, "Estado");
		// The state dialog must list Inoperativo among the unit states.
		assertTrue(shownText(dialogView(driver, "fragment_dialog_estado_unidad")).contains("Inoperativo"));
	}

	@Test
	public void gpsAndDataIndicatorsFollowTheProviderAndTheConnection() {
		PrincipalActivity screen = logIn("jperez", "clave123", 0);
		// Both indicators are menu items whose icon resource tracks their state. The first check
		// is asynchronous, so the test waits for it.
		waitUntil(() -> icon(screen, "GPS") == R.drawable.ic_indicador_gps_ok);
		assertEquals(R.drawable.ic_indicador_data_ok, icon(screen, "Datos"));

		// Turning the GPS provider off and clearing the active network must turn both indicators
		// to their ko icons.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		waitUntil(() -> icon(screen, "GPS") == R.drawable.ic_indicador_gps_ko);
		assertEquals(R.drawable.ic_indicador_data_ko, icon(screen, "Datos"));
	}

	@Test
	public void chosenUnitStateReachesTheStandInAndChangesTheIcon() {
		PrincipalActivity screen = logIn("jperez", "clave123", 0);
		click(screen, "Estado");
		View estado = dialogView(screen, "fragment_dialog_estado_unidad");
		// Tapping Ocupado must do three things: store availability 2 for unit 101, set
		// availability 2 in the app, and change the button's background.
		tap(estado, "Ocupado");
		waitUntil(() -> dialogView(screen, "fragment_dialog_estado_unidad") == null);
		assertEquals(2, availability(101));
		assertEquals(2, ((GeotaxiTaxista) screen.getApplication()).getAvailability());
		assertEquals(R.drawable.btn_estado_ocupado,
				shadowOf(screen.findViewById(R.id.btnEstado).getBackground()).getCreatedFromResId());

		// The state submenu of the BaseActivity screens: the next tracking post carries it.
		tapMenu(screen, "Principal");
		HomeActivity home = next(HomeActivity.class);
		assertEquals(R.drawable.ic_ocupado_x, icon(home, "Cambiar estado"));
		// Libre changes the availability in the app and the icon at once. The backend gets 1 only
		// with the next tracking post, so a fix is sent and the test waits for it.
		tapMenu(home, "Libre");
		assertEquals(1, ((GeotaxiTaxista) home.getApplication()).getAvailability());
		assertEquals(R.drawable.ic_libre_x, icon(home, "Cambiar estado"));
		AppTestSupport.fixAt(-12.0464, -77.0428);
		waitUntil(() -> availability(101) == 1);
	}

	@Test
	public void endOfShiftSendsTheChosenTimeAndZone() {
		PrincipalActivity screen = logIn("rnunez", "taxi789", 0);
		click(screen, "Fin");
		waitUntil(() -> dialogView(screen, "fragment_dialog_fin_unidad") != null);
		View fin = dialogView(screen, "fragment_dialog_fin_unidad");
		// Four zones are loaded. Index 1 is the zone that the checks below expect as id 12,
		// "Breña".
		Spinner zonas = (Spinner) fin.findViewById(R.id.spnZonas);
		assertEquals(4, zonas.getCount());
		zonas.setSelection(1);
		tap(fin, "Cambiar hora");
		// The time picker is a fragment tagged "timePicker". Setting 18:30 and confirming writes
		// "18:30" into the dialog.
		TimePickerDialog picker = (TimePickerDialog) fragment(screen, "timePicker").getDialog();
		picker.updateTime(18, 30);
		tap(picker, DialogInterface.BUTTON_POSITIVE);
		assertEquals("18:30", ((TextView) fin.findViewById(R.id.txvHoraFin)).getText().toString());
		tap(fin, "Grabar");
		waitUntil(() -> dialogView(screen, "fragment_dialog_fin_unidad") == null);

		// The chosen time and zone must reach unit 301's record. They must also be kept in the
		// UNIT_END_CONTENT preferences file.
		JsonObject unit = unit(301);
		assertEquals(12, unit.get("_zone_id_end").getAsInt());
		assertEquals("Breña", unit.get("_zone_name_end").getAsString());
		assertEquals("18:30", unit.get("_time_end").getAsString());
		assertEquals("18:30", Util.getSharedPreferencesValue(screen,
				"pe.zenlelia.geotaxi.taxista.UNIT_END_CONTENT", "pe.zenlelia.geotaxi.taxista.UNIT_END_TIME_VALUE"));
		assertTrue(Util.getSharedPreferencesValue(screen, "pe.zenlelia.geotaxi.taxista.UNIT_END_CONTENT",
				"pe.zenlelia.geotaxi.taxista.UNIT_END_ZONE_VALUE").contains("Breña"));
	}

	@Test
	public void endOfShiftShownAgainWithNoZonesLoadedSaysSoOnSave() {
		logIn("rnunez", "taxi789", 0);
		ActivityController<PrincipalActivity> screen = Robolectric.buildActivity(PrincipalActivity.class).setup();
		click(screen.get(), "Fin");
		waitUntil(() -> dialogView(screen.get(), "fragment_dialog_fin_unidad") != null);
		Bundle saved = new Bundle();   // Android ends the process and later shows the screen, and its dialog, again
		// The state is saved and the screen destroyed. clearData then empties the app's in-memory
		// data, and setup(saved) brings back the screen along with its dialog fragment.
		screen.pause().stop().saveInstanceState(saved).destroy();
		((GeotaxiTaxista) app()).clearData();
		PrincipalActivity again = Robolectric.buildActivity(PrincipalActivity.class).setup(saved).get();
		View fin = dialogView(again, "fragment_dialog_fin_unidad");
		// No zones were loaded again, so the spinner is empty. Saving must then explain this and
		// not send anything.
		assertEquals(0, ((Spinner) fin.findViewById(R.id.spnZonas)).getCount());
		tap(fin, "Grabar");
		assertEquals("No se pudieron obtener las zonas", message(alert()));
	}

	@Test
	public void fragmentScreensMenuOpensTheAppsScreens() {
		PrincipalActivity screen = logIn("rnunez", "taxi789", 0);
		// Each call opens the menu item and checks the start request it made. Mi perfil is then
		// opened for real so its own menu can be checked.
		chooses(screen, "Principal", HomeActivity.class);
		chooses(screen, "Ofertaxi", OfertaxiActivity.class);
		chooses(screen, "Notificaciones", ServiciosActivity.class);
		chooses(screen, "Taxinews", TaxinewsActivity.class);
		chooses(screen, "Mi perfil", PerfilActivity.class);
		tapMenu(screen, "Mi perfil");
		PerfilActivity perfil = next(PerfilActivity.class);
		chooses(perfil, "Cambiar contraseña", CambiarPasswordActivity.class);
	}

	@Test
	public void agendaOpensFromTheMenuAndItsListOpensTheMemo() {
		PrincipalActivity screen = logIn("rnunez", "taxi789", 0);
		tapMenu(screen, "Agenda");
		AgendaActivity agenda = next(AgendaActivity.class);
		ListView list = (ListView) agenda.findViewById(R.id.lvAgenda);
		// A count of 1 means the list has loaded. populateItems builds the child views, so
		// getChildAt(0) has a row to click.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		shadowOf(list).populateItems();
		assertTrue(shownText(agenda).contains("Carmen Ñique"));
		list.getChildAt(0).findViewById(R.id.lytMemo).performClick();
		started(MemoActivity.class);

		// HomeActivity's menu must also lead to the agenda.
		tapMenu(screen, "Principal");
		chooses(next(HomeActivity.class), "Agenda", AgendaActivity.class);
	}

	@Test
	public void distressAlertReachesTheStandInForADriverAndSendsAGuestToLogin() {
		// When a guest confirms Auxilio, the guest is sent to log in and no alert is stored.
		PrincipalActivity guest = guest();
		tapMenu(guest, "Auxilio");
		tap(alert(), DialogInterface.BUTTON_POSITIVE);
		started(LoginActivity.class);
		assertTrue(standin.Backend.store().alerts.isEmpty());

		PrincipalActivity screen = logIn("rnunez", "taxi789", 0);
		tapMenu(screen, "Auxilio");
		tap(alert(), DialogInterface.BUTTON_POSITIVE);
		// For a driver, the alert is stored with its source and unit 301, and the app confirms it
		// with a message.
		waitUntil(() -> !standin.Backend.store().alerts.isEmpty());
		JsonObject alert = standin.Backend.store().alerts.get(0);
		assertEquals("unit_service/alert", alert.get("_source").getAsString());
		assertEquals("301", alert.get("unit_id").getAsString());
		assertEquals("Tu alerta de auxilio se ha enviado.", message(alert()));
	}

	/**
	 * started looks up the start request that the click produced.
	 */
	private static void opens(Activity screen, String button, Class<? extends Activity> expected) {
		click(screen, button);
		started(expected);
	}

	private static void chooses(Activity screen, String title, Class<? extends Activity> expected) {
		tapMenu(screen, title);
		started(expected);
	}

	/**
	 * Returns the resource the icon was made from, so it can be compared with the R.drawable
	 * constants.
	 */
	private static int icon(Activity screen, String title) {
		return shadowOf(menuItem(screen, title).getIcon()).getCreatedFromResId();
	}
}
