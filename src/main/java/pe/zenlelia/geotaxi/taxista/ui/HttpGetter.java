/*
 * Runs one GET for the first URL passed to execute, reads the whole body as UTF-8 text and passes
 * it to the listener's onTaskCompleted on the UI thread. Extra URLs are ignored. Every line of the
 * body comes back ending in a newline, including the last.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs one URL in the background and hands the body to the listener on the UI thread. Any failure,
 * including a null URL, gives "" (never null), since the callbacks call result.toString().
 */
public class HttpGetter extends AsyncTask<URL, Void, String> {

	private OnTaskCompleted listener;

	public HttpGetter(OnTaskCompleted listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(URL... urls) {
		HttpURLConnection connection = null;
		try {
			// Calling execute with no URLs throws here too; the catch turns that into an empty
			// string.
			connection = (HttpURLConnection) urls[0].openConnection();
			connection.setConnectTimeout(4000);
			connection.setRequestMethod("GET");

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					// readLine strips line endings, so '\n' is appended each time. A body "a\r\nb"
					// comes back as "a\nb\n".
					body.append(line).append('\n');
				}
			} finally {
				reader.close();
			}
			return body.toString();
		} catch (Exception e) {
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread after doInBackground returns, with "" when that failed.
		listener.onTaskCompleted(result);
	}
}
