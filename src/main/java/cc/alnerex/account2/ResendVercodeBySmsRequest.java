/*
 * Posts a phone number, plus a byTTS flag when requested, to "/app/resendVercodeBySMS" with
 * caching turned off. The parameters are set once in the constructor and returned by getParams()
 * when Volley builds the request. The reply goes through parseNetworkResponse() into a JSONObject
 * and then through deliverResponse() to the superclass and the listener.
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

public class ResendVercodeBySmsRequest extends RetryableRequest<JSONObject> {

    private Response.Listener listener;
    private Map<String, String>   params = new HashMap<String, String>(2);

    public ResendVercodeBySmsRequest( String pNum, boolean byTts, 
                                Response.Listener<JSONObject> listener, 
                                        Response.ErrorListener errorListener) {
        // method 1: POST
        super(Method.POST, "/app/resendVercodeBySMS", errorListener);

        setShouldCache(false);

        this.listener = listener;

        params.put("pNum", pNum);
        // Only a true byTts adds this parameter, so for pNum "123" with byTts false, the only
        // parameter sent is pNum=123.
        if(byTts) params.put("byTTS", "1");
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
        return params;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        super.deliverResponse(response);
        // This receives the object built in parseNetworkResponse(), and the superclass sees it
        // before the listener does.
        this.listener.onResponse(response);
    }

}
