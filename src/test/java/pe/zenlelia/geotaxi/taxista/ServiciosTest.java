/*
 * Drives the driver's service screens end to end under Robolectric. These are the inbox list
 * (ServiciosActivity), the options dialog opened from a row, and the detail screen
 * (DetalleServicioActivity), all backed by the standin.Backend store. Each test logs in through
 * AppTestSupport and may change services on the base side with changeService or notifyUnit. It
 * then taps the UI and waits with waitUntil for the asynchronous reply before asserting both the
 * stored record and what the screen shows. The rotation tests hold the store's monitor so the
 * reply cannot be answered until the activity has been recreated. unitStateIcon reads the
 * unit-state notification to tell whether the unit turned busy or free.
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
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.changeService;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.click;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.dialogView;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.fixAt;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.fragment;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.installed;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.logIn;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.menuItem;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.next;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.nextBeforeReply;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.notifications;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.service;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.shownText;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.started;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.tap;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.tapMenu;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.waitUntil;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pe.zenlelia.geotaxi.taxista.ui.DetalleServicioActivity;
import pe.zenlelia.geotaxi.taxista.ui.PrincipalActivity;
import pe.zenlelia.geotaxi.taxista.ui.ServiciosActivity;

@RunWith(AppTestRunner.class)
public class ServiciosTest {

	@Before
	public void backend() {
		// Runs before every test, so a status, cost or unit changed by one test is back to its
		// seeded value in the next.
		AppTestSupport.startFresh();
	}

	@Test
	public void inboxListsTheUnitsServicesAndRefreshesToEmpty() {
		ServiciosActivity inbox = openInbox();
		ListView list = (ListView) inbox.findViewById(R.id.lvServicios);
		assertEquals(3, list.getAdapter().getCount());   // 1004 done and 1005 cancelled stay out
		// rowOf only searches laid-out child views, which is why openInbox waits for at least one
		// child before returning.
		View row = rowOf(inbox, "Carmen Ñique");
		// A row shows date and time, pickup address, passenger, phone and status label, one per
		// line and in that order.
		assertTrue(shownText(inbox).contains("10 Jun 2025   08:00\nPlaza Dos de Mayo 20, Cercado de Lima\nCarmen Ñique\n999555666\nAsignado"));
		// The status strip's background separates states: the assigned row uses bg_item_asignado,
		// while Luis Ramírez's row uses bg_item_nueva_reserva.
		assertEquals(R.drawable.bg_item_asignado, shadowOf(row.findViewById(R.id.viewEstado).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bg_item_nueva_reserva, shadowOf(rowOf(inbox, "Luis Ramírez").findViewById(R.id.viewEstado).getBackground()).getCreatedFromResId());
		assertTrue(shownText(inbox).contains("Ana Torres\n999111222\nNuevo"));

		for (long id : new long[] {1001, 1002, 1003}) {
			changeService(id, "service_status", 10);   // the base cancels them all
		}
		waitUntil(() -> menuItem(inbox, "Actualizar").getActionView() == null);   // its spinner gone
		// The refresh reloads from the base, where all three are now cancelled, and cancelled
		// services are kept out of the list.
		tapMenu(inbox, "Actualizar");
		// While the reload runs the empty view reads "Actualizando...". Both the zero count and
		// that text being gone are needed to know the reply was applied.
		waitUntil(() -> list.getAdapter().getCount() == 0 && !((TextView) inbox.findViewById(R.id.empty)).getText().toString().startsWith("Actualizando"));
		assertTrue(shownText(inbox).contains("No hay servicios."));
	}

	@Test
	public void inboxRotatedWhileLoadingShowsTheListAndLeavesRefreshUsable() {
		click(logIn("jperez", "clave123", 0), "Servicios");
		ActivityController<ServiciosActivity> inbox;
		synchronized (standin.Backend.store()) {   // the list still on its way
			// setup() plus 100 ms of main-looper time sends the list request. The held lock keeps
			// it unanswered while recreate() replaces the activity.
			inbox = Robolectric.buildActivity(ServiciosActivity.class, started(ServiciosActivity.class)).setup();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			inbox.recreate();
		}
		ListView list = (ListView) inbox.get().findViewById(R.id.lvServicios);
		// Once the lock is released, the reply must reach the recreated instance for its list to
		// show all three rows.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// The refresh spinner in the menu must also be cleared on the new instance, not only on
		// the destroyed one.
		waitUntil(() -> menuItem(inbox.get(), "Actualizar").getActionView() == null);

		inbox.recreate();   // turned again, the list kept
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// A second recreate with no request pending must keep the three rows and must not bring
		// the spinner back.
		assertEquals(3, ((ListView) inbox.get().findViewById(R.id.lvServicios)).getAdapter().getCount());
		assertNull(menuItem(inbox.get(), "Actualizar").getActionView());
	}

	@Test
	public void dialogAcceptSendsThePickedArrivalAndTurnsTheUnitBusy() {
		ServiciosActivity inbox = openInbox();
		DialogFragment dialog = openServiceDialog(inbox, "Luis Ramírez");
		tap(dialogView(dialog), "Aceptar");
		// Aceptar in the options dialog does not accept at once; it opens the scheduling dialog
		// tagged fragment_dialog_programar.
		DialogFragment programar = fragment(inbox, "fragment_dialog_programar");
		// Months count from 0, so 5 is June and the picked day is 12 Jun 2025.
		pickDate(inbox, programar, 2025, 5, 12);
		tap(dialogView(programar), "Cambiar hora");
		TimePickerDialog time = (TimePickerDialog) fragment(inbox, "timePicker").getDialog();
		// updateTime takes 24-hour values. With the 12 June date this gives the sent value
		// 2025-06-12 06:15:00.
		time.updateTime(6, 15);
		tap(time, DialogInterface.BUTTON_POSITIVE);
		assertTrue(shownText(dialogView(programar)).contains("12 Jun 2025"));
		tap(dialogView(programar), "Aceptar");

		// Status 3 is the one the row then labels Asignado. The options dialog is dismissed once
		// the reply arrives.
		waitUntil(() -> service(1002).get("service_status").getAsInt() == 3 && !dialog.isAdded());
		assertEquals("2025-06-12 06:15:00", service(1002).get("service_arr_date_s").getAsString());
		assertTrue(alertText().contains("Servicio actualizado"));
		assertTrue(shownText(inbox).contains("12 Jun 2025   06:15\nJr. de la Unión 500, Cercado de Lima\nLuis Ramírez\n999333444\nAsignado"));
		// ic_ocupado on the unit-state notification means the unit now counts as busy.
		assertEquals(R.drawable.ic_ocupado, unitStateIcon());
		fixAt(-12.0464, -77.0428);   // the next position sent tells the base
		// Availability 2 for unit 101 is recorded only after the busy unit reports its next
		// position.
		waitUntil(() -> availability(101) == 2);
	}

	@Test
	public void dialogRejectDropsTheRowAndFreesTheUnit() {
		ServiciosActivity inbox = openInbox();
		DialogFragment dialog = openServiceDialog(inbox, "Carmen Ñique");
		// Rechazar sends status 9 for service 1003, and its row leaves the list.
		tap(dialogView(dialog), "Rechazar");
		waitUntil(() -> !dialog.isAdded());
		assertEquals(9, service(1003).get("service_status").getAsInt());
		assertFalse(shownText(inbox).contains("Carmen Ñique"));
		// Rejecting frees the unit again, shown by the ic_libre icon.
		assertEquals(R.drawable.ic_libre, unitStateIcon());
	}

	@Test
	public void dialogCallsTheNavigatorsAndOpensTheDetail() {
		// The Google Maps route starts at this fix, which is why saddr below is -12.0464,-77.0428.
		fixAt(-12.0464, -77.0428);
		// Both navigator apps count as installed for the Maps and Waze taps below.
		installed("com.google.android.apps.maps", "com.waze");
		ServiciosActivity inbox = openInbox();
		tap(dialogView(openServiceDialog(inbox, "Ana Torres")), "Llamar");
		// Llamar starts ACTION_CALL with the passenger's phone number as a tel: URI.
		assertEquals("tel:999111222", started(Intent.ACTION_CALL).getDataString());

		tap(dialogView(openServiceDialog(inbox, "Ana Torres")), "Google Maps");
		// daddr is the service's pickup point, -12.0489,-77.043, followed by its address in
		// parentheses.
		String route = "http://maps.google.com/maps?saddr=-12.0464,-77.0428&daddr=-12.0489,-77.043 (Av. Alfonso Ugarte 873, Cercado de Lima)&iwloc=A&hl=es";
		assertEquals(route, shadowOf(app()).getNextStartedActivity().getDataString());   // verMapaComoLlegar, after
		// Google Maps leads to two started activities in order: the plain route view, then the
		// same route aimed at the Maps package.
		Intent maps = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
		assertEquals(route, maps.getDataString());

		tap(dialogView(openServiceDialog(inbox, "Ana Torres")), "Waze");
		// Waze gets only the destination with navigate=yes; no start point is sent.
		assertEquals("waze://?ll=-12.0489,-77.043&navigate=yes", shadowOf(app()).getNextStartedActivity().getDataString());

		tap(dialogView(openServiceDialog(inbox, "Ana Torres")), "Ver detalle");
		DetalleServicioActivity detail = next(DetalleServicioActivity.class);
		// The detail lists passenger, address, the pickup note and the fare as S/. with two
		// decimals.
		assertTrue(shownText(detail).contains("Ana Torres\nDirección:\nAv. Alfonso Ugarte 873, Cercado de Lima\nEspera en la puerta del banco\nS/. 12.00"));
	}

	@Test
	public void detailMarksReadThenAcceptsAndRejects() {
		// Just opening the detail marks the notification read: notification_status becomes 3 on
		// the base.
		DetalleServicioActivity detail = openDetail("Luis Ramírez");
		waitUntil(() -> service(1002).get("notification_status").getAsInt() == 3);
		tap(detail.getWindow().getDecorView(), "Asignar hora de llegada");
		tap(dialogView(fragment(detail, "fragment_dialog_programar")), "Aceptar");   // the scheduled time as offered
		waitUntil(() -> shownText(detail).startsWith("Asignado"));
		assertEquals(3, service(1002).get("service_status").getAsInt());
		// With the dialog left untouched, the arrival sent is the service's scheduled time,
		// 2025-06-11 05:30:00.
		assertEquals("2025-06-11 05:30:00", service(1002).get("service_arr_date_s").getAsString());
		assertTrue(alertText().contains("El estado del servicio se actualizó correctamente."));
		// Once assigned, the button bar's last texts are Rechazar and Ya llegué.
		assertTrue(shownText(detail).endsWith("Rechazar\nYa llegué\n"));
		assertEquals(R.drawable.ic_ocupado, unitStateIcon());

		tap(detail.getWindow().getDecorView(), "Rechazar");
		waitUntil(() -> shownText(detail).startsWith("Rechazado"));
		assertEquals(9, service(1002).get("service_status").getAsInt());
		assertEquals(R.drawable.ic_libre, unitStateIcon());

		tap(detail.getWindow().getDecorView(), "Asignar hora de llegada");   // taken again, a day later
		DialogFragment programar = fragment(detail, "fragment_dialog_programar");
		// The dialog reopens with the service's 05:30 time, so only the date changes. Picking 12
		// June yields 2025-06-12 05:30:00.
		assertTrue(shownText(dialogView(programar)).contains("Hora:\n05:30\n"));
		pickDate(detail, programar, 2025, 5, 12);
		tap(dialogView(programar), "Aceptar");
		waitUntil(() -> shownText(detail).startsWith("Asignado"));
		assertEquals("2025-06-12 05:30:00", service(1002).get("service_arr_date_s").getAsString());
	}

	@Test
	public void detailOnPlaceThenCompleteHidesTheButtons() {
		DetalleServicioActivity detail = openDetail("Carmen Ñique");
		// Ya llegué moves 1003 to status 4, labelled Ubicado. The bar then ends with Ya llegué and
		// Realizar.
		tap(detail.getWindow().getDecorView(), "Ya llegué");
		waitUntil(() -> shownText(detail).startsWith("Ubicado"));
		assertEquals(4, service(1003).get("service_status").getAsInt());
		assertTrue(alertText().contains("Se avisó al pasajero que llegaste al punto de recojo."));
		assertTrue(shownText(detail).endsWith("Ya llegué\nRealizar\n"));

		// Realizar sends status 7 (Realizado). With nothing left to offer, the whole lytBotones
		// bar is GONE and the unit is free again.
		tap(detail.getWindow().getDecorView(), "Realizar");
		waitUntil(() -> shownText(detail).startsWith("Realizado"));
		assertEquals(7, service(1003).get("service_status").getAsInt());
		assertEquals(View.GONE, detail.findViewById(R.id.lytBotones).getVisibility());
		assertEquals(R.drawable.ic_libre, unitStateIcon());
	}

	@Test
	public void detailRotatedWhileOnPlaceIsSentShowsTheNewStatus() {
		// A controller is needed here so the activity can be recreated while a request is pending.
		ActivityController<DetalleServicioActivity> detail = detailScreen("Carmen Ñique");
		synchronized (standin.Backend.store()) {   // the server has not answered yet
			tap(detail.get().getWindow().getDecorView(), "Ya llegué");
			// The recreate happens while the Ya llegué request is still blocked, so its answer
			// must be delivered to the new instance.
			detail.recreate();
		}
		// Both the confirmation alert and the Ubicado header show that the reply reached the
		// recreated screen.
		waitUntil(() -> alertText().contains("Se avisó al pasajero que llegaste al punto de recojo."));
		assertEquals(4, service(1003).get("service_status").getAsInt());
		assertTrue(shownText(detail.get()).startsWith("Ubicado"));
	}

	@Test
	public void detailRotatedWhileRefreshingShowsTheRefreshedService() {
		ActivityController<DetalleServicioActivity> detail = detailScreen("Carmen Ñique");
		changeService(1003, "service_status", 10);   // the passenger cancels
		synchronized (standin.Backend.store()) {
			// The refresh broadcast is fired while the lock holds back the reload. The new
			// instance must then show Anulado (status 10) once the reply lands.
			alertService();
			detail.recreate();
		}
		waitUntil(() -> shownText(detail.get()).startsWith("Anulado"));
	}

	@Test
	public void detailRefreshShowsAFareTheBaseAdds() {
		// A cost of 0 keeps the fare hidden: txvTarifa is GONE.
		changeService(1003, "service_cost", 0);
		DetalleServicioActivity detail = openDetail("Carmen Ñique");
		assertEquals(View.GONE, detail.findViewById(R.id.txvTarifa).getVisibility());
		changeService(1003, "service_cost", 10);
		// After the base sets cost 10, the refresh broadcast reloads the service. The fare shows
		// as S/. 10.00 and its label becomes visible.
		alertService();
		waitUntil(() -> "S/. 10.00".equals(((TextView) detail.findViewById(R.id.txvTarifa)).getText().toString()));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.txvTarifa).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.lblTarifa).getVisibility());
	}

	@Test
	public void detailRefreshLeavesAServiceMovedToAnotherUnit() {
		DetalleServicioActivity detail = openDetail("Carmen Ñique");
		changeService(1003, "unit_id", 201);   // the base gives it to another unit and tells this one
		notifyUnit(101, 1003);
		AppTestSupport.gpsService();   // its notification poll
		waitUntil(() -> alertText().contains("El servicio ya no está asignado a tu unidad."));
		// Confirming the alert closes the detail and returns to the inbox, since the service no
		// longer belongs to unit 101.
		tap(alert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		next(ServiciosActivity.class);
	}

	/** Statuses 0, 2 and 8 (and 10 for btnIniciar) keep the layout's defaults: no action to offer. */
	@Test
	public void statusesTheCodeLeavesToTheLayoutShowNoAction() {
		DetalleServicioActivity detail = openDetail("Ana Torres");   // 0, new
		waitUntil(() -> service(1001).get("notification_status").getAsInt() == 3);
		// For a new service (status 0), nothing follows the fare: the button bar adds no text.
		assertTrue(shownText(detail).endsWith("S/. 12.00\n"));
		changeService(1001, "service_status", 10);   // the passenger cancels
		notifyUnit(101, 1001);
		AppTestSupport.gpsService();
		waitUntil(() -> shownText(detail).startsWith("Anulado"));
		// After the cancel arrives through the notification poll, status 10 still offers no
		// action.
		assertTrue(shownText(detail).endsWith("S/. 12.00\n"));
	}

	// ---- helpers ------------------------------------------------------------------------------

	private static ServiciosActivity openInbox() {
		// Logs in as jperez with his first unit and opens Servicios. nextBeforeReply takes the
		// inbox before the list request is answered, so the wait below ends only once a row is
		// laid out.
		PrincipalActivity principal = logIn("jperez", "clave123", 0);
		click(principal, "Servicios");
		ServiciosActivity inbox = nextBeforeReply(ServiciosActivity.class);
		ListView list = (ListView) inbox.findViewById(R.id.lvServicios);
		waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
		return inbox;
	}

	/**
	 * Opens the inbox, taps the passenger's row, then Ver detalle, and returns the
	 * DetalleServicioActivity that was started.
	 */
	private static DetalleServicioActivity openDetail(String passenger) {
		ServiciosActivity inbox = openInbox();
		tap(dialogView(openServiceDialog(inbox, passenger)), "Ver detalle");
		return next(DetalleServicioActivity.class);
	}

	/** The detail of the passenger's service, opened from the inbox, with its controller (for rotations). */
	private static ActivityController<DetalleServicioActivity> detailScreen(String passenger) {
		// Takes the same path as openDetail, but builds the detail again from the started intent
		// so the caller holds an ActivityController for recreate().
		ServiciosActivity inbox = openInbox();
		tap(dialogView(openServiceDialog(inbox, passenger)), "Ver detalle");
		return Robolectric.buildActivity(DetalleServicioActivity.class, started(DetalleServicioActivity.class)).setup();
	}

	/** The broadcast the notification poll sends the open screens when the base changed a service. */
	private static void alertService() {
		Intent intent = new Intent("pe.zenlelia.geotaxi.taxista.INTENT_ALERTA_SERVICIO");
		intent.putExtra("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID", 777799 + 5);   // its id for state 5
		// Any open screen that listens for this action reloads its service; the refresh tests rely
		// on this.
		app().sendBroadcast(intent);
		// Idling the main looper delivers the broadcast before returning. The reload it triggers
		// may still be pending, which the callers wait for.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A notification the base leaves for the unit, as the notification poll will find it. */
	private static void notifyUnit(long unitId, long serviceId) {
		JsonObject n = new JsonObject();
		// The id 50 + serviceId keeps notifications distinct per service, e.g. 1053 for 1003.
		// received is false, so it counts as not yet delivered.
		n.addProperty("notification_id", 50 + serviceId);
		n.addProperty("unit_id", unitId);
		n.addProperty("state", 5);
		n.addProperty("service_id", serviceId);
		n.addProperty("received", false);
		standin.Backend.store().notifications.add(n);
	}

	/**
	 * Returns the first visible child row whose text contains the passenger's name, or throws an
	 * AssertionError. Rows scrolled out of view are never found.
	 */
	private static View rowOf(ServiciosActivity inbox, String passenger) {
		ListView list = (ListView) inbox.findViewById(R.id.lvServicios);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (shownText(list.getChildAt(i)).contains(passenger)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + passenger);
	}

	/** Taps the passenger's row; returns the ServicioDialog it opens. */
	private static DialogFragment openServiceDialog(ServiciosActivity inbox, String passenger) {
		ListView list = (ListView) inbox.findViewById(R.id.lvServicios);
		// performItemClick takes an adapter position, so the child index is offset by the first
		// visible position; with no scrolling that offset is 0.
		shadowOf(list).performItemClick(list.indexOfChild(rowOf(inbox, passenger)) + list.getFirstVisiblePosition());
		// The row tap shows the options dialog under the tag fragment_dialog_opciones.
		return fragment(inbox, "fragment_dialog_opciones");
	}

	/** Picks a date through ProgramarServicioDialog's "Cambiar fecha" (month from 0). */
	private static void pickDate(FragmentActivity host, DialogFragment programar, int y, int m, int d) {
		tap(dialogView(programar), "Cambiar fecha");
		// Cambiar fecha opens a DatePickerDialog fragment tagged datePicker. The date is set on it
		// and confirmed with its positive button.
		DatePickerDialog date = (DatePickerDialog) fragment(host, "datePicker").getDialog();
		date.updateDate(y, m, d);
		tap(date, DialogInterface.BUTTON_POSITIVE);
	}

	/** The icon of the ongoing notification that shows the unit's state. */
	@SuppressWarnings("deprecation")
	private static int unitStateIcon() {
		// The deprecated icon field holds the small icon resource, which the tests compare against
		// ic_ocupado and ic_libre.
		return notifications().getNotification(969).icon;
	}
}
