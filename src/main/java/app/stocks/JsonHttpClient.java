/*
 * Appends the params to the URL's query, sends one request with the given method and parses the
 * whole response body as a single JSON object. Any network or parse failure gives null, so callers
 * have one failure value to test.
 */
package app.stocks;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a JSON object over HTTP. The params ("name=value" entries) are added to the query string.
 */
public class JsonHttpClient {

	/** Returns the parsed answer, or null when the connection or the parsing fails. */
	public JSONObject fetchJson(String url, String method, List params) {
		// The separator is & when the URL already has a query, so "a?x=1" with ["y=2"] becomes
		// "a?x=1&y=2". Entries are joined as given, with no encoding.
		if (!params.isEmpty())
			url = url + (url.contains("?") ? "&" : "?") + TextUtils.join("&", params);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			// HttpURLConnection.getInputStream throws IOException for an error status such as 404,
			// so such answers also come back as null.
			try (InputStream in = connection.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (IOException | JSONException e) {
			return null;
		}
	}
}
