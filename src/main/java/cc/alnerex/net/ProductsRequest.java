package cc.alnerex.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET of the product list offered to one uid; the reply holds "products".
 */
public class ProductsRequest extends RetryableRequest<JSONObject>
{
	private Response.Listener listener;

	public ProductsRequest(int uid, Response.Listener listener, Response.ErrorListener errorListener)
	{
		super(Method.GET, "/buy/getProductList?uid=" + uid, errorListener);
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
