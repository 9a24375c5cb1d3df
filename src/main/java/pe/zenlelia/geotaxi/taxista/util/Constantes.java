/*
 * Holds the shared constants of the taxi-driver app, grouped in nested classes: int codes for
 * service states, alert and radar categories, user types, notifications, availability and error
 * results; SharedPreferences names and keys; Intent and Bundle extra keys; external app package
 * names; and page sizes. There is no behavior here, only values. Because these numbers and strings
 * may be stored on the device or read by other code, changing a value changes what existing data
 * means.
 */
package pe.zenlelia.geotaxi.taxista.util;

public class Constantes {

	/**
	 * Android uses a notification id to find a notification to update or cancel, so posting again
	 * with 969 replaces the earlier one instead of adding another.
	 */
	public static final int ONGOIN_NOTIFICATION_ID 		= 969;
	
	public static final int TAXISTA_INDEPENDIENTE = 0;
	
	/**
	 * These codes run 1 to 4 and differ from Radar, where police is 6 and traffic is 8, so a value
	 * from one set cannot be read as the other without mapping.
	 */
	public static class LiveType{
		public static final int POLICIA = 1;
		public static final int ROBO 	= 2;
		public static final int PROTESTA= 3;
		public static final int TRAFICO = 4;
	}
	

	public static class AlertType{
		public static final int GEOTAXI_ALERT = 1;
	}
	
	public static class TipoUsuario{
		public static final int PASAJERO 	= 1;
		public static final int TAXISTA 	= 2;
		public static final int VALIDADOR 	= 3;
		public static final int EMPRESA 	= 4;
		public static final int TARGET_MAPS	= 5;
	}
	
	public static class ServiceType{
		public static final int RAPIDO				= 1;
		public static final int AVANZADA			= 2;
	}
	
	/**
	 * Each state has its own int from 0 to 10; renumbering would change the meaning of any stored
	 * or exchanged value.
	 */
	public static class ServiceStatus{
		
		
		public static final int NUEVO_GEOTAXI					= 0;
		public static final int NUEVA_RESERVA					= 1;
		
		public static final int ALERTADO						= 2;
		public static final int ASIGNADO						= 3;
		public static final int UBICADO							= 4;
		public static final int USUARIO_CONTACTADO				= 5;	// CONTACTADO
		public static final int EN_SERVICIO						= 6;	// EN SERVICIO
		public static final int REALIZADO						= 7;	// REALIZADO

		public static final int CERRADO							= 8;
		public static final int RECHAZADO						= 9;	// Si se rechaza el servicio
		public static final int ANULADO							= 10;	// Si se anula el servicio		
	}

	public static class ActionInList{
		public static final int ADD 	= 0;
		public static final int REMOVE 	= 1;
		public static final int UPDATE 	= 2;
	}	
	
	/**
	 * Radar.CERRADO is 7 while ServiceStatus.CERRADO is 8, so always qualify these names with
	 * their nested class.
	 */
	public static class Radar{
		public static final int OFERTAXI		= 1;
		public static final int EVENTOS 		= 2;
		public static final int SERVICIOS 		= 3;
		public static final int FOTOPAPELETAS 	= 4;
		
		public static final int PELIGRO 		= 5;
		public static final int POLICIA 		= 6;
		public static final int CERRADO 		= 7;
		public static final int TRAFICO 		= 8;
	}
	
	/**
	 * Inside Constantes this nested class hides android.content.SharedPreferences; code that
	 * imports both must fully qualify one of them. The keys come in groups, a CONTENT name
	 * followed by the keys that go with it.
	 */
	public static class SharedPreferences{
		public static final String UNIT_END_CONTENT						= "pe.zenlelia.geotaxi.taxista.UNIT_END_CONTENT";
		public static final String UNIT_END_TIME_VALUE					= "pe.zenlelia.geotaxi.taxista.UNIT_END_TIME_VALUE";
		public static final String UNIT_END_ZONE_VALUE					= "pe.zenlelia.geotaxi.taxista.UNIT_END_ZONE_VALUE";
		
		public static final String AVAILABILITY_CONTENT					= "pe.zenlelia.geotaxi.taxista.AVAILABILITY_CONTENT";
		public static final String AVAILABILITY_VALUE					= "pe.zenlelia.geotaxi.taxista.AVAILABILITY_VALUE";
		
		public static final String DATA_SIGNAL_CONTENT					= "pe.zenlelia.geotaxi.taxista.DATA_SIGNAL_CONTENT";
		public static final String DATA_SIGNAL_VALUE					= "pe.zenlelia.geotaxi.taxista.DATA_SIGNAL_VALUE";
		
		public static final String RADAR_SETTINGS_CONTENT				= "pe.zenlelia.geotaxi.taxista.RADAR_SETTINGS_CONTENT";
		public static final String RADAR_OFERTAXI_VALUE					= "pe.zenlelia.geotaxi.taxista.RADAR_OFERTAXI_VALUE";
		public static final String RADAR_IS_ENABLED						= "pe.zenlelia.geotaxi.taxista.RADAR_IS_ENABLED";
		public static final String RADAR_EVENTOS_VALUE					= "pe.zenlelia.geotaxi.taxista.RADAR_EVENTOS_VALUE";
		public static final String RADAR_FOTOPAPELETAS_VALUE 			= "pe.zenlelia.geotaxi.taxista.RADAR_FOTOPAPELETAS_VALUE";
		public static final String RADAR_AUDIO_ENABLE 					= "pe.zenlelia.geotaxi.taxista.RADAR_AUDIO_ENABLE";
		public static final String RADAR_TRAFICO_VALUE 					= "pe.zenlelia.geotaxi.taxista.RADAR_TRAFICO_VALUE";
		/**
		 * The stored key string ends in ROBO_VALUE even though the field is named PELIGRO; saved
		 * settings are found by the string, so changing it would lose them.
		 */
		public static final String RADAR_PELIGRO_VALUE 					= "pe.zenlelia.geotaxi.taxista.RADAR_ROBO_VALUE";
		public static final String RADAR_POLICIA_VALUE 					= "pe.zenlelia.geotaxi.taxista.RADAR_POLICIA_VALUE";
		/**
		 * The key string ends in PROTESTA_VALUE although the field is named CERRADO; the same rule
		 * applies, the string is what identifies the saved value.
		 */
		public static final String RADAR_CERRADO_VALUE 					= "pe.zenlelia.geotaxi.taxista.RADAR_PROTESTA_VALUE";
		public static final String RADAR_SERVICIOS_VALUE				= "pe.zenlelia.geotaxi.taxista.RADAR_SERVICIOS_VALUE";
		
		public static final String USER_CONTENT							= "pe.zenlelia.geotaxi.taxista.USER_CONTENT";
		public static final String USER_VALUE 							= "pe.zenlelia.geotaxi.taxista.USER_VALUE";
		
		/**
		 * From here on the keys carry no package prefix, unlike those above; adding one would
		 * orphan values already saved under the short names.
		 */
		public static final String REMEMBER_ME_CONTENT					= "REMEMBER_ME_CONTENT";
		public static final String REMEMBER_ME_PASSWORD					= "REMEMBER_ME_PASSWORD";
		public static final String REMEMBER_ME_USERNAME					= "REMEMBER_ME_USERNAME";
		
		public static final String LAST_LOGIN_CONTENT					= "LAST_LOGIN_CONTENT";
		public static final String LAST_LOGIN							= "LAST_LOGIN";
		
		public static final String SYNC_CONTENT							= "SYNC_CONTENT";
		public static final String SYNC_CONTACTS_SIZE					= "SYNC_CONTACTS_SIZE";
	}
	
	/**
	 * Extra keys carry the package name as a prefix so they stay apart from extras set by other
	 * apps on a shared Intent.
	 */
	public static class IntentParam{
		public static final String USER 			= "pe.zenlelia.geotaxi.taxista.USER";
		public static final String MSG_LOGOUT 		= "pe.zenlelia.geotaxi.taxista.MSG_LOGOUT";
		
		public static final String FRAGMENT_FROM	= "pe.zenlelia.geotaxi.taxista.FRAGMENT_FROM";
		public static final String OFERTAXI			= "pe.zenlelia.geotaxi.taxista.OFERTAXI";
		
		public static final String EVENTO 			= "pe.zenlelia.geotaxi.taxista.EVENTO";
		public static final String FLAG_DEUDA 		= "pe.zenlelia.geotaxi.taxista.FLAG_DEUDA";
		public static final String SERVICE 			= "pe.zenlelia.geotaxi.taxista.SERVICE";
		public static final String CONTACT 			= "pe.zenlelia.geotaxi.taxista.CONTACT";
		
		public static final String SERVICE_TAB_DEBT 		= "pe.zenlelia.geotaxi.taxista.SERVICE_TAB_DEBT";
		public static final String REFRESH_SERVICE_LIST 	= "pe.zenlelia.geotaxi.taxista.REFRESH_SERVICE_LIST";
		
		public static final String INTENT_ALERTA_SERVICIO 	= "pe.zenlelia.geotaxi.taxista.INTENT_ALERTA_SERVICIO";
		
		public static final String RADAR_TITULO 			= "pe.zenlelia.geotaxi.taxista.RADAR_TITULO";
		public static final String RADAR_MENSAJE		 	= "pe.zenlelia.geotaxi.taxista.RADAR_MENSAJE";
		
		public static final String INTENT_ALERTA_RADAR 		= "pe.zenlelia.geotaxi.taxista.INTENT_ALERTA_RADAR";
		public static final String ALERT_WRAPPER 			= "pe.zenlelia.geotaxi.taxista.ALERT_WRAPPER";

		public static final String ESTADO_SERVICIO 		= "pe.zenlelia.geotaxi.taxista.ESTADO_SERVICIO";

		public static final String FOTOPAPELETA = "pe.zenlelia.geotaxi.taxista.FOTOPAPELETA";
		
		public static final String PANICO 				= "pe.zenlelia.geotaxi.taxista.PANICO";
		
		public static final String NOTIFICATION_ID 		= "pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID";
		
		/**
		 * UbicarseDialog reads these four keys from its arguments, and each value must be a
		 * String; the two coordinates are parsed with Double.parseDouble only when a map button is
		 * clicked.
		 */
		public static final String UBICARSE_LATITUD 	= "pe.zenlelia.geotaxi.taxista.UBICARSE_LATITUD";
		public static final String UBICARSE_LONGITUD 	= "pe.zenlelia.geotaxi.taxista.UBICARSE_LONGITUD";
		public static final String UBICARSE_DIRECCION 	= "pe.zenlelia.geotaxi.taxista.UBICARSE_DIRECCION";
		public static final String UBICARSE_TELEFONO 	= "pe.zenlelia.geotaxi.taxista.UBICARSE_TELEFONO";
	}
	
	/**
	 * Android application ids of the Waze and Google Maps apps.
	 */
	public static String PACKAGE_NAME_WAZE	= "com.waze";
	public static String PACKAGE_NAME_GMAPS	= "com.google.android.apps.maps";

	public static class ListenerAction{
		public static final int REMOVE_LISTENER	= 0;
		public static final int REQUEST_UPDATE	= 1;
	}	
	
	public static class PaymentType{
		public static final int CASH	= 1;
		public static final int COUPON	= 2;
	}
	
	/**
	 * With offset-and-limit paging, an offset of 0 and a limit of 15 covers the first 15 items,
	 * and the next page starts at offset 15; services use 25 per page and comments use 50.
	 */
	public static class Pagination {
		public static final int OFFSET_DEFAULT 	= 0;
		public static final int LIMIT_DEFAULT	= 15;
		public static final int LIMIT_DEFAULT_SERVICIO	= 25;
		public static final int LIMIT_DEFAULT_COMENTARIO	= 50;
	}
	
	/**
	 * Signed values with NEUTRAL at zero, LIKE at +1 and DISLIKE at -1.
	 */
	public static class Rate{
		public static final int LIKE		= 1;
		public static final int NEUTRAL 	= 0;
		public static final int DISLIKE 	= -1;
	}
	
	/**
	 * Codes 1 to 5 match NotificacionUnidad numerically: 1 with ExistenPendientes, 2 with
	 * BaseConfirmo, 3 with BaseRechazo, 4 with PasajeroRechazo and 5 with ServicioActualizado.
	 */
	public static class NotificationType{
		public static final int NUEVO_SERVICIO		= 1;
		public static final int BASE_ACEPTA			= 2;
		public static final int BASE_RECHAZA		= 3;
		public static final int PASAJERO_RECHAZA	= 4;
		public static final int BASE_ACTUALIZA		= 5;
	}
	
	/**
	 * Nothing is 0, events run from 1 to 7, and Logout stands apart at 99, so a new event code can
	 * take 8 without colliding.
	 */
	public static class NotificacionUnidad{
		public static final int Nothing				= 0;
		public static final int ExistenPendientes	= 1;
		public static final int BaseConfirmo		= 2;
		public static final int BaseRechazo			= 3;
		public static final int PasajeroRechazo		= 4;
		public static final int ServicioActualizado	= 5;
		public static final int PasajeroAlerto		= 6;
		public static final int PasajeroContactado	= 7;
		public static final int Logout				= 99;
	}
	
	public static class NotificationStatus{
		public static final int ENVIADA				= 1;
		public static final int RECIBIDA 			= 2;
		public static final int LEIDA				= 3;
		public static final int RESPONDIDA			= 4;
	}
	
	/**
	 * NO_ERROR is 0 and UNKNOWN_ERROR is -1; 88 and 89 are service-specific, and 99 is the general
	 * failure.
	 */
	public static class ErrorCode {
		public static final int UNKNOWN_ERROR 				= -1;
		public static final int NO_ERROR 					= 0;
		public static final int PARAMS_NOT_SENT 			= 1;
		public static final int NO_DATA						= 2;
		public static final int GENERAL_ERROR				= 99;
		public static final int SERVICE_HAS_BEEN_UPDATED	= 88;
		public static final int SERVICE_NOT_OWNED			= 89;		
	}
	
	/**
	 * Shares -1, 0 and 1 with ErrorCode, but 2 differs: here it means a wrong username or
	 * password, while in ErrorCode it means NO_DATA. A code has to be read with the class that
	 * matches the request it came from.
	 */
	public static class LoginErrorCode {
		public static final int UNKNOWN_ERROR 						= -1;
		public static final int LOGIN_SUCCESSFUL 					= 0;
		public static final int PARAMS_NOT_SENT 					= 1;
		public static final int INVALID_USERNAME_PASSWORD 			= 2;
		public static final int USER_HAS_NOT_BEEN_ACTIVATED 		= 3;
		public static final int USER_IS_INACTIVE 					= 4;
	}
	
	/**
	 * A lower number means a higher priority, so an ascending sort puts HIGH (1) before LOW (3).
	 */
	public static class Priority{
		public static final int HIGH					= 1;
		public static final int MEDIUM 					= 2;
		public static final int LOW 					= 3;
	}
	
	/**
	 * Ids 777800 to 777806 are consecutive and distinct from ONGOIN_NOTIFICATION_ID (969), so
	 * posting any of them never replaces the ongoing notification or another notification in this
	 * set.
	 */
	public static class Notification{
		public static final int NEW_SERVICE 				= 777800;
		public static final int CONFIRMED_SERVICE 			= 777801;
		public static final int REJECTED_SERVICE 			= 777802;
		public static final int PASSENGER_REJECTS_SERVICE 	= 777803;
		public static final int UPDATED_SERVICE 			= 777804;
		public static final int PASSENGER_ALERTS 			= 777805;
		public static final int PASSENGER_CONTACTED 		= 777806;
	}
	
	/**
	 * Four states, from 0 to 3, with 0 meaning disconnected.
	 */
	public static class UnitAvailability{
		public static final int DISCONNECTED			= 0;
		public static final int AVAILABLE 				= 1;
		public static final int BUSY 					= 2;
		public static final int LOGGED_OUT				= 3;
	}
	
	/**
	 * All values are negative, from -1 to -4, so none can equal a zero or positive id held in the
	 * same int.
	 */
	public static class Panico{
		public static final int ASISTENCIA_GEOTAXI		= -1;
		public static final int BOMBEROS				= -2;
		public static final int AMBULANCIA 				= -3;
		public static final int AUXILIO_MECANICO		= -4;
	}
	
	/**
	 * Plain unprefixed string values; as Strings they must be compared with equals, not ==.
	 */
	public static class FragmentFrom {
		public static final String DETALLE_SERVICIO = "DETALLE_SERVICIO";
		public static final String DIALOG_SERVICIO 	= "DIALOG_SERVICIO";
	}
}
