package cc.alnerex.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET of the reward campaign's description; the reply holds "campaign" with its "actions".
 */
public class CampaignDescRequest extends RetryableRequest<JSONObject>
{
	private Response.Listener listener;

	public CampaignDescRequest(Response.Listener listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, "/campaign/getCampaignDesc", errorListener);
		setShouldCache(false);

		this.listener = listener;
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
	protected void deliverResponse(JSONObject response)
	{
		super.deliverResponse(response);
		this.listener.onResponse(response);
	}
}
