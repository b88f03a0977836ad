package cc.alnerex.net;

import android.os.SystemClock;
import android.util.Log;

import cc.alnerex.account.UserInfo;
import cc.alnerex.analytics.HttpEvent;
import cc.alnerex.analytics.PacketSender;
import cc.alnerex.core.BKContext;
import cc.alnerex.util.PacketUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.HttpStats;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for requests whose host can change on each retry. The path stays fixed, RetryPolicy swaps
 * baseUrl, and getUrl() joins the two.
 */
public abstract class RetryableRequest<T> extends Request<T>
{
	private static boolean debugEnabled = false;
	private static final Logger logger = LoggerFactory.getLogger(RetryableRequest.class);
	String baseUrl = ApiClient.getIpHost(0);
	String path;
	
	public RetryableRequest(int method, String path, Response.ErrorListener errorListener) 
	{
		super(method, ApiClient.getIpHost(0) + path, errorListener);
		this.path = path;
		
		setShouldCache(false);
		// The policy holds the request only softly; if the request is cleared, retries keep the
		// current host.
		setRetryPolicy(new RetryPolicy(new SoftReference(this)));
		
		if (debugEnabled) {
			logger.debug("RetryableRequest " + method + " " + path + " " + baseUrl);
		}
	}

	private void reportStatsAsync(final boolean eventOnly) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				reportStats(eventOnly);
			}
		}).start();
	}
	
	private void reportStats(boolean eventOnly) {
		// report HTTP stats
		HttpStats stats = new HttpStats(BKContext.getApplication());
		ArrayList<HttpStats.Entry> statsList = stats.getEntries();
		if (statsList != null && statsList.size() != 0) {			
			// the last entry indicates the final successful or failed connection
			HttpStats.Entry finalEntry = statsList.get(statsList.size() - 1);
			// The last entry updates IP priority even when nothing is sent below.
			if (finalEntry != null) {
				ApiClient.updateIpPriority(finalEntry.host, finalEntry.elapsedMs, finalEntry.status);
			}

			// A success on the first connection sends no events, while an error sends even a
			// single entry.
			if (!eventOnly && statsList.size() < 2) {
				// first connection, nothing to report, but priority must be updated above
				return;
			}

			int uid = new UserInfo(BKContext.getApplication()).userId;
			long nowMs = SystemClock.uptimeMillis();
			// a null entry discards the remaining stats
			for (int i = 0; i < statsList.size(); i++) {
				HttpStats.Entry entry = statsList.get(i);
				// Entries before the null one are already sent; the rest are dropped and the stats
				// cleared.
				if (entry == null) {
					stats.clear();
					logger.warn("incorrect http stats data " + statsList);
					return;
				}
				
				// Elapsed time is uptime now minus entry.startMs, cast to int: 50,000 minus 48,500
				// gives 1,500.
				final HashMap data = new HttpEvent
					(uid, 
					 entry.host,
					 entry.path, 
					 System.currentTimeMillis(),
					 (short) 0,
					 (short) 0,
					 (short) entry.status,
					 entry.elapsedMs,
					 entry.ctx,
					 (int) (nowMs - entry.startMs),
					 entry.requestLength,
					 entry.responseLength).getData();
				
				// Only NegativeArraySizeException is caught here; that event is logged and the
				// loop goes on to the next entry.
				try {
					PacketSender.sendPacket(PacketUtils.toMsgpack(data));
				}  catch (NegativeArraySizeException e) {
					logger.error("FATAL " + data);
					logger.error("FATAL " + Log.getStackTraceString(e));
				}
			}

			stats.clear();
		}
	}
	
	@Override
	public void deliverError(VolleyError error) 
	{
		super.deliverError(error);

		// NoConnectionError errors skip reporting, so the IP priority is not updated for them either.
		if (error instanceof NoConnectionError) {
			// no stats report for this error type
		} else {
			reportStatsAsync(true);
		}
	}

	@Override
	protected void deliverResponse(T response)
	{
		// Reporting runs on its own thread; subclasses call this before their listener.
		reportStatsAsync(false);
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError
	{
        // A new map is built on each call, so subclasses may add headers to it. The HOST header
        // names the service while the URL holds a host from ApiClient.getIpHost.
        Map<String, String> headers = new HashMap<String, String>(1);
        headers.put("HOST", "api.service.example");
        return headers;
	}

    @Override
    public String getUrl() {
        return this.baseUrl + this.path;
    }
}
