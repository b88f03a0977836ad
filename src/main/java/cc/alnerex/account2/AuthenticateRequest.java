/*
 * Sends a phone number and password as POST parameters to "/app/authenticate" and hands the reply
 * to a listener as a JSONObject. The constructor fills the params map, which Volley reads through
 * getParams() when it builds the request. parseNetworkResponse() turns the raw bytes into JSON on
 * a worker thread. deliverResponse() then passes the parsed object to the superclass first and to
 * the listener second.
 */
package cc.alnerex.account2;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import cc.alnerex.net.RetryableRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateRequest extends RetryableRequest<JSONObject> {

    private Response.Listener listener;
    /**
     * Keys are the parameter names the server reads, and the values are stored exactly as given,
     * so a null pNum or password becomes a null value.
     */
    private Map<String, String>   params = new HashMap<String, String>(2);

    public AuthenticateRequest(  String pNum, 
                                 String password, 
                            Response.Listener<JSONObject> listener, 
                                    Response.ErrorListener errorListener) {
        // method 1: POST
        super(Method.POST, "/app/authenticate", errorListener);

        setShouldCache(false);

        this.listener = listener;

        params.put("pNum",     pNum);
        params.put("password", password);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try
        {
            // Both failure kinds are caught below and returned wrapped in ParseError, never thrown.
            String                    jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The charset comes from the Content-Type header, or ISO-8859-1 when none is named.
            // Cache headers are parsed, but setShouldCache(false) keeps the entry out of the
            // cache.
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
        catch (JSONException e) {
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
        // The constructor does not check the listener, so a null listener fails here with a
        // NullPointerException.
        this.listener.onResponse(response);
    }

}
