/*
 * Volley GET request to the notification service that carries the peer, title and content in the
 * query string, and hands the reply body to the listener parsed as a JSON object; caching is off,
 * so every call goes to the network.
 */
package cc.alnerex.net;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationRequest extends Request<JSONObject> {
	private Response.Listener listener;

	public NotificationRequest(String phoneNo, String label, String info,
			Response.Listener listener, Response.ErrorListener errorListener) {
		// Title and content go through Uri.encode, but phoneNo is inserted as given, so it must
		// already be URL-safe.
		super(Method.GET, ApiClient.getSirenBaseUrl()
				+ "alnerex/notification?peer_id=" + phoneNo + "&title=" + Uri.encode(label)
				+ "&content=" + Uri.encode(info), errorListener);

		setShouldCache(false);
		this.listener = listener;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// Decodes with the charset from the response headers and keeps the response's cache
			// headers. An unsupported charset or a body that is not JSON becomes a ParseError for
			// the error listener.
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString), HttpHeaderParser
					.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}

	@Override
	protected void deliverResponse(JSONObject result) {
		// listener is used without a null check, so one must be supplied.
		listener.onResponse(result);
	}
}
