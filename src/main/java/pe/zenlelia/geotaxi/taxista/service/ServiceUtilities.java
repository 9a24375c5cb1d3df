/*
 * Holds the package-private constants shared by the service classes: HTTP timeouts, retry limits,
 * the backoff base and the endpoint URLs. Every endpoint is built by appending a path to BASE_URL,
 * so changing the base moves every request at once. TrackingService reads the two timeouts when it
 * configures its client, MAX_ATTEMPTS to bound its retry loops, BACKOFF_MILLIS as the floor of its
 * first wait, and POST_TRACKING_URL and ENVIAR_ALERTA_AUXILIO_URL as its targets.
 */
package pe.zenlelia.geotaxi.taxista.service;

public final class ServiceUtilities {

    static final boolean IS_TIMEOUT_ENABLED = true;
    /**
     * Passed to HttpConnectionParams.setConnectionTimeout, so an attempt fails if the connection
     * is not set up within 4000 ms.
     */
    static final int CONNECTION_TIMEOUT_MILLIS = 4000;
    /**
     * Passed to HttpConnectionParams.setSoTimeout, so an attempt fails if no data arrives for
     * 10000 ms while the reply is being read.
     */
    static final int SOCKET_TIMEOUT_MILLIS = 10000;
    /**
     * The first wait between attempts is this value plus a random 0 to 999 ms, giving 1000 to 1999
     * ms.
     */
    static final int BACKOFF_MILLIS = 1000;

    /**
     * Counts the first try too, so a value of 2 allows one retry after a failure.
     */
    static final int MAX_ATTEMPTS = 2;
    static final int MAX_ATTEMPTS_NOTIFICATION = 2;
    static final int MAX_ATTEMPTS_RADAR = 1;
    static final int MAX_ATTEMPTS_TRACKING = 2;

    static final String CREDENTIALS_USER = "";
    static final String CREDENTIALS_PASSWORD = "";

    // URL bases
    static final String BASE_URL = "https://ws.fleetbackend.example/index.php";
    /**
     * All of these are compile-time constants, so Java copies their values into the classes that
     * use them, and those classes must be recompiled after a change.
     */
    static final String LOGIN_URL = BASE_URL + "/service/login";
    static final String RECORDAR_PWD_URL = BASE_URL + "/service/user_remember_pwd";
    static final String CHANGE_PWD_URL = BASE_URL + "/service/change_pwd";
    static final String EXTRA_LOGIN_INFO_URL = BASE_URL + "/service/login_extra";
    static final String LOGOUT_URL = BASE_URL + "/service/logout";
    static final String GET_HOME_INFO = BASE_URL + "/geotaxi_service/info";
    static final String GET_EVENTS = BASE_URL + "/geotaxi_service/events";
    static final String GET_RADAR = BASE_URL + "/geotaxi_service/radar";
    static final String GET_VALIDADORES = BASE_URL + "/geotaxi_service/validadores";

    static final String GET_ADDRESS_URL = BASE_URL + "/service/address";
    static final String GET_ZONES = BASE_URL + "/service/zones";

    static final String GET_EMERGENCY = BASE_URL + "/geotaxi_service/panicolist";
    static final String POST_ALERT_URL = BASE_URL + "/geotaxi_service/alert";

    static final String GET_NOTIFICATION = BASE_URL + "/service_service/check";

    static final String POST_NOTIFICATION_URL = BASE_URL + "/unit_service/notification";

    static final String POST_TRACKING_URL = BASE_URL + "/unit_service/tracking";

    static final String POST_LIVE = BASE_URL + "/geotaxi_service/live";

    static final String SYNC_CONTACTS = BASE_URL + "/agenda_service/sync";

    static final String GET_CONTACTS = BASE_URL + "/agenda_service/contacts";
    static final String UPDATE_MEMO_URL = BASE_URL + "/agenda_service/memo";
    static final String GCM_REGISTRAR_URL = BASE_URL + "/gcm_service/register";
    static final String ONPLACE_NOTIFICATION = BASE_URL + "/service_service/onplace";
    
    static final String VER_COMENTARIO_URL = BASE_URL + "/comment_service/comments";

    static final String GET_ITINERARY =  BASE_URL + "/service_service/itinerary";
    static final String POST_NOTIFICATION_RECEIVED_URL = BASE_URL + "/unit_service/notification_received";

    static final String GET_SERVICE = BASE_URL + "/service_service/service";

    static final String GET_SERVICES = BASE_URL + "/service_service/inbox";

    // Peticion para actualizar el estado del servicio
    static final String UPDATE_SERVICE_STATUS = BASE_URL + "/service_service/status";

    // Peticion para actualizar el servicio
    static final String UPDATE_SERVICE = BASE_URL + "/service_service/edit";
    
    // Hora de llegada
    static final String POST_ARRIVAL_DATE= BASE_URL + "/service_service/set_arrival_date";

    static final String GET_OFERTAXI = BASE_URL + "/geotaxi_service/ofertaxi";

    static final String POST_UPDATE_STATE = BASE_URL + "/unit_service/state";

    static final String POST_UPDATE_END = BASE_URL + "/unit_service/update_end";

    // Enviar alerta de auxilio
    static final String ENVIAR_ALERTA_AUXILIO_URL = BASE_URL + "/unit_service/alert";

}
