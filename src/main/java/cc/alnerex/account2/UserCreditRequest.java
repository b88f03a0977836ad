/*
 * Fetches a user's credit with a GET whose URL carries only the uid, while the token travels in a
 * request header. The constructor stores the token and the listener. Volley later calls
 * getHeaders() to add the token and parseNetworkResponse() to turn the body into a JSONObject. It
 * then calls deliverResponse() to pass that object to the superclass and then to the listener.
 */
package cc.alnerex.account2;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import cc.alnerex.net.RetryableRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET of "/credit/getUserCredit" for one uid; the token is not in the URL but added by getHeaders().
 */
public class UserCreditRequest extends RetryableRequest<JSONObject> {

    private Response.Listener listener;
    private String token;

    /**
     * For uid 12 the path is "/credit/getUserCredit?uid=12". The token is stored without any
     * checks and is used only in getHeaders().
     */
    public UserCreditRequest(  int uid, String token,
                            Response.Listener listener, 
                            Response.ErrorListener errorListener) {
        // method 0: GET
        super(Method.GET, "/credit/getUserCredit?uid=" + uid, errorListener);
		setShouldCache(false);

		this.token = token;
		this.listener = listener;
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
    protected void deliverResponse(JSONObject response) {
        super.deliverResponse(response);
        this.listener.onResponse(response);
    }

    @Override
	public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> mapHeader = super.getHeaders();
        // A null map from super.getHeaders() is returned as is, without the token.
        if(mapHeader != null) {
            // This adds the token to the map that super.getHeaders() returned, replacing any
            // header already named token.
            mapHeader.put("token", token);
        }
		return mapHeader;
	}

}
