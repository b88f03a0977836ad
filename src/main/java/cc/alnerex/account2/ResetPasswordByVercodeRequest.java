/*
 * Posts a phone number, a verification code and a new password to "/app/resetPasswordByVercode"
 * and passes the JSON reply to a listener. The three parameters are fixed in the constructor and
 * reach Volley through getParams(). parseNetworkResponse() decodes the bytes with the charset
 * named in the response headers. deliverResponse() hands the result to the superclass and then to
 * the listener.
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

public class ResetPasswordByVercodeRequest extends RetryableRequest<JSONObject> {

    private Response.Listener listener;
    /**
     * Each parameter is put exactly once, so a null argument is kept as a null value rather than
     * left out.
     */
    private Map<String, String>   params = new HashMap<String, String>(3);

    public ResetPasswordByVercodeRequest(  String pNum, 
                                           String verCode, 
                                           String password, 
                                Response.Listener<JSONObject> listener, 
                                        Response.ErrorListener errorListener) {
        // method 1: POST
        super(Method.POST, "/app/resetPasswordByVercode", errorListener);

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
            String                    jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (UnsupportedEncodingException e) {
            // Errors are returned rather than thrown, so a bad response ends as a ParseError on
            // the error path.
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
