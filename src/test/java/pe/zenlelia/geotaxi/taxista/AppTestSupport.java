package pe.zenlelia.geotaxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import pe.zenlelia.geotaxi.taxista.ui.LoginActivity;
import pe.zenlelia.geotaxi.taxista.ui.PrincipalActivity;
import pe.zenlelia.geotaxi.taxista.ui.SeleccionarUnidadActivity;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiGPSService;

/** What the tests share: the running app's context, waiting for its background work, moving between screens. */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The permissions the user grants on install. */
	public static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
	}

	/** Runs the main looper, and lets time pass, until the condition holds (AsyncTasks and threads run for real). */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting");
	}

	/** The next screen the app started, created and shown as Android would. */
	public static <T extends Activity> T next(Class<T> expected) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/**
	 * Logs in through the login screen as a user does; with several units, picks the one at
	 * unitIndex on the unit screen. Returns the main screen it opens.
	 */
	public static PrincipalActivity logIn(String login, String password, int unitIndex) {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.edtUser)).setText(login);
		((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
		click(screen, screen.getString(R.string.login_ingresar));
		waitUntil(screen::isFinishing);
		Intent intent = shadowOf(app()).peekNextStartedActivity();
		if (intent.getComponent().getClassName().equals(SeleccionarUnidadActivity.class.getName())) {
			SeleccionarUnidadActivity units = next(SeleccionarUnidadActivity.class);
			ListView list = (ListView) units.findViewById(R.id.lvUnidad);
			shadowOf(list).performItemClick(unitIndex);
			waitUntil(units::isFinishing);
		}
		return next(PrincipalActivity.class);
	}

	private static ServiceController<GeotaxiGPSService> gps;

	/** The GPS tracking service, as Util.iniciarTrackingGPS starts it. */
	public static GeotaxiGPSService gpsService() {
		if (gps == null || gps.get().getApplication() != app()) {
			try {
				if (gps != null) {
					gps.get().onDestroy(); // an earlier test's service: its pollers stop
				}
			} catch (NullPointerException alreadyStopped) {
				// that test stopped it itself
			}
			gps = Robolectric.buildService(GeotaxiGPSService.class).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return gps.get();
	}

	/** A location fix at the given place, reaching the app through its GPS tracking service. */
	public static void fixAt(double latitude, double longitude) {
		gpsService();
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a user sees on the screen, one a line. */
	public static String shownText(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	/** Taps the shown view whose text is the given one, as a user would. */
	public static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		assertNotNull("nothing shows " + text, view);
		assertTrue(text + " is disabled", view.isEnabled());
		view.performClick();
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
