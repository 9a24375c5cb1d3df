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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import pe.zenlelia.geotaxi.taxista.model.Alert;
import pe.zenlelia.geotaxi.taxista.model.Comment;
import pe.zenlelia.geotaxi.taxista.model.Contact;
import pe.zenlelia.geotaxi.taxista.model.Evento;
import pe.zenlelia.geotaxi.taxista.model.Fotopapeleta;
import pe.zenlelia.geotaxi.taxista.model.Itinerary;
import pe.zenlelia.geotaxi.taxista.model.Live;
import pe.zenlelia.geotaxi.taxista.model.Ofertaxi;
import pe.zenlelia.geotaxi.taxista.model.PanicoList;
import pe.zenlelia.geotaxi.taxista.model.Poi;
import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.model.Unit;
import pe.zenlelia.geotaxi.taxista.model.Validador;
import pe.zenlelia.geotaxi.taxista.model.Zone;

/**
 * Holds no per-call state apart from the static jitter source, so one instance can serve many
 * calls; each method builds and discards its own client, request and reader.
 */
public class GeotaxiService
{
    /** Constantes */
    private static final String TAG = "GeotaxiService";

    /** Utilidades */
    private static final Random sRandom = new Random();

    /**
     * Gson target for the comments endpoint; lstComment is filled from the JSON key "lstComment"
     * and stays null when the key is absent.
     */
    public static class CommentResponse extends BaseService.CommonResponse
    {
        @SerializedName("lstComment")
        private List<Comment> lstComment;

        /**
         * Gson builds instances through this no-argument constructor and then sets only the fields
         * present in the JSON, so errorId and errorMessage come from the body.
         */
        public CommentResponse()
        {
        }

        /**
         * Used to build the failure result returned by obtenerComentariosUnidad, which passes -1
         * and a null list.
         */
        public CommentResponse(int errorId, String errorMessage, List<Comment> lstComment)
        {
            super(errorId, errorMessage);
            this.lstComment = lstComment;
        }

        public List<Comment> getLstComment()
        {
            return lstComment;
        }

        public void setLstComment(List<Comment> lstComment)
        {
            this.lstComment = lstComment;
        }
    }

    /**
     * Gson target for the agenda contacts endpoint; the Java field name differs from the JSON key,
     * so renaming the field is safe but changing the annotation is not.
     */
    public static class AgendaResponse extends BaseService.CommonResponse
    {
        /**
         * JSON "lstContact" lands in lstContactos; without this annotation Gson would look for a
         * key named "lstContactos" and leave the list null.
         */
        @SerializedName("lstContact")
        private List<Contact> lstContactos;

        public AgendaResponse()
        {
        }

        public AgendaResponse(int errorId, String errorMessage, List<Contact> lstContactos)
        {
            super(errorId, errorMessage);
            this.lstContactos = lstContactos;
        }

        public List<Contact> getLstContactos()
        {
            return lstContactos;
        }

        public void setLstContactos(List<Contact> lstContactos)
        {
            this.lstContactos = lstContactos;
        }
    }

    /**
     * Gson target for the service inbox; one page of services as selected by the limit and offset
     * sent by obtenerServicios.
     */
    public static class ServiceResponse extends BaseService.CommonResponse
    {
        @SerializedName("lstService")
        private List<Service> lstService;

        public ServiceResponse()
        {
        }

        public ServiceResponse(int errorId, String errorMessage, List<Service> lstService)
        {
            super(errorId, errorMessage);
            this.lstService = lstService;
        }

        public List<Service> getLstService()
        {
            return lstService;
        }

        public void setLstService(List<Service> lstService)
        {
            this.lstService = lstService;
        }
    }

    /**
     * Gson target for a single service read by getService; the object comes from the JSON key
     * "service".
     */
    public static class GetServiceResponse extends BaseService.CommonResponse
    {
        @SerializedName("service")
        private Service service;

        public GetServiceResponse()
        {
        }

        public GetServiceResponse(int errorId, String errorMessage, Service service)
        {
            super(errorId, errorMessage);
            this.service = service;
        }

        public Service getService()
        {
            return service;
        }

        public void setService(Service service)
        {
            this.service = service;
        }
    }

    /**
     * Result of the status, edit, on-place and arrival-date posts; all four parse their body into
     * this class.
     */
    public static class UpdateServiceResponse extends BaseService.CommonResponse
    {
        private Service service;

        public UpdateServiceResponse()
        {
        }

        public UpdateServiceResponse(int errorId, String errorMessage, Service service)
        {
            super(errorId, errorMessage);
            this.service = service;
        }

        public Service getService()
        {
            return service;
        }

        public void setService(Service service)
        {
            this.service = service;
        }
    }

    /**
     * Gson target for the itinerary of one service, read from the key "lstItinerary".
     */
    public static class ItineraryResponse extends BaseService.CommonResponse
    {
        @SerializedName("lstItinerary")
        private List<Itinerary> lstItinerary;

        public ItineraryResponse()
        {
        }

        public ItineraryResponse(int errorId, String errorMessage, List<Itinerary> lstItinerary)
        {
            super(errorId, errorMessage);
            this.lstItinerary = lstItinerary;
        }

        public List<Itinerary> getLstItinerary()
        {
            return lstItinerary;
        }

        public void setLstItinerary(List<Itinerary> lstItinerary)
        {
            this.lstItinerary = lstItinerary;
        }
    }

    /**
     * Non-static inner class, so every instance built with new inside this file is bound to the
     * enclosing GeotaxiService instance; it carries notification state plus the end-zone data of a
     * unit.
     */
    public class NotificationResponse extends BaseService.CommonResponse
    {
        /**
         * Primitive int, so a body without "state" leaves it at 0 rather than null.
         */
        @SerializedName("state")
        private int state;

        /**
         * Like state, defaults to 0 when "zone_id_end" is missing; together with the next two
         * fields it has the same shape as the zoneIdEnd, zoneNameEnd and timeEnd parameters of
         * actualizarFinUnidad.
         */
        @SerializedName("zone_id_end")
        private int zoneIdEnd;

        @SerializedName("zone_name_end")
        private String zoneNameEnd;

        /**
         * Kept as the raw string from "time_end"; no date parsing happens here.
         */
        @SerializedName("time_end")
        private String timeEnd;

        public NotificationResponse()
        {
        }

        /**
         * Builds an error-only result with no payload, so state and zoneIdEnd stay 0 and the
         * strings stay null.
         */
        public NotificationResponse(int errorId, String errorMessage)
        {
            super(errorId, errorMessage);
        }

        public int getState()
        {
            return state;
        }

        public void setState(int state)
        {
            this.state = state;
        }

        public int getZoneIdEnd()
        {
            return zoneIdEnd;
        }

        public void setZoneIdEnd(int zoneIdEnd)
        {
            this.zoneIdEnd = zoneIdEnd;
        }

        public String getZoneNameEnd()
        {
            return zoneNameEnd;
        }

        public void setZoneNameEnd(String zoneNameEnd)
        {
            this.zoneNameEnd = zoneNameEnd;
        }

        public String getTimeEnd()
        {
            return timeEnd;
        }

        public void setTimeEnd(String timeEnd)
        {
            this.timeEnd = timeEnd;
        }
    }

    /**
     * Gson target for home info, a list of points read from "lstPoi" for the unit and coordinates
     * passed to obtenerHomeInfo.
     */
    public static class HomeResponse extends BaseService.CommonResponse
    {
        @SerializedName("lstPoi")
        private List<Poi> lstPoi;

        public List<Poi> getLstPoi()
        {
            return lstPoi;
        }

        public void setLstPoi(List<Poi> lstPoi)
        {
            this.lstPoi = lstPoi;
        }

        public HomeResponse()
        {
        }

        public HomeResponse(int errorId, String errorMessage, List<Poi> lstPoi)
        {
            super(errorId, errorMessage);
            this.lstPoi = lstPoi;
        }
    }

    /**
     * Gson target for the offers list read from "lstOfertaxi".
     */
    public static class OfertaxiResponse extends BaseService.CommonResponse
    {
        @SerializedName("lstOfertaxi")
        private List<Ofertaxi> lstOfertaxi;

        public List<Ofertaxi> getLstOfertaxi()
        {
            return lstOfertaxi;
        }

        public void setLstOfertaxi(List<Ofertaxi> lstOfertaxi)
        {
            this.lstOfertaxi = lstOfertaxi;
        }

        public OfertaxiResponse()
        {
        }

        public OfertaxiResponse(int errorId, String errorMessage, List<Ofertaxi> lstOfertaxi)
        {
            super(errorId, errorMessage);
            this.lstOfertaxi = lstOfertaxi;
        }
    }

    /**
     * Gson target for the panic list; the getter is named getLstPanicoList and the setter
     * setLstPanico, but both reach the same field filled from "lstPanico".
     */
    public static class PanicoListResponse extends BaseService.CommonResponse
    {
        @SerializedName("lstPanico")
        private List<PanicoList> lstPanico;

        public List<PanicoList> getLstPanicoList()
        {
            return lstPanico;
        }

        public void setLstPanico(List<PanicoList> lstPanicoList)
        {
            lstPanico = lstPanicoList;
        }

        public PanicoListResponse()
        {
        }

        public PanicoListResponse(int errorId, String errorMessage, List<PanicoList> lstPanicoList)
        {
            super(errorId, errorMessage);
            this.lstPanico = lstPanicoList;
        }
    }

    /**
     * Gson target for the events list read from "lstEvent".
     */
    public static class EventResponse extends BaseService.CommonResponse
    {
        @SerializedName("lstEvent")
        private List<Evento> lstEvent;

        public EventResponse()
        {
        }

        public EventResponse(int errorId, String errorMessage, List<Evento> lstEvent)
        {
            super(errorId, errorMessage);
            this.lstEvent = lstEvent;
        }

        public List<Evento> getLstEvent()
        {
            return lstEvent;
        }

        public void setLstEvent(List<Evento> lstEvent)
        {
            this.lstEvent = lstEvent;
        }
    }

    /**
     * Gson target for the validators list read from "lstValidador".
     */
    public static class ValidadorResponse extends BaseService.CommonResponse
    {
        @SerializedName("lstValidador")
        private List<Validador> lstValidador;

        public List<Validador> getLstValidador()
        {
            return lstValidador;
        }

        public void setLstValidador(List<Validador> lstValidador)
        {
            this.lstValidador = lstValidador;
        }

        public ValidadorResponse()
        {
        }

        public ValidadorResponse(int errorId, String errorMessage, List<Validador> lstValidador)
        {
            super(errorId, errorMessage);
            this.lstValidador = lstValidador;
        }
    }

    /**
     * Gson target for a radar query; each of the four objects is optional and stays null when its
     * key is missing from the body, so callers must check each one.
     */
    public static class RadarResponse extends BaseService.CommonResponse
    {
        @SerializedName("fotopapeleta")
        private Fotopapeleta fotopapeleta;

        @SerializedName("event")
        private Evento event;

        @SerializedName("ofertaxi")
        private Ofertaxi ofertaxi;

        @SerializedName("live")
        private Live live;

        public RadarResponse()
        {
        }

        /**
         * Error-only constructor: all four radar objects remain null in the failure result.
         */
        public RadarResponse(int errorId, String errorMessage)
        {
            super(errorId, errorMessage);
        }

        public Fotopapeleta getFotopapeleta()
        {
            return fotopapeleta;
        }

        public void setFotopapeleta(Fotopapeleta fotopapeleta)
        {
            this.fotopapeleta = fotopapeleta;
        }

        public Evento getEvent()
        {
            return event;
        }

        public void setEvent(Evento event)
        {
            this.event = event;
        }

        public Ofertaxi getOfertaxi()
        {
            return ofertaxi;
        }

        public void setOfertaxi(Ofertaxi ofertaxi)
        {
            this.ofertaxi = ofertaxi;
        }

        public Live getLive()
        {
            return live;
        }

        public void setLive(Live live)
        {
            this.live = live;
        }
    }

    /**
     * Gson target for the zones of a company; the failure constructor leaves lstZone null.
     */
    public static class ZoneResponse extends BaseService.CommonResponse
    {
        @SerializedName("lstZone")
        private List<Zone> lstZone;

        public ZoneResponse()
        {
        }

        public ZoneResponse(int errorId, String errorMessage)
        {
            super(errorId, errorMessage);
        }

        public List<Zone> getLstZone()
        {
            return lstZone;
        }

        public void setLstZone(List<Zone> lstZone)
        {
            this.lstZone = lstZone;
        }
    }

    /**
     * Fetches one page of comments for a unit through a GET; limit and offset go to the server
     * unchanged, so paging rules such as a zero limit are decided there.
     */
    public CommentResponse obtenerComentariosUnidad(long unitId, int limit, int offset)
    {
        // Set only when a body parses; the normal path returns from inside the loop, so this null
        // survives only when no attempt runs.
        CommentResponse response = null;
        // Created before any network work so that every failure path, including the outer catch,
        // returns the same object.
        CommentResponse failResponse = new CommentResponse(-1, "Error al obtener los comentarios", null);

        try
        {
            String API_COMMENTS = "https://ws.dispatch.example/index.php/comment_service/comments";

            // Plain concatenation with no URL escaping, which holds because every value is a
            // number: unitId 15, limit 10, offset 20 append "?unit_id=15&limit=10&offset=20".
            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(API_COMMENTS);
            uriBuilder.append("?unit_id=").append(unitId);
            uriBuilder.append("&limit=").append(limit);
            uriBuilder.append("&offset=").append(offset);

            // A new client per call, configured through its own HttpParams; the timeouts must be
            // set before execute to take effect.
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            // Bounds how long a connection attempt may take; a timeout throws inside the attempt
            // and counts as one failed attempt.
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            // Bounds the wait for data once connected, so a server that stalls mid-body also
            // triggers a retry instead of hanging.
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            HttpGet httpGet = new HttpGet();
            // A URISyntaxException here happens before the retry loop and goes straight to the
            // outer catch, so it is never retried.
            httpGet.setURI(new URI(uriBuilder.toString()));
            // Declared outside the loop so the finally block can close whichever reader the latest
            // attempt opened.
            BufferedReader reader = null;

            // Worked example: with a base of B ms and a draw of 300, the waits before attempts 2,
            // 3 and 4 are B+300, 2(B+300) and 4(B+300); the jitter is drawn once per call, not per
            // attempt.
            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            // Attempts count from 1 so that i equal to MAX_ATTEMPTS marks the last one, after
            // which no sleep happens.
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    // The status code is never inspected; any response whose body parses as this
                    // JSON shape is returned, whatever its status.
                    HttpResponse httpResponse = client.execute(httpGet);
                    // A response without an entity gives a null from getEntity(), and the
                    // NullPointerException that follows is handled like any other failed attempt.
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    // readLine strips line terminators and the loop appends lines with no
                    // separator, so a body of "{", "\"a\":1", "}" becomes "{\"a\":1}", which
                    // parses the same because JSON strings cannot hold raw newlines.
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Malformed JSON makes Gson throw JsonSyntaxException inside this try, so
                        // a garbled body is retried like a network error.
                        response = gson.fromJson(result, CommentResponse.class);

                        // Returning here still runs the finally block, which closes the reader
                        // before the caller gets the response.
                        return response;
                    }
                }
                catch (Exception e)
                {
                    // Only attempts before the last one sleep; the last failure falls to the else
                    // branch and returns without waiting.
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            // Restores the interrupt flag that sleep cleared, so code up the stack
                            // can still see it, and stops retrying at once.
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        // Doubling after each failed attempt gives exponential backoff; the delay
                        // is a long, so values stay far from overflow for small attempt limits.
                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // Last attempt failed: the caller gets errorId -1 and the comments
                        // message, never an exception.
                        return failResponse;
                    }
                }
                finally
                {
                    // Runs after every attempt, on success or failure; a later attempt replaces
                    // reader, so each close targets the stream the current attempt opened.
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Catches anything thrown outside the per-attempt handler, including an IOException
            // from close() in the finally block, which in Java replaces even a pending successful
            // return.
            return failResponse;
        }

        // Reached only when MAX_ATTEMPTS is below 1 and the loop body never runs, in which case
        // the method returns null.
        return response;
    }

    /**
     * Reads the whole contact agenda of a user in one GET; there is no paging, so the full list
     * arrives in a single body.
     */
    public AgendaResponse obtenerContactosAgenda(long userId)
    {
        AgendaResponse response = null;
        AgendaResponse failResponse = new AgendaResponse(-1, "Error al obtener los contactos", null);

        try
        {
            String API_CONTACTS = "https://ws.dispatch.example/index.php/agenda_service/contacts";

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(API_CONTACTS);
            // The only query parameter; userId 42 yields "?user_id=42" appended to the endpoint.
            uriBuilder.append("?user_id=").append(userId);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(uriBuilder.toString()));
            BufferedReader reader = null;

            // Same backoff scheme as the other readers: one jitter draw per call, then doubling
            // after each failure.
            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpGet);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // The parsed object carries the contacts that Gson mapped from the key
                        // "lstContact".
                        response = gson.fromJson(result, AgendaResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            // An interrupt during the backoff sleep ends the call with the agenda
                            // failure result instead of continuing.
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // After MAX_ATTEMPTS failures the failure result with a null contact list
                        // is returned.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures while building the URI or client land here and are not retried.
            return failResponse;
        }

        return response;
    }

    /**
     * Uploads the user's full contact list in one POST, serialized to JSON inside a single form
     * field.
     */
    public BaseService.CommonResponse sincronizarAgenda(long userId, List<Contact> lstContactos)
    {
        BaseService.CommonResponse response = null;
        BaseService.CommonResponse failResponse = new BaseService.CommonResponse(-1, "Error al sincronizar agenda");

        try
        {
            String API_SYNC = "https://ws.dispatch.example/index.php/agenda_service/sync";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            // Uses a fixed 60000 ms socket timeout instead of the shared SOCKET_TIMEOUT_MILLIS, so
            // this upload can wait up to a minute for the server's reply on each attempt.
            HttpConnectionParams.setSoTimeout(httpParams, 60000);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI(API_SYNC));
            BufferedReader reader = null;

            Gson gson = new Gson();
            // Gson turns the list into a JSON array; a null list serializes to the text "null",
            // which is then sent as the field value.
            String jsonContactos = gson.toJson(lstContactos);

            // The 9 is only an initial capacity hint; the list grows as needed and here holds two
            // fields.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
            nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
            // jsonContactos is already a string, so String.valueOf passes it through unchanged.
            nameValuePairs.add(new BasicNameValuePair("contacts_phone", String.valueOf(jsonContactos)));

            // Encoding as UTF-8 keeps non-ASCII names intact: "ñ" is sent as "%C3%B1".
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            // Retry delay for the upload; the same form entity is reused on each attempt, so the
            // body is identical every time.
            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpPost);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        // A fresh Gson instance for parsing; the serializing instance above is
                        // replaced, not reused.
                        gson = new Gson();
                        // Parses into TrackingService.TrackingResponse; the assignment to a
                        // CommonResponse variable requires that type to extend it, and callers see
                        // it only as CommonResponse.
                        response = gson.fromJson(result, TrackingService.TrackingResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            // An interrupted sleep stops the upload with the sync failure result.
                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Also covers a failure of gson.toJson or of building the form entity, both of which
            // happen before the first attempt.
            return failResponse;
        }

        return response;
    }

    /**
     * Posts the memo and rating that a driver keeps about a passenger, both taken from the Contact
     * object.
     */
    public BaseService.CommonResponse actualizarMemo(Contact contacto)
    {
        BaseService.CommonResponse response = null;
        BaseService.CommonResponse failResponse = new BaseService.CommonResponse(-1, "Error al grabar memo");

        try
        {
            String API_MEMO = "https://ws.dispatch.example/index.php/agenda_service/memo";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI(API_MEMO));
            BufferedReader reader = null;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);
            // getDriverId() and getUserId() fill the driver and passenger ids; a null contacto
            // throws here and ends in the outer catch with no retry.
            nameValuePairs.add(new BasicNameValuePair("user_id_driver", String.valueOf(contacto.getDriverId())));
            nameValuePairs.add(new BasicNameValuePair("user_id_passenger", String.valueOf(contacto.getUserId())));
            // String.valueOf renders a null memo as the text "null", which the server would store
            // as that text.
            nameValuePairs.add(new BasicNameValuePair("dridir_customer_memo", String.valueOf(contacto.getMemo())));
            nameValuePairs.add(new BasicNameValuePair("dridir_customer_calification", String.valueOf(contacto.getCalification())));

            // UTF-8, like sincronizarAgenda, so accented memo text is percent-encoded as UTF-8
            // bytes.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpPost);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Only the common errorId and errorMessage are read back; the body carries
                        // no payload for this call.
                        response = gson.fromJson(result, BaseService.CommonResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            // Interruption during the wait returns the memo failure result and
                            // leaves the interrupt flag set.
                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // Final attempt failed: errorId -1 and the memo message.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Reached for errors before the loop or from closing the reader.
            return failResponse;
        }

        return response;
    }

    /**
     * Reads one page of the unit's service inbox, filtered by company and responsible type.
     */
    public ServiceResponse obtenerServicios(long unitId, int companyId, int responsibleType, int limit, int offset)
    {
        ServiceResponse response = null;
        ServiceResponse failResponse = new ServiceResponse(-1, "Error al obtener los servicios", null);

        try
        {
            String API_INBOX = "https://ws.dispatch.example/index.php/service_service/inbox";

            // Five numeric parameters in a fixed order: unitId 7, companyId 3, responsibleType 1,
            // limit 20, offset 0 append
            // "?unit_id=7&company_id=3&responsible_type=1&limit=20&offset=0".
            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(API_INBOX);
            uriBuilder.append("?unit_id=").append(unitId);
            uriBuilder.append("&company_id=").append(companyId);
            uriBuilder.append("&responsible_type=").append(responsibleType);
            uriBuilder.append("&limit=").append(limit);
            uriBuilder.append("&offset=").append(offset);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(uriBuilder.toString()));
            BufferedReader reader = null;

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            // Up to MAX_ATTEMPTS tries, each with its own connect and socket timeout, so the
            // worst-case duration is roughly the attempts times the timeouts plus the doubling
            // sleeps.
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpGet);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Gson fills lstService from the key "lstService"; an empty JSON array
                        // gives an empty list, and a missing key leaves it null.
                        response = gson.fromJson(result, ServiceResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        // Delay doubles after each failure, so consecutive waits stand in a 1:2:4
                        // ratio.
                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any error outside the attempts returns the inbox failure result with a null list.
            return failResponse;
        }

        return response;
    }

    /**
     * Posts a new service status together with data about the unit, vehicle and driver; the
     * server's reply may carry the updated Service.
     */
    public UpdateServiceResponse actualizarEstadoServicio(Service service, Unit unit)
    {
        UpdateServiceResponse response = null;
        UpdateServiceResponse failResponse = new UpdateServiceResponse(-1, "Error al actualizar el estado del servicio", null);

        try
        {
            String API_SERVICE_STATUS = "https://ws.dispatch.example/index.php/service_service/status";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI(API_SERVICE_STATUS));
            BufferedReader reader = null;

            // Capacity 10 matches the largest possible form: eight fixed fields plus
            // notification_status and arrival_date when both are present.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(10);
            nameValuePairs.add(new BasicNameValuePair("service_id", String.valueOf(service.getId())));
            nameValuePairs.add(new BasicNameValuePair("status", String.valueOf(service.getStatus())));
            nameValuePairs.add(new BasicNameValuePair("responsible_type", String.valueOf(unit.getResponsibleType())));
            // notification_status is sent only when it is non-zero, so 0 means "leave unsent"
            // rather than a value the server receives.
            if (service.getNotificationStatus() != 0)
            {
                nameValuePairs.add(new BasicNameValuePair("notification_status", String.valueOf(service.getNotificationStatus())));
            }
            // A null e-mail reaches the server as the text "null" because of String.valueOf.
            nameValuePairs.add(new BasicNameValuePair("passenger_email", String.valueOf(service.getPassengerEmail())));
            // The getter chain runs before the retry loop, so a unit without a vehicle or driver
            // fails immediately with the status failure result and is never retried.
            nameValuePairs.add(new BasicNameValuePair("number_plate", String.valueOf(unit.getVehicle().getNumberPlate())));
            // Joins name and first surname with one space: "Name" and "Surname" give "Name
            // Surname"; string concatenation renders a null part as "null".
            nameValuePairs.add(new BasicNameValuePair("driver_name", String.valueOf(String.valueOf(unit.getDriver().getName() + " " + unit.getDriver().getFirstSurname()))));
            // arrival_date is added only when present and non-empty, so an empty string and null
            // both omit the field.
            if (service.getArrivalDate() != null && !service.getArrivalDate().equals(""))
            {
                nameValuePairs.add(new BasicNameValuePair("arrival_date", String.valueOf(service.getArrivalDate())));
            }
            nameValuePairs.add(new BasicNameValuePair("unit_id", String.valueOf(unit.getId())));
            // Sends the fixed value "2" in the version field.
            nameValuePairs.add(new BasicNameValuePair("version", "2"));

            // No charset argument, so HttpClient's default content charset encodes the form,
            // unlike the UTF-8 used by sincronizarAgenda and actualizarMemo.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpPost);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // The reply is mapped onto UpdateServiceResponse, whose service field is
                        // matched by its name "service".
                        response = gson.fromJson(result, UpdateServiceResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        // Same doubling backoff between status post attempts; the whole form is
                        // sent again on each retry.
                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Errors from the getters, the URI or the entity land here without any network
            // attempt.
            return failResponse;
        }

        return response;
    }

    /**
     * Posts the driver-edited costs, coupon and observation of a service; status is not part of
     * this form.
     */
    public UpdateServiceResponse actualizarServicio(Service service)
    {
        UpdateServiceResponse response = null;
        UpdateServiceResponse failResponse = new UpdateServiceResponse(-1, "Error al actualizar el servicio", null);

        try
        {
            String API_EDIT = "https://ws.dispatch.example/index.php/service_service/edit";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI(API_EDIT));
            BufferedReader reader = null;

            // Capacity 7 equals the number of fields always sent.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
            nameValuePairs.add(new BasicNameValuePair("service_id", String.valueOf(service.getId())));
            // Each cost is rendered by String.valueOf, so the server receives the Java text form
            // of whatever type the getter returns.
            nameValuePairs.add(new BasicNameValuePair("toll_cost", String.valueOf(service.getTollCost())));
            nameValuePairs.add(new BasicNameValuePair("parking_cost", String.valueOf(service.getParkingCost())));
            nameValuePairs.add(new BasicNameValuePair("ac_cost", String.valueOf(service.getAcCost())));
            // A missing coupon number arrives as the text "null" rather than an empty field.
            nameValuePairs.add(new BasicNameValuePair("coupon_number", String.valueOf(service.getCouponNumber())));
            nameValuePairs.add(new BasicNameValuePair("driver_observation", String.valueOf(service.getDriverObservation())));
            // Sends the fixed value "2" in the version field.
            nameValuePairs.add(new BasicNameValuePair("version", "2"));

            // Encoded with the library's default charset, so accented characters in
            // driver_observation follow that charset, not UTF-8.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpPost);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Parsed like the status update, into UpdateServiceResponse.
                        response = gson.fromJson(result, UpdateServiceResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // Exhausting the attempts returns the edit failure result with a null
                        // service.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Posts the on-site notice for a service, identifying passenger, vehicle, driver and unit.
     */
    public UpdateServiceResponse notificarEnSitio(Service service, Unit unit)
    {
        UpdateServiceResponse response = null;
        UpdateServiceResponse failResponse = new UpdateServiceResponse(-1, "Error al notificar", null);

        try
        {
            String API_ONPLACE = "https://ws.dispatch.example/index.php/service_service/onplace";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI(API_ONPLACE));
            BufferedReader reader = null;

            // Capacity 7 equals the seven fields added below.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
            nameValuePairs.add(new BasicNameValuePair("passenger_email", String.valueOf(service.getPassengerEmail())));
            nameValuePairs.add(new BasicNameValuePair("number_plate", String.valueOf(unit.getVehicle().getNumberPlate())));
            // String.valueOf on the name turns a null name into "null" before the space and
            // surname are appended, giving the same "Name Surname" form as
            // actualizarEstadoServicio.
            nameValuePairs.add(new BasicNameValuePair("driver_name", String.valueOf(new StringBuilder(String.valueOf(unit.getDriver().getName())).append(" ").append(unit.getDriver().getFirstSurname()).toString())));
            nameValuePairs.add(new BasicNameValuePair("service_id", String.valueOf(service.getId())));
            // The status goes out under the key "service_status", not "status" as in
            // actualizarEstadoServicio.
            nameValuePairs.add(new BasicNameValuePair("service_status", String.valueOf(service.getStatus())));
            nameValuePairs.add(new BasicNameValuePair("unit_id", String.valueOf(unit.getId())));
            // Sends the fixed value "3" in the version field.
            nameValuePairs.add(new BasicNameValuePair("version", "3"));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpPost);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // The reply is read into UpdateServiceResponse, like the other service
                        // posts.
                        response = gson.fromJson(result, UpdateServiceResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            // Interrupted during backoff: the notice is not resent and the
                            // on-place failure result is returned.
                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Reads the itinerary of a single service in one GET keyed by its id.
     */
    public ItineraryResponse obtenerItinerario(long idService)
    {
        ItineraryResponse response = null;
        ItineraryResponse failResponse = new ItineraryResponse(-1, "Error al obtener el itinerario", null);

        try
        {
            String API_ITINERARY = "https://ws.dispatch.example/index.php/service_service/itinerary";

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(API_ITINERARY);
            // idService 100 appends "?service_id=100".
            uriBuilder.append("?service_id=").append(idService);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(uriBuilder.toString()));
            BufferedReader reader = null;

            // Jitter is drawn once here, so two concurrent calls are likely to retry at different
            // moments.
            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpGet);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Gson fills lstItinerary from "lstItinerary".
                        response = gson.fromJson(result, ItineraryResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // All attempts failed: errorId -1 and a null itinerary list.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Polls the notification state of a unit; the reply holds state and end-zone data.
     */
    public NotificationResponse obtenerEstadoNotificacion(long unitId)
    {
        NotificationResponse response = null;
        // Built through the inner-class constructor, which is bound to this GeotaxiService
        // instance.
        NotificationResponse failResponse = new NotificationResponse(-1, "Error al obtener el estado de notificación");

        try
        {
            String API_CHECK = "https://ws.dispatch.example/index.php/service_service/check";

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(API_CHECK);
            uriBuilder.append("?unit_id=").append(unitId);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(uriBuilder.toString()));
            BufferedReader reader = null;

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            // Uses MAX_ATTEMPTS_NOTIFICATION rather than MAX_ATTEMPTS, so the number of tries for
            // this poll is tuned apart from the other calls.
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS_NOTIFICATION; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpGet);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Absent keys leave state and zoneIdEnd at 0 and the strings null in the
                        // parsed result.
                        response = gson.fromJson(result, NotificationResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    // The last-attempt test uses the same notification limit as the loop; the two
                    // must change together, or the final failure would sleep or return early.
                    if (i != ServiceUtilities.MAX_ATTEMPTS_NOTIFICATION)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Errors before the first attempt return the notification failure result.
            return failResponse;
        }

        return response;
    }

    /**
     * Reads home-screen points for a unit at a given position.
     */
    public HomeResponse obtenerHomeInfo(long unitId, double latitude, double longitude)
    {
        HomeResponse response = null;
        HomeResponse failResponse = new HomeResponse(-1, "Error al obtener home info", null);

        try
        {
            String API_HOME_INFO = "https://ws.dispatch.example/index.php/geotaxi_service/info";

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(API_HOME_INFO);
            uriBuilder.append("?unit_id=").append(unitId);
            // StringBuilder.append(double) uses Double.toString: -12.0464 appends "-12.0464",
            // while values below 0.001 in magnitude switch to exponent form, for example 0.0001
            // becomes "1.0E-4".
            uriBuilder.append("&latitude=").append(latitude);
            uriBuilder.append("&longitude=").append(longitude);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(uriBuilder.toString()));
            BufferedReader reader = null;

            // Backoff for the home request, drawn once per call from the shared Random.
            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpGet);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Gson fills lstPoi from "lstPoi".
                        response = gson.fromJson(result, HomeResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // After the last failed attempt the home failure result with a null list
                        // is returned.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Reads one page of offers near a position; no unit id is sent.
     */
    public OfertaxiResponse obtenerOfertas(double latitude, double longitude, int limit, int offset)
    {
        OfertaxiResponse response = null;
        OfertaxiResponse failResponse = new OfertaxiResponse(-1, "Error al obtener ofertaxi", null);

        try
        {
            String API_OFERTAXI = "https://ws.dispatch.example/index.php/geotaxi_service/ofertaxi";

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(API_OFERTAXI);
            // Latitude and longitude are appended in Double.toString form, then limit and offset
            // as integers.
            uriBuilder.append("?latitude=").append(latitude);
            uriBuilder.append("&longitude=").append(longitude);
            uriBuilder.append("&limit=").append(limit);
            uriBuilder.append("&offset=").append(offset);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(uriBuilder.toString()));
            BufferedReader reader = null;

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpGet);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Gson fills lstOfertaxi from "lstOfertaxi".
                        response = gson.fromJson(result, OfertaxiResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        // Delay doubles before the next offers attempt.
                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Reads one page of panic entries near a position, using the same four query parameters as
     * obtenerOfertas.
     */
    public PanicoListResponse ObtenerEmergenciaList(double latitude, double longitude, int limit, int offset)
    {
        PanicoListResponse response = null;
        // Its failure message is the same text obtenerEventos uses, so the message alone does not
        // tell the two apart.
        PanicoListResponse failResponse = new PanicoListResponse(-1, "Error al obtener eventos", null);

        try
        {
            String API_PANICO_LIST = "https://ws.dispatch.example/index.php/geotaxi_service/panicolist";

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(API_PANICO_LIST);
            uriBuilder.append("?latitude=").append(latitude);
            uriBuilder.append("&longitude=").append(longitude);
            uriBuilder.append("&limit=").append(limit);
            uriBuilder.append("&offset=").append(offset);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(uriBuilder.toString()));
            BufferedReader reader = null;

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpGet);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Gson fills lstPanico from "lstPanico", readable through
                        // getLstPanicoList.
                        response = gson.fromJson(result, PanicoListResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // Final attempt failed: errorId -1 and a null panic list.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Reads one page of events near a position with latitude, longitude, limit and offset.
     */
    public EventResponse obtenerEventos(double latitude, double longitude, int limit, int offset)
    {
        EventResponse response = null;
        EventResponse failResponse = new EventResponse(-1, "Error al obtener eventos", null);

        try
        {
            String API_EVENTS = "https://ws.dispatch.example/index.php/geotaxi_service/events";

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(API_EVENTS);
            uriBuilder.append("?latitude=").append(latitude);
            uriBuilder.append("&longitude=").append(longitude);
            uriBuilder.append("&limit=").append(limit);
            uriBuilder.append("&offset=").append(offset);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(uriBuilder.toString()));
            BufferedReader reader = null;

            // Retry delay for the events request; sleeps happen only between attempts.
            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpGet);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Gson fills lstEvent from "lstEvent".
                        response = gson.fromJson(result, EventResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // Exhausted attempts return the events failure result.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Posts one live point with position, unit and type taken from the Live object.
     */
    public BaseService.CommonResponse grabarLive(Live live)
    {
        BaseService.CommonResponse response = null;
        BaseService.CommonResponse failResponse = new BaseService.CommonResponse(-1, "Error al grabar evento");

        try
        {
            String API_LIVE = "https://ws.dispatch.example/index.php/geotaxi_service/live";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI(API_LIVE));
            BufferedReader reader = null;

            // Capacity 4 equals the four fields added below.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(live.getLatitude())));
            nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(live.getLongitude())));
            nameValuePairs.add(new BasicNameValuePair("unit_id", String.valueOf(live.getUnitId())));
            // The type value is sent in its String.valueOf form, so the server gets whatever text
            // that type produces.
            nameValuePairs.add(new BasicNameValuePair("type", String.valueOf(live.getType())));

            // Default-charset form encoding; all four values are numeric or type text here.
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpPost);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Only errorId and errorMessage are read back from the reply.
                        response = gson.fromJson(result, BaseService.CommonResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // After the last failure the caller gets the live-point failure result.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Reads one page of validators near a position, with the same parameter layout as the other
     * nearby lists.
     */
    public ValidadorResponse obtenerValidadores(double latitude, double longitude, int limit, int offset)
    {
        ValidadorResponse response = null;
        ValidadorResponse failResponse = new ValidadorResponse(-1, "Error al obtener los validadores", null);

        try
        {
            String API_VALIDADORES = "https://ws.dispatch.example/index.php/geotaxi_service/validadores";

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(API_VALIDADORES);
            uriBuilder.append("?latitude=").append(latitude);
            uriBuilder.append("&longitude=").append(longitude);
            uriBuilder.append("&limit=").append(limit);
            uriBuilder.append("&offset=").append(offset);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(uriBuilder.toString()));
            BufferedReader reader = null;

            // Backoff for the validators request.
            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpGet);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Gson fills lstValidador from "lstValidador".
                        response = gson.fromJson(result, ValidadorResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // All attempts failed: errorId -1 and a null list.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Asks the radar endpoint what lies at the current position, optionally with the previous one;
     * the reply may hold a fotopapeleta, an event, an offer and a live point.
     */
    public RadarResponse consultarRadar(Location currentLocation, Location previousLocation)
    {
        RadarResponse response = null;
        RadarResponse failResponse = new RadarResponse(-1, "Error al obtener el radar");

        try
        {
            String API_RADAR = "https://ws.dispatch.example/index.php/geotaxi_service/radar";

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(API_RADAR);
            // currentLocation is required; a null value throws while building the query and
            // returns the radar failure result with no request sent.
            uriBuilder.append("?latitude=").append(currentLocation.getLatitude());
            uriBuilder.append("&longitude=").append(currentLocation.getLongitude());
            // Previous coordinates are added only when a previous fix exists, so the first query
            // sends just latitude and longitude.
            if (previousLocation != null)
            {
                uriBuilder.append("&previous_latitude=").append(previousLocation.getLatitude());
                uriBuilder.append("&previous_longitude=").append(previousLocation.getLongitude());
            }

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(uriBuilder.toString()));
            BufferedReader reader = null;

            // The delay is used only when MAX_ATTEMPTS_RADAR is above 1; with a single attempt the
            // first failure returns without sleeping.
            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS_RADAR; i++) // Un solo intento
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpGet);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Each of the four radar objects is null when its key is missing, which is
                        // the normal case for places with nothing nearby.
                        response = gson.fromJson(result, RadarResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    // When i is already the limit, no sleep happens and the else branch returns
                    // the failure result.
                    if (i != ServiceUtilities.MAX_ATTEMPTS_RADAR)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // The radar failure result carries no objects, so callers see all four as
                        // null.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Posts the arrival time of a unit at a service, with service and unit ids passed in directly.
     */
    public UpdateServiceResponse actualizarHoraArribo(long idService, long idUnit, String fechaArribo)
    {
        UpdateServiceResponse response = null;
        UpdateServiceResponse failResponse = new UpdateServiceResponse(-1, "Error al actualizar la hora de arribo", null);

        try
        {
            String API_ARRIVAL_DATE = "https://ws.dispatch.example/index.php/service_service/set_arrival_date";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI(API_ARRIVAL_DATE));
            BufferedReader reader = null;

            // Capacity 3 equals the three fields added below.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("service_id", String.valueOf(idService)));
            nameValuePairs.add(new BasicNameValuePair("unit_id", String.valueOf(idUnit)));
            // fechaArribo is sent as given with no format check; a null value is sent as the text
            // "null".
            nameValuePairs.add(new BasicNameValuePair("arrival_date", String.valueOf(fechaArribo)));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpPost);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // The reply is read into UpdateServiceResponse like the other service
                        // posts.
                        response = gson.fromJson(result, UpdateServiceResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // Final attempt failed: the arrival-time failure result with a null
                        // service.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Posts a new state value for a unit; the server decides what each state number means.
     */
    public BaseService.CommonResponse actualizarEstadoUnidad(long unitId, int state)

    {
        BaseService.CommonResponse response = null;
        BaseService.CommonResponse failResponse = new BaseService.CommonResponse(-1, "Error al actualizar el estado de la unidad");

        try
        {
            String API_UNIT_STATE = "https://ws.dispatch.example/index.php/unit_service/state";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI(API_UNIT_STATE));
            BufferedReader reader = null;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            // Capacity 2 holds the unit id and state fields.
            nameValuePairs.add(new BasicNameValuePair("unit_id", String.valueOf(unitId)));
            // The int state is sent in decimal form, for example 2 becomes "2".
            nameValuePairs.add(new BasicNameValuePair("state", String.valueOf(state)));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpPost);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Only the common error fields are read back.
                        response = gson.fromJson(result, BaseService.CommonResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // After the last attempt the unit-state failure result is returned.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Errors before the first attempt return the same failure result without retrying.
            return failResponse;
        }

        return response;
    }

    /**
     * Reads the zones of a company; this endpoint sits under "service/zones", not under one of the
     * "_service" paths the other calls use.
     */
    public ZoneResponse obtenerZonas(int companyId)
    {
        ZoneResponse response = null;
        // The two-argument constructor leaves lstZone null in the failure result.
        ZoneResponse failResponse = new ZoneResponse(-1, "Error al obtener las zonas");

        try
        {
            String API_ZONES = "https://ws.dispatch.example/index.php/service/zones";

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(API_ZONES);
            // companyId 3 appends "?company_id=3".
            uriBuilder.append("?company_id=").append(companyId);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(uriBuilder.toString()));
            BufferedReader reader = null;

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpGet);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Gson fills lstZone from "lstZone".
                        response = gson.fromJson(result, ZoneResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // Exhausted attempts return the zones failure result.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Posts the end zone and end time of a unit.
     */
    public BaseService.CommonResponse actualizarFinUnidad(long unitId, int zoneIdEnd, String zoneNameEnd, String timeEnd)
    {
        BaseService.CommonResponse response = null;
        BaseService.CommonResponse failResponse = new BaseService.CommonResponse(-1, "Error al actualizar el fin de la unidad");

        try
        {
            String API_UPDATE_END = "https://ws.dispatch.example/index.php/unit_service/update_end";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI(API_UPDATE_END));
            BufferedReader reader = null;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("unit_id", String.valueOf(unitId)));
            // The form keys are zone_id, zone_name and end_time, not the zone_id_end,
            // zone_name_end and time_end keys read into NotificationResponse.
            nameValuePairs.add(new BasicNameValuePair("zone_id", String.valueOf(zoneIdEnd)));
            nameValuePairs.add(new BasicNameValuePair("zone_name", String.valueOf(zoneNameEnd)));
            // timeEnd is sent as given; a null becomes the text "null".
            nameValuePairs.add(new BasicNameValuePair("end_time", String.valueOf(timeEnd)));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpPost);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Only the common error fields are read back.
                        response = gson.fromJson(result, BaseService.CommonResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // Final failure returns the end-update failure result.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Registers a unit, user and device IMEI for notifications and reads back the notification
     * state.
     */
    public NotificationResponse requestNotification(long unitId, long userId, String imei)
    {
        NotificationResponse response = null;
        NotificationResponse failResponse = new NotificationResponse(-1, "Error al solicitar las notificaciones");

        try
        {
            String API_NOTIFICATION = "https://ws.dispatch.example/index.php/unit_service/notification";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI(API_NOTIFICATION));
            BufferedReader reader = null;

            // Fixed version "2" is sent with the form.
            String version = "2";

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            nameValuePairs.add(new BasicNameValuePair("unit_id", String.valueOf(unitId)));
            nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
            // The IMEI string is passed through unchanged; a null IMEI is sent as "null".
            nameValuePairs.add(new BasicNameValuePair("imei", String.valueOf(imei)));
            nameValuePairs.add(new BasicNameValuePair("version", String.valueOf(version)));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            // Uses the notification attempt limit, like obtenerEstadoNotificacion and
            // sendReceivedNotification.
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS_NOTIFICATION; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpPost);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // The reply has the same shape as the state poll, so state and end-zone
                        // fields may be filled.
                        response = gson.fromJson(result, NotificationResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS_NOTIFICATION)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            // An interrupted wait returns failResponse, with the "solicitar las
                            // notificaciones" message.
                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // The final failed attempt returns a new result with a different message
                        // than failResponse, so callers can tell an exhausted retry from an
                        // interrupt or setup error.
                        return new NotificationResponse(-1, "Error al enviar tracking");
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Setup errors or a failed close return failResponse.
            return failResponse;
        }

        return response;
    }

    /**
     * Posts an alert with its type, user, unit, company and position taken from the Alert object.
     */
    public BaseService.CommonResponse sendAlert(Alert alert)
    {
        BaseService.CommonResponse response = null;
        BaseService.CommonResponse failResponse = new BaseService.CommonResponse(-1, "Error al graba las alertas");

        try
        {
            final String API_ALERT = "https://ws.dispatch.example/index.php/geotaxi_service/alert";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI(API_ALERT));
            BufferedReader reader = null;

            // Capacity 8 equals the eight fields added below.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
            nameValuePairs.add(new BasicNameValuePair("alert_type", String.valueOf(alert.getType())));
            nameValuePairs.add(new BasicNameValuePair("user_phone", String.valueOf(alert.getUserPhone())));
            nameValuePairs.add(new BasicNameValuePair("user_name", String.valueOf(alert.getUserName())));
            nameValuePairs.add(new BasicNameValuePair("unit_id", String.valueOf(alert.getUnitId())));
            nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(alert.getUserId())));
            nameValuePairs.add(new BasicNameValuePair("company_id", String.valueOf(alert.getCompanyId())));
            // Coordinates are rendered with String.valueOf, so a double gives the same
            // Double.toString text seen in the GET queries.
            nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(alert.getLatitude())));
            nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(alert.getLongitude())));

            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpPost);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Only the common error fields are read back.
                        response = gson.fromJson(result, BaseService.CommonResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            // An interrupt during backoff returns a fresh result whose message
                            // differs from failResponse.
                            return new BaseService.CommonResponse(-1, "Error al grabar la alerta");
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // The final failed attempt returns yet another message, so each of the
                        // three failure paths of this method carries its own text.
                        return new BaseService.CommonResponse(-1, "Error al grabar alerta");
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // failResponse is returned only for errors outside the retry loop.
            return failResponse;
        }

        return response;
    }

    /**
     * Reads one service by id within a company.
     */
    public GetServiceResponse getService(long serviceId, int companyId)
    {
        GetServiceResponse response = null;
        GetServiceResponse failResponse = new GetServiceResponse(-1, "Error al obtener el servicio", null);

        try
        {
            String API_SERVICE = "https://ws.dispatch.example/index.php/service_service/service";

            StringBuilder uriBuilder = new StringBuilder();
            uriBuilder.append(API_SERVICE);
            uriBuilder.append("?service_id=").append(serviceId);
            // serviceId 100 and companyId 3 append "?service_id=100&company_id=3".
            uriBuilder.append("&company_id=").append(companyId);

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);

            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(uriBuilder.toString()));
            BufferedReader reader = null;

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpGet);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Gson fills service from the key "service".
                        response = gson.fromJson(result, GetServiceResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            return failResponse;
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // All attempts failed: errorId -1 and a null service.
                        return failResponse;
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return failResponse;
        }

        return response;
    }

    /**
     * Posts only the unit id to acknowledge that notifications were received.
     */
    public BaseService.CommonResponse sendReceivedNotification(long unitId)
    {
        BaseService.CommonResponse response = null;
        BaseService.CommonResponse failResponse = new BaseService.CommonResponse(-1, "Error al enviar la notificación de alertas");

        try
        {
            final String API_NOTIFICATION_RECEIVED = "https://ws.dispatch.example/index.php/unit_service/notification_received";
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
            HttpConnectionParams.setSoTimeout(httpParams, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI(API_NOTIFICATION_RECEIVED));
            BufferedReader reader = null;

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
            // Capacity 8 is only a hint; this form carries the single unit_id field.
            nameValuePairs.add(new BasicNameValuePair("unit_id", String.valueOf(unitId)));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            long delayTime = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
            // Uses the notification attempt limit rather than MAX_ATTEMPTS.
            for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS_NOTIFICATION; i++)
            {
                try
                {
                    HttpResponse httpResponse = client.execute(httpPost);
                    reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    StringBuffer stringBuffer = new StringBuffer("");
                    String line = "";

                    if (reader != null)
                    {
                        while ((line = reader.readLine()) != null)
                        {
                            stringBuffer.append(line);
                        }

                        String result = stringBuffer.toString();
                        Gson gson = new Gson();
                        // Only the common error fields are read back.
                        response = gson.fromJson(result, BaseService.CommonResponse.class);

                        return response;
                    }
                }
                catch (Exception e)
                {
                    if (i != ServiceUtilities.MAX_ATTEMPTS_NOTIFICATION)
                    {
                        try
                        {
                            Thread.sleep(delayTime);
                        }
                        catch (InterruptedException ie)
                        {
                            Thread.currentThread().interrupt();

                            // An interrupt returns a fresh result with its own reception message,
                            // not failResponse.
                            return new BaseService.CommonResponse(-1, "Error al enviar la notificación de recepción");
                        }

                        delayTime = 2 * delayTime;
                    }
                    else
                    {
                        // Exhausted attempts return another distinct message, separate from both
                        // the interrupt path and failResponse.
                        return new BaseService.CommonResponse(-1, "Error al enviar recepción de notificación");
                    }
                }
                finally
                {
                    if (reader != null)
                    {
                        reader.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // failResponse is reached only for setup errors or an exception thrown outside the
            // attempt handler.
            return failResponse;
        }

        // Reached only when MAX_ATTEMPTS_NOTIFICATION is below 1, which makes the method return
        // null.
        return response;
    }
}
