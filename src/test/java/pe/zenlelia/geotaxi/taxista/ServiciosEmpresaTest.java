package pe.zenlelia.geotaxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.click;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.logIn;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.next;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.shownText;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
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
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.ui.DetalleServicioEmpresaActivity;
import pe.zenlelia.geotaxi.taxista.ui.ServicioItinerarioActivity;
import pe.zenlelia.geotaxi.taxista.ui.ServiciosEmpresaActivity;

@RunWith(AppTestRunner.class)
public class ServiciosEmpresaTest {

	@Before
	public void backend() {
		standin.Backend.start();
		standin.Backend.reset();
		AppTestSupport.grantPermissions();
	}

	@Test
	public void inboxListsReloadsAndOpensTheDetail() {
		ServiciosEmpresaActivity inbox = inbox();
		String shown = shownText(inbox);
		assertTrue(shown, shown.contains("Parque de la Reserva, Av. Arequipa s/n\nBanco del Centro\nNueva reserva"));
		assertTrue(shown, shown.contains("Jr. Lampa 700, Cercado de Lima\nSeguros Lima\nUbicado"));
		assertFalse(shown, shown.contains("Centro Cívico"));   // 3005 is done
		assertEquals(4, rows(inbox).getCount());

		change(3004, "service_status", 10);   // the base cancels one
		menu(inbox, "Actualizar");
		waitUntil(() -> rows(inbox) != null && rows(inbox).getCount() == 3);
		assertFalse(shownText(inbox).contains("Parque de la Reserva"));

		DetalleServicioEmpresaActivity detail = detail(inbox, 3002);
		assertEquals("Ubicado", text(detail, R.id.txvEstado));
		assertEquals("Luis Ramírez", text(detail, R.id.txvPasajero));
		assertEquals("Seguros Lima", text(detail, R.id.txvEmpresa));
	}

	@Test
	public void arrivalDatePickedInTheDetailIsStoredAndShown() {
		DetalleServicioEmpresaActivity detail = detail(inbox(), 3004);
		assertEquals("Nueva reserva", text(detail, R.id.txvEstado));
		press(detail, "Aceptar");
		Dialog programar = ShadowDialog.getLatestDialog();
		assertEquals("10 Jun 2025", text(programar, R.id.txvFecha));   // no arrival yet: the scheduled one
		assertEquals("21:00", text(programar, R.id.txvHora));
		tap(programar, "Cambiar fecha");
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2025, 5, 12);
		tap(date, DialogInterface.BUTTON_POSITIVE);
		tap(programar, "Cambiar hora");
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(20, 45);
		tap(time, DialogInterface.BUTTON_POSITIVE);
		assertEquals("12 Jun 2025", text(programar, R.id.txvFecha));
		assertEquals("20:45", text(programar, R.id.txvHora));
		tap(programar, "Aceptar");
		waitUntil(() -> "Hora de llegada: La hora de llegada se actualizó correctamente.".equals(alert()));
		assertEquals("2025-06-12 20:45:00", stored(3004).get("service_arr_date_s").getAsString());

		press(detail, "Aceptar");
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals("12 Jun 2025", text(again, R.id.txvFecha));
		assertEquals("20:45", text(again, R.id.txvHora));
	}

	@Test
	public void tripGoesOnPlaceThenStartThenComplete() {
		DetalleServicioEmpresaActivity detail = detail(inbox(), 3001);
		assertEquals("Asignado", text(detail, R.id.txvEstado));
		assertEquals("Ya llegué", buttons(detail));
		String[][] steps = { { "Ya llegué", "4", "Ubicado", "Ya llegué | Iniciar" },
				{ "Iniciar", "6", "En servicio", "Realizar" }, { "Realizar", "7", "Realizado", "" } };
		for (String[] step : steps) {
			click(detail, step[0]);
			waitUntil(() -> step[2].equals(text(detail, R.id.txvEstado)));
			assertEquals(step[0], Integer.parseInt(step[1]), stored(3001).get("service_status").getAsInt());
			assertEquals(step[3], buttons(detail));
		}
	}

	@Test
	public void itineraryListsTheStops() {
		DetalleServicioEmpresaActivity detail = detail(inbox(), 3001);
		menu(detail, "Menú", "Itinerario");
		ServicioItinerarioActivity itinerary = next(ServicioItinerarioActivity.class);
		assertEquals(3, ((ListView) itinerary.findViewById(R.id.lvItinerario)).getAdapter().getCount());
		String shown = shownText(itinerary);
		assertTrue(shown, shown.startsWith("O\nPlaza Mayor, Jr. Junín s/n, Cercado de Lima\nOrigen\nZona:\nCercado\n"));
		assertTrue(shown, shown.contains("D\n1\nAv. Arequipa 1500, Lince\nSede Lince\nZona:\nLince\n"));
		assertTrue(shown, shown.contains("Recoger documentos\nTarifa:\nS/. 18.00"));
		assertEquals(1, shown.split("Tarifa:").length - 1);   // none for the origin
	}

	@Test
	public void itineraryNotInTheServiceIsFetched() {
		ServiciosEmpresaActivity inbox = inbox();
		Service service = null;
		for (int i = 0; i < rows(inbox).getCount(); i++) {
			Service row = (Service) rows(inbox).getItem(i);
			service = row.getId() == 3002 ? row : service;
		}
		service.setLstItinerary(null);
		Intent intent = new Intent(inbox, ServicioItinerarioActivity.class)
				.putExtra("pe.zenlelia.geotaxi.taxista.SERVICE", new Gson().toJson(service));
		ServicioItinerarioActivity itinerary = Robolectric.buildActivity(ServicioItinerarioActivity.class, intent).setup().get();
		ListView stops = (ListView) itinerary.findViewById(R.id.lvItinerario);
		waitUntil(() -> stops.getAdapter() != null);
		assertEquals(2, stops.getAdapter().getCount());
		String shown = shownText(itinerary);
		assertTrue(shown, shown.contains("D\n1\nAv. Salaverry 2000, Jesús María\nClínica\n"));
		assertFalse(shown, shown.contains("Cargando"));
	}

	@Test
	public void newBookingOffersAcceptAndRejectButNoEdition() {
		DetalleServicioEmpresaActivity detail = detail(inbox(), 3004);
		assertEquals("Aceptar | Rechazar", buttons(detail));
		menu(detail, "Menú", "Editar");
		assertEquals("Edición deshabilitada: No se puede editar el servicio porque aún no ha sido asignado.", alert());
		click(detail, "Rechazar");
		waitUntil(() -> "Rechazado".equals(text(detail, R.id.txvEstado)));
		assertEquals(9, stored(3004).get("service_status").getAsInt());
		assertEquals("", buttons(detail));
	}

	@Test
	public void editSendsTollParkingCouponAndNote() {
		DetalleServicioEmpresaActivity detail = detail(inbox(), 3001);
		menu(detail, "Menú", "Editar");
		Dialog edit = ShadowDialog.getLatestDialog();
		tap(edit, "Peaje");
		assertTrue(edit.findViewById(R.id.edtMontoPeaje).isEnabled());
		assertFalse(edit.findViewById(R.id.edtMontoParking).isEnabled());
		((EditText) edit.findViewById(R.id.edtMontoPeaje)).setText("7.5");
		((EditText) edit.findViewById(R.id.edtNumeroVale)).setText("V-777");
		((EditText) edit.findViewById(R.id.edtObsConductor)).setText("Cliente pidió esperar");
		tap(edit, "Aceptar");
		waitUntil(() -> "Servicio actualizado: El servicio se actualizó correctamente.".equals(alert()));
		JsonObject sv = stored(3001);
		assertEquals(7.5, sv.get("service_toll_cost").getAsDouble(), 0);
		assertEquals(0, sv.get("service_parking_cost").getAsDouble(), 0);
		assertEquals("V-777", sv.get("service_coupon_number").getAsString());
		assertEquals("Cliente pidió esperar", sv.get("service_driver_observation").getAsString());

		menu(detail, "Menú", "Editar");
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals("7.5", text(again, R.id.edtMontoPeaje));
		assertEquals("V-777", text(again, R.id.edtNumeroVale));
		assertEquals("Cliente pidió esperar", text(again, R.id.edtObsConductor));
	}

	@Test
	public void cashPaymentLocksTheMoneyFields() {
		change(3002, "service_payment_type", 1);
		change(3002, "service_toll_cost", 2.0);
		DetalleServicioEmpresaActivity detail = detail(inbox(), 3002);
		menu(detail, "Menú", "Editar");
		Dialog edit = ShadowDialog.getLatestDialog();
		for (int id : new int[] { R.id.chkPeaje, R.id.chkParking, R.id.edtMontoPeaje, R.id.edtMontoParking, R.id.edtNumeroVale }) {
			assertFalse(edit.findViewById(id).isEnabled());
		}
		assertTrue(edit.findViewById(R.id.edtObsConductor).isEnabled());
		((EditText) edit.findViewById(R.id.edtObsConductor)).setText("Pagó en efectivo");
		tap(edit, "Aceptar");
		waitUntil(() -> "Servicio actualizado: El servicio se actualizó correctamente.".equals(alert()));
		assertEquals("Pagó en efectivo", stored(3002).get("service_driver_observation").getAsString());
		assertEquals(2.0, stored(3002).get("service_toll_cost").getAsDouble(), 0);
	}

	private static ServiciosEmpresaActivity inbox() {
		click(logIn("rnunez", "taxi789", 0), "Servicios");
		ServiciosEmpresaActivity inbox;
		// As on a device, the action bar is built (one frame) before the first list arrives.
		synchronized (standin.Backend.store()) {
			inbox = next(ServiciosEmpresaActivity.class);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		waitUntil(() -> rows(inbox) != null && rows(inbox).getCount() > 0);
		return inbox;
	}

	private static Adapter rows(ServiciosEmpresaActivity inbox) {
		return ((ListView) inbox.findViewById(R.id.lvServicios)).getAdapter();
	}

	/** Taps the inbox row of the service, then "Ver detalle" in the dialog it opens. */
	private static DetalleServicioEmpresaActivity detail(ServiciosEmpresaActivity inbox, long serviceId) {
		ListView list = (ListView) inbox.findViewById(R.id.lvServicios);
		int row = 0;
		while (((Service) list.getAdapter().getItem(row)).getId() != serviceId) {
			row++;
		}
		shadowOf(list).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
		tap(ShadowDialog.getLatestDialog(), "Ver detalle");
		return next(DetalleServicioEmpresaActivity.class);
	}

	private static JsonObject stored(long serviceId) {
		return standin.Backend.store().services.get(serviceId);
	}

	/** A change made on the stand-in's side, as the dispatch base would make it. */
	private static void change(long serviceId, String key, Number value) {
		synchronized (standin.Backend.store()) {
			stored(serviceId).addProperty(key, value);
		}
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** The action buttons the detail shows, " | " between them ("" when the bar is hidden). */
	private static String buttons(DetalleServicioEmpresaActivity detail) {
		View bar = detail.findViewById(R.id.lytBotones);
		if (bar.getVisibility() != View.VISIBLE) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		ViewGroup group = (ViewGroup) bar;
		for (int i = 0; i < group.getChildCount(); i++) {
			View b = group.getChildAt(i);
			if (b.getVisibility() == View.VISIBLE) {
				out.append(out.length() > 0 ? " | " : "").append(((TextView) b).getText());
			}
		}
		return out.toString();
	}

	/** Taps an action-bar item by its label, then each next label in the sub-menu it opens. */
	private static void menu(Activity screen, String... path) {
		View item = find(screen.getWindow().getDecorView(),
				v -> path[0].contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())
						|| v instanceof TextView && path[0].contentEquals(((TextView) v).getText()));
		assertNotNull("no action item " + path[0], item);
		item.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 1; i < path.length; i++) {
			ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
			int row = 0;
			while (!path[i].contentEquals(((android.view.MenuItem) list.getAdapter().getItem(row)).getTitle())) {
				row++;
			}
			shadowOf(list).performItemClick(row);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void press(Activity screen, String text) {
		click(screen, text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the shown view with the text inside a dialog. */
	private static void tap(Dialog dialog, String text) {
		View view = find(dialog.getWindow().getDecorView(),
				v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
		assertNotNull("the dialog shows no " + text, view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, Predicate<View> wanted) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (wanted.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), wanted);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String alert() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? null : shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage();
	}
}
