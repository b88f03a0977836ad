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

/**
 * Posts a product id to open a Google purchase order; the reply holds the order's "tradeId".
 */
public class GenerateOrderRequest extends RetryableRequest<JSONObject>
{
	private Map<String, String> params = new HashMap<String, String>(3);
	private Response.Listener listener;

	public GenerateOrderRequest(int uid, String token, String productId,
			Response.Listener listener, Response.ErrorListener errorListener)
	{
		// 1 = POST
		super(1, "/buy/google/generateOrder", errorListener);
		setShouldCache(false);

		this.listener = listener;

		params.put("token", token);
		params.put("uid", String.valueOf(uid));
		params.put("productId", productId);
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
		super.deliverResponse(response);
		this.listener.onResponse(response);
	}
}
