/*
 * Posts the user's token and id, plus optional fid and bid bounds, to /api/sysMessageInbox. The
 * reply body is never read: any successful response reaches the listener as an empty JSON object,
 * so the call serves only to signal success.
 */
package cc.alnerex.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SysMessageInboxRequest extends RetryableRequest<JSONObject>
{
	private Map<String, String> params = new HashMap<String, String>(4);
	private Response.Listener listener;

	public SysMessageInboxRequest(String token, int uid, long first, long last,
			Response.Listener listener, Response.ErrorListener errorListener)
    {
        super(Method.POST, "/api/sysMessageInbox", errorListener);
        setShouldCache(false);

        this.listener = listener;

		params.put("token", token);
		params.put("uid", String.valueOf(uid));
        
        // Zero or negative values leave the key out, so 0 means no bound.
        if (first > 0)
        	params.put("fid", Long.toString(first));
        if (last > 0)
        	params.put("bid", Long.toString(last));
    }

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response)
	{
		return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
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
