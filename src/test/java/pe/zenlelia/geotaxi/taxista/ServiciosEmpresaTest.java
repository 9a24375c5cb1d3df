/*
 * Exercises the company-services screens for one driver login: the inbox list, the detail screen
 * with its action buttons and dialogs, and the itinerary list. inbox() logs in and opens the list,
 * and detail() picks a row by service id and opens the detail through the row's dialog. Each test
 * acts on the screen and reads the result back from the backend with service(id), after preparing
 * data with changeService where needed. The rotation test holds standin.Backend.store()'s lock to
 * keep the list request pending while the activity is recreated.
 */
package pe.zenlelia.geotaxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.alertText;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.changeService;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.click;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.dialogView;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.logIn;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.menuItem;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.next;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.nextBeforeReply;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.service;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.shownText;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.started;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.tap;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.tapMenu;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.waitUntil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.ui.DetalleServicioEmpresaActivity;
import pe.zenlelia.geotaxi.taxista.ui.ServicioItinerarioActivity;
import pe.zenlelia.geotaxi.taxista.ui.ServiciosEmpresaActivity;

@RunWith(AppTestRunner.class)
public class ServiciosEmpresaTest {

	@Before
	public void backend() {
		// A fresh backend for every test; the four open services and the statuses asserted below
		// depend on it.
		AppTestSupport.startFresh();
	}

	@Test
	public void inboxListsReloadsAndOpensTheDetail() {
		ServiciosEmpresaActivity inbox = inbox();
		String shown = shownText(inbox);
		assertTrue(shown, shown.contains("Parque de la Reserva, Av. Arequipa s/n\nBanco del Centro\nNueva reserva"));
		assertTrue(shown, shown.contains("Jr. Lampa 700, Cercado de Lima\nSeguros Lima\nUbicado"));
		// Four rows remain: the open services, with the finished one left out.
		assertFalse(shown, shown.contains("Centro Cívico"));   // 3005 is done
		assertEquals(4, rows(inbox).getCount());

		// Status 10 on the backend removes the new booking from the inbox, so after refresh three
		// rows remain.
		changeService(3004, "service_status", 10);   // the base cancels one
		tapMenu(inbox, "Actualizar");
		// rows returns null until the adapter exists, hence the null check.
		waitUntil(() -> rows(inbox) != null && rows(inbox).getCount() == 3);
		assertFalse(shownText(inbox).contains("Parque de la Reserva"));

		DetalleServicioEmpresaActivity detail = detail(inbox, 3002);
		// The detail fields come from the service chosen by id, so this also checks that detail()
		// opened the right row after the list shrank.
		assertEquals("Ubicado", text(detail, R.id.txvEstado));
		assertEquals("Luis Ramírez", text(detail, R.id.txvPasajero));
		assertEquals("Seguros Lima", text(detail, R.id.txvEmpresa));
	}

	@Test
	public void inboxRotatedWhileLoadingShowsTheListAndLeavesRefreshUsable() {
		// The login and the tap happen before the lock is taken, so only the list request is held.
		click(logIn("rnunez", "taxi789", 0), "Servicios");
		ActivityController<ServiciosEmpresaActivity> inbox;
		synchronized (standin.Backend.store()) {   // the list still on its way
			inbox = Robolectric.buildActivity(ServiciosEmpresaActivity.class, started(ServiciosEmpresaActivity.class)).setup();
			// Idling the main looper lets the screen send its list request, which then waits on
			// the held lock, before the first recreate.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			inbox.recreate();
		}
		waitUntil(() -> rows(inbox.get()) != null && rows(inbox.get()).getCount() == 4);
		// The refresh item must also drop its action view once the reply lands on the recreated
		// screen.
		waitUntil(() -> menuItem(inbox.get(), "Actualizar").getActionView() == null);

		inbox.recreate();   // turned again, the list kept
		// No waitUntil here: no request is pending at the second recreate, so the four rows must
		// be there as soon as the looper idles.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(4, rows(inbox.get()).getCount());
		assertNull(menuItem(inbox.get(), "Actualizar").getActionView());
	}

	@Test
	public void arrivalDatePickedInTheDetailIsStoredAndShown() {
		DetalleServicioEmpresaActivity detail = detail(inbox(), 3004);
		assertEquals("Nueva reserva", text(detail, R.id.txvEstado));
		// Aceptar on a new booking opens the arrival dialog before anything is sent.
		tap(detail.getWindow().getDecorView(), "Aceptar");
		Dialog programar = ShadowDialog.getLatestDialog();
		assertEquals("10 Jun 2025", text(programar, R.id.txvFecha));   // no arrival yet: the scheduled one
		assertEquals("21:00", text(programar, R.id.txvHora));
		tap(dialogView(programar), "Cambiar fecha");
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 5 is the sixth month.
		date.updateDate(2025, 5, 12);
		tap(date, DialogInterface.BUTTON_POSITIVE);
		tap(dialogView(programar), "Cambiar hora");
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(20, 45);
		tap(time, DialogInterface.BUTTON_POSITIVE);
		assertEquals("12 Jun 2025", text(programar, R.id.txvFecha));
		assertEquals("20:45", text(programar, R.id.txvHora));
		tap(dialogView(programar), "Aceptar");
		waitUntil(() -> "Hora de llegada\nLa hora de llegada se actualizó correctamente.".equals(alertText()));
		// The arrival is stored as year-month-day with a 24-hour time and zero seconds.
		assertEquals("2025-06-12 20:45:00", service(3004).get("service_arr_date_s").getAsString());

		// Reopening shows the stored arrival, not the scheduled time shown the first time.
		tap(detail.getWindow().getDecorView(), "Aceptar");
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals("12 Jun 2025", text(again, R.id.txvFecha));
		assertEquals("20:45", text(again, R.id.txvHora));
	}

	@Test
	public void tripGoesOnPlaceThenStartThenComplete() {
		DetalleServicioEmpresaActivity detail = detail(inbox(), 3001);
		assertEquals("Asignado", text(detail, R.id.txvEstado));
		assertEquals("Ya llegué", buttons(detail));
		// Each step holds the button to press, the expected service_status code, the state label
		// and the buttons left afterwards. For example, Ya llegué sets status 4, shows Ubicado and
		// adds Iniciar beside it.
		String[][] steps = { { "Ya llegué", "4", "Ubicado", "Ya llegué | Iniciar" },
				{ "Iniciar", "6", "En servicio", "Realizar" }, { "Realizar", "7", "Realizado", "" } };
		for (String[] step : steps) {
			click(detail, step[0]);
			// Waiting on the label ensures the reply has reached the screen before the backend
			// status is read.
			waitUntil(() -> step[2].equals(text(detail, R.id.txvEstado)));
			// The step's button text is the assertion message, naming which transition failed.
			assertEquals(step[0], Integer.parseInt(step[1]), service(3001).get("service_status").getAsInt());
			assertEquals(step[3], buttons(detail));
		}
	}

	@Test
	public void itineraryListsTheStops() {
		DetalleServicioEmpresaActivity detail = detail(inbox(), 3001);
		tapMenu(detail, "Itinerario");
		ServicioItinerarioActivity itinerary = next(ServicioItinerarioActivity.class);
		// Three stops: the origin and two destinations.
		assertEquals(3, ((ListView) itinerary.findViewById(R.id.lvItinerario)).getAdapter().getCount());
		String shown = shownText(itinerary);
		// Origin rows start with O and carry no number; destination rows start with D followed by
		// their sequence number.
		assertTrue(shown, shown.startsWith("O\nPlaza Mayor, Jr. Junín s/n, Cercado de Lima\nOrigen\nZona:\nCercado\n"));
		assertTrue(shown, shown.contains("D\n1\nAv. Arequipa 1500, Lince\nSede Lince\nZona:\nLince\n"));
		assertTrue(shown, shown.contains("Recoger documentos\nTarifa:\nS/. 18.00"));
		// Splitting on the label gives one more piece than its occurrences: one fare line gives
		// two pieces, so 1.
		assertEquals(1, shown.split("Tarifa:").length - 1);   // none for the origin
	}

	@Test
	public void itineraryNotInTheServiceIsFetched() {
		ServiciosEmpresaActivity inbox = inbox();
		Service service = null;
		// Scans every row, keeping the one whose id is 3002.
		for (int i = 0; i < rows(inbox).getCount(); i++) {
			Service row = (Service) rows(inbox).getItem(i);
			service = row.getId() == 3002 ? row : service;
		}
		// With the itinerary cleared, the serialized service leaves the screen to fetch the stops
		// itself.
		service.setLstItinerary(null);
		Intent intent = new Intent(inbox, ServicioItinerarioActivity.class)
				.putExtra("pe.zenlelia.geotaxi.taxista.SERVICE", new Gson().toJson(service));
		ServicioItinerarioActivity itinerary = Robolectric.buildActivity(ServicioItinerarioActivity.class, intent).setup().get();
		ListView stops = (ListView) itinerary.findViewById(R.id.lvItinerario);
		waitUntil(() -> stops.getAdapter() != null);
		assertEquals(2, stops.getAdapter().getCount());
		String shown = shownText(itinerary);
		assertTrue(shown, shown.contains("D\n1\nAv. Salaverry 2000, Jesús María\nClínica\n"));
		// No loading text may remain once the fetched stops are shown.
		assertFalse(shown, shown.contains("Cargando"));
	}

	@Test
	public void newBookingOffersAcceptAndRejectButNoEdition() {
		DetalleServicioEmpresaActivity detail = detail(inbox(), 3004);
		// A new booking offers accept and reject only.
		assertEquals("Aceptar | Rechazar", buttons(detail));
		tapMenu(detail, "Editar");
		// Editing is refused with an alert while the service is unassigned.
		assertEquals("Edición deshabilitada\nNo se puede editar el servicio porque aún no ha sido asignado.", alertText());
		click(detail, "Rechazar");
		waitUntil(() -> "Rechazado".equals(text(detail, R.id.txvEstado)));
		// Rejecting stores status 9 and hides the action bar, so buttons() returns an empty
		// string.
		assertEquals(9, service(3004).get("service_status").getAsInt());
		assertEquals("", buttons(detail));
	}

	@Test
	public void editSendsTollParkingCouponAndNote() {
		DetalleServicioEmpresaActivity detail = detail(inbox(), 3001);
		tapMenu(detail, "Editar");
		Dialog edit = ShadowDialog.getLatestDialog();
		// Checking Peaje enables only its own amount; the parking amount stays disabled until its
		// box is checked.
		tap(dialogView(edit), "Peaje");
		assertTrue(edit.findViewById(R.id.edtMontoPeaje).isEnabled());
		assertFalse(edit.findViewById(R.id.edtMontoParking).isEnabled());
		((EditText) edit.findViewById(R.id.edtMontoPeaje)).setText("7.5");
		((EditText) edit.findViewById(R.id.edtNumeroVale)).setText("V-777");
		((EditText) edit.findViewById(R.id.edtObsConductor)).setText("Cliente pidió esperar");
		tap(dialogView(edit), "Aceptar");
		waitUntil(() -> "Servicio actualizado\nEl servicio se actualizó correctamente.".equals(alertText()));
		JsonObject sv = service(3001);
		// The toll of 7.5 is sent, and the unchecked parking is sent as 0.
		assertEquals(7.5, sv.get("service_toll_cost").getAsDouble(), 0);
		assertEquals(0, sv.get("service_parking_cost").getAsDouble(), 0);
		assertEquals("V-777", sv.get("service_coupon_number").getAsString());
		assertEquals("Cliente pidió esperar", sv.get("service_driver_observation").getAsString());

		tapMenu(detail, "Editar");
		Dialog again = ShadowDialog.getLatestDialog();
		// Reopening the editor fills the fields from the saved service.
		assertEquals("7.5", text(again, R.id.edtMontoPeaje));
		assertEquals("V-777", text(again, R.id.edtNumeroVale));
		assertEquals("Cliente pidió esperar", text(again, R.id.edtObsConductor));
	}

	@Test
	public void editUncheckedTollIsSentAsNoneAndABareDotIsNotSent() {
		changeService(3001, "service_toll_cost", 5.0);
		DetalleServicioEmpresaActivity detail = detail(inbox(), 3001);
		tapMenu(detail, "Editar");
		Dialog edit = ShadowDialog.getLatestDialog();
		// A stored toll appears as the double's text, 5.0 becoming "5.0", and its box starts
		// checked.
		assertEquals("5.0", text(edit, R.id.edtMontoPeaje));
		tap(dialogView(edit), "Estacionamiento");
		((EditText) edit.findViewById(R.id.edtMontoParking)).setText(".");
		tap(dialogView(edit), "Aceptar");   // not a number: the dialog stays, nothing sent
		assertTrue(edit.isShowing());
		// The backend still holds the old toll, confirming that no request went out.
		assertEquals(5.0, service(3001).get("service_toll_cost").getAsDouble(), 0);

		tap(dialogView(edit), "Peaje");   // the driver takes the toll off
		((EditText) edit.findViewById(R.id.edtMontoParking)).setText("3");
		tap(dialogView(edit), "Aceptar");
		waitUntil(() -> "Servicio actualizado\nEl servicio se actualizó correctamente.".equals(alertText()));
		// With its box unchecked, the toll is sent as 0, and the parking amount of 3 goes through.
		assertEquals(0, service(3001).get("service_toll_cost").getAsDouble(), 0);
		assertEquals(3, service(3001).get("service_parking_cost").getAsDouble(), 0);
	}

	@Test
	public void cashPaymentLocksTheMoneyFields() {
		// Payment type 1 with a stored toll of 2.0 sets up a cash trip that already has a toll.
		changeService(3002, "service_payment_type", 1);
		changeService(3002, "service_toll_cost", 2.0);
		DetalleServicioEmpresaActivity detail = detail(inbox(), 3002);
		tapMenu(detail, "Editar");
		Dialog edit = ShadowDialog.getLatestDialog();
		// Both checkboxes, both amounts and the coupon field are locked; only the note stays
		// editable.
		for (int id : new int[] { R.id.chkPeaje, R.id.chkParking, R.id.edtMontoPeaje, R.id.edtMontoParking, R.id.edtNumeroVale }) {
			assertFalse(edit.findViewById(id).isEnabled());
		}
		assertTrue(edit.findViewById(R.id.edtObsConductor).isEnabled());
		((EditText) edit.findViewById(R.id.edtObsConductor)).setText("Pagó en efectivo");
		tap(dialogView(edit), "Aceptar");
		waitUntil(() -> "Servicio actualizado\nEl servicio se actualizó correctamente.".equals(alertText()));
		assertEquals("Pagó en efectivo", service(3002).get("service_driver_observation").getAsString());
		// Saving the note leaves the locked toll at its stored 2.0.
		assertEquals(2.0, service(3002).get("service_toll_cost").getAsDouble(), 0);
	}

	private static ServiciosEmpresaActivity inbox() {
		click(logIn("rnunez", "taxi789", 0), "Servicios");
		// nextBeforeReply returns the screen without waiting for the list reply, so the wait below
		// covers the load. rows() is null until the adapter is set.
		ServiciosEmpresaActivity inbox = nextBeforeReply(ServiciosEmpresaActivity.class);
		waitUntil(() -> rows(inbox) != null && rows(inbox).getCount() > 0);
		return inbox;
	}

	private static Adapter rows(ServiciosEmpresaActivity inbox) {
		// Returns the adapter as is, which is null before the first reply.
		return ((ListView) inbox.findViewById(R.id.lvServicios)).getAdapter();
	}

	/** Taps the inbox row of the service, then "Ver detalle" in the dialog it opens. */
	private static DetalleServicioEmpresaActivity detail(ServiciosEmpresaActivity inbox, long serviceId) {
		ListView list = (ListView) inbox.findViewById(R.id.lvServicios);
		int row = 0;
		// Walks the rows from the top until an item's id matches, so the service must be in the
		// list.
		while (((Service) list.getAdapter().getItem(row)).getId() != serviceId) {
			row++;
		}
		shadowOf(list).performItemClick(row);
		// The row tap opens a dialog whose Ver detalle button starts the detail screen.
		tap(dialogView(), "Ver detalle");
		return next(DetalleServicioEmpresaActivity.class);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * EditText extends TextView, so both overloads also read the editor's input fields.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The action buttons the detail shows, " | " between them ("" when the bar is hidden). */
	private static String buttons(DetalleServicioEmpresaActivity detail) {
		View bar = detail.findViewById(R.id.lytBotones);
		// A hidden bar counts as no buttons, whatever the visibility of its children.
		if (bar.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		ViewGroup group = (ViewGroup) bar;
		for (int i = 0; i < group.getChildCount(); i++) {
			View b = group.getChildAt(i);
			// Only visible children are joined, in layout order, with " | " between them. For
			// example, Aceptar and Rechazar give "Aceptar | Rechazar".
			if (b.getVisibility() == View.VISIBLE) {
				out.append(out.length() > 0 ? " | " : "").append(((TextView) b).getText());
			}
		}
		return out.toString();
	}
}
