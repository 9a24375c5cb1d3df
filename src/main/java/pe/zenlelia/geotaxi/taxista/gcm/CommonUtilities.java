package pe.zenlelia.geotaxi.taxista.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Holds shared constants and one static helper. The class is final and is not meant to be
 * instantiated.
 */
public final class  CommonUtilities {
	 // give your server registration url here
    public static final String SERVER_URL = null; 

    // Google project id
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 

    /**
     * Tag used on log messages.
     */
    public static final String TAG = "GCMGeotaxiTaxista";

    /**
     * A receiver gets displayMessage broadcasts only if it registers for exactly this action
     * string.
     */
    public static final String DISPLAY_MESSAGE_ACTION = "pe.zenlelia.geotaxi.taxista.DISPLAY_MESSAGE";

    /**
     * The key under which displayMessage stores the text in the intent.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
