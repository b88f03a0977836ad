/*
 * Sends a form POST to the contact getRegisteredBuddies path with the user id and token, with
 * response caching turned off, and turns the reply body into a JSONObject. Volley first calls
 * parseNetworkResponse to decode the bytes. It then calls deliverResponse, which hands the object
 * to the superclass and then to the listener. A bad charset or malformed JSON reaches the error
 * listener as a ParseError instead.
 */
package cc.alnerex.contact;

import com.android.volley.ParseError;
import cc.alnerex.net.RetryableRequest;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRegisteredBuddiesRequest extends RetryableRequest<JSONObject> {
    /**
     * Sized for the two entries put in by the constructor; Volley form-encodes whatever getParams
     * returns as the POST body.
     */
    private Map<String, String> params = new HashMap<String, String>(2);
    private Listener<JSONObject> listener;

    public GetRegisteredBuddiesRequest(int uid, String token, Listener<JSONObject> listener,
            ErrorListener errorListener) {
        super(Request.Method.POST, "/contact/getRegisteredBuddies", errorListener);
        setShouldCache(false);

        this.listener = listener;

        params.put("uid", String.valueOf(uid));
        params.put("token", token);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String json;
        try {
            // The charset is read from the Content-Type header, and Volley's parser falls back to
            // ISO-8859-1 when none is given.
            json = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(json),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        super.deliverResponse(response);
        // The listener receives the same object only after the superclass has handled it.
        listener.onResponse(response);
    }
}
