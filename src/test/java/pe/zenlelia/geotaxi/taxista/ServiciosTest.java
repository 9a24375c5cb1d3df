package pe.zenlelia.geotaxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.app;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.click;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.fixAt;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.logIn;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.next;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.shownText;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.waitUntil;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.time.Duration;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import pe.zenlelia.geotaxi.taxista.ui.DetalleServicioActivity;
import pe.zenlelia.geotaxi.taxista.ui.PrincipalActivity;
import pe.zenlelia.geotaxi.taxista.ui.ServiciosActivity;

@RunWith(AppTestRunner.class)
public class ServiciosTest {

	@Before
	public void backend() {
		standin.Backend.start();
		standin.Backend.reset();
		AppTestSupport.grantPermissions();
	}

	@Test
	public void inboxListsTheUnitsServicesAndRefreshesToEmpty() {
		ServiciosActivity inbox = openInbox();
		ListView list = (ListView) inbox.findViewById(R.id.lvServicios);
		assertEquals(3, list.getAdapter().getCount());   // 1004 done and 1005 cancelled stay out
		View row = rowOf(inbox, "Carmen Ñique");
		assertTrue(shownText(inbox).contains("10 Jun 2025   08:00\nPlaza Dos de Mayo 20, Cercado de Lima\nCarmen Ñique\n999555666\nAsignado"));
		assertEquals(R.drawable.bg_item_asignado, shadowOf(row.findViewById(R.id.viewEstado).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bg_item_nueva_reserva, shadowOf(rowOf(inbox, "Luis Ramírez").findViewById(R.id.viewEstado).getBackground()).getCreatedFromResId());
		assertTrue(shownText(inbox).contains("Ana Torres\n999111222\nNuevo"));

		for (long id : new long[] {1001, 1002, 1003}) {
			service(id).addProperty("service_status", 10);   // the base cancels them all
		}
		waitUntil(() -> find(inbox.getWindow().getDecorView(), "Actualizar") != null);
		tap(inbox.getWindow().getDecorView(), "Actualizar");
		waitUntil(() -> list.getAdapter().getCount() == 0 && !((TextView) inbox.findViewById(R.id.empty)).getText().toString().startsWith("Actualizando"));
		assertTrue(shownText(inbox).contains("No hay servicios."));
	}

	@Test
	public void dialogAcceptSendsThePickedArrivalAndTurnsTheUnitBusy() {
		ServiciosActivity inbox = openInbox();
		DialogFragment dialog = openServiceDialog(inbox, "Luis Ramírez");
		tap(view(dialog), "Aceptar");
		DialogFragment programar = fragment(inbox, "fragment_dialog_programar");
		pickDate(inbox, programar, 2025, 5, 12);
		tap(view(programar), "Cambiar hora");
		TimePickerDialog time = (TimePickerDialog) fragment(inbox, "timePicker").getDialog();
		time.updateTime(6, 15);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(texts(view(programar)).contains("12 Jun 2025"));
		tap(view(programar), "Aceptar");

		waitUntil(() -> service(1002).get("service_status").getAsInt() == 3 && !dialog.isAdded());
		assertEquals("2025-06-12 06:15:00", service(1002).get("service_arr_date_s").getAsString());
		assertTrue(alertText().contains("Servicio actualizado"));
		assertTrue(shownText(inbox).contains("12 Jun 2025   06:15\nJr. de la Unión 500, Cercado de Lima\nLuis Ramírez\n999333444\nAsignado"));
		assertEquals(R.drawable.ic_ocupado, unitStateIcon());
		fixAt(-12.0464, -77.0428);   // the next position sent tells the base
		waitUntil(() -> standin.Backend.store().units.get(101L).get("unit_availability").getAsInt() == 2);
	}

	@Test
	public void dialogRejectDropsTheRowAndFreesTheUnit() {
		ServiciosActivity inbox = openInbox();
		DialogFragment dialog = openServiceDialog(inbox, "Carmen Ñique");
		tap(view(dialog), "Rechazar");
		waitUntil(() -> !dialog.isAdded());
		assertEquals(9, service(1003).get("service_status").getAsInt());
		assertFalse(shownText(inbox).contains("Carmen Ñique"));
		assertEquals(R.drawable.ic_libre, unitStateIcon());
	}

	@Test
	public void dialogCallsTheNavigatorsAndOpensTheDetail() {
		fixAt(-12.0464, -77.0428);
		for (String pkg : new String[] {"com.google.android.apps.maps", "com.waze"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(app().getPackageManager()).installPackage(info);
		}
		ServiciosActivity inbox = openInbox();
		tap(view(openServiceDialog(inbox, "Ana Torres")), "Llamar");
		Intent call = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:999111222", call.getDataString());

		tap(view(openServiceDialog(inbox, "Ana Torres")), "Google Maps");
		String route = "http://maps.google.com/maps?saddr=-12.0464,-77.0428&daddr=-12.0489,-77.043 (Av. Alfonso Ugarte 873, Cercado de Lima)&iwloc=A&hl=es";
		assertEquals(route, shadowOf(app()).getNextStartedActivity().getDataString());   // verMapaComoLlegar, after
		Intent maps = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
		assertEquals(route, maps.getDataString());

		tap(view(openServiceDialog(inbox, "Ana Torres")), "Waze");
		assertEquals("waze://?ll=-12.0489,-77.043&navigate=yes", shadowOf(app()).getNextStartedActivity().getDataString());

		tap(view(openServiceDialog(inbox, "Ana Torres")), "Ver detalle");
		DetalleServicioActivity detail = next(DetalleServicioActivity.class);
		assertTrue(shownText(detail).contains("Ana Torres\nDirección:\nAv. Alfonso Ugarte 873, Cercado de Lima\nEspera en la puerta del banco\nS/. 12.00"));
	}

	@Test
	public void detailMarksReadThenAcceptsAndRejects() {
		DetalleServicioActivity detail = openDetail("Luis Ramírez");
		waitUntil(() -> service(1002).get("notification_status").getAsInt() == 3);
		tap(detail.getWindow().getDecorView(), "Asignar hora de llegada");
		tap(view(fragment(detail, "fragment_dialog_programar")), "Aceptar");   // the scheduled time as offered
		waitUntil(() -> shownText(detail).startsWith("Asignado"));
		assertEquals(3, service(1002).get("service_status").getAsInt());
		assertEquals("2025-06-11 05:30:00", service(1002).get("service_arr_date_s").getAsString());
		assertTrue(alertText().contains("El estado del servicio se actualizó correctamente."));
		assertTrue(shownText(detail).endsWith("Rechazar\nYa llegué\n"));
		assertEquals(R.drawable.ic_ocupado, unitStateIcon());

		tap(detail.getWindow().getDecorView(), "Rechazar");
		waitUntil(() -> shownText(detail).startsWith("Rechazado"));
		assertEquals(9, service(1002).get("service_status").getAsInt());
		assertEquals(R.drawable.ic_libre, unitStateIcon());

		tap(detail.getWindow().getDecorView(), "Asignar hora de llegada");   // taken again, a day later
		DialogFragment programar = fragment(detail, "fragment_dialog_programar");
		assertTrue(texts(view(programar)).contains("Hora:\n05:30\n"));
		pickDate(detail, programar, 2025, 5, 12);
		tap(view(programar), "Aceptar");
		waitUntil(() -> shownText(detail).startsWith("Asignado"));
		assertEquals("2025-06-12 05:30:00", service(1002).get("service_arr_date_s").getAsString());
	}

	@Test
	public void detailOnPlaceThenCompleteHidesTheButtons() {
		DetalleServicioActivity detail = openDetail("Carmen Ñique");
		tap(detail.getWindow().getDecorView(), "Ya llegué");
		waitUntil(() -> shownText(detail).startsWith("Ubicado"));
		assertEquals(4, service(1003).get("service_status").getAsInt());
		assertTrue(alertText().contains("Se avisó al pasajero que llegaste al punto de recojo."));
		assertTrue(shownText(detail).endsWith("Ya llegué\nRealizar\n"));

		tap(detail.getWindow().getDecorView(), "Realizar");
		waitUntil(() -> shownText(detail).startsWith("Realizado"));
		assertEquals(7, service(1003).get("service_status").getAsInt());
		assertEquals(View.GONE, detail.findViewById(R.id.lytBotones).getVisibility());
		assertEquals(R.drawable.ic_libre, unitStateIcon());
	}

	@Test
	public void detailRefreshLeavesAServiceMovedToAnotherUnit() {
		DetalleServicioActivity detail = openDetail("Carmen Ñique");
		service(1003).addProperty("unit_id", 201);   // the base gives it to another unit and tells this one
		notifyUnit(101, 1003);
		AppTestSupport.gpsService();   // its notification poll
		waitUntil(() -> alertText().contains("El servicio ya no está asignado a tu unidad."));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(detail.isFinishing());
		next(ServiciosActivity.class);
	}

	/** Statuses 0, 2 and 8 (and 10 for btnIniciar) keep the layout's defaults: no action to offer. */
	@Test
	public void statusesTheCodeLeavesToTheLayoutShowNoAction() {
		DetalleServicioActivity detail = openDetail("Ana Torres");   // 0, new
		waitUntil(() -> service(1001).get("notification_status").getAsInt() == 3);
		assertTrue(shownText(detail).endsWith("S/. 12.00\n"));
		service(1001).addProperty("service_status", 10);   // the passenger cancels
		notifyUnit(101, 1001);
		AppTestSupport.gpsService();
		waitUntil(() -> shownText(detail).startsWith("Anulado"));
		assertTrue(shownText(detail).endsWith("S/. 12.00\n"));
	}

	// ---- helpers ------------------------------------------------------------------------------

	private static JsonObject service(long id) {
		return standin.Backend.store().services.get(id);
	}

	private static ServiciosActivity openInbox() {
		PrincipalActivity principal = logIn("jperez", "clave123", 0);
		click(principal, "Servicios");
		ServiciosActivity inbox;
		// As on a device, the action bar is built (one frame) before the first list arrives.
		synchronized (standin.Backend.store()) {
			inbox = next(ServiciosActivity.class);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		ListView list = (ListView) inbox.findViewById(R.id.lvServicios);
		waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
		return inbox;
	}

	private static DetalleServicioActivity openDetail(String passenger) {
		ServiciosActivity inbox = openInbox();
		tap(view(openServiceDialog(inbox, passenger)), "Ver detalle");
		return next(DetalleServicioActivity.class);
	}

	/** A notification the base leaves for the unit, as the notification poll will find it. */
	private static void notifyUnit(long unitId, long serviceId) {
		JsonObject n = new JsonObject();
		n.addProperty("notification_id", 50 + serviceId);
		n.addProperty("unit_id", unitId);
		n.addProperty("state", 5);
		n.addProperty("service_id", serviceId);
		n.addProperty("received", false);
		standin.Backend.store().notifications.add(n);
	}

	private static View rowOf(ServiciosActivity inbox, String passenger) {
		ListView list = (ListView) inbox.findViewById(R.id.lvServicios);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(passenger)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row for " + passenger);
	}

	/** Taps the passenger's row; returns the ServicioDialog it opens. */
	private static DialogFragment openServiceDialog(ServiciosActivity inbox, String passenger) {
		ListView list = (ListView) inbox.findViewById(R.id.lvServicios);
		shadowOf(list).performItemClick(list.indexOfChild(rowOf(inbox, passenger)) + list.getFirstVisiblePosition());
		return fragment(inbox, "fragment_dialog_opciones");
	}

	private static DialogFragment fragment(FragmentActivity activity, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull("no " + tag, f);
		return f;
	}

	/** Picks a date through ProgramarServicioDialog's "Cambiar fecha" (month from 0). */
	private static void pickDate(FragmentActivity host, DialogFragment programar, int y, int m, int d) {
		tap(view(programar), "Cambiar fecha");
		DatePickerDialog date = (DatePickerDialog) fragment(host, "datePicker").getDialog();
		date.updateDate(y, m, d);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View view(DialogFragment f) {
		return f.getDialog().getWindow().getDecorView();
	}

	/** The icon of the ongoing notification that shows the unit's state. */
	@SuppressWarnings("deprecation")
	private static int unitStateIcon() {
		return shadowOf((android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(969).icon;
	}

	private static String alertText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? "" : texts(d.getWindow().getDecorView());
	}

	/** The texts shown under a view, one a line. */
	private static String texts(View root) {
		StringBuilder out = new StringBuilder();
		collect(root, out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Taps the shown view whose text or description (an action-bar icon) is label. */
	private static void tap(View root, String label) {
		View found = find(root, label);
		assertNotNull("nothing shows " + label, found);
		assertTrue(label + " is disabled", found.isEnabled());
		found.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View v, String label) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText()) || label.equals(v.getContentDescription())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
