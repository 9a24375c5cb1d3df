/*
 * Static helpers that link the app's state and domain codes to the Android UI. They map
 * availability, service status, payment type, priority and currency codes to icons, colors,
 * background drawables and localized strings. They also show and hide a loading overlay and alert
 * dialogs, place calls, and open routes in Google Maps or Waze, falling back to the store listing
 * when the app is not installed. Other helpers post, update and cancel notifications. Nothing is
 * kept between calls: each method reads what it needs from the passed Context, whether resources,
 * system services or the GeotaxiTaxista application object. buildStatusNotification builds the
 * ongoing status notification and updateStatusNotification posts it under one fixed id, so each
 * availability change replaces it in place.
 */
package pe.zenlelia.geotaxi.taxista.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.CommonItem;
import pe.zenlelia.geotaxi.taxista.model.Service;
import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.ui.LoginActivity;
import pe.zenlelia.geotaxi.taxista.ui.PrincipalActivity;
import pe.zenlelia.geotaxi.taxista.ui.ServiciosActivity;
import pe.zenlelia.geotaxi.taxista.ui.ServiciosEmpresaActivity;

/**
 * UIUtils es una clase que contiene métodos para la interacción con la interfaz de usuario.
 *
 */
public class UIUtils {

    private static final String TAG = "UIUtils";

    /**
     * Obtiene el icono actual de disponibilidad del usuario.
     * @param context
     * @return
     */
    public static int getAvailabilityIcon(Context context) {
        // Starts at the available icon, so a context that is not an Activity, or a missing
        // application object, still yields a valid drawable id.
        int icon = R.drawable.ic_libre_x;
        if (context instanceof Activity) {
            // The cast assumes the application class is GeotaxiTaxista, the shared object that
            // holds the current availability code.
            GeotaxiTaxista app = (GeotaxiTaxista) ((Activity) context).getApplication();
            if (app != null) {
                int estado = app.getAvailability();

                // Only BUSY gets a distinct icon. AVAILABLE, DISCONNECTED and any unknown code all
                // resolve to ic_libre_x, so a disconnected unit shows the same icon as a free one.
                switch (estado) {
                    case Constantes.UnitAvailability.AVAILABLE:
                        icon = R.drawable.ic_libre_x;
                        break;
                    case Constantes.UnitAvailability.BUSY:
                        icon = R.drawable.ic_ocupado_x;
                        break;
                    case Constantes.UnitAvailability.DISCONNECTED:
                        icon = R.drawable.ic_libre_x;
                        break;
                    default:
                        icon = R.drawable.ic_libre_x;
                        break;
                }
            }
        }
        return icon;
    }

    /**
     *
     * Llama a un número determinado.
     * @param phoneToCall
     */
    public static void invokeCall(Context context, String phoneToCall) {
        // ACTION_CALL dials at once instead of opening the dialer, and Android requires the
        // CALL_PHONE permission for it.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // The number is appended to the tel: scheme as given, so "987654321" becomes
        // tel:987654321.
        callIntent.setData(Uri.parse("tel:" + phoneToCall));
        context.startActivity(callIntent);
    }

    /**
     * Redirecciona a la clase login.
     * @param context Contexto
     */
    public static void redirectoToLogin(Context context) {
        // The calling activity is finished first so it leaves the back stack and Back from login
        // does not return to it. A context that is not an Activity skips this step.
        if (context instanceof Activity){
            ((Activity)context).finish();
        }
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TOP removes any activities above an existing LoginActivity in the task, so login
        // ends up on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Muestra el mensaje en el popup de carga.
     * @param context
     * @param message
     */
    public static void setLoadingMessage(Context context, String message) {
        // Needs an Activity whose layout has wrapperLoader, bar1 and txvLoading. Both the wrapper
        // and the bar are made visible on each call because hideLoadingMessage only hides the
        // wrapper.
        if (context instanceof Activity) {
            ((RelativeLayout)((Activity)context).findViewById(R.id.wrapperLoader)).setVisibility(View.VISIBLE);
            ((ProgressBar)((Activity)context).findViewById(R.id.bar1)).setVisibility(View.VISIBLE);
            ((TextView)((Activity)context).findViewById(R.id.txvLoading)).setText(message);
        }
    }

    /**
     * Oculta la ventana de carga.
     * @param context
     */
    public static void hideLoadingMessage(Context context) {
        // Hides the whole overlay through its wrapper. The bar and the text keep their state until
        // the next setLoadingMessage call.
        if (context instanceof Activity) {
            ((RelativeLayout)((Activity)context).findViewById(R.id.wrapperLoader)).setVisibility(View.GONE);
        }
    }

    /**
     * Muestra un alert generico.
     * @param context
     * @param titulo
     * @param mensaje
     */
    public static void showAlert(Context context, String titulo, String mensaje) {
        // The dialog is built and shown at once.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titulo);
        builder.setMessage(mensaje);
        // The single accept button takes its label from the aceptar resource, so it follows the
        // device locale. Its listener does nothing, so a tap only dismisses the dialog.
        builder.setPositiveButton(context.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Instancia un alert generico pero lo retorna.
     * @param context
     * @param titulo
     * @param mensaje
     * @return
     */
    public static AlertDialog createAlert(Context context, String titulo, String mensaje) {
        // Builds the same dialog as showAlert but does not show it, so the caller can attach
        // listeners or choose when to call show().
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titulo);
        builder.setMessage(mensaje);
        builder.setPositiveButton(context.getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        AlertDialog alert = builder.create();
        return alert;
    }

    /**
     * Selecciona un valor generico para un spinner.
     */
    public static void setSelectedValue(Spinner spinner, String selectedItem) {
        //Select the value in the spinner
        for (int i = 0; i < spinner.getCount(); i++) {
            //Select the value in the spinner by searching it
            CommonItem item = ((CommonItem) spinner.getItemAtPosition(i));
            // Compares CommonItem.getValue() with equals, so every item in the spinner must be a
            // CommonItem with a non-null value. The first match is selected and later duplicates
            // are ignored. With no match, the current selection stays as it was.
            if (item.getValue().equals(selectedItem)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Establece el action view para el menuitem
     * @param context
     * @param menuItem
     */
    public static void setActionView(Context context, MenuItem menuItem) {
        // A null menu item is ignored. Otherwise an indeterminate ProgressBar replaces the item's
        // view in the action bar and shows a spinning indicator in its place.
        if (menuItem != null) {
            ProgressBar bar = new ProgressBar(context);
            bar.setIndeterminate(true);
            menuItem.setActionView(bar);
        }
    }

    /**
     * Maps a service status code to its localized label from string resources. Each of the eleven
     * known statuses has its own string, and an unknown code yields an empty string, so the result
     * can go straight into a TextView without a null check.
     */
    public static String obtenerDescripcionEstado(Context context, final int serviceStatus) {
        String descripcionEstado = "";

        switch (serviceStatus) {
            case Constantes.ServiceStatus.NUEVO_GEOTAXI:
                descripcionEstado = context.getResources().getString(R.string.estado_nuevo_geotaxi);
                break;
            case Constantes.ServiceStatus.NUEVA_RESERVA:
                descripcionEstado = context.getResources().getString(R.string.estado_nueva_reserva);
                break;
            case Constantes.ServiceStatus.ALERTADO:
                descripcionEstado = context.getResources().getString(R.string.estado_alertado);
                break;
            case Constantes.ServiceStatus.ASIGNADO:
                descripcionEstado = context.getResources().getString(R.string.estado_asignado);
                break;
            case Constantes.ServiceStatus.UBICADO:
                descripcionEstado = context.getResources().getString(R.string.estado_ubicado);
                break;
            case Constantes.ServiceStatus.USUARIO_CONTACTADO:
                descripcionEstado = context.getResources().getString(R.string.estado_usuario_contactado);
                break;
            case Constantes.ServiceStatus.EN_SERVICIO:
                descripcionEstado = context.getResources().getString(R.string.estado_en_servicio);
                break;
            case Constantes.ServiceStatus.REALIZADO:
                descripcionEstado = context.getResources().getString(R.string.estado_realizado);
                break;
            case Constantes.ServiceStatus.CERRADO:
                descripcionEstado = context.getResources().getString(R.string.estado_cerrado);
                break;
            case Constantes.ServiceStatus.RECHAZADO:
                descripcionEstado = context.getResources().getString(R.string.estado_rechazado);
                break;
            case Constantes.ServiceStatus.ANULADO:
                descripcionEstado = context.getResources().getString(R.string.estado_anulado);
                break;
            default:
                descripcionEstado = "";
                break;
        }

        return descripcionEstado;
    }

    /**
     * Returns the localized payment label: CASH gives the efectivo string, COUPON gives the vale
     * string, and any other code gives an empty string.
     */
    public static String obtenerDescripcionTipoPago(Context context, int tipoPago) {
        String tipoPagoDesc = "";

        switch (tipoPago) {
            case Constantes.PaymentType.CASH:
                tipoPagoDesc = context.getResources().getString(R.string.efectivo);
                break;
            case Constantes.PaymentType.COUPON:
                tipoPagoDesc = context.getResources().getString(R.string.vale);
                break;
            default:
                tipoPagoDesc = "";
                break;
        }

        return tipoPagoDesc;
    }

    /**
     * Returns the localized label for HIGH, MEDIUM or LOW priority. Any other value yields an
     * empty string rather than null.
     */
    public static String obtenerDescripcionPrioridad(Context context, int prioridad) {
        String prioridadDesc = "";

        switch (prioridad) {
            case Constantes.Priority.HIGH:
                prioridadDesc = context.getResources().getString(R.string.prioridad_alta);
                break;
            case Constantes.Priority.MEDIUM:
                prioridadDesc = context.getResources().getString(R.string.prioridad_media);
                break;
            case Constantes.Priority.LOW:
                prioridadDesc = context.getResources().getString(R.string.prioridad_baja);
                break;
            default:
                prioridadDesc = "";
                break;
        }

        return prioridadDesc;
    }

    /**
     * Resolves a service status to an actual color value, not a resource id. Resources.getColor
     * returns a packed ARGB int that can go straight to setBackgroundColor or setTextColor.
     * Unknown statuses fall back to the black color resource, so every call replaces the initial
     * 0.
     */
    public static int obtenerColorServicio(Context context, int serviceStatus) {
        int color = 0;

        switch (serviceStatus) {
            case Constantes.ServiceStatus.NUEVO_GEOTAXI:
                color = context.getResources().getColor(R.color.bg_nuevo_geotaxi);
                break;
            case Constantes.ServiceStatus.NUEVA_RESERVA:
                color = context.getResources().getColor(R.color.bg_nueva_reserva);
                break;
            case Constantes.ServiceStatus.ALERTADO:
                color = context.getResources().getColor(R.color.bg_alertado);
                break;
            case Constantes.ServiceStatus.ASIGNADO:
                color = context.getResources().getColor(R.color.bg_asignado);
                break;
            case Constantes.ServiceStatus.UBICADO:
                color = context.getResources().getColor(R.color.bg_ubicado);
                break;
            case Constantes.ServiceStatus.USUARIO_CONTACTADO:
                color = context.getResources().getColor(R.color.bg_usuario_contactado);
                break;
            case Constantes.ServiceStatus.EN_SERVICIO:
                color = context.getResources().getColor(R.color.bg_en_servicio);
                break;
            case Constantes.ServiceStatus.REALIZADO:
                color = context.getResources().getColor(R.color.bg_realizado);
                break;
            case Constantes.ServiceStatus.CERRADO:
                color = context.getResources().getColor(R.color.bg_cerrado);
                break;
            case Constantes.ServiceStatus.RECHAZADO:
                color = context.getResources().getColor(R.color.bg_rechazado);
                break;
            case Constantes.ServiceStatus.ANULADO:
                color = context.getResources().getColor(R.color.bg_anulado);
                break;
            default:
                color = context.getResources().getColor(R.color.black);
                break;
        }

        return color;
    }

    /**
     * Consigue las indicaciones de como llegar al origen de servicio.
     *
     * @param service
     */
    public static void verMapaComoLlegar(Context context, Service service, Location location) {
        // A coordinate of exactly 0 counts as no origin, so a service whose origin latitude or
        // longitude is 0 gets the no-address alert. This check runs before the location check, so
        // a missing address wins over a missing device fix.
        if (service == null || service.getOriginLatitude() == 0 || service.getOriginLongitude() == 0) {
            showAlert(context, context.getResources().getString(R.string.sin_direccion), context.getResources().getString(R.string.mensaje_sin_direccion));
            return;
        }

        // Without a current device fix there is no start point for saddr, so the user sees the
        // no-location alert instead.
        if (location != null) {
            double desdeLat, desdeLon, hastaLat, hastaLon;
            String descripcion;

            // For example, a fix at -12.1,-77.03 and an origin at -12.05,-77.04 labelled "Av.
            // Arequipa 100" give saddr=-12.1,-77.03&daddr=-12.05,-77.04 (Av. Arequipa 100),
            // followed by hl=es for a Spanish interface.
            desdeLat = location.getLatitude();
            desdeLon = location.getLongitude();
            hastaLat = service.getOriginLatitude();
            hastaLon = service.getOriginLongitude();
            descripcion = service.getOriginAddress();
            // Doubles are concatenated with Double.toString, which always uses a dot, so -12.05
            // stays "-12.05" in the URL whatever the device locale. The origin address goes in as
            // the label in parentheses, encoded but for its spaces and commas, so an '&', '#' or
            // '?' in it cannot cut the query.
            String strUri = "http://maps.google.com/maps?saddr=" + desdeLat + "," + desdeLon + "&daddr=" + hastaLat + "," + hastaLon + " (" + Uri.encode(descripcion, " ,") + ")&iwloc=A&hl=es";

            // ACTION_VIEW on an http maps URL lets the system pick the handler, such as the maps
            // app or a browser. Unlike invokeGMaps, no target package is forced here.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(strUri));
            context.startActivity(intent);
        } else {
            showAlert(context, context.getResources().getString(R.string.sin_ubicacion), context.getResources().getString(R.string.mensaje_sin_ubicacion));
        }
    }

    /**
     * Takes the activity currently in front as a plain Object, which may be null or of any type.
     * Only the two service-list screens react, each by reloading through refreshFromNotification,
     * and any other value is ignored.
     */
    public static void actualizarPendientes(Object currentActivity) {
        if (currentActivity != null && currentActivity instanceof ServiciosActivity) {
            ServiciosActivity serviciosActivity = (ServiciosActivity) currentActivity;
            serviciosActivity.refreshFromNotification();
        }

        if (currentActivity != null && currentActivity instanceof ServiciosEmpresaActivity) {
            ServiciosEmpresaActivity serviciosActivity = (ServiciosEmpresaActivity) currentActivity;
            serviciosActivity.refreshFromNotification();
        }
    }

    /**
     * Genera la notificacion de nuevo servicio.
     */
    public static void generateNotification(Context context, String message) {
        // Uses the older Notification constructor, where the message doubles as the ticker text
        // shown in the status bar when the notification is posted.
        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);

        // The application context is cast to GeotaxiTaxista to read the logged-in user, whose data
        // picks the screen this notification opens.
        GeotaxiTaxista app = (GeotaxiTaxista) context.getApplicationContext();
        User user = null;
        Intent notificationIntent = null;

        if (app != null) {
            user = app.getLoggedUser();
        }

        if (user != null) {
            // Only the first unit's responsible type is checked, so a logged user is expected to
            // have at least one unit. An independent driver (TAXISTA_INDEPENDIENTE) goes to
            // ServiciosActivity and anyone else to ServiciosEmpresaActivity. With no logged user,
            // ServiciosEmpresaActivity is the default.
            if (user.getLstUnits().get(0).getResponsibleType() == Constantes.TAXISTA_INDEPENDIENTE) {
                notificationIntent = new Intent(context, ServiciosActivity.class);
            } else {
                notificationIntent = new Intent(context, ServiciosEmpresaActivity.class);
            }
        } else {
            notificationIntent = new Intent(context, ServiciosEmpresaActivity.class);
        }


        // CLEAR_TOP together with SINGLE_TOP reuses a running instance of the target screen,
        // delivering the intent to onNewIntent instead of recreating it, and drops whatever sits
        // above it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with no flags reuses the PendingIntent for the same target class. Because
        // notify uses id 0, each new call replaces the previous notification instead of stacking
        // another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, title, message, pendingIntent);
        // AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Sound, vibration and lights all follow the device defaults, unlike the builder-based
        // notifications below, which pick their own sound.
        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        notificationManager.notify(0, notification);
    }

    /**
     * Genera la notificacion de nuevo servicio.
     *
     * @param context
     * @param notificationId     Identificador unico para la notificacion.
     * @param drawableIcon       resource drawable de icono
     * @param rawSound           resource sound R.raw.*
     * @param title
     * @param mensaje
     * @param classToRedirect    Clase a la cual se redirecciona.
     */
    public static void generateGeotaxiNotification(Context context, int notificationId, int drawableIcon, int rawSound, String title, String mensaje, Class<?> classToRedirect, HashMap<String, String> params) {

        // With setAutoCancel(false) the notification stays after a tap. It goes away only by a
        // swipe, removeNotification, or removeAllServiceNotification when its id is one of the
        // service ids.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(drawableIcon)
                        .setAutoCancel(false)
                        .setContentTitle(title)
                        .setContentText(mensaje);

        // Lights and vibration use the defaults, but sound is kept out of them so the raw sound
        // below can apply. With rawSound 0 the notification has no sound.
        mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);

        if (rawSound != 0) {
            Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + rawSound);
            mBuilder.setSound(sound);
        }

        Intent resultIntent = new Intent(context, classToRedirect);

        // The id is stored as a String extra, so the opened screen must read it with
        // getStringExtra and parse it if it needs the number, for example to cancel this
        // notification.
        resultIntent.putExtra("pe.zenlelia.geotaxi.taxista.NOTIFICATION_ID", String.valueOf(notificationId));

        // Each map entry is copied as a String extra. A null map adds nothing beyond the id.
        if (params != null)
            for (String key : params.keySet()) {
                resultIntent.putExtra(key, params.get(key));
            }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // addParentStack reads the parent declared for classToRedirect in the manifest, so Back
        // from the opened screen goes up to that parent instead of leaving the app.
        stackBuilder.addParentStack(classToRedirect);
        stackBuilder.addNextIntent(resultIntent);
        // Extras do not count when the system matches intents, so the notification id is the
        // request code: each notification keeps its own PendingIntent and extras, and
        // FLAG_UPDATE_CURRENT only refreshes those of a notification posted again under its id.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        notificationId,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id that is already shown replaces that notification in place.
        mNotificationManager.notify(notificationId, mBuilder.build());

    }

    /**
     * Indica si algun proceso de la aplicacion esta en primer plano.
     *
     * @param context
     * @return
     */
    public static boolean isAppForeground(Context context) {
        // Matches process uids against this app's uid, so any of the app's processes counts. The
        // first one at IMPORTANCE_FOREGROUND ends the loop with true.
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = mActivityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.uid == context.getApplicationInfo().uid
                    && info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        // When no process of this app is in the foreground, for example only a background service
        // is running, the result is false.
        return false;
    }

    /**
     * Genera la notificacion de nuevo servicio.
     *
     * @param context
     * @param notificationId     Identificador unico para la notificacion.
     * @param drawableIcon       resource drawable de icono
     * @param rawSound           resource sound R.raw.*
     * @param title
     * @param mensaje
     * @param classToRedirect    Clase a la cual se redirecciona.
     */
    public static void generateCustomNotification(Context context, int notificationId, int drawableIcon, int rawSound, String title, String mensaje, Class<?> classToRedirect, String radar_titulo, String radar_mensaje) {

        // Unlike generateGeotaxiNotification, this notification clears itself on tap and applies
        // no light or vibration defaults. Every call sets a sound URI built from rawSound.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(drawableIcon)
                        .setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(mensaje);

        Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + rawSound);
        mBuilder.setSound(sound);

        Intent resultIntent = new Intent(context, classToRedirect);

        // Radar extras are attached only when the message is non-null. In that case the title is
        // attached too, even if it is null.
        if (radar_mensaje != null) {
            resultIntent.putExtra("pe.zenlelia.geotaxi.taxista.RADAR_TITULO", radar_titulo);
            resultIntent.putExtra("pe.zenlelia.geotaxi.taxista.RADAR_MENSAJE", radar_mensaje);
        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Same back-stack setup as generateGeotaxiNotification: the manifest parent of
        // classToRedirect sits below the opened screen.
        stackBuilder.addParentStack(classToRedirect);
        stackBuilder.addNextIntent(resultIntent);
        // As in generateGeotaxiNotification, one PendingIntent per notification id, so the newest
        // radar extras replace only those of the notification posted under the same id.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        notificationId,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing an id replaces the notification already shown under it.
        mNotificationManager.notify(notificationId, mBuilder.build());

    }

    /**
     * Reproduce el sonido dado un resource.
     * @param context
     * @param soundId
     */
    public static void playSound(Context context, int soundId) {
        // create() prepares the player for the resource; playback runs asynchronously after
        // start() returns, and the player is released once it completes.
        MediaPlayer mp = MediaPlayer.create(context, soundId);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }

    /**
     * Genera la notificacion fija de estado de disponibilidad.
     *
     * @param context
     * @return
     */
    public static Notification buildStatusNotification(Context context, int availability) {
        // Starts at the exit icon, which also covers any availability code not listed below.
        int ico = R.drawable.ic_salir;
        // Unlike getAvailabilityIcon, DISCONNECTED gets its own icon here, and the plain icons are
        // used instead of the _x variants.
        switch (availability) {
            case Constantes.UnitAvailability.DISCONNECTED:
                ico = R.drawable.ic_salir;
                break;
            case Constantes.UnitAvailability.AVAILABLE:
                ico = R.drawable.ic_libre;
                break;
            case Constantes.UnitAvailability.BUSY:
                ico = R.drawable.ic_ocupado;
                break;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Title and text are fixed literals rather than resources. setOngoing(true) keeps the
        // notification in the ongoing section, where it cannot be swiped away.
        builder.setContentTitle("Geotaxi").setContentText("Servicio de tracking activado.")
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false).setOngoing(true).setSmallIcon(ico);


        Intent resultIntent = null;
        resultIntent = new Intent(context, PrincipalActivity.class);
        // REORDER_TO_FRONT brings a running PrincipalActivity to the top of its task instead of
        // starting another instance.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(PrincipalActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent each time the
        // status notification is rebuilt.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);


        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification through "clear all", so it goes away only when
        // cancelled by its id.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        return notification;
    }

    /**
     * Actualiza la notificación de estado y disponibilidad del usuario.
     *
     * @param context
     * @param availability
     */
    public static void updateStatusNotification(Context context, int availability) {
        // Posting the rebuilt notification under ONGOIN_NOTIFICATION_ID replaces the current one,
        // so switching from available to busy swaps ic_libre for ic_ocupado without adding a
        // second entry.
        Notification notification = buildStatusNotification(context, availability);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(Constantes.ONGOIN_NOTIFICATION_ID, notification);
    }

    /**
     * Proporciona la imagen de fondo para el estado dado.
     * @param context
     * @param status
     * @return
     */
    public static int getServiceStatusBackgroundResource(Context context, int status) {

        int bgResource;

        // Each of the eleven service statuses has its own list-item background. An unknown code
        // gets the new-reservation background rather than a neutral one.
        switch (status) {
            case Constantes.ServiceStatus.NUEVO_GEOTAXI:
                bgResource = R.drawable.bg_item_nuevo_geotaxi;
                break;
            case Constantes.ServiceStatus.NUEVA_RESERVA:
                bgResource = R.drawable.bg_item_nueva_reserva;
                break;
            case Constantes.ServiceStatus.ALERTADO:
                bgResource = R.drawable.bg_item_alertado;
                break;
            case Constantes.ServiceStatus.ASIGNADO:
                bgResource = R.drawable.bg_item_asignado;
                break;
            case Constantes.ServiceStatus.UBICADO:
                bgResource = R.drawable.bg_item_ubicado;
                break;
            case Constantes.ServiceStatus.USUARIO_CONTACTADO:
                bgResource = R.drawable.bg_item_usuario_contactado;
                break;
            case Constantes.ServiceStatus.EN_SERVICIO:
                bgResource = R.drawable.bg_item_en_servicio;
                break;
            case Constantes.ServiceStatus.REALIZADO:
                bgResource = R.drawable.bg_item_realizado;
                break;
            case Constantes.ServiceStatus.CERRADO:
                bgResource = R.drawable.bg_item_cerrado;
                break;
            case Constantes.ServiceStatus.RECHAZADO:
                bgResource = R.drawable.bg_item_rechazado;
                break;
            case Constantes.ServiceStatus.ANULADO:
                bgResource = R.drawable.bg_item_anulado;
                break;
            default:
                bgResource = R.drawable.bg_item_nueva_reserva;
                break;
        }

        return bgResource;
    }

    /**
     * Obtiene la moneda
     * @param currency
     * @return
     */
    public static String getCurrency(int currency) {
        String monedaSimbolo = "";

        // Code 1 gives "S/." and code 2 gives "$". Any other code leaves the empty string, so a
        // price would show with no symbol.
        switch (currency) {
            case 1:
                monedaSimbolo = "S/.";
                break;
            case 2:
                monedaSimbolo = "$";
                break;
        }

        return monedaSimbolo;
    }

    public static void invokeGMaps(Context context, double latPartida, double lonPartida, double latDestino, double lonDestino, String mensaje) {

        // This install check runs before the try, so only the launch steps fall under the Toast
        // fallback.
        boolean hasGMaps = Util.isPackageInstalled(Constantes.PACKAGE_NAME_GMAPS, context);

        try {
            if (hasGMaps) {
                // The label is encoded but for its spaces and commas, as in verMapaComoLlegar.
                String strUri = "http://maps.google.com/maps?saddr=" + latPartida + "," + lonPartida + "&daddr=" + latDestino + "," + lonDestino + " (" + Uri.encode(mensaje, " ,") + ")&iwloc=A&hl=es";
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(strUri));
                // setClassName targets the Maps activity directly, so no chooser appears. If that
                // activity is not found, startActivity throws and the catch shows the Toast.
                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                context.startActivity(intent);
            } else {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                marketIntent.setData(Uri.parse("market://details?id=" + Constantes.PACKAGE_NAME_GMAPS));
                context.startActivity(marketIntent);
            }
        }catch (Exception e){
            // Any failure in either branch is reported with a short Spanish Toast instead of
            // propagating to the caller.
            Toast.makeText(context, "No se puede ejecutar Google Maps. Por favor, int\u00e9ntalo nuevamente", Toast.LENGTH_SHORT).show();
        }
    }

    public static void invokeWaze(Context context, double latDestino, double lonDestino) {
        try {
            // Here the install check sits inside the try, so a failure in it also ends in the
            // Toast.
            boolean hasWaze = Util.isPackageInstalled(Constantes.PACKAGE_NAME_WAZE, context);

            if (hasWaze) {
                String strUri = "waze://?ll=" + latDestino + "," + lonDestino + "&navigate=yes";
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(strUri));
                context.startActivity(intent);
            } else {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Same store fallback as invokeGMaps, pointing at the Waze package listing.
                marketIntent.setData(Uri.parse("market://details?id=" + Constantes.PACKAGE_NAME_WAZE));
                context.startActivity(marketIntent);
            }
        }catch (Exception e){
            Toast.makeText(context, "No se puede ejecutar WAZE. Por favor, int\u00e9ntalo nuevamente", Toast.LENGTH_SHORT).show();
        }
    }

    public static void removeNotification(Context context, int notificationId){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that is not currently shown has no effect.
        nm.cancel(notificationId);
    }

    public static void removeAllServiceNotification(Context context){
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // Cancels the five service notification ids one by one. Any exception is caught and
            // ignored, so a failure stops the remaining cancels without being reported.
            nm.cancel(Constantes.Notification.NEW_SERVICE);
            nm.cancel(Constantes.Notification.CONFIRMED_SERVICE);
            nm.cancel(Constantes.Notification.PASSENGER_REJECTS_SERVICE);
            nm.cancel(Constantes.Notification.REJECTED_SERVICE);
            nm.cancel(Constantes.Notification.UPDATED_SERVICE);
        } catch(Exception e){

        }
    }

}
