/*
 * Posts a phone number, a verification code and a password as parameters to
 * "/app/verifyRegistrant" and delivers the JSON reply to a listener. It differs from the other
 * POST requests in this package in parseNetworkResponse(), which copies the response's Date header
 * into the parsed JSONObject before returning it. The listener can therefore read the server's
 * date from the same object as the body.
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

public class VerifyRegistrantRequest extends RetryableRequest<JSONObject> {

    private Response.Listener listener;
    private Map<String, String>   params = new HashMap<String, String>(3);

    public VerifyRegistrantRequest ( String pNum, 
                                     String verCode, 
                                     String password, 
                                Response.Listener<JSONObject> listener, 
                                        Response.ErrorListener errorListener) {
        // method 1: POST
        super(Method.POST, "/app/verifyRegistrant", errorListener);

        setShouldCache(false);

        this.listener = listener;

        params.put("pNum",     pNum);
        params.put("verCode",  verCode);
        params.put("password", password);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try
        {
            String    jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Response<JSONObject>        res    = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            // pass the server's Date header on inside the result
            res.result.put("Date", response.headers.get("Date"));
            // If the Date header is missing, get() returns null, and JSONObject.put() with a null
            // value removes any "Date" key. In either case, a "Date" key already in the body is
            // replaced.
            return res;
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
        // This returns the live map holding the three parameters set in the constructor.
        return params;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        super.deliverResponse(response);
        this.listener.onResponse(response);
    }

}
