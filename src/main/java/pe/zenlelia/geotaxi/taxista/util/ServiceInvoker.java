/*
 * Runs the app's server calls off the UI thread, each as a Thread that is built with everything it
 * sends and then started by the caller. Tracking and notification replies feed saveUnitEnd, which
 * keeps the unit's end zone and time in shared preferences. RequestNotifications turns a polled
 * state into a notification, an INTENT_ALERTA_SERVICIO broadcast and an acknowledgment, or into a
 * logout. ConsultarRadar turns the radar reply into alerts. RadarDAO, through a stored UTC time,
 * decides whether an item is new, due again or only counted.
 */
package pe.zenlelia.geotaxi.taxista.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.dao.RadarDAO;
import pe.zenlelia.geotaxi.taxista.model.Evento;
import pe.zenlelia.geotaxi.taxista.model.Fotopapeleta;
import pe.zenlelia.geotaxi.taxista.model.Live;
import pe.zenlelia.geotaxi.taxista.model.Ofertaxi;
import pe.zenlelia.geotaxi.taxista.model.Radar;
import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.model.Unit;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.model.Zone;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.service.SeguridadService;
import pe.zenlelia.geotaxi.taxista.service.TrackingService;
import pe.zenlelia.geotaxi.taxista.ui.PrincipalActivity;
import pe.zenlelia.geotaxi.taxista.ui.ServiciosActivity;
import pe.zenlelia.geotaxi.taxista.ui.ServiciosEmpresaActivity;

/**
 * Fire-and-forget server calls. Each nested class is a Thread the caller starts; no result is read
 * back by the caller. The service methods catch their own network errors and return a fail
 * response with errorId -1.
 */
public class ServiceInvoker {

	private static final String TAG = "ServiceInvoker";

	/**
	 * Notification ids are 777799 plus the NotificacionUnidad state (see Constantes.Notification).
	 */
	private static final int NOTIFICATION_ID_BASE = 777799;
	/**
	 * One id for every radar notification, apart from the service ones and from the ongoing 969.
	 * The radar notifications share one PendingIntent anyway, so the newest replaces the last.
	 */
	private static final int RADAR_NOTIFICATION_ID = 777900;
	/**
	 * An item already alerted is alerted again only after this many minutes.
	 */
	private static final int RADAR_REALERT_MINUTES = 30;

	/**
	 * Sends the unit's availability to the server on a thread of its own, since callers are on the
	 * UI thread.
	 */
	public static void updateState(final long unitId, final int state) {
		// Each call starts its own thread and nothing joins it, so the caller returns at once, and
		// the order in which two quick calls reach the server is not fixed.
		new Thread() {
			@Override
			public void run() {
				// The anonymous class captures the final parameters, so the thread sends the
				// values given at the call, not later ones.
				new GeotaxiService().actualizarEstadoUnidad(unitId, state);
			}
		}.start();
	}

	/**
	 * Closes the session on the server. userType is Constantes.TipoUsuario (2 for a driver).
	 */
	public static class Logout extends Thread {
		/**
		 * The values are held from construction, so run sends exactly the ids the caller had when
		 * it built the thread, whatever changes before the thread starts.
		 */
		private final long userId;
		private final int userType;
		private final long unitId;

		public Logout(long userId, int userType, long unitId) {
			this.userId = userId;
			this.userType = userType;
			this.unitId = unitId;
		}

		@Override
		public void run() {
			// Only the call is made; whatever SeguridadService returns is dropped.
			new SeguridadService().logout(userId, userType, unitId);
		}
	}

	/**
	 * Asks the server to send the user's password reminder.
	 */
	public static class RecuperarPassword extends Thread {
		private final String login;

		public RecuperarPassword(String login) {
			this.login = login;
		}

		@Override
		public void run() {
			// An empty or null login is passed on unchanged; nothing here checks it.
			new SeguridadService().recordarPassword(login);
		}
	}

	/**
	 * Sends the unit's distress alert.
	 */
	public static class EnviarAlertaAuxilio extends Thread {
		private final long unitId;
		private final String message;
		private final String alertType;

		public EnviarAlertaAuxilio(long unitId, String message, String alertType) {
			this.unitId = unitId;
			this.message = message;
			this.alertType = alertType;
		}

		@Override
		public void run() {
			// The alert goes out once; nothing here retries it if the server call fails.
			new TrackingService().enviarAlertaAuxilio(unitId, message, alertType);
		}
	}

	/**
	 * Sends a service's status (and notification status) for the given unit.
	 */
	public static class ActualizarEstadoServicio extends Thread {
		private final Service service;
		private final Unit unit;

		public ActualizarEstadoServicio(Service service, Unit unit) {
			this.service = service;
			this.unit = unit;
		}

		@Override
		public void run() {
			// The Service and Unit references are held, not copied here, so changes the caller
			// makes to them before run reads them can be what gets sent.
			new GeotaxiService().actualizarEstadoServicio(service, unit);
		}
	}

	/**
	 * Tells the server the unit is at the pick-up point.
	 */
	public static class NotificarEnSitio extends Thread {
		private final Service service;
		private final Unit unit;

		public NotificarEnSitio(Service service, Unit unit) {
			this.service = service;
			this.unit = unit;
		}

		@Override
		public void run() {
			new GeotaxiService().notificarEnSitio(service, unit);
		}
	}

	/**
	 * Sends one position of the unit. Without a logged user the ids are 0. The reply carries the
	 * unit's end zone and time, which are kept where FinUnidadDialog reads them.
	 */
	public static class GrabarTracking extends Thread {
		private final Context context;
		private final long unitId;
		private final Location location;
		private final int availability;
		private final long userId;
		private final String imei;

		public GrabarTracking(Context context, long unitId, Location location, int availability, long userId, String imei) {
			this.context = context;
			this.unitId = unitId;
			this.location = location;
			this.availability = availability;
			this.userId = userId;
			this.imei = imei;
		}

		@Override
		public void run() {
			TrackingService.TrackingResponse response = new TrackingService().grabarTracking(unitId, location, availability, userId, imei);
			// Only a reply with errorId 0 updates the stored end. A null reply, or the -1 of a
			// network failure, leaves the earlier zone and time in place.
			if (response != null && response.getErrorId() == 0) {
				saveUnitEnd(context, response.getZoneIdEnd(), response.getZoneNameEnd(), response.getTimeEnd());
			}
		}
	}

	/**
	 * Polls the server for the unit's notification state (Constantes.NotificacionUnidad). A pending
	 * state posts its notification, tells the open service screens through the
	 * INTENT_ALERTA_SERVICIO broadcast and acknowledges it; 99 closes the session.
	 */
	public static class RequestNotifications extends Thread {
		private final Context context;
		private final User user;
		private final String imei;

		public RequestNotifications(Context context, User user, String imei) {
			this.context = context;
			this.user = user;
			this.imei = imei;
		}

		@Override
		public void run() {
			// Only the user's first unit is polled, so the user must have at least one unit for
			// get(0) to succeed.
			Unit unit = user.getLstUnits().get(0);
			long unitId = unit.getId();

			GeotaxiService geotaxiService = new GeotaxiService();
			GeotaxiService.NotificationResponse response = geotaxiService.requestNotification(unitId, user.getId(), imei);
			// An empty reply body parses to null.
			if (response == null || response.getErrorId() != 0) {
				return;
			}

			// The end zone and time are saved before the state is looked at, so a logout or an
			// empty state still updates them.
			saveUnitEnd(context, response.getZoneIdEnd(), response.getZoneNameEnd(), response.getTimeEnd());

			int state = response.getState();
			if (state == Constantes.NotificacionUnidad.Logout) {
				// Acknowledged first, so the next session does not receive the same logout.
				geotaxiService.sendReceivedNotification(unitId);
				Util.doLogOut(context);
				return;
			}

			// Each known state gets a fixed title and message. The switch returns early for the
			// rest, so those are neither shown, broadcast nor acknowledged.
			String title;
			String message;
			switch (state) {
				case Constantes.NotificacionUnidad.ExistenPendientes:
					title = "Nuevo servicio";
					message = "Tiene servicios pendientes";
					break;
				case Constantes.NotificacionUnidad.BaseConfirmo:
					title = "Servicio confirmado";
					message = "La base confirm\u00f3 el servicio";
					break;
				case Constantes.NotificacionUnidad.BaseRechazo:
					title = "Servicio rechazado";
					message = "La base rechaz\u00f3 el servicio";
					break;
				case Constantes.NotificacionUnidad.PasajeroRechazo:
					title = "Servicio rechazado";
					message = "El pasajero rechaz\u00f3 el servicio";
					break;
				case Constantes.NotificacionUnidad.ServicioActualizado:
					title = "Servicio actualizado";
					message = "Se actualiz\u00f3 un servicio";
					break;
				case Constantes.NotificacionUnidad.PasajeroAlerto:
					title = "Alerta del pasajero";
					message = "El pasajero envi\u00f3 una alerta";
					break;
				case Constantes.NotificacionUnidad.PasajeroContactado:
					title = "Pasajero contactado";
					message = "Se contact\u00f3 al pasajero";
					break;
				default:
					// Nothing (0) or an unknown state.
					return;
			}

			// A state s gives the id 777799 + s, so repeated polls of one state reuse one id while
			// different states get different ones. Any state below 101 stays under
			// RADAR_NOTIFICATION_ID (777900).
			int notificationId = NOTIFICATION_ID_BASE + state;

			// Same target as UIUtils.generateNotification: independent units (responsible type 0)
			// see ServiciosActivity, company units ServiciosEmpresaActivity.
			Class<?> target = unit.getResponsibleType() == Constantes.TAXISTA_INDEPENDIENTE
					? ServiciosActivity.class : ServiciosEmpresaActivity.class;
			// Posted whether or not the app is in the foreground, unlike the radar notification.
			UIUtils.generateGeotaxiNotification(context, notificationId, R.drawable.ic_launcher, 0,
					title, message, target, null);

			// The receivers read the id with getInt, unlike the notification's String extra.
			Intent intent = new Intent(Constantes.IntentParam.INTENT_ALERTA_SERVICIO);
			intent.putExtra(Constantes.IntentParam.NOTIFICATION_ID, notificationId);
			context.sendBroadcast(intent);

			// Acknowledged only after the notification and the broadcast have gone out; if either
			// throws, the state stays unacknowledged.
			geotaxiService.sendReceivedNotification(unitId);
		}
	}

	/**
	 * Asks the server what is around the unit (speed camera, event, offer, live report). Each item
	 * whose radar category is switched on is alerted once: through the INTENT_ALERTA_RADAR
	 * broadcast to the open screens, and through a notification when the app is in the
	 * background. The local radar table remembers what was alerted.
	 */
	public static class ConsultarRadar extends Thread {
		private final Context context;
		private final Location currentLocation;
		private final Location previousLocation;

		/**
		 * The user may be null (free mode); the radar query does not depend on it. Either location
		 * may be null too; without a current one the query fails and nothing is alerted.
		 */
		public ConsultarRadar(Context context, User user, Location currentLocation, Location previousLocation) {
			this.context = context;
			this.currentLocation = currentLocation;
			this.previousLocation = previousLocation;
		}

		@Override
		public void run() {
			// Both locations go to the service as they are. A null or failed reply ends the poll
			// before the database is opened.
			GeotaxiService.RadarResponse response = new GeotaxiService().consultarRadar(currentLocation, previousLocation);
			if (response == null || response.getErrorId() != 0) {
				return;
			}

			// Opened once for all item kinds and closed in finally, so an exception while alerting
			// one item still releases the database.
			RadarDAO radarDAO = new RadarDAO(context);
			radarDAO.open();
			try {
				// The categories are checked in a fixed order: speed camera, event, offer, live
				// report. Each one that passes alerts on its own, so one poll can send up to four
				// broadcasts.
				Fotopapeleta fotopapeleta = response.getFotopapeleta();
				if (fotopapeleta != null
						&& Util.getPreferenceValue(context, Constantes.SharedPreferences.RADAR_FOTOPAPELETAS_VALUE)) {
					// Same text BaseActivity builds from the FOTOPAPELETA extra.
					String message = "Distancia: " + fotopapeleta.getDistance() + " m. \n"
							+ "Ve. Max: " + fotopapeleta.getMaxSpeed() + "\n"
							+ fotopapeleta.getAddress();
					alert(radarDAO, Constantes.Radar.FOTOPAPELETAS, fotopapeleta.getId(), "FOTOPAPELETA", message,
							new Gson().toJson(fotopapeleta));
				}

				Evento evento = response.getEvent();
				if (evento != null
						&& Util.getPreferenceValue(context, Constantes.SharedPreferences.RADAR_EVENTOS_VALUE)) {
					// Null event fields print as the text null, because string concatenation turns
					// null into that word.
					String message = evento.getName() + "\n" + evento.getPlace() + "\n" + evento.getDate();
					alert(radarDAO, Constantes.Radar.EVENTOS, evento.getId(), "EVENTO", message, null);
				}

				Ofertaxi ofertaxi = response.getOfertaxi();
				if (ofertaxi != null
						&& Util.getPreferenceValue(context, Constantes.SharedPreferences.RADAR_OFERTAXI_VALUE)) {
					String message = ofertaxi.getName() + "\n" + ofertaxi.getDescription() + "\n" + ofertaxi.getAddress();
					alert(radarDAO, Constantes.Radar.OFERTAXI, ofertaxi.getId(), "OFERTAXI", message, null);
				}

				Live live = response.getLive();
				// Live reports are not gated here; alertLive checks the preference of the category
				// that the report's type maps to.
				if (live != null) {
					alertLive(radarDAO, live);
				}
			} finally {
				radarDAO.close();
			}
		}

		/**
		 * A live report's type (Constantes.LiveType) maps to its radar category: police to POLICIA,
		 * robbery to PELIGRO, protest to CERRADO, traffic to TRAFICO.
		 */
		private void alertLive(RadarDAO radarDAO, Live live) {
			int typeId;
			String preference;
			String title;
			String message;
			// A type outside the four known ones returns before any preference is read, so nothing
			// is stored or alerted for it.
			switch (live.getType()) {
				case Constantes.LiveType.POLICIA:
					typeId = Constantes.Radar.POLICIA;
					preference = Constantes.SharedPreferences.RADAR_POLICIA_VALUE;
					title = "POLIC\u00cdA";
					message = "Se report\u00f3 presencia policial cerca de tu ubicaci\u00f3n.";
					break;
				case Constantes.LiveType.ROBO:
					typeId = Constantes.Radar.PELIGRO;
					preference = Constantes.SharedPreferences.RADAR_PELIGRO_VALUE;
					title = "PELIGRO";
					message = "Se report\u00f3 un robo cerca de tu ubicaci\u00f3n.";
					break;
				case Constantes.LiveType.PROTESTA:
					typeId = Constantes.Radar.CERRADO;
					preference = Constantes.SharedPreferences.RADAR_CERRADO_VALUE;
					title = "CERRADO";
					message = "Se report\u00f3 una protesta cerca de tu ubicaci\u00f3n; la v\u00eda podr\u00eda estar cerrada.";
					break;
				case Constantes.LiveType.TRAFICO:
					typeId = Constantes.Radar.TRAFICO;
					preference = Constantes.SharedPreferences.RADAR_TRAFICO_VALUE;
					title = "TR\u00c1FICO";
					message = "Se report\u00f3 tr\u00e1fico cerca de tu ubicaci\u00f3n.";
					break;
				default:
					return;
			}
			if (Util.getPreferenceValue(context, preference)) {
				alert(radarDAO, typeId, live.getId(), title, message, null);
			}
		}

		/**
		 * Alerts an item unless it was alerted less than RADAR_REALERT_MINUTES ago; then only its
		 * sighting count goes up. jsonFotopapeleta is non-null only for a speed camera.
		 */
		private void alert(RadarDAO radarDAO, int typeId, long id, String title, String message, String jsonFotopapeleta) {
			// Built before the lookup, so the same object serves as the query to getRadar and as
			// the record written by whichever branch is taken.
			Radar radar = new Radar();
			radar.setTypeId(typeId);
			radar.setId(id);
			radar.setMessage(message);
			radar.setDate(nowUtc());

			// For example, an item never seen is stored with quantity 1 and alerted. One last
			// alerted 45 minutes ago with quantity 3 is written with quantity 4 and alerted again.
			// One alerted 12 minutes ago only has its count raised, and the method returns before
			// any broadcast.
			Radar stored = radarDAO.getRadar(radar);
			if (stored == null) {
				radar.setQuantity(1);
				radarDAO.registrarRadar(radar);
			} else if (stored.getPassedMinutes() >= RADAR_REALERT_MINUTES) {
				radar.setQuantity(stored.getQuantity() + 1);
				radarDAO.updateRadar(radar);
			} else {
				radarDAO.updateRadarQuantity(radar);
				return;
			}

			// Both receivers read getExtras() without a null check, so the broadcast always
			// carries the title and message; BaseActivity also looks for the FOTOPAPELETA JSON.
			Intent intent = new Intent(Constantes.IntentParam.INTENT_ALERTA_RADAR);
			intent.putExtra(Constantes.IntentParam.RADAR_TITULO, title);
			intent.putExtra(Constantes.IntentParam.RADAR_MENSAJE, message);
			if (jsonFotopapeleta != null) {
				intent.putExtra(Constantes.IntentParam.FOTOPAPELETA, jsonFotopapeleta);
			}
			context.sendBroadcast(intent);

			// The broadcast above reaches open screens either way; the notification covers the
			// case where none is in front. The sound below plays in both cases when its preference
			// is on.
			if (!UIUtils.isAppForeground(context)) {
				// PrincipalActivity shows RADAR_TITULO and RADAR_MENSAJE when opened from it.
				UIUtils.generateCustomNotification(context, RADAR_NOTIFICATION_ID, R.drawable.ic_launcher,
						R.raw.radar, title, message, PrincipalActivity.class, title, message);
			}

			if (Util.getPreferenceValue(context, Constantes.SharedPreferences.RADAR_AUDIO_ENABLE)) {
				UIUtils.playSound(context, R.raw.radar);
			}
		}

		/**
		 * SQLite's own format and clock zone, so RadarDAO.getRadar can count the minutes passed
		 * against strftime('%s','now').
		 */
		private static String nowUtc() {
			// A new format per call, since SimpleDateFormat keeps mutable state and several radar
			// threads may run at once; Locale.US keeps the digits ASCII on any device.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.format(new Date());
		}
	}

	/**
	 * Keeps the unit's end zone and time reported by the server where FinUnidadDialog reads them.
	 * Values the reply does not carry leave the stored ones as they are.
	 */
	private static void saveUnitEnd(Context context, int zoneIdEnd, String zoneNameEnd, String timeEnd) {
		// The zone is stored only when its name came back; an id without a name is dropped and the
		// previous zone stays.
		if (zoneNameEnd != null) {
			Zone zone = new Zone();
			zone.setId(zoneIdEnd);
			zone.setName(zoneNameEnd);
			Util.setSharedPreferencesValue(context,
					Constantes.SharedPreferences.UNIT_END_CONTENT,
					Constantes.SharedPreferences.UNIT_END_ZONE_VALUE, new Gson().toJson(zone));
		}
		// The time is stored independently of the zone, so one reply may update one and keep the
		// other.
		if (timeEnd != null) {
			Util.setSharedPreferencesValue(context,
					Constantes.SharedPreferences.UNIT_END_CONTENT,
					Constantes.SharedPreferences.UNIT_END_TIME_VALUE, timeEnd);
		}
	}
}
