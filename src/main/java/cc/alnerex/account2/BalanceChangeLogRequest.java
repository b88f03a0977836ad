/*
 * Fetches the balance change log for one user with a GET whose query string the constructor builds
 * from the uid and the optional before, after and limit values. The token is kept in a field and
 * reaches the server only through getHeaders(), which Volley calls when it sends the request. The
 * reply body is parsed into a JSONObject and delivered to the superclass first and then to the
 * listener.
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
 * GET of the balance change log for one uid; the token is not in the URL but added by getHeaders().
 */
public class BalanceChangeLogRequest extends RetryableRequest<JSONObject> {

    private Response.Listener listener;
    private String token;

    /**
     * For example, uid 7, before -99, after 1500 and limit 20 give
     * "/api/getBalanceChangeLog?uid=7&after=1500&limit=20". Since -99 marks a value to skip, a
     * real before, after or limit of -99 cannot be sent.
     */
    public BalanceChangeLogRequest( int uid, String token,
                                    long before, long after, int limit,
                                    Response.Listener listener, 
                                    Response.ErrorListener errorListener) {

        // method 0: GET; -99 leaves the optional query parameter out
        super(Method.GET, "/api/getBalanceChangeLog?uid=" + uid
                        + (before != -99 ? "&before=" + before : "")
                        + (after != -99  ? "&after=" + after : "")
                        + (limit != -99  ? "&limit=" + limit : "")
                        , errorListener);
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
        // If super.getHeaders() returns null, null is passed back and no token is added.
        if(mapHeader != null) {
            // This changes the map that super.getHeaders() returned and replaces any header
            // already named token.
            mapHeader.put("token", token);
        }
		return mapHeader;
	}

}
