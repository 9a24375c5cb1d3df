/*
 * Sends the device's IMEI and GCM registration id to a web service as a form POST, and retries
 * failed attempts with a randomized, doubling backoff. A JSON reply is parsed into a
 * BaseService.CommonResponse. An error id of zero marks the device as registered on the server
 * through GCMRegistrar, and the server's message is shown via CommonUtilities.displayMessage. If
 * every attempt fails, the wait is interrupted, or setup throws, a fixed failure message is shown
 * instead. The calling thread blocks on network I/O and sleeps.
 */
package pe.zenlelia.geotaxi.taxista.service;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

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

import pe.zenlelia.geotaxi.taxista.gcm.CommonUtilities;

public class GCMService {
	
	private static final String TAG = "GCMService";
	/**
	 * Shared across calls; it supplies the jitter added to the first retry delay.
	 */
	private static final Random sRandom = new Random();
	
	// -------------------------------------------------------------
	
	public static void registrarDispositivo(Context context, final String imei, final String gcmId) {
		// Shown only when no reply is handled, because a parsed reply returns early.
		String message = "No se pudo registrar el dispositivo";
		BaseService.CommonResponse response;
		
		try {
			String url = "https://ws.service.example/index.php/gcm_service/register";
			
			// One client and one POST request are built once and reused for every attempt.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();

			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = ServiceUtilities.CONNECTION_TIMEOUT_MILLIS;
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = ServiceUtilities.SOCKET_TIMEOUT_MILLIS;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			
			HttpPost httpPost = new HttpPost();
			httpPost.setURI(new URI(url));
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add( new BasicNameValuePair( "imei", imei ) );
			nameValuePairs.add( new BasicNameValuePair( "gcm_id", gcmId ) );
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			// A jitter of 0–999 ms is added once, then doubled with the rest. For example, a base
			// of 2000 ms with jitter 300 waits 2300 ms after the first failure and 4600 ms after
			// the second.
			long backoff = ServiceUtilities.BACKOFF_MILLIS + sRandom.nextInt(1000);
			
			// hasta 2 intentos
			for (int i = 1; i <= ServiceUtilities.MAX_ATTEMPTS; i++) {
				BufferedReader reader = null; 
				
				try {	
					HttpResponse httpResponse = httpClient.execute(httpPost);
					
					reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					
					StringBuffer sb = new StringBuffer("");
		            String line = "";
		            
		            // Line breaks are dropped, so the JSON is read as one concatenated string.
		            while (reader != null && (line = reader.readLine()) != null)
		            	sb.append(line);
		            
		            String jsonString = sb.toString();
		            
		            Gson gson = new Gson();
		            // Any exception from here on, such as malformed JSON or a null parse result,
		            // is caught below and counts as a failed attempt.
		            response = gson.fromJson(jsonString, BaseService.CommonResponse.class);
		            
		            String serverMessage = response.getMessage();
		            
		            // Sin error: marcar como registrado en el servidor
		            if (response.getErrorId() == 0)
		            	GCMRegistrar.setRegisteredOnServer(context, true);
		            
		            CommonUtilities.displayMessage(context, serverMessage);
		            
		            // Respuesta recibida: no reintentar
		            return;
				} catch (Exception e) {
					// The last attempt does not sleep; the loop ends and the fallback message is
					// shown.
					if (i == ServiceUtilities.MAX_ATTEMPTS) {
						response = new BaseService.CommonResponse(-1, "Error al registrar el dispositivo");
						break;
					}
					try {
						Thread.sleep(backoff);
					} catch (InterruptedException ie) {
						response = new BaseService.CommonResponse(-1, "Error al registrar el dispositivo");
						// Restores the interrupt flag so callers can still see the interruption,
						// then stops retrying.
						Thread.currentThread().interrupt();
						break;
					}
					// escalar el tiempo para dar más tiempo
					backoff *= 2;
				} finally {	
					// Closes the stream after success and failure alike, before the next retry or
					// the return.
					if (reader != null)
						reader.close();
				}
			}
		} catch (Exception e) {
			// Covers failures before any attempt runs, such as building the URI or encoding the
			// form entity.
			response = new BaseService.CommonResponse(-1, "Error al registrar el dispositivo");
		}
		
		CommonUtilities.displayMessage(context, message);
	}
	
	// -------------------------------------------------------------

}
