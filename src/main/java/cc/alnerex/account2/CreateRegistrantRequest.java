/*
 * Posts a single parameter, the phone number, to "/app/createRegistrant" with caching turned off.
 * Volley takes the parameters from getParams() and parses the reply into a JSONObject in
 * parseNetworkResponse(). deliverResponse() then passes that object to the superclass and then to
 * the listener given to the constructor.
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

public class CreateRegistrantRequest extends RetryableRequest<JSONObject> {

    private Response.Listener listener;
    private Map<String, String>   params = new HashMap<String, String>(1);

    public CreateRegistrantRequest(  String pNum, 
                            Response.Listener<JSONObject> listener, 
                                    Response.ErrorListener errorListener) {
        // method 1: POST
        super(Method.POST, "/app/createRegistrant", errorListener);

        setShouldCache(false);

        this.listener = listener;

        params.put("pNum", pNum);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try
        {
            // With no charset in the Content-Type header, HttpHeaderParser falls back to
            // ISO-8859-1. An unknown charset name raises UnsupportedEncodingException, which is
            // returned as a ParseError.
            String                    jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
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
        // Parse failures never reach this listener, because they come back as Response.error
        // instead of a result.
        this.listener.onResponse(response);
    }

}
