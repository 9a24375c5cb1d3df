/*
 * Helpers that drive the app under Robolectric as a user would and check what it did. Background
 * work runs on real threads against standin.Backend, so waitUntil alternates running the main
 * looper with real sleeps. The readers and writers of the backend's unit and service tables lock
 * its store. Screens are reached by taking the intents the app started and building them. Taps
 * look for the visible view or menu item by its text, and dialog lookups first run pending
 * main-looper work.
 */
package pe.zenlelia.geotaxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuItemImpl;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import pe.zenlelia.geotaxi.taxista.ui.LoginActivity;
import pe.zenlelia.geotaxi.taxista.ui.PrincipalActivity;
import pe.zenlelia.geotaxi.taxista.ui.SeleccionarUnidadActivity;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiGPSService;

/**
 * What the tests share: the running app's context, waiting for its background work, moving between screens,
 * tapping views, menus and dialogs, and reading what the stand-in stored.
 */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Each test's start: the stand-in running on its seed data, and the permissions granted on install. */
	public static void startFresh() {
		// reset runs on the started backend, so each test begins from the same data whatever
		// earlier tests changed.
		standin.Backend.start();
		standin.Backend.reset();
		grantPermissions();
	}

	/** The permissions the user grants on install. */
	public static void grantPermissions() {
		// Granted on the application, so every activity and service in the test finds them already
		// held.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
	}

	/** Runs the main looper, and lets time pass, until the condition holds (AsyncTasks and threads run for real). */
	public static void waitUntil(BooleanSupplier condition) {
		// A 20-second real-time budget. Each round advances the main looper by 100 ms of its
		// clock, then sleeps 20 ms of real time so worker threads can post their results.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the wait goes on until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		// Reached only when the condition never held within the 20 seconds.
		fail("timed out waiting");
	}

	/** The intent of the next screen the app started, which must be of that class (not yet created). */
	public static Intent started(Class<? extends Activity> expected) {
		// getNextStartedActivity removes the intent from the queue, so two calls look at two
		// successive starts.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The next screen the app started, created and shown as Android would. */
	public static <T extends Activity> T next(Class<T> expected) {
		// setup takes the screen through create, start, resume and visible, with the started
		// intent as the screen's own intent.
		return Robolectric.buildActivity(expected, started(expected)).setup().get();
	}

	/** The next screen, as on a device: its first frame (the action bar) is built before the stand-in answers it. */
	public static <T extends Activity> T nextBeforeReply(Class<T> expected) {
		// Holding the store's monitor keeps any backend thread that locks it waiting until the
		// screen is set up and the looper has run 100 ms.
		synchronized (standin.Backend.store()) {
			T screen = next(expected);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return screen;
		}
	}

	/** The next activity intent the app started, which must have the given action. */
	public static Intent started(String action) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		assertEquals(action, intent.getAction());
		return intent;
	}

	/** The next service the app asked Android to start, of the given class (others are skipped). */
	public static Intent startedService(Class<?> type) {
		Intent i;
		do {
			// Services of other classes are taken off the queue on the way and are no longer there
			// for later calls.
			i = shadowOf(app()).getNextStartedService();
			assertNotNull("no " + type.getSimpleName() + " was started", i);
		} while (!i.getComponent().getClassName().equals(type.getName()));
		return i;
	}

	/** The main screen opened directly, with no one logged in: the guest's. */
	public static PrincipalActivity guest() {
		return Robolectric.buildActivity(PrincipalActivity.class).setup().get();
	}

	/** The login screen with the user and password typed in, not yet sent. */
	public static LoginActivity loginScreen(String login, String password) {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.edtUser)).setText(login);
		((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
		return screen;
	}

	/**
	 * Logs in through the login screen as a user does; with several units, picks the one at
	 * unitIndex on the unit screen. Returns the main screen it opens.
	 */
	public static PrincipalActivity logIn(String login, String password, int unitIndex) {
		LoginActivity screen = loginScreen(login, password);
		click(screen, screen.getString(R.string.login_ingresar));
		// A failed login never finishes the screen, so this wait fails after 20 seconds.
		waitUntil(screen::isFinishing);
		// Peeked, not taken, so next below still finds the intent of whichever screen came after
		// login.
		Intent intent = shadowOf(app()).peekNextStartedActivity();
		if (intent.getComponent().getClassName().equals(SeleccionarUnidadActivity.class.getName())) {
			SeleccionarUnidadActivity units = next(SeleccionarUnidadActivity.class);
			ListView list = (ListView) units.findViewById(R.id.lvUnidad);
			// unitIndex is the row's position in the list. The unit screen must finish before the
			// main screen is taken.
			shadowOf(list).performItemClick(unitIndex);
			waitUntil(units::isFinishing);
		}
		return next(PrincipalActivity.class);
	}

	private static ServiceController<GeotaxiGPSService> gps;

	/** The GPS tracking service, as Util.iniciarTrackingGPS starts it. */
	public static GeotaxiGPSService gpsService() {
		// Robolectric gives each test a new Application, so a cached service from an earlier test
		// is recognised by its different application and replaced.
		if (gps == null || gps.get().getApplication() != app()) {
			try {
				if (gps != null) {
					gps.get().onDestroy(); // an earlier test's service: its pollers stop
				}
			} catch (NullPointerException alreadyStopped) {
				// that test stopped it itself
			}
			// Created and started with flags 0 and start id 1; the looper then runs what onCreate
			// and onStartCommand posted.
			gps = Robolectric.buildService(GeotaxiGPSService.class).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return gps.get();
	}

	/** A location fix at the given place, reaching the app through its GPS tracking service. */
	public static void fixAt(double latitude, double longitude) {
		// The service is built first, so it is running when the fix arrives.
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
		return shownText(activity.getWindow().getDecorView());
	}

	/** The texts a user sees under a view (a dialog's window, a list row), one a line. */
	public static String shownText(View root) {
		StringBuilder out = new StringBuilder();
		collect(root, out);
		return out.toString();
	}

	/** Taps the shown view whose text is the given one, as a user would. */
	public static void click(Activity activity, String text) {
		// Unlike tap, nothing runs afterwards; the caller decides when to let the app answer.
		press(activity.getWindow().getDecorView(), text);
	}

	/** Taps the shown view with that text under root (a screen's or a dialog's window), then lets the app answer. */
	public static void tap(View root, String text) {
		press(root, text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a button of an alert (AlertDialog.BUTTON_POSITIVE, ...), then lets the app answer. */
	public static void tap(AlertDialog alert, int button) {
		// performClick fires the button's listener at once; the idle then runs whatever it posted.
		alert.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The item with that title in the screen's action-bar menu or a submenu of a shown item; null if there is none. */
	public static MenuItem menuItem(Activity screen, String title) {
		ActionMenuView bar = actionMenu(screen.getWindow().getDecorView());
		assertNotNull("the screen shows no action-bar menu", bar);
		return item(bar.getMenu(), title);
	}

	/** Taps the menu item with that title (a submenu's too), shown and not busy, as a tap does; true when the app took it. */
	public static boolean tapMenu(Activity screen, String title) {
		MenuItem item = menuItem(screen, title);
		assertNotNull("no menu item " + title, item);
		// An item carrying an action view counts as busy and is refused, as are hidden and
		// disabled ones.
		assertTrue(title + " is hidden, disabled or busy", item.isVisible() && item.isEnabled() && item.getActionView() == null);
		boolean taken = ((MenuItemImpl) item).invoke();
		shadowOf(Looper.getMainLooper()).idle();
		return taken;
	}

	/** The screen's DialogFragment with that tag once the app's pending work has run; it must be there. */
	public static DialogFragment fragment(FragmentActivity screen, String tag) {
		DialogFragment fragment = tagged(screen, tag);
		assertNotNull("no " + tag, fragment);
		return fragment;
	}

	/** The window of the dialog on top once the app's pending work has run; it must be shown. */
	public static View dialogView() {
		// getLatestDialog gives the most recently shown dialog. If that one is closed, the
		// assertion fails even when an older dialog is still up.
		shadowOf(Looper.getMainLooper()).idle();
		View window = dialogView(ShadowDialog.getLatestDialog());
		assertNotNull("no dialog is shown", window);
		return window;
	}

	/** The window of a dialog while it is shown; null otherwise. */
	public static View dialogView(Dialog dialog) {
		// A dismissed or never-shown dialog gives null rather than a stale window.
		return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
	}

	/** The window of the dialog a DialogFragment shows; null while it shows none. */
	public static View dialogView(DialogFragment fragment) {
		return dialogView(fragment == null ? null : fragment.getDialog());
	}

	/** The window of the screen's DialogFragment with that tag, after the app's pending work; null while none is shown. */
	public static View dialogView(FragmentActivity screen, String tag) {
		return dialogView(tagged(screen, tag));
	}

	/** The latest alert, which must still be on screen. */
	public static AlertDialog alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("no alert is shown", alert != null && alert.isShowing());
		return alert;
	}

	/** The latest alert's title and message, one a line, shown or not ("" before any); fit for waits. */
	public static String alertText() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// A dismissed alert still gives its text, so a wait on alertText sees an alert that came
		// and went.
		return alert == null ? "" : title(alert) + "\n" + message(alert);
	}

	/** An alert's title. */
	public static String title(AlertDialog alert) {
		// String.valueOf turns a missing title into the text null, never a null reference.
		return String.valueOf(shadowOf(alert).getTitle());
	}

	/** An alert's message. */
	public static String message(AlertDialog alert) {
		return String.valueOf(shadowOf(alert).getMessage());
	}

	/** The notifications the app has posted. */
	public static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Apps the device has (Google Maps, Waze). */
	public static void installed(String... packages) {
		for (String name : packages) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			shadowOf(app().getPackageManager()).installPackage(info);
		}
	}

	/** A copy of a unit the stand-in stores, read while holding its store. */
	public static JsonObject unit(long id) {
		// Copied with deepCopy under the store's lock, so later backend changes leave the object
		// the test holds untouched. An unknown id makes get return null, and deepCopy then throws.
		return copy(standin.Backend.store().units, id);
	}

	/** A copy of a service the stand-in stores, read while holding its store. */
	public static JsonObject service(long id) {
		return copy(standin.Backend.store().services, id);
	}

	/** The availability (unit_availability) the stand-in stores for a unit. */
	public static int availability(long unitId) {
		return unit(unitId).get("unit_availability").getAsInt();
	}

	/** Changes a unit the stand-in stores, as the dispatch base would. */
	public static void changeUnit(long id, String key, Number value) {
		change(standin.Backend.store().units, id, key, value);
	}

	/** Changes a service the stand-in stores, as the dispatch base would. */
	public static void changeService(long id, String key, Number value) {
		change(standin.Backend.store().services, id, key, value);
	}

	private static JsonObject copy(Map<Long, JsonObject> table, long id) {
		synchronized (standin.Backend.store()) {
			return table.get(id).deepCopy();
		}
	}

	private static void change(Map<Long, JsonObject> table, long id, String key, Number value) {
		synchronized (standin.Backend.store()) {
			// addProperty overwrites any existing value of the key in the live object, under the
			// same lock the readers use.
			table.get(id).addProperty(key, value);
		}
	}

	private static DialogFragment tagged(FragmentActivity screen, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		// Fragment transactions commit later on the main looper, so the idle lets a DialogFragment
		// that was just shown be found.
		return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static void press(View root, String text) {
		// A null root fails with the same message as a missing view.
		View view = root == null ? null : find(root, text);
		assertNotNull("nothing shows " + text, view);
		assertTrue(text + " is disabled", view.isEnabled());
		view.performClick();
	}

	private static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// contentEquals compares any CharSequence title, styled ones included.
			if (title.contentEquals(item.getTitle())) {
				return item;
			}
			// Submenus are searched only under visible, enabled items. The first match in menu
			// order wins, with the item itself checked before its submenu.
			MenuItem inner = item.hasSubMenu() && item.isVisible() && item.isEnabled() ? item(item.getSubMenu(), title) : null;
			if (inner != null) {
				return inner;
			}
		}
		return null;
	}

	private static ActionMenuView actionMenu(View view) {
		if (view instanceof ActionMenuView) {
			return (ActionMenuView) view;
		}
		// The loop condition also guards the cast: a plain View has no children, and the search
		// returns null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		// Only the view's own visibility is checked here; a hidden parent has already stopped the
		// descent before reaching it.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The first match in depth-first order wins. Buttons match too, being TextViews, and with
		// two views showing the same text the earlier one in the tree is pressed.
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

	/**
	 * Depth-first, parents before children: a view that is not VISIBLE hides its whole subtree,
	 * and empty texts add no line.
	 */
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
