/*
 * Checks the driver session life cycle: login and its field checks, choosing a unit, silent login
 * at start from a saved session or remembered credentials, guest mode, password change, and the
 * ways out (Salir, menu Salir, device shutdown). Each test starts from a fresh backend and drives
 * screens through AppTestSupport, waiting for asynchronous replies. It then checks the logged user
 * kept by Util and GeotaxiTaxista, the shared preferences, and the unit availability recorded by
 * the base. start() replays the launcher, so a test can see which screen a new start opens given
 * the session state it left behind.
 */
package pe.zenlelia.geotaxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.alert;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.alertText;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.app;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.availability;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.changeUnit;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.click;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.logIn;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.loginScreen;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.message;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.next;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.shownText;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.startedService;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.tap;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.tapMenu;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.ui.CambiarPasswordActivity;
import pe.zenlelia.geotaxi.taxista.ui.HomeActivity;
import pe.zenlelia.geotaxi.taxista.ui.IntroActivity;
import pe.zenlelia.geotaxi.taxista.ui.LoginActivity;
import pe.zenlelia.geotaxi.taxista.ui.PrincipalActivity;
import pe.zenlelia.geotaxi.taxista.ui.SeleccionarUnidadActivity;
import pe.zenlelia.geotaxi.taxista.ui.SplashActivity;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiGPSService;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.Util;

@RunWith(AppTestRunner.class)
public class SessionTest {

	@Before
	public void backend() {
		// The reset matters because a saved session or remembered credentials left by an earlier
		// test would change where start() leads.
		AppTestSupport.startFresh();
	}

	/** The launcher screen, started as Android would, after its 2 s splash (or its silent login). */
	private static void start() {
		// The splash waits 2 seconds of main-looper time. A silent login replies later than that,
		// so the wait ends when the splash finishes rather than at a fixed time.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitUntil(splash::isFinishing);
	}

	@Test
	public void loginWithOneUnitOpensPrincipalAsThatDriver() {
		LoginActivity screen = loginScreen("jperez", "clave123");
		click(screen, "Ingresar");
		// jperez has a single unit, which is taken without asking, so the login screen finishes
		// straight into PrincipalActivity.
		waitUntil(screen::isFinishing);
		next(PrincipalActivity.class);
		User user = Util.getLoggedUser(screen);
		assertEquals("jperez", user.getLogin());
		assertEquals(101, user.getLstUnits().get(0).getId());
		// The login name is saved under LAST_LOGIN for the next visit.
		assertTrue(Util.getSharedPreferencesValue(screen, "LAST_LOGIN_CONTENT", "LAST_LOGIN").equals("jperez"));
	}

	@Test
	public void loginWhoseFirstRequestGetsNoReplyIsSentAgain() {
		// The first login request gets no reply, so logIn still succeeding shows the request is
		// sent again.
		standin.Backend.stallNext("/index.php/service/login");
		logIn("jperez", "clave123", 0);
		assertEquals("jperez", Util.getLoggedUser(app()).getLogin());
	}

	@Test
	public void startWithASavedSessionOpensPrincipalAndTracks() {
		logIn("jperez", "clave123", 0);
		// Clears earlier starts so the GPS service check below can only match a start made by this
		// launch.
		shadowOf(app()).clearStartedServices();
		((GeotaxiTaxista) app()).clearData();   // the process ended; the saved session stays
		start();
		PrincipalActivity principal = next(PrincipalActivity.class);
		// The tracking service is started again from the saved session.
		startedService(GeotaxiGPSService.class);
		assertEquals("jperez", ((GeotaxiTaxista) principal.getApplication()).getLoggedUser().getLogin());
		assertTrue(shownText(principal).contains("Cambiar clave"));
	}

	@Test
	public void startLogsInSilentlyWithRememberedCredentials() {
		// what "Recordarme" keeps (see recordarmeKeepsTheCredentialsForTheNextStart), with no session saved
		app().getSharedPreferences("REMEMBER_ME_CONTENT", 0).edit()
				.putString("REMEMBER_ME_USERNAME", "rnunez").putString("REMEMBER_ME_PASSWORD", "taxi789").commit();
		changeUnit(301, "unit_availability", 3);   // logged out before
		start();
		PrincipalActivity principal = next(PrincipalActivity.class);
		assertEquals(301, Util.getLoggedUser(principal).getLstUnits().get(0).getId());
		assertTrue(shownText(principal).contains("Cambiar clave"));
		// The silent login makes unit 301 available again: availability goes from 3 to 0.
		waitUntil(() -> availability(301) == 0);
	}

	@Test
	public void startWithRejectedRememberedCredentialsOpensIntroWithoutASession() {
		app().getSharedPreferences("REMEMBER_ME_CONTENT", 0).edit()
				.putString("REMEMBER_ME_USERNAME", "rnunez").putString("REMEMBER_ME_PASSWORD", "taxi000").commit();
		start();
		IntroActivity intro = next(IntroActivity.class);
		// Rejected credentials leave no logged user, and the start falls back to IntroActivity.
		assertNull(Util.getLoggedUser(intro));
	}

	@Test
	public void recordarmeKeepsTheCredentialsForTheNextStart() {
		LoginActivity screen = loginScreen("mquispe", "año2024");
		click(screen, "Recordarme");
		click(screen, "Ingresar");
		waitUntil(screen::isFinishing);
		next(SeleccionarUnidadActivity.class);   // the driver leaves without picking a unit
		// The next start logs mquispe in again from the stored credentials. With two units it
		// stops at the unit list, and no user is saved until a unit is picked.
		start();
		SeleccionarUnidadActivity units = next(SeleccionarUnidadActivity.class);
		assertTrue(shownText(units).contains("MQ-01\n") && shownText(units).contains("SOL-14\n"));
		assertNull(Util.getLoggedUser(units));
	}

	@Test
	public void aUnitWithNoVehicleIsListedAndCanBePicked() {
		synchronized (standin.Backend.store()) {
			// The vehicle member is removed under the store's lock, as every other store access
			// here is.
			standin.Backend.store().units.get(202L).remove("vehicle");   // the base has not assigned it one yet
		}
		LoginActivity screen = loginScreen("mquispe", "año2024");
		click(screen, "Ingresar");
		waitUntil(screen::isFinishing);
		SeleccionarUnidadActivity units = next(SeleccionarUnidadActivity.class);
		assertTrue(shownText(units).contains("MQ-01\n") && shownText(units).contains("SOL-14\n"));
		// Position 1 is the second unit, 202, the one with no vehicle. Picking it finishes the
		// list and makes 202 the session unit.
		shadowOf((ListView) units.findViewById(R.id.lvUnidad)).performItemClick(1);
		waitUntil(units::isFinishing);
		assertEquals(202, Util.getLoggedUser(units).getLstUnits().get(0).getId());
	}

	@Test
	public void introChoosesGuestOrLogin() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// Gratuito enters guest mode: the GPS service starts but no user is logged in. Principal
		// therefore offers Salir but not Cambiar clave.
		click(intro, "Gratuito");
		assertTrue(intro.isFinishing());
		startedService(GeotaxiGPSService.class);
		PrincipalActivity guest = next(PrincipalActivity.class);
		assertNull(Util.getLoggedUser(guest));
		assertTrue(shownText(guest).contains("Salir"));
		assertFalse(shownText(guest).contains("Cambiar clave"));

		intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		// Premium leads to the login screen instead.
		click(intro, "Premium");
		assertTrue(intro.isFinishing());
		next(LoginActivity.class);
	}

	@Test
	public void loginChecksItsFieldsAndRejectsAWrongPassword() {
		LoginActivity screen = loginScreen("", "clave123");
		// An empty user name is caught on the device with an alert; a blank password is caught the
		// same way below, and no progress dialog appears.
		click(screen, "Ingresar");
		assertEquals("Ingresa tu usuario.", message(alert()));
		tap(alert(), AlertDialog.BUTTON_POSITIVE);
		((EditText) screen.findViewById(R.id.edtUser)).setText("jperez");
		((EditText) screen.findViewById(R.id.edtPassword)).setText(" ");
		click(screen, "Ingresar");
		assertEquals("Ingresa tu contraseña.", message(alert()));
		for (Dialog shown : ShadowDialog.getShownDialogs()) {   // no "Validando usuario...": no call
			assertFalse(shown instanceof ProgressDialog);
		}

		((EditText) screen.findViewById(R.id.edtPassword)).setText("clave999");
		// A wrong password reaches the base. Its refusal shows as an alert, while the screen stays
		// open and no user is saved.
		click(screen, "Ingresar");
		waitUntil(() -> message(alert()).equals("Usuario o contraseña incorrectos."));
		assertFalse(screen.isFinishing());
		assertNull(Util.getLoggedUser(screen));
	}

	@Test
	public void forgottenPasswordSendsTheTypedUsername() {
		LoginActivity screen = loginScreen("mquispe", "");
		// The reminder uses the user name already typed; no password is needed.
		click(screen, "¿Olvidaste tu contraseña?");
		assertTrue(message(alert()).startsWith("Te enviaremos un correo"));
		// The reminder is sent in the background, so the test polls the store under its lock until
		// one is recorded.
		waitUntil(() -> {
			synchronized (standin.Backend.store()) {
				return standin.Backend.store().reminders.size() == 1;
			}
		});
		synchronized (standin.Backend.store()) {
			assertEquals("mquispe", standin.Backend.store().reminders.get(0).get("user_login").getAsString());
		}
	}

	@Test
	public void thePickedUnitBecomesTheSessionUnit() {
		// Unit 202 starts at availability 3 so the check below shows that picking it changed the
		// value.
		changeUnit(202, "unit_availability", 3);
		// The last argument picks by position in the unit list, so 1 selects unit 202.
		PrincipalActivity principal = logIn("mquispe", "año2024", 1);
		User user = Util.getLoggedUser(principal);
		// Only the picked unit remains in the user's unit list, both in the stored user and in the
		// application object.
		assertEquals(1, user.getLstUnits().size());
		assertEquals(202, user.getLstUnits().get(0).getId());
		assertEquals(202, ((GeotaxiTaxista) principal.getApplication()).getLoggedUser().getLstUnits().get(0).getId());
		startedService(GeotaxiGPSService.class);
		waitUntil(() -> availability(202) == 0);
		// The unit not picked, 201, stays at availability 0.
		assertEquals(0, availability(201));
	}

	/**
	 * Logs in as jperez and opens the change-password screen from Principal.
	 */
	private static CambiarPasswordActivity passwordScreen() {
		PrincipalActivity principal = logIn("jperez", "clave123", 0);
		click(principal, "Cambiar clave");
		return next(CambiarPasswordActivity.class);
	}

	/**
	 * Fills the current, new and confirmation fields, then taps Cambiar contraseña, so each call
	 * is one full attempt.
	 */
	private static void typePasswords(Activity screen, String current, String fresh, String confirm) {
		((EditText) screen.findViewById(R.id.edtPasswordActual)).setText(current);
		((EditText) screen.findViewById(R.id.edtPasswordNuevo)).setText(fresh);
		((EditText) screen.findViewById(R.id.edtConfirmarPassword)).setText(confirm);
		click(screen, "Cambiar contraseña");
	}

	@Test
	public void changedPasswordTakesEffectForTheNextLogin() {
		CambiarPasswordActivity screen = passwordScreen();
		typePasswords(screen, "clave123", "nueva456", "nueva456");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message(alert()).equals("Tu contraseña se cambió correctamente."));
		// Success clears the fields, and the new password is the one the next login accepts.
		assertEquals("", ((EditText) screen.findViewById(R.id.edtPasswordActual)).getText().toString());
		logIn("jperez", "nueva456", 0);
	}

	@Test
	public void changePasswordChecksItsFieldsAndTheCurrentPassword() {
		CambiarPasswordActivity screen = passwordScreen();
		// Blank fields are reported in order (current, new, confirmation), followed by the
		// mismatch case.
		typePasswords(screen, "", "", "");
		assertEquals("Ingresa tu contraseña actual.", message(alert()));
		typePasswords(screen, "clave123", "", "");
		assertEquals("Ingresa la nueva contraseña.", message(alert()));
		typePasswords(screen, "clave123", "nueva456", "");
		assertEquals("Confirma la nueva contraseña.", message(alert()));
		typePasswords(screen, "clave123", "nueva456", "nueva457");
		assertEquals("La contraseña no coincide.", message(alert()));
		typePasswords(screen, "clave000", "nueva456", "nueva456");
		// A wrong current password is refused by the base. The error alert carries the mismatch
		// message, and the stored password stays clave123.
		waitUntil(() -> alertText().startsWith("Error al cambiar la contraseña\n"));
		assertEquals("La contraseña no coincide.", message(alert()));
		synchronized (standin.Backend.store()) {
			assertEquals("clave123", standin.Backend.store().users.get(1L).get("_password").getAsString());
		}
	}

	@Test
	public void salirLogsOutAndTheNextStartOpensIntro() {
		PrincipalActivity principal = logIn("jperez", "clave123", 0);
		// Waiting for the login's own update first means the 3 checked later can only come from
		// the logout.
		waitUntil(() -> availability(101) == 1);
		click(principal, "Salir");
		// Salir asks for confirmation. Afterwards the base holds availability 3, the process is
		// killed, both users are cleared and the home screen is brought forward.
		tap(alert(), AlertDialog.BUTTON_POSITIVE);
		waitUntil(principal::isFinishing);
		assertEquals(3, availability(101));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertNull(Util.getLoggedUser(principal));
		assertNull(((GeotaxiTaxista) principal.getApplication()).getLoggedUser());
		assertEquals(Intent.CATEGORY_HOME, shadowOf(app()).getNextStartedActivity().getCategories().iterator().next());
		start();
		next(IntroActivity.class);
	}

	@Test
	public void menuSalirLogsOut() {
		logIn("jperez", "clave123", 0);
		waitUntil(() -> availability(101) == 1);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The same logout is reached from HomeActivity's menu, without the confirmation alert.
		assertTrue(tapMenu(home, "Salir"));
		waitUntil(home::isFinishing);
		assertEquals(3, availability(101));
		assertNull(Util.getLoggedUser(home));
		assertEquals(Intent.CATEGORY_HOME, shadowOf(app()).getNextStartedActivity().getCategories().iterator().next());
		start();
		next(IntroActivity.class);
	}

	@Test
	public void guestSalirClearsLocalData() {
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		click(intro, "Gratuito");
		PrincipalActivity guest = next(PrincipalActivity.class);
		click(guest, "Salir");
		tap(alert(), AlertDialog.BUTTON_POSITIVE);
		// For a guest, Salir stops the GPS service, deletes the saved availability value and kills
		// the process.
		assertTrue(guest.isFinishing());
		assertEquals(GeotaxiGPSService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertNull(Util.getSharedPreferencesValue(guest, "pe.zenlelia.geotaxi.taxista.AVAILABILITY_CONTENT", "pe.zenlelia.geotaxi.taxista.AVAILABILITY_VALUE"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void shutdownEndsTheSession() {
		LoginActivity screen = loginScreen("jperez", "clave123");
		click(screen, "Recordarme");
		click(screen, "Ingresar");
		waitUntil(screen::isFinishing);
		next(PrincipalActivity.class);
		waitUntil(() -> availability(101) == 1);
		// ACTION_SHUTDOWN ends the session and also erases the Recordarme credentials, so the next
		// start shows Intro instead of logging in silently.
		app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Util.getLoggedUser(app()));
		assertNull(app().getSharedPreferences("REMEMBER_ME_CONTENT", 0).getString("REMEMBER_ME_USERNAME", null));
		// The base update lands after the local data is cleared, so it is waited for separately.
		waitUntil(() -> availability(101) == 3);
		start();
		next(IntroActivity.class);
	}
}
