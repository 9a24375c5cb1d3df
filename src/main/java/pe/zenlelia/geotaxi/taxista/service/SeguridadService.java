/*
 * Sends the driver app's account requests (login, password reminder, password change, extra login
 * data, logout) to a remote web service as URL-encoded HTTP POSTs and turns the JSON replies into
 * response objects. Every public method follows the same path: build a fresh client with connect
 * and read timeouts, fill in the form fields, run a retry loop that executes the POST, reads the
 * whole body and parses it with Gson, then shut the client down. Failures never escape as
 * exceptions. Each method returns an error response with id -1 and a fixed message instead. The
 * only state shared between calls is the static random source used to vary the retry delays.
 */
package pe.zenlelia.geotaxi.taxista.service;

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

import pe.zenlelia.geotaxi.taxista.model.User;

/**
 * Holds no per-instance state, so one instance can serve any number of calls, and each call owns
 * its own HTTP client from creation to shutdown.
 */
public class SeguridadService {
	
	private static final String TAG = "SeguridadService";
	/**
	 * Shared by every method and instance, and used only to add up to 999 ms of spread to the
	 * first retry delay so that clients failing together do not retry in step.
	 */
	private static final Random sRandom = new Random();
	
	/**
	 * Returns the parsed server reply on success, or a LoginResponse with error id -1 and a null
	 * user when every attempt fails, the wait is interrupted, the body parses to null, or setup
	 * throws.
	 */
	public LoginResponse login(String usuario, String contrasena, int tipoUsuarioId, 
			String imei, String version) {
		
		// Stays null until an attempt parses a body or a failure branch assigns an error, which is
		// why the null check after the loop is needed.
		LoginResponse loginResponse = null;
		
		try {
			
			String loginURL = "https://ws.api-host.example/index.php/service/login";
            HttpParams params;
            
			// A new client per call, so timeouts and connections are never shared between requests
			// and are released by the shutdown after the loop.
			DefaultHttpClient httpClient    = new DefaultHttpClient();
			
	        params = httpClient.getParams();
	        // Both limits come from ServiceUtilities, so every request in this class waits the
	        // same maximum time to connect and to receive data.
	        HttpConnectionParams.setConnectionTimeout(params, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
	        HttpConnectionParams.setSoTimeout(params, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
	        
			HttpPost postMethod = new HttpPost();
			postMethod.setURI(new URI(loginURL));
			
			// The size hint matches the five fields sent, and the server reads them by these exact
			// field names.
			List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			
			nameValuePairs.add(new BasicNameValuePair("user_login", usuario));
			nameValuePairs.add(new BasicNameValuePair("user_pwd", contrasena));
			nameValuePairs.add(new BasicNameValuePair("usertype_id", 
					String.valueOf(tipoUsuarioId)));
			nameValuePairs.add(new BasicNameValuePair("imei", imei));
			nameValuePairs.add(new BasicNameValuePair("app_version", version));
			
			// The same entity is sent again on every retry, so the form body is encoded only once
			// per call.
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = null;
			BufferedReader reader = null;
			
			// Counts from 1 so that on the last allowed attempt the counter equals MAX_ATTEMPTS,
			// which the catch block checks.
			int timesTried = 1;
			// The first wait is BACKOFF_MILLIS plus a random 0 to 999 ms, and it doubles after
			// each failed attempt. For example, a draw of 300 with a backoff of 1000 gives waits
			// of 1300, then 2600, then 5200.
			long waitTime = sRandom.nextInt(1000) + ServiceUtilities.BACKOFF_MILLIS; // Add 1 second to the random
			
			// Ends through a break on the first parsed body or on a final failure, so at most
			// MAX_ATTEMPTS requests are made with at most MAX_ATTEMPTS - 1 sleeps between them.
			while (timesTried <= ServiceUtilities.MAX_ATTEMPTS) {
				
				try {
			        // Any exception from here to the parse, including a network error, a timeout
			        // or malformed JSON, counts as a failed attempt and leads to a retry.
			        response = httpClient.execute(postMethod);
			        reader = new BufferedReader(
			        		new InputStreamReader(response.getEntity().getContent()));
			        
			        StringBuffer resultJsonBuffer = new StringBuffer("");
			        
			        if (reader != null) {
			        	
			        	String line, result;
			        	
		            	// Lines are joined without their line breaks, which is harmless for JSON
		            	// because line breaks between tokens are only whitespace.
		            	while ((line = reader.readLine()) != null) {
		            		resultJsonBuffer.append(line);
		            	}
		            	
		            	result = resultJsonBuffer.toString();
		            	
		            	Gson gson = new Gson();
		            	// Whatever the server put in the body becomes the result, including an
		            	// error id it reports. Only transport or parse failures become the local
		            	// -1 error.
		            	loginResponse = gson.fromJson(result, LoginResponse.class);
		            	
		            	// Leaves the loop after the first body that reads and parses without an
		            	// exception, even if the server reported an error inside it.
		            	break;
		            }
			    } catch (Exception ex) {
			        // On the last allowed attempt the error is recorded right away and the loop
			        // ends without a pointless final sleep.
			        if (timesTried == ServiceUtilities.MAX_ATTEMPTS) {
			        	loginResponse = new LoginResponse(-1, "Error al obtener realizar el login", null);
			        	break;
			        }
			        
			        try {
			        	// Blocks the calling thread, so these methods must not run on a thread
			        	// that has to stay responsive.
			        	Thread.sleep(waitTime);
			        } catch (InterruptedException e) {
			        	// Restores the interrupt flag so the caller can still see that the thread
			        	// was interrupted, and then gives up without further attempts.
			        	Thread.currentThread().interrupt();
			        	loginResponse = new LoginResponse(-1, "Error al obtener realizar el login", null);
			        	break;
			        }
			        
			        // Doubles the delay for the next failure. Because it is a long and attempts
			        // are bounded, it cannot grow without limit.
			        waitTime *= 2;
			    } finally {
			    	// Closes the body stream of the attempt that just ran. An IOException thrown
			    	// here escapes the loop and is turned into the error response by the outer
			    	// catch.
			    	if (reader != null) {
			    		reader.close();
				    }
			    }
				
				timesTried++;
			}
			// Releases the connections of this call's client once the loop has finished, whether
			// it succeeded or failed.
			httpClient.getConnectionManager().shutdown();
			if (loginResponse == null) {
				// Una respuesta vacía se lee como null
				loginResponse = new LoginResponse(-1, "Error al obtener realizar el login", null);
			}
			
		} catch (Exception e) {
			// Catches setup failures such as a bad URI or an unsupported form encoding, and also
			// exceptions thrown while closing the reader.
			loginResponse = new LoginResponse(-1, "Error al obtener realizar el login", null);
		}
		
		return loginResponse;
	}
	
	/**
	 * Asks the service to send the user a password reminder. It uses the same retry loop as login
	 * and returns the parsed CommonResponse or an error with id -1.
	 */
	public BaseService.CommonResponse recordarPassword(String usuario) {
		
		BaseService.CommonResponse commonResponse = null;
		
		try {
			
			String recordarPasswordURL = "https://ws.api-host.example/index.php/service/user_remember_pwd";
            HttpParams params;
            
			DefaultHttpClient httpClient    = new DefaultHttpClient();
			
	        params = httpClient.getParams();
	        HttpConnectionParams.setConnectionTimeout(params, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
	        HttpConnectionParams.setSoTimeout(params, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
	        
			HttpPost postMethod = new HttpPost();
			postMethod.setURI(new URI(recordarPasswordURL));
			
			List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			
			nameValuePairs.add(new BasicNameValuePair("user_login", usuario));
			// Always sends user type 2 whatever account is named, so this request only covers that
			// user type.
			nameValuePairs.add(new BasicNameValuePair("usertype_id", 
					String.valueOf(2)));
			
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = null;
			BufferedReader reader = null;
			
			int timesTried = 1;
			long waitTime = sRandom.nextInt(1000) + ServiceUtilities.BACKOFF_MILLIS; // Add 1 second to the random
			
			while (timesTried <= ServiceUtilities.MAX_ATTEMPTS) {
				
				try {
			        response = httpClient.execute(postMethod);
			        reader = new BufferedReader(
			        		new InputStreamReader(response.getEntity().getContent()));
			        
			        StringBuffer resultJsonBuffer = new StringBuffer("");
			        
			        if (reader != null) {
			        	
			        	String line, result;
			        	
		            	while ((line = reader.readLine()) != null) {
		            		resultJsonBuffer.append(line);
		            	}
		            	
		            	result = resultJsonBuffer.toString();
		            	
		            	Gson gson = new Gson();
		            	// A blank body parses to null here, and this method has no null check
		            	// after the loop, so the caller can receive null.
		            	commonResponse = gson.fromJson(result, BaseService.CommonResponse.class);
		            	
		            	break;
		            }
			    } catch (Exception ex) {
			        if (timesTried == ServiceUtilities.MAX_ATTEMPTS) {
			        	commonResponse = new BaseService.CommonResponse(-1, "Error al recordar password");
			        	break;
			        }
			        
			        try {
			        	Thread.sleep(waitTime);
			        } catch (InterruptedException e) {
			        	Thread.currentThread().interrupt();
			        	commonResponse = new BaseService.CommonResponse(-1, "Error al recordar password");
			        	break;
			        }
			        
			        waitTime *= 2;
			    } finally {
			    	if (reader != null) {
			    		reader.close();
				    }
			    }
				
				timesTried++;
			}
			// Runs after every path through the loop, including breaks taken from inside the catch
			// block.
			httpClient.getConnectionManager().shutdown();
			
		} catch (Exception e) {
			commonResponse = new BaseService.CommonResponse(-1, "Error al recordar password");
		}
		
		return commonResponse;
	}
	
	/**
	 * Changes the password by sending the current and the new one together. Unlike the other
	 * methods, it makes a single attempt.
	 */
	public BaseService.CommonResponse cambiarPassword(String usuario, String passwordActual, String passwordNueva, 
			int tipoUsuarioId) {
		
		BaseService.CommonResponse commonResponse = null;
		
		try {
			
			String cambiarPasswordURL = "https://ws.api-host.example/index.php/service/change_pwd";
            HttpParams params;
            
			DefaultHttpClient httpClient    = new DefaultHttpClient();
			
	        params = httpClient.getParams();
	        HttpConnectionParams.setConnectionTimeout(params, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
	        HttpConnectionParams.setSoTimeout(params, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
	        
			HttpPost postMethod = new HttpPost();
			postMethod.setURI(new URI(cambiarPasswordURL));
			
			List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			
			nameValuePairs.add(new BasicNameValuePair("user_login", usuario));
			nameValuePairs.add(new BasicNameValuePair("user_pwd_current", passwordActual));
			nameValuePairs.add(new BasicNameValuePair("user_pwd_new", passwordNueva));
			nameValuePairs.add(new BasicNameValuePair("usertype_id", String.valueOf(tipoUsuarioId)));
			
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = null;
			BufferedReader reader = null;
			
			int timesTried = 1;
			long waitTime = sRandom.nextInt(1000) + ServiceUtilities.BACKOFF_MILLIS; // Add 1 second to the random
			
			// Un solo intento: el servidor pudo aplicar el cambio aunque se perdiera la respuesta,
			// y repetirlo enviaría la contraseña anterior.
			while (timesTried <= 1) {
				
				try {
			        // With the loop bounded to one pass, any failure here goes straight to the
			        // error branch below, without waiting or resending.
			        response = httpClient.execute(postMethod);
			        reader = new BufferedReader(
			        		new InputStreamReader(response.getEntity().getContent()));
			        
			        StringBuffer resultJsonBuffer = new StringBuffer("");
			        
			        if (reader != null) {
			        	
			        	String line, result;
			        	
		            	while ((line = reader.readLine()) != null) {
		            		resultJsonBuffer.append(line);
		            	}
		            	
		            	result = resultJsonBuffer.toString();
		            	
		            	Gson gson = new Gson();
		            	commonResponse = gson.fromJson(result, BaseService.CommonResponse.class);
		            	
		            	break;
		            }
			    } catch (Exception ex) {
			        // Always true on this single pass, so a failed request returns the error at
			        // once.
			        if (timesTried == 1) {
			        	commonResponse = new BaseService.CommonResponse(-1, "Error al cambiar password");
			        	break;
			        }
			        
			        try {
			        	Thread.sleep(waitTime);
			        } catch (InterruptedException e) {
			        	Thread.currentThread().interrupt();
			        	commonResponse = new BaseService.CommonResponse(-1, "Error al cambiar password");
			        	break;
			        }
			        
			        waitTime *= 2;
			    } finally {
			    	if (reader != null) {
			    		reader.close();
				    }
			    }
				
				timesTried++;
			}
			httpClient.getConnectionManager().shutdown();
			if (commonResponse == null) {
				// Una respuesta vacía se lee como null
				commonResponse = new BaseService.CommonResponse(-1, "Error al cambiar password");
			}
			
		} catch (Exception e) {
			commonResponse = new BaseService.CommonResponse(-1, "Error al cambiar password");
		}
		
		return commonResponse;
	}
	
	/**
	 * Sends the unit and device identifiers after login. It uses the shared retry loop, and the
	 * parsed reply or a -1 error is returned to the caller.
	 */
	public BaseService.CommonResponse loginExtra(long userId, int tipoUsuarioId, long unitId, String imei) {
		
		BaseService.CommonResponse commonResponse = null;
		
		try {
			
			String loginExtraURL = "https://ws.api-host.example/index.php/service/login_extra";
            HttpParams params;
            
			DefaultHttpClient httpClient    = new DefaultHttpClient();
			
	        params = httpClient.getParams();
	        HttpConnectionParams.setConnectionTimeout(params, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
	        HttpConnectionParams.setSoTimeout(params, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
	        
			HttpPost postMethod = new HttpPost();
			postMethod.setURI(new URI(loginExtraURL));
			
			List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			
			nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
			nameValuePairs.add(new BasicNameValuePair("usertype_id", String.valueOf(tipoUsuarioId)));
			nameValuePairs.add(new BasicNameValuePair("unit_id", String.valueOf(unitId)));
			// String.valueOf turns a null imei into the text "null" instead of leaving the field
			// empty.
			nameValuePairs.add(new BasicNameValuePair("imei", String.valueOf(imei)));
			
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = null;
			BufferedReader reader = null;
			
			int timesTried = 1;
			long waitTime = sRandom.nextInt(1000) + ServiceUtilities.BACKOFF_MILLIS; // Add 1 second to the random
			
			// Resending is harmless here only if the server accepts the same extra login data more
			// than once, because a lost reply causes another full POST.
			while (timesTried <= ServiceUtilities.MAX_ATTEMPTS) {
				
				try {
			        response = httpClient.execute(postMethod);
			        reader = new BufferedReader(
			        		new InputStreamReader(response.getEntity().getContent()));
			        
			        StringBuffer resultJsonBuffer = new StringBuffer("");
			        
			        if (reader != null) {
			        	
			        	String line, result;
			        	
		            	while ((line = reader.readLine()) != null) {
		            		resultJsonBuffer.append(line);
		            	}
		            	
		            	result = resultJsonBuffer.toString();
		            	
		            	Gson gson = new Gson();
		            	commonResponse = gson.fromJson(result, BaseService.CommonResponse.class);
		            	
		            	break;
		            }
			    } catch (Exception ex) {
			        if (timesTried == ServiceUtilities.MAX_ATTEMPTS) {
			        	commonResponse = new BaseService.CommonResponse(-1, "Error al enviar parámetros extras de login");
			        	break;
			        }
			        
			        try {
			        	Thread.sleep(waitTime);
			        } catch (InterruptedException e) {
			        	Thread.currentThread().interrupt();
			        	commonResponse = new BaseService.CommonResponse(-1, "Error al enviar parámetros extras de login");
			        	break;
			        }
			        
			        waitTime *= 2;
			    } finally {
			    	if (reader != null) {
			    		reader.close();
				    }
			    }
				
				timesTried++;
			}
			httpClient.getConnectionManager().shutdown();
			
		} catch (Exception e) {
			commonResponse = new BaseService.CommonResponse(-1, "Error al enviar parámetros extras de login");
		}
		
		return commonResponse;
	}
	
	/**
	 * Ends the session for the user and unit on the server with the same retry loop, and maps a
	 * blank body to an error response.
	 */
	public BaseService.CommonResponse logout(long userId, int tipoUsuarioId, long unitId) {
		
		BaseService.CommonResponse commonResponse = null;
		
		try {
			
			String logoutURL = "https://ws.api-host.example/index.php/service/logout";
            HttpParams params;
            
			DefaultHttpClient httpClient    = new DefaultHttpClient();
			
	        params = httpClient.getParams();
	        HttpConnectionParams.setConnectionTimeout(params, ServiceUtilities.CONNECTION_TIMEOUT_MILLIS);
	        HttpConnectionParams.setSoTimeout(params, ServiceUtilities.SOCKET_TIMEOUT_MILLIS);
	        
			HttpPost postMethod = new HttpPost();
			postMethod.setURI(new URI(logoutURL));
			
			// Only three fields are added. The capacity of five is just a starting size and does
			// not affect what is sent.
			List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			
			nameValuePairs.add(new BasicNameValuePair("user_id", String.valueOf(userId)));
			nameValuePairs.add(new BasicNameValuePair("usertype_id", String.valueOf(tipoUsuarioId)));
			nameValuePairs.add(new BasicNameValuePair("unit_id", String.valueOf(unitId)));
			
			postMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = null;
			BufferedReader reader = null;
			
			int timesTried = 1;
			long waitTime = sRandom.nextInt(1000) + ServiceUtilities.BACKOFF_MILLIS; // Add 1 second to the random
			
			while (timesTried <= ServiceUtilities.MAX_ATTEMPTS) {
				
				try {
			        response = httpClient.execute(postMethod);
			        reader = new BufferedReader(
			        		new InputStreamReader(response.getEntity().getContent()));
			        
			        StringBuffer resultJsonBuffer = new StringBuffer("");
			        
			        if (reader != null) {
			        	
			        	String line, result;
			        	
		            	while ((line = reader.readLine()) != null) {
		            		resultJsonBuffer.append(line);
		            	}
		            	
		            	result = resultJsonBuffer.toString();
		            	
		            	Gson gson = new Gson();
		            	commonResponse = gson.fromJson(result, BaseService.CommonResponse.class);
		            	
		            	break;
		            }
			    } catch (Exception ex) {
			        if (timesTried == ServiceUtilities.MAX_ATTEMPTS) {
			        	commonResponse = new BaseService.CommonResponse(-1, "Error al actualizar cerrar sesión");
			        	break;
			        }
			        
			        try {
			        	Thread.sleep(waitTime);
			        } catch (InterruptedException e) {
			        	Thread.currentThread().interrupt();
			        	commonResponse = new BaseService.CommonResponse(-1, "Error al actualizar cerrar sesión");
			        	break;
			        }
			        
			        waitTime *= 2;
			    } finally {
			    	if (reader != null) {
			    		reader.close();
				    }
			    }
				
				timesTried++;
			}
			httpClient.getConnectionManager().shutdown();
			if (commonResponse == null) {
				// Una respuesta vacía se lee como null
				commonResponse = new BaseService.CommonResponse(-1, "Error al actualizar cerrar sesión");
			}
			
		} catch (Exception e) {
			commonResponse = new BaseService.CommonResponse(-1, "Error al actualizar cerrar sesión");
		}
		
		return commonResponse;
	}
	
	/**
	 * Adds the logged-in user to the common error id and message, so callers check the inherited
	 * error id before relying on the user.
	 */
	public static class LoginResponse extends BaseService.CommonResponse {
		
		/**
		 * Filled from the "user" key of the login reply. It is null when the server omits it and
		 * in every locally built error response.
		 */
		@SerializedName("user")
		private User user;

		/**
		 * The no-argument constructor lets Gson create the object before it sets the fields from
		 * the JSON.
		 */
		public LoginResponse() {	
		}
		
		/**
		 * Used locally to build failure results, always with error id -1 and a null user.
		 */
		public LoginResponse(int errorId, String message, User user) {
			super(errorId, message);
			this.user = user;
		}
		
		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}
		
	}
	
}
