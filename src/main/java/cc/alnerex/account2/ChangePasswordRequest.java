/*
 * Posts a phone number with the old and new passwords as parameters to "/app/changePassword" and
 * passes the JSON reply to a listener. The parameters are fixed in the constructor and read back
 * by Volley through getParams(). Parsing happens in parseNetworkResponse(), and the parsed object
 * goes through deliverResponse() to the superclass and then to the listener. Caching is turned
 * off, so no response is stored for reuse.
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

public class ChangePasswordRequest extends RetryableRequest<JSONObject> {

    private Response.Listener                      listener;
    /**
     * getParams() returns this map itself rather than a copy, so the request is built from the
     * three entries set in the constructor.
     */
    private Map<String, String>        params = new HashMap<String, String>(3);

    public ChangePasswordRequest(  String pNum, 
                                   String oldPassword, 
                                   String newPassword, 
                            Response.Listener<JSONObject> listener, 
                                    Response.ErrorListener errorListener) {
        // method 1: POST
        super(Method.POST, "/app/changePassword", errorListener);

        setShouldCache(false);

        this.listener = listener;

        params.put("pNum",        pNum);
        params.put("oldPassword", oldPassword);
        params.put("newPassword", newPassword);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try
        {
            // A bad charset or a body that is not JSON ends in the catches below, which return the
            // error wrapped in ParseError instead of throwing.
            String                    jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // On success the result carries cache headers parsed from the response, but with
            // caching off they are not stored.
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
        this.listener.onResponse(response);
    }

}
