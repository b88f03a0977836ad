/*
 * Volley retry policy that, on each failed attempt, points the request at the next host from
 * ApiClient instead of waiting longer on the same one. Nothing changes timeoutMs, so every attempt
 * uses 5000 ms.
 */
package cc.alnerex.net;

import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.lang.ref.SoftReference;

public class RetryPolicy<T extends RetryableRequest> implements com.android.volley.RetryPolicy
{
	private int attemptCount;
    
    private int timeoutMs;
    private final int maxRetries;
    private final float backoffMultiplier;
    private SoftReference<T> requestRef;
    
    private RetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier)
    {
        this.timeoutMs = initialTimeoutMs;
        this.maxRetries = maxNumRetries;
        this.backoffMultiplier = backoffMultiplier;
    }
    
	public RetryPolicy(SoftReference<T> request) {
		// With three preferred IPs maxRetries is 2: failures one and two move to hosts 1 and 2,
		// and the third failure is rethrown, giving one attempt per IP.
		this(5000, ApiClient.getPreferredIps().size() - 1, 1.0F);
		this.requestRef = request;
	}

	@Override
    public int getCurrentTimeout() {
        return timeoutMs;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError 
    {
        attemptCount++;
        if (!hasAttemptRemaining()) {
            throw error;
        }
        
        VolleyLog.d("HTTP retry %d, %d, %d, %s", attemptCount, maxRetries, timeoutMs, error);
        
        // The request is held softly; if it has been collected, the retry goes ahead without
        // changing any base URL.
        T request = requestRef == null ? null : requestRef.get();
        if (request != null) {
        	String baseUrl = ApiClient.getIpHost(attemptCount);
        	request.setBaseUrl(baseUrl);
		}
    }
    
    @Override
	public int getCurrentRetryCount() {
		return attemptCount;
	}

	protected boolean hasAttemptRemaining() {
        return attemptCount <= maxRetries;
    }
}
