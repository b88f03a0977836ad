/*
 * Posts a uid and a token as parameters to "/api/updateToken" with caching turned off and delivers
 * the JSON reply to a listener. The constructor converts the uid to text and fills the params map,
 * which Volley reads through getParams(). parseNetworkResponse() parses the body into a
 * JSONObject, and deliverResponse() passes it to the superclass and then to the listener.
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

/**
 * POSTs uid and token to "/api/updateToken"; here the token is a parameter, not added by getHeaders() as in
 * the credit and balance requests.
 */
public class UpdateTokenRequest extends RetryableRequest<JSONObject> {

    private Response.Listener listener;
    private Map<String, String>   params = new HashMap<String, String>(2);

    public UpdateTokenRequest(  int uid, 
                                String token, 
                            Response.Listener listener, 
                                    Response.ErrorListener errorListener) {
        // method 1: POST
        super(Method.POST, "/api/updateToken", errorListener);

        setShouldCache(false);

        this.listener = listener;

        // Parameter values are strings, so uid 42 is sent as "42", and a negative uid keeps its
        // sign, for example "-1".
        params.put("uid", String.valueOf(uid));
        params.put("token", token);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try
        {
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
        // This returns the field map itself, which holds exactly two entries: uid and token.
        return params;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        super.deliverResponse(response);
        // This runs after super.deliverResponse(), so the listener is the last to see the reply.
        this.listener.onResponse(response);
    }

}
