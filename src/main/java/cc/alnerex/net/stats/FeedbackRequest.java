/*
 * Builds a POST form request to the feedback upload path carrying the user id, network type,
 * signal level and feedback text plus fixed app, version and platform values. The response body is
 * decoded to a string and passed to the listener through deliverResponse and notifyResponse, and
 * the response is never cached.
 */
package cc.alnerex.net.stats;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import cc.alnerex.net.RetryableRequest;
import cc.alnerex.util.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 意见反馈请求
 */
public class FeedbackRequest extends RetryableRequest {

	private static final Logger LOG = LoggerFactory.getLogger(FeedbackRequest.class);
	
	/**
	 * Filled once in the constructor and returned as is by getParams, so these eight pairs form
	 * the request body.
	 */
	protected Map<String, String> params = new HashMap<String, String>(10);	
	private final Response.Listener<String> listener;
	
	public FeedbackRequest(int userId, int networkType, int signalLevel, String text, 
			Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(Method.POST, "/feedback/uploadFeedback", errorListener);
		setShouldCache(false);
		
		 // A null listener is replaced by one that only logs, so notifyResponse never has to check
		 // for null.
		 this.listener = (listener != null) ? listener : new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				LOG.debug("onResponse " + response.toString());
			}
			
		};
		
		params.put("uid", String.valueOf(userId));
		params.put("appName", "cc.alnerex");
		params.put("appVersion", "5.0.0");
		params.put("osVersion", DeviceUtils.release);
		params.put("network", String.valueOf(networkType));
		params.put("signalLevel", String.valueOf(signalLevel));
		params.put("platform", "1");
		params.put("text", text);
		
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String json = null;
	    try {
	    	// Uses the charset named in the response headers; if Java doesn't support it, the
	    	// platform default charset decodes the bytes instead.
	    	json = new String(response.data,
	                HttpHeaderParser.parseCharset(response.headers));
	      } catch (UnsupportedEncodingException e) {
	    	  json = new String(response.data);
	      }
	      return Response.success(json,
	              HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	public Map<String, String> getParams() {
		return params;
	}
	
	/**
	 * The cast holds because parseNetworkResponse only produces String results.
	 */
	@Override
	protected void deliverResponse(Object response) {
		this.notifyResponse((String) response);
	}
	
	protected void notifyResponse(String response) {
		listener.onResponse(response);
    }
	
}
