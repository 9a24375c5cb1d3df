/*
 * Sends a unit's position and status, or a distress alert, to the backend as URL-encoded HTTP
 * POSTs and maps the JSON reply onto a response object. Both methods follow the same steps: create
 * a new DefaultHttpClient with the shared timeouts, fill a form entity, and then try up to
 * ServiceUtilities.MAX_ATTEMPTS times, sleeping for a jittered, doubling backoff between failures.
 * Once the attempts run out, the failure is returned as a response with error id -1 and a message
 * rather than thrown. The only state shared between calls is the static Random that jitters the
 * first wait.
 */
package pe.zenlelia.geotaxi.taxista.service;

import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Instances hold no fields, and each call builds and shuts down its own client.
 */
public class TrackingService {

    private static final String TAG = "TrackingService";

    /**
     * Shared by every instance and call, and used only to add 0 to 999 ms to the first backoff.
     */
    private static final Random sRandom = new Random();

    /**
     * Adds the tracking fields of the reply to the common response fields, and SerializedName maps
     * the JSON keys state, zone_id_end, zone_name_end and time_end onto them.
     */
    public class TrackingResponse extends BaseService.CommonResponse {

        @SerializedName("state")
        private int state;
        @SerializedName("zone_id_end")
        private int zoneIdEnd;
        @SerializedName("zone_name_end")
        private String zoneNameEnd;
        @SerializedName("time_end")
        private String timeEnd;
        
        public TrackingResponse() {
            super();
        }
        
        /** Constructor usado para simplificar el manejo de error */
        public TrackingResponse(int errorId, String errorMessage) {
            super(errorId, errorMessage);
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public int getZoneIdEnd() {
            return zoneIdEnd;
        }

        public void setZoneIdEnd(int zoneIdEnd) {
            this.zoneIdEnd = zoneIdEnd;
        }

        public String getZoneNameEnd() {
            return zoneNameEnd;
        }

        public void setZoneNameEnd(String zoneNameEnd) {
            this.zoneNameEnd = zoneNameEnd;
        }

        public String getTimeEnd() {
            return timeEnd;
        }

        public void setTimeEnd(String timeEnd) {
            this.timeEnd = timeEnd;
        }

        
    }

    /**
     * Returns either the parsed reply or an error response built with id -1.
     */
    public TrackingResponse grabarTracking(long unitId, Location unitLocation,
            int unitStatus, long usuarioId, String imei) {

        TrackingResponse trackingResponse = null;

        try {
            String requestUrl = ServiceUtilities.POST_TRACKING_URL;

            // Se crea un nuevo cliente
            DefaultHttpClient client = new DefaultHttpClient();

            // Se obtienen los parámetros de conexión
            HttpParams connectionParams = client.getParams();

            // Without these limits, a stalled connection could block the calling thread with no
            // bound, because the attempt loop only moves on when execute or the read throws.
            HttpConnectionParams.setConnectionTimeout(connectionParams,
                    ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);

            HttpConnectionParams.setSoTimeout(connectionParams,
                    ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            // Crea objeto POST
            HttpPost httpPost = new HttpPost();

            // Agrega la URI del HTTP POST.
            httpPost.setURI(new URI(requestUrl));

            // Agrego los parametros a ser enviados.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
            nameValuePairs.add(new BasicNameValuePair("unit_id", String.valueOf(unitId)));
            // A null unitLocation throws here, and the outer catch turns that into the error
            // response without sending anything.
            nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(unitLocation.getLatitude())));
            nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(unitLocation.getLongitude())));
            nameValuePairs.add(new BasicNameValuePair("status", String.valueOf(unitStatus)));
            nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(usuarioId)));
            // String.valueOf on a null String sends the text "null" rather than leaving the field
            // out, and the same holds for a null provider below.
            nameValuePairs.add(new BasicNameValuePair("imei", String.valueOf(imei)));

            nameValuePairs.add(new BasicNameValuePair("provider", String.valueOf(unitLocation.getProvider())));
            // The bearing is sent as a float in degrees, for example "87.5".
            nameValuePairs.add(new BasicNameValuePair("orientation", String.valueOf(unitLocation.getBearing())));
            nameValuePairs.add(new BasicNameValuePair("accuracy", String.valueOf(unitLocation.getAccuracy())));

            // Se setean los parametros a ser enviados junto con el POST.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Counting starts at 1, so the condition attempts <= MAX_ATTEMPTS allows exactly
            // MAX_ATTEMPTS tries.
            int attempts = 1;

            // For example, nextInt returning 437 gives a first wait of 1437 ms.
            long backoffMillis = sRandom.nextInt(1000) + ServiceUtilities.BACKOFF_MILLIS;
            
            BufferedReader bufferedReader = null;

            // Se ejecuta el llamado al servicio con reintentos
            while (attempts <= ServiceUtilities.MAX_ATTEMPTS) {
                try {
                    // Llamada al servicio
                    HttpResponse response = client.execute(httpPost);
                    // The body is read line by line with the line breaks dropped, which does not
                    // change the JSON that Gson parses.
                    bufferedReader = new BufferedReader(
                            new InputStreamReader(response.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";
                    if (bufferedReader != null) {
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuffer.append(line);
                        }
                    }
                    String result = stringBuffer.toString();

                    Gson gson = new Gson();
                    // Malformed JSON makes Gson throw, so a bad body counts as a failed attempt
                    // and is retried like a network error.
                    trackingResponse = gson.fromJson(result, TrackingResponse.class);
                    break;
                } catch (Exception e) {
                    // On the last attempt there is no sleep; the error response is set and the
                    // loop ends.
                    if (attempts == ServiceUtilities.MAX_ATTEMPTS) {
                        trackingResponse = new TrackingResponse(-1, "Error al enviar tracking");
                        break;
                    }

                    try {
                        // The sleep blocks the calling thread, so the whole call can take several
                        // seconds.
                        Thread.sleep(backoffMillis);
                    } catch (InterruptedException e1) {
                        trackingResponse = new TrackingResponse(-1, "Error al enviar tracking");
                        // Restores the interrupt flag cleared by the sleep, so code further up the
                        // stack can still see the interruption.
                        Thread.currentThread().interrupt();
                        break;
                    }

                    // Each later wait doubles; for example, 1437 ms becomes 2874 ms.
                    backoffMillis *= 2;
                } finally {
                    // The finally block runs after every attempt, even one that ended with break.
                    // If closing fails, it replaces a reply already parsed with the error response
                    // and stops any further retry. The reader from an earlier attempt stays
                    // referenced, and closing an already closed BufferedReader does nothing.
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (Exception e2) {
                            // Un fallo al cerrar se informa como error
                            trackingResponse = new TrackingResponse(-1, "Error al enviar tracking");
                            break;
                        }
                    }
                }

                attempts++;
            }
            // Releases the client's connections once the loop has ended, either with a reply or by
            // giving up.
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            // Catches failures outside the loop, such as building the URI or the form entity.
            trackingResponse = new TrackingResponse(-1, "Error al enviar tracking");
        }

        return trackingResponse;
    }
    
    // Envía una alerta de auxilio de la unidad
    public BaseService.CommonResponse enviarAlertaAuxilio(long unitId, String message, String alertType) {

        // Uses the same request, retry and error steps as grabarTracking, but sends unit_id,
        // message and alert_type to the alert endpoint.
        BaseService.CommonResponse auxilioResponse = null;

        try {
            String requestUrl = ServiceUtilities.ENVIAR_ALERTA_AUXILIO_URL;

            // Se crea un nuevo cliente
            DefaultHttpClient client = new DefaultHttpClient();

            // Se obtienen los parámetros de conexión
            HttpParams connectionParams = client.getParams();

            HttpConnectionParams.setConnectionTimeout(connectionParams,
                    ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);

            HttpConnectionParams.setSoTimeout(connectionParams,
                    ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            // Crea objeto POST
            HttpPost httpPost = new HttpPost();

            // Agrega la URI del HTTP POST.
            httpPost.setURI(new URI(requestUrl));

            // Agrego los parametros a ser enviados.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);

            nameValuePairs.add(new BasicNameValuePair("unit_id", String.valueOf(unitId)));
            nameValuePairs.add(new BasicNameValuePair("message", message));
            nameValuePairs.add(new BasicNameValuePair("alert_type", alertType));

            // Se setean los parametros a ser enviados junto con el POST.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            int attempts = 1;

            // Draws its own jitter from the shared Random, so this wait is also 1000 to 1999 ms.
            long backoffMillis = sRandom.nextInt(1000) + ServiceUtilities.BACKOFF_MILLIS;
            
            BufferedReader bufferedReader = null;

            // Se ejecuta el llamado al servicio con reintentos
            while (attempts <= ServiceUtilities.MAX_ATTEMPTS) {
                try {
                    // Llamada al servicio
                    HttpResponse response = client.execute(httpPost);
                    bufferedReader = new BufferedReader(
                            new InputStreamReader(response.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";
                    if (bufferedReader != null) {
                        while ((line = bufferedReader.readLine()) != null) {
                            stringBuffer.append(line);
                        }
                    }
                    String result = stringBuffer.toString();

                    Gson gson = new Gson();
                    // The reply is parsed into the plain common response, so only the fields it
                    // declares are filled.
                    auxilioResponse = gson.fromJson(result, BaseService.CommonResponse.class);
                    break;
                } catch (Exception e) {
                    // Any failure reports error id -1 with the alert message, whether it comes
                    // from the last attempt, an interrupted sleep, a failed close or the setup
                    // steps.
                    if (attempts == ServiceUtilities.MAX_ATTEMPTS) {
                        auxilioResponse = new BaseService.CommonResponse(-1, "Error al enviar alerta auxilio");
                        break;
                    }

                    try {
                        Thread.sleep(backoffMillis);
                    } catch (InterruptedException e1) {
                        auxilioResponse = new BaseService.CommonResponse(-1, "Error al enviar alerta auxilio");
                        Thread.currentThread().interrupt();
                        break;
                    }

                    backoffMillis *= 2;
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (Exception e2) {
                            // Un fallo al cerrar se informa como error
                            auxilioResponse = new BaseService.CommonResponse(-1, "Error al enviar alerta auxilio");
                            break;
                        }
                    }
                }

                attempts++;
            }
            client.getConnectionManager().shutdown();
        } catch (Exception e) {
            auxilioResponse = new BaseService.CommonResponse(-1, "Error al enviar alerta auxilio");
        }

        return auxilioResponse;
    }
    
}
