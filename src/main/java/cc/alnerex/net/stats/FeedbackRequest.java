package cc.alnerex.net.stats;

import com.android.b.j;
import com.android.b.o;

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
	
	protected Map<String, String> params = new HashMap<String, String>(10);	
	private final o.b_2<String> listener;
	
	public FeedbackRequest(int userId, int networkType, int signalLevel, String text, 
			o.b_2<String> listener, o.a_2 errorListener) {
		super(1, "/feedback/uploadFeedback", errorListener);
		super.a(false);
		
		 // A null listener is replaced by one that only logs, so notifyResponse never calls
		 // through null.
		 this.listener = (listener != null) ? listener : new o.b_2<String>() {

			@Override
			public void a(String response) {
				LOG.debug("onResponse " + response.toString());
			}
			
		};
		
		// All values are sent as strings. appName, appVersion and platform are fixed here.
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
	protected o<String> a(
			j response) {
		String json = null;
	    try {
	    	// Decodes the body with the charset named in the response headers. An unsupported name
	    	// falls back to the platform default.
	    	json = new String(response.b,
	                com.android.b.a.e_2.a(response.c));
	      } catch (UnsupportedEncodingException e) {
	    	  json = new String(response.b);
	      }
	      return o.a(json,
	              com.android.b.a.e_2.a(response));
	}

	@Override
	public Map<String, String> a() {
		return params;
	}
	
	@Override
	protected void a(Object response) {
		// The cast holds because the parse step above always yields a String.
		this.notifyResponse((String) response);
	}
	
	protected void notifyResponse(String response) {
		listener.a(response);
    }
	
}
