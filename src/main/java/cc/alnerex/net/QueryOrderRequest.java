/*
 * Posts a prepay id with the user's id and email to /buy/weChat/queryOrder and delivers the parsed
 * JSON object to the listener. The params are set once in the constructor and reused on every
 * attempt, the body is decoded with the header charset, and the base class's stats reporting
 * starts before the listener is called.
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

public class QueryOrderRequest extends RetryableRequest<JSONObject>
{
    private Map<String, String> params = new HashMap<String, String>(4);
    private Response.Listener listener;

    public QueryOrderRequest(String uEmail, int uId, String prepayId, Response.Listener listener, Response.ErrorListener errorListener)
    {
        // 1 = POST
        super(1, "/buy/weChat/queryOrder", errorListener);
        setShouldCache(false);

        this.listener = listener;

        params.put("token", uEmail);
        params.put("uid", String.valueOf(uId));
        params.put("prepayId", prepayId);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
        try {
            // An empty body makes JSONObject throw, so it reaches the error listener as a
            // ParseError rather than the success listener.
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
