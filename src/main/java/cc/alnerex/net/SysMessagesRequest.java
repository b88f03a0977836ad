/*
 * Fetches system messages with a GET whose query string (uid, v, p=1, l, c) is built into the
 * path, and sends the token as a header rather than a parameter. The JSON array reply is wrapped
 * in an object under "messages" before it reaches the listener.
 */
package cc.alnerex.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cc.alnerex.util.PhoneUtils;

public class SysMessagesRequest extends RetryableRequest<JSONObject>
{
    private String token;
    private Response.Listener listener;

    public SysMessagesRequest(String token, int uid, String version, String l, String lang,
    		Response.Listener listener, Response.ErrorListener errorListener)
    {
        // Because the query is part of path, the base getUrl appends it to whichever host the
        // retry policy has selected.
        super(Method.GET, "/api/sysMessages?uid=" + uid + "&v=" + version + "&p=1&l=" + l + "&c=" + lang, errorListener);
        setShouldCache(false);

        this.token = token;
        this.listener = listener;
    }
    
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject json = new JSONObject();
            // A blank body yields an object with no "messages" key rather than an error; a
            // non-blank body that isn't an array becomes a ParseError.
            if (!PhoneUtils.isBlank(jsonString)) {
            	json.put("messages", new JSONArray(jsonString));
            }
            return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response)
    {
        super.deliverResponse(response);
        this.listener.onResponse(response);
    }

    @Override
	public Map<String, String> getHeaders() throws AuthFailureError 
	{
    	// The base map is built fresh on each call with the HOST entry, so adding token here
    	// affects only this call's headers; the result carries both.
    	Map<String, String> headers = super.getHeaders();
    	if (headers != null)
    		headers.put("token", token);
    	
		return headers;
	}
}
