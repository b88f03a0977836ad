/*
 * Asks /buy/weChat/prepay to prepare a payment for one product and fee type, then passes the JSON
 * object reply to the listener. The constructor fills four form fields once; getParams returns
 * that same map whenever the POST body is built, including on retries to another host. A reply
 * that can't be decoded or isn't a JSON object becomes a ParseError and goes to the error
 * listener.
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

public class PrepayRequest extends RetryableRequest<JSONObject>
{
    private Map<String, String> params = new HashMap<String, String>(4);
    private Response.Listener listener;

    public PrepayRequest(String uEmail, int uId, String productId, String feeType, Response.Listener listener, Response.ErrorListener errorListener)
    {
        // 1 = POST
        super(1, "/buy/weChat/prepay", errorListener);
        setShouldCache(false);

        this.listener = listener;

        // The email is sent under the key token.
        params.put("token", uEmail);
        params.put("uid", String.valueOf(uId));
        params.put("productId", productId);
        params.put("feeType", feeType);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
        try {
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
        // The base call starts the background stats report before the listener runs, so the report
        // is already under way even if the listener throws.
        super.deliverResponse(response);
        this.listener.onResponse(response);
    }
}
