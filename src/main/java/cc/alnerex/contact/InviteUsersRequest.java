/*
 * Builds a form POST to the contact inviteUsers path carrying the token, the user id and the
 * phoneNumberCsv string unchanged. Caching is off. The reply bytes are decoded with the header
 * charset and parsed into a JSONObject, then passed to the superclass and then to the listener. A
 * decoding or parsing failure becomes a ParseError for the error listener.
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

public class InviteUsersRequest extends RetryableRequest<JSONObject> {
    /**
     * Holds exactly the three form fields set in the constructor and is returned as is by
     * getParams, so Volley encodes it as the request body.
     */
    private Map<String, String> params = new HashMap<String, String>(3);
    private Listener<JSONObject> listener;

    public InviteUsersRequest(String token, int uid, String phoneNumberCsv,
            Listener<JSONObject> listener, ErrorListener errorListener) {
        super(Request.Method.POST, "/contact/inviteUsers", errorListener);
        setShouldCache(false);

        this.listener = listener;

        params.put("token", token);
        params.put("uid", Integer.toString(uid));
        // The string is sent verbatim; any splitting or joining of numbers happens outside this
        // class.
        params.put("pNums", phoneNumberCsv);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        String json;
        try {
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Cache headers are parsed as Volley expects, but with caching disabled the entry is
            // not reused.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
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

        listener.onResponse(response);
    }
}
