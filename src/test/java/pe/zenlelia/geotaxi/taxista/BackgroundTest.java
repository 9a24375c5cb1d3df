/*
 * Robolectric tests for the app's background work: the GPS tracking service, polling for
 * notifications, GCM registration and push, and the agenda and memo screens. Every test runs
 * against the backend held in standin.Backend.store(). Requests finish on other threads, so each
 * test acts, then uses waitUntil to watch the store or the screen. While a test holds the store's
 * monitor, the backend cannot answer, so a request stays pending while the test rotates a screen.
 * The gps field keeps the tracking service that startedTracking returned, so the teardown can end
 * it.
 */
package pe.zenlelia.geotaxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.alertText;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.app;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.click;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.fixAt;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.gpsService;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.logIn;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.next;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.notifications;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.shownText;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.started;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.startedService;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.tapMenu;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.waitUntil;

import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import pe.zenlelia.geotaxi.taxista.ui.AgendaActivity;
import pe.zenlelia.geotaxi.taxista.ui.HomeActivity;
import pe.zenlelia.geotaxi.taxista.ui.LoginActivity;
import pe.zenlelia.geotaxi.taxista.ui.MemoActivity;
import pe.zenlelia.geotaxi.taxista.ui.ServiciosActivity;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiGPSService;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.Util;

@RunWith(AppTestRunner.class)
public class BackgroundTest {

	/**
	 * Only startedTracking sets this field. It stays null in tests that never start tracking.
	 */
	private GeotaxiGPSService gps;

	@Before
	public void backend() {
		// Every test relies on the data that startFresh seeds, such as unit 101, driver user 1 and
		// the notification with id 1.
		AppTestSupport.startFresh();
	}

	@After
	public void stopTracking() {
		// Only tests that reached startedTracking have a service to end. The null check skips all
		// the others.
		if (gps != null) {
			gps.onDestroy();
		}
	}

	// ---- helpers ----------------------------------------------------------------------------

	/** The tracking service the app asked Android to start, running. */
	private GeotaxiGPSService startedTracking() {
		// The app's request to start GeotaxiGPSService must exist before gpsService reads the
		// running instance. The returned intent is not needed here.
		startedService(GeotaxiGPSService.class);
		gps = gpsService();
		return gps;
	}

	/** Runs the GCM intent service on the intent the app's receiver started it with, as Android does. */
	private static void runGcmService() {
		// Idling the main looper lets the GCM receiver run and start the intent service before
		// startedService looks for that start.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = startedService(GCMIntentService.class);
		// Robolectric does not run the intent service on its own. Building it with the same intent
		// and calling startCommand with flags 0 and start id 1 delivers that intent once.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Returns the first element that matches, or null if none does. The loop runs under the
	 * store's monitor, so backend threads cannot change the list while it is read. The call waits
	 * while another holder keeps the monitor.
	 */
	private static JsonObject stored(List<JsonObject> list, Predicate<JsonObject> match) {
		synchronized (standin.Backend.store()) {
			for (JsonObject o : list) {
				if (match.test(o)) {
					return o;
				}
			}
			return null;
		}
	}

	/**
	 * Both ids are compared as longs. For example, contact(1, 902) is the row for driver user 1
	 * and passenger 902.
	 */
	private static JsonObject contact(long driver, long passenger) {
		return stored(standin.Backend.store().contacts, c -> c.get("user_id_driver").getAsLong() == driver
				&& c.get("user_id_passenger").getAsLong() == passenger);
	}

	/** The shown agenda row of the named contact. */
	private static View row(AgendaActivity agenda, String name) {
		// Only the rows the ListView has laid out are children, so a row scrolled out of view
		// gives null here, the same as a missing row.
		ListView list = (ListView) agenda.findViewById(R.id.lvAgenda);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.contentEquals(((TextView) row.findViewById(R.id.txvUsuario)).getText())) {
				return row;
			}
		}
		return null;
	}

	private static ActivityController<AgendaActivity> openAgenda() {
		// setup runs create, start and resume, but the list loads in the background. Waiting for a
		// contact that startFresh seeds means the first load has been shown.
		ActivityController<AgendaActivity> ctl = Robolectric.buildActivity(AgendaActivity.class).setup();
		waitUntil(() -> row(ctl.get(), "Luis Ramírez") != null);
		return ctl;
	}

	/** The phone's contacts, as the contacts provider gives them to the app. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Each row is {display name, phone number}. The numbers are written in different formats,
		 * so the sync has to cope with all of them.
		 */
		static final String[][] ROWS = { { "Jorge Salas", "+51 999 777 888" }, { "Ana", "999111222" },
				{ "Pizzería", "014445555" } };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has exactly the columns that were asked for. The NUMBER column gets r[1]
			// and every other column gets r[0]. For example, the projection {DISPLAY_NAME, NUMBER}
			// gives the third row as {"Pizzería", "014445555"}.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] r : ROWS) {
				MatrixCursor.RowBuilder b = cursor.newRow();
				for (String column : projection) {
					b.add(column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? r[1] : r[0]);
				}
			}
			return cursor;
		}

		/**
		 * The provider only serves reads. getType and insert return null, and delete and update
		 * report 0 rows.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// ---- 1. GPS tracking --------------------------------------------------------------------

	@Test
	public void trackingRunsInForegroundAndSendsEachFix() {
		logIn("jperez", "clave123", 0);
		ShadowService service = shadowOf(startedTracking());
		// Both the id and the text are checked, so the service must have called startForeground
		// with this exact notification.
		assertEquals(969, service.getLastForegroundNotificationId());
		assertEquals("Servicio de tracking activado.", service.getLastForegroundNotification().extras
				.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The app's stored location changes at once when the fix arrives. Posting the fix to the
		// backend happens later, hence the wait before reading the tracking list.
		fixAt(-12.0464, -77.0428);
		assertEquals(-12.0464, ((GeotaxiTaxista) app()).getLocation().getLatitude(), 1e-9);
		waitUntil(() -> stored(standin.Backend.store().tracking, t -> true) != null);
		JsonObject sent = stored(standin.Backend.store().tracking, t -> true);
		// The ids are sent as strings. They must be the logged-in driver's unit 101 and user 1.
		assertEquals("101", sent.get("unit_id").getAsString());
		assertEquals("1", sent.get("user_id").getAsString());
		assertEquals(-12.0464, sent.get("latitude").getAsDouble(), 1e-9);
		assertEquals(-77.0428, sent.get("longitude").getAsDouble(), 1e-9);
		// The fix that fixAt delivers is recorded as coming from the network provider.
		assertEquals("network", sent.get("provider").getAsString());
	}

	@Test
	public void trackingAndRegistrationWhoseFirstRequestGetsNoReplyAreSentAgain() {
		// The first request to each of these paths gets no reply. The wait below can end only if
		// the app sends both requests again.
		standin.Backend.stallNext("/index.php/unit_service/tracking");
		standin.Backend.stallNext("/index.php/gcm_service/register");
		// Registration sends the device id, so the test sets one before the app reads it.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		logIn("jperez", "clave123", 0);
		startedTracking();
		fixAt(-12.0464, -77.0428);
		// In these tests, opening HomeActivity starts GCM registration. runGcmService then handles
		// the intent that came back.
		Robolectric.buildActivity(HomeActivity.class).setup();
		runGcmService();
		waitUntil(() -> stored(standin.Backend.store().tracking, t -> true) != null
				&& GCMRegistrar.isRegisteredOnServer(app()));
	}

	@Test
	public void theDriversCallsReachTheBackendOverTls() {
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		logIn("jperez", "clave123", 0);
		startedTracking();
		fixAt(-12.0464, -77.0428);
		Robolectric.buildActivity(HomeActivity.class).setup();
		runGcmService();
		waitUntil(() -> stored(standin.Backend.store().tracking, t -> true) != null
				&& GCMRegistrar.isRegisteredOnServer(app()) && notifications().getNotification(777800) != null);
		// An empty collection prints as [], so this passes only if none of the tracking,
		// registration or polling calls above came over plain HTTP.
		assertEquals("[]", standin.Backend.PLAIN_HTTP.toString());
	}

	// ---- 2. Notification polling ------------------------------------------------------------

	@Test
	public void pendingNotificationIsShownMarkedReceivedAndOpensServices() throws Exception {
		logIn("jperez", "clave123", 0);
		startedTracking();
		// Starting tracking also starts the polling. The seeded pending notification is shown
		// under id 777800.
		waitUntil(() -> notifications().getNotification(777800) != null);
		Notification shown = notifications().getNotification(777800);
		assertEquals("Nuevo servicio", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The backend sets received only after the app acknowledges the notification, and it
		// matches on unit 101.
		waitUntil(() -> stored(standin.Backend.store().notifications,
				n -> n.get("unit_id").getAsLong() == 101 && n.get("received").getAsBoolean()) != null);

		// Sending the content intent does what a tap on the notification does. Services must open,
		// show the seeded service, and then cancel the notification.
		shown.contentIntent.send();
		ServiciosActivity services = next(ServiciosActivity.class);
		waitUntil(() -> shownText(services).contains("Ana Torres"));
		assertNull(notifications().getNotification(777800));
	}

	@Test
	public void logoutOrderedByTheBaseLogsTheDriverOut() {
		// The edit is made under the monitor and before login, so the first poll already sees
		// state 99 on unit 101's seeded notification.
		synchronized (standin.Backend.store()) {
			stored(standin.Backend.store().notifications, n -> n.get("unit_id").getAsLong() == 101)
					.addProperty("state", 99);
		}
		logIn("jperez", "clave123", 0);
		startedTracking();
		// A logout order sends the app to LoginActivity with an alert. It also clears the logged
		// user and stops the tracking service.
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		next(LoginActivity.class);
		assertTrue(alertText().contains("Tu sesión se ha cerrado"));
		assertNull(Util.getLoggedUser(app()));
		assertEquals(GeotaxiGPSService.class.getName(),
				shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		// The logout notification was still acknowledged: none for unit 101 is left unreceived.
		assertNull(stored(standin.Backend.store().notifications,
				n -> n.get("unit_id").getAsLong() == 101 && !n.get("received").getAsBoolean()));
	}

	@Test
	public void queuedNotificationsArriveOneAPollInOrder() {
		// A logout notification with id 4 is queued behind the seeded notification 1.
		synchronized (standin.Backend.store()) {
			JsonObject logout = new JsonObject();
			logout.addProperty("notification_id", 4);
			logout.addProperty("unit_id", 101);
			logout.addProperty("state", 99);
			logout.addProperty("received", false);
			standin.Backend.store().notifications.add(logout);
		}
		logIn("jperez", "clave123", 0);
		startedTracking();
		waitUntil(() -> notifications().getNotification(777800) != null);
		waitUntil(() -> stored(standin.Backend.store().notifications,
				n -> n.get("notification_id").getAsLong() == 1 && n.get("received").getAsBoolean()) != null);
		// After the first poll only notification 1 has been used, so the driver is still logged
		// in. The app takes one notification per poll.
		assertNotNull(Util.getLoggedUser(app()));

		// Calling onStartCommand again, with no intent and start id 2, runs the next poll without
		// waiting for a timer.
		gps.onStartCommand(null, 0, 2);
		waitUntil(() -> shadowOf(app()).peekNextStartedActivity() != null);
		next(LoginActivity.class);
		assertNull(Util.getLoggedUser(app()));
	}

	@Test
	public void eachNotificationOpensServicesWithItsOwnId() throws Exception {
		synchronized (standin.Backend.store()) {
			// The second queued notification carries state 2 and service 1001, so it also shows as
			// a notification.
			JsonObject confirmed = new JsonObject();
			confirmed.addProperty("notification_id", 4);
			confirmed.addProperty("unit_id", 101);
			confirmed.addProperty("state", 2);
			confirmed.addProperty("service_id", 1001);
			confirmed.addProperty("received", false);
			standin.Backend.store().notifications.add(confirmed);
		}
		logIn("jperez", "clave123", 0);
		startedTracking();
		waitUntil(() -> stored(standin.Backend.store().notifications,
				n -> n.get("notification_id").getAsLong() == 1 && n.get("received").getAsBoolean()) != null);
		gps.onStartCommand(null, 0, 2);
		// Notification ids go up by one for each notification: 777800 for the first and 777801 for
		// the second.
		waitUntil(() -> notifications().getNotification(777801) != null);

		notifications().getNotification(777800).contentIntent.send();
		// Each content intent carries its own id as a string extra, so both notifications stay
		// distinct. For example, the second one carries "777801".
		assertEquals("777800", started(ServiciosActivity.class).getStringExtra("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID"));
		notifications().getNotification(777801).contentIntent.send();
		assertEquals("777801", started(ServiciosActivity.class).getStringExtra("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID"));
	}

	// ---- 3. GCM -----------------------------------------------------------------------------

	@Test
	public void gcmRegistersTheDeviceAndAPushReloadsTheOpenServices() {
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		logIn("jperez", "clave123", 0);
		Robolectric.buildActivity(HomeActivity.class).setup();
		runGcmService();
		waitUntil(() -> GCMRegistrar.isRegisteredOnServer(app()));
		// The device record must hold the device id set above and the registration id that
		// GCMRegistrar keeps.
		JsonObject device = stored(standin.Backend.store().devices, d -> true);
		assertEquals("356938035643809", device.get("imei").getAsString());
		assertEquals(GCMRegistrar.getRegistrationId(app()), device.get("gcm_id").getAsString());

		ServiciosActivity services = Robolectric.buildActivity(ServiciosActivity.class).setup().get();
		waitUntil(() -> shownText(services).contains("Ana Torres"));
		synchronized (standin.Backend.store()) {
			// deepCopy keeps service 1099 from sharing JSON objects with 1001. Only the id and the
			// passenger's name differ.
			JsonObject added = standin.Backend.store().services.get(1001L).deepCopy();
			added.addProperty("service_id", 1099);
			added.addProperty("service_passenger_name", "Jorge Salas");
			standin.Backend.store().services.put(1099L, added);
		}
		// The broadcast is built the way a GCM message arrives: the RECEIVE action, limited to the
		// app's package with the package as its category, and the text in the "message" extra.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.setPackage(app().getPackageName());
		push.addCategory(app().getPackageName());
		push.putExtra("message", "Tienes un nuevo servicio");
		app().sendBroadcast(push);
		runGcmService();
		// The push is shown as notification 0 with the message text. The open Services screen must
		// also reload and list the added service.
		waitUntil(() -> notifications().getNotification(0) != null);
		assertEquals("Tienes un nuevo servicio", notifications().getNotification(0).extras
				.getCharSequence(Notification.EXTRA_TEXT).toString());
		waitUntil(() -> shownText(services).contains("Jorge Salas"));
	}

	// ---- 4. Agenda --------------------------------------------------------------------------

	@Test
	public void agendaListsFiltersHelpsAndSyncsThePhoneContacts() {
		// The provider is registered under the contacts authority, so the agenda's sync reads the
		// three ROWS.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		logIn("jperez", "clave123", 0);
		AgendaActivity agenda = openAgenda().get();
		assertNotNull(row(agenda, "Ana Torres"));

		((EditText) agenda.findViewById(R.id.edtFiltrar)).setText("luis");
		waitUntil(() -> row(agenda, "Ana Torres") == null);
		assertNotNull(row(agenda, "Luis Ramírez"));
		((EditText) agenda.findViewById(R.id.edtFiltrar)).setText("");

		// The filter is cleared first, so the later checks see the whole list.
		click(agenda, "Ayuda");
		assertTrue(alertText().startsWith("¿Cómo funciona?"));

		click(agenda, "Sincronizar");
		waitUntil(() -> row(agenda, "Jorge Salas") != null);
		// "+51 999 777 888" is stored as "999777888": both the spaces and the +51 prefix are gone.
		assertEquals("999777888", contact(1, 904).get("contact_mobile_phone").getAsString());
	}

	@Test
	public void agendaThatFailedToLoadShowsNoEndlessLoadingAfterRotation() {
		logIn("jperez", "clave123", 0);
		// user_id_driver is an object rather than a number. The backend then fails the whole
		// contact list.
		JsonObject broken = new JsonObject();   // a contact the stand-in cannot read: it answers a general error
		broken.add("user_id_driver", new JsonObject());
		synchronized (standin.Backend.store()) {
			standin.Backend.store().contacts.add(broken);
		}
		ActivityController<AgendaActivity> agenda = Robolectric.buildActivity(AgendaActivity.class).setup();
		// The loader hides after the failed load. recreate acts as a rotation, and the new
		// instance must not show the loader again.
		waitUntil(() -> agenda.get().findViewById(R.id.wrapperLoader).getVisibility() == View.GONE);
		agenda.recreate();
		assertEquals(View.GONE, agenda.get().findViewById(R.id.wrapperLoader).getVisibility());
	}

	@Test
	public void agendaRotatedWhileLoggingOutLogsOutFromTheNewScreen() {
		logIn("jperez", "clave123", 0);
		ActivityController<AgendaActivity> agenda = openAgenda();
		// The logout request cannot be answered until this block ends, so the screen is rotated
		// while logout is pending. The new instance must still finish and clear the user.
		synchronized (standin.Backend.store()) {   // the logout is still on its way
			tapMenu(agenda.get(), "Salir");
			agenda.recreate();
		}
		waitUntil(agenda.get()::isFinishing);
		assertNull(Util.getLoggedUser(agenda.get()));
	}

	// ---- 5. Memo ----------------------------------------------------------------------------

	/** The memo screen of the named agenda row, as Android starts it. */
	private static ActivityController<MemoActivity> openMemo(String name) {
		// The click only records a start request. The memo screen is built from that intent, as
		// Android would start it.
		row(openAgenda().get(), name).findViewById(R.id.lytMemo).performClick();
		return Robolectric.buildActivity(MemoActivity.class, started(MemoActivity.class)).setup();
	}

	/**
	 * Counts only ProgressDialogs that are still showing. Dialogs that have been dismissed stay in
	 * getShownDialogs.
	 */
	private static boolean progressShown() {
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown instanceof ProgressDialog && shown.isShowing()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void memoIsSavedAndTheAgendaRowCarriesIt() {
		logIn("jperez", "clave123", 0);
		ActivityController<AgendaActivity> agenda = openAgenda();
		row(agenda.get(), "Luis Ramírez").findViewById(R.id.lytMemo).performClick();
		// Pausing and stopping the agenda is what happens when the memo covers it. The restart
		// later lets the agenda take up the saved memo.
		agenda.pause().stop();
		MemoActivity memo = next(MemoActivity.class);
		assertTrue(shownText(memo).contains("999333444"));
		((EditText) memo.findViewById(R.id.edtMemo)).setText("  Pide boleta  ");
		// With the toggle checked, the memo is saved with calification 1.
		click(memo, "Me gusta");
		click(memo, "Grabar");
		waitUntil(memo::isFinishing);
		assertEquals("Contacto actualizado: Luis Ramírez", ShadowToast.getTextOfLatestToast());
		JsonObject saved = contact(1, 902);
		assertEquals("Pide boleta", saved.get("dridir_customer_memo").getAsString());
		assertEquals(1, saved.get("dridir_customer_calification").getAsInt());

		// Reopening the memo from the resumed agenda must show the saved text and the checked
		// toggle. This shows the row carries what was saved.
		agenda.restart().resume();
		row(agenda.get(), "Luis Ramírez").findViewById(R.id.lytMemo).performClick();
		MemoActivity again = next(MemoActivity.class);
		assertEquals("Pide boleta", ((EditText) again.findViewById(R.id.edtMemo)).getText().toString());
		assertTrue(((ToggleButton) again.findViewById(R.id.btnMeGusta)).isChecked());
	}

	@Test
	public void memoRotatedKeepsTheChosenRating() {
		logIn("jperez", "clave123", 0);
		ActivityController<MemoActivity> memo = openMemo("Luis Ramírez");
		click(memo.get(), "Me gusta");
		// The checked toggle must survive recreation and must still be what is saved.
		memo.recreate();
		assertTrue(((ToggleButton) memo.get().findViewById(R.id.btnMeGusta)).isChecked());
		click(memo.get(), "Grabar");
		waitUntil(memo.get()::isFinishing);
		assertEquals(1, contact(1, 902).get("dridir_customer_calification").getAsInt());
	}

	@Test
	public void memoRotatedWhileSavingHandsTheAgendaTheSavedMemo() {
		logIn("jperez", "clave123", 0);
		ActivityController<MemoActivity> memo = openMemo("Luis Ramírez");
		((EditText) memo.get().findViewById(R.id.edtMemo)).setText("Pide boleta");
		click(memo.get(), "Me gusta");
		// The save stays pending while the screen is rotated. Once it finishes, the app's current
		// contact must hold the saved memo and rating for the agenda.
		synchronized (standin.Backend.store()) {   // the save is still on its way
			click(memo.get(), "Grabar");
			memo.recreate();
		}
		waitUntil(memo.get()::isFinishing);
		assertEquals("Pide boleta", ((GeotaxiTaxista) app()).getContact().getMemo());
		assertEquals(1, ((GeotaxiTaxista) app()).getContact().getCalification());
	}

	@Test
	public void memoThatFailedToSaveLeavesNoDialogAfterRotation() {
		logIn("jperez", "clave123", 0);
		ActivityController<MemoActivity> memo = openMemo("Luis Ramírez");
		JsonObject broken = new JsonObject();   // a contact the stand-in cannot read: it answers a general error
		broken.add("user_id_driver", new JsonObject());
		synchronized (standin.Backend.store()) {
			// add(0, …) puts the unreadable contact first, so saving the memo gets a general
			// error.
			standin.Backend.store().contacts.add(0, broken);
		}
		click(memo.get(), "Grabar");
		// The progress dialog must be gone after the failure, and the rotation must not bring it
		// back.
		waitUntil(() -> !progressShown());
		memo.recreate();
		assertFalse(progressShown());
	}
}
