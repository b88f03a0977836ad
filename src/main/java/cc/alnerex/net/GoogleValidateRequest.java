/*
 * Posts a user id, email and signed purchase payload to /buy/google/validate and hands the
 * server's JSON object reply to the listener. The four form fields are fixed in the constructor
 * and returned by getParams whenever the body is built, so a retry to another host sends the same
 * values. On success the base class starts its stats report first, then the listener runs.
 */
package cc.alnerex.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleValidateRequest extends RetryableRequest<JSONObject>
{
	private Map<String, String> params = new HashMap<String, String>(4);
	private Response.Listener listener;

	public GoogleValidateRequest(int uId, String uEmail, String signedData, String signature,
			Response.Listener listener, Response.ErrorListener errorListener)
    {
        // 1 = POST
        super(1, "/buy/google/validate", errorListener);
        setShouldCache(false);

        this.listener = listener;

		params.put("token", uEmail);
		params.put("uid", String.valueOf(uId));
		params.put("signedData", signedData);
		params.put("signature", signature);
    }

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
	{
		try {
			// Decodes with the charset named in the response headers; a body that is not a JSON
			// object becomes a ParseError and goes to the error listener.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}

	@Override
	public Map<String, String> getParams() throws AuthFailureError {
		return params;
	}

	@Override
	protected void deliverResponse(JSONObject response)
	{
		super.deliverResponse(response);
		this.listener.onResponse(response);
	}
}
