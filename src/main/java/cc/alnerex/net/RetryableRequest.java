package cc.alnerex.net;

import android.os.SystemClock;
import android.util.Log;

import cc.alnerex.account.UserInfo;
import cc.alnerex.analytics.HttpEvent;
import cc.alnerex.analytics.PacketSender;
import cc.alnerex.core.BKContext;
import cc.alnerex.util.PacketUtils;

import com.android.b.a_2;
import com.android.b.f_2;
import com.android.b.k;
import com.android.b.m;
import com.android.b.o;
import com.android.b.t;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for requests whose host can change on each retry. The path stays fixed, RetryPolicy swaps
 * baseUrl, and c() joins the two.
 */
public abstract class RetryableRequest<T> extends m<T>
{
	private static boolean debugEnabled = false;
	private static final Logger logger = LoggerFactory.getLogger(RetryableRequest.class);
	String baseUrl = ApiClient.getIpHost(0);
	String path;
	
	public RetryableRequest(int method, String path, o.a_2 errorListener) 
	{
		super(method, ApiClient.getIpHost(0) + path, errorListener);
		this.path = path;
		
		super.a(false);		
		// The policy holds the request only softly; if the request is cleared, retries keep the
		// current host.
		super.a(new RetryPolicy(new SoftReference(this)));
		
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
		f_2 stats = new f_2(BKContext.getApplication());
		ArrayList<f_2.a_2> statsList = stats.a();
		if (statsList != null && statsList.size() != 0) {			
			// the last entry indicates the final successful or failed connection
			f_2.a_2 finalEntry = statsList.get(statsList.size() - 1);
			// The last entry updates IP priority even when nothing is sent below.
			ApiClient.updateIpPriority(finalEntry.a, finalEntry.c, finalEntry.d);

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
				f_2.a_2 entry = statsList.get(i);
				// Entries before the null one are already sent; the rest are dropped and the stats
				// cleared.
				if (entry == null) {
					stats.c();
					logger.warn("incorrect http stats data " + statsList);
					return;
				}
				
				// Elapsed time is uptime now minus entry.e, cast to int: 50,000 minus 48,500 gives
				// 1,500.
				final HashMap data = new HttpEvent
					(uid, 
					 entry.a,
					 entry.b, 
					 System.currentTimeMillis(),
					 (short) 0,
					 (short) 0,
					 (short) entry.d,
					 entry.c,
					 entry.f,
					 (int) (nowMs - entry.e),
					 entry.g,
					 entry.h).getData();
				
				// Only NegativeArraySizeException is caught here; that event is logged and the
				// loop goes on to the next entry.
				try {
					PacketSender.sendPacket(PacketUtils.toMsgpack(data));
				}  catch (NegativeArraySizeException e) {
					logger.error("FATAL " + data);
					logger.error("FATAL " + Log.getStackTraceString(e));
				}
			}

			stats.c();
		}
	}
	
	@Override
	public void a(t error) 
	{
		super.a(error);

		// k errors skip reporting, so the IP priority is not updated for them either.
		if (error instanceof k) {
			// no stats report for this error type
		} else {
			reportStatsAsync(true);
		}
	}

	@Override
	protected void a(T response)
	{
		// Reporting runs on its own thread; subclasses call this before their listener.
		reportStatsAsync(false);
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	@Override
	public Map<String, String> b() throws a_2
	{
        // A new map is built on each call, so subclasses may add headers to it. The HOST header
        // names the service while the URL holds a host from ApiClient.getIpHost.
        Map<String, String> headers = new HashMap<String, String>(1);
        headers.put("HOST", "api.service.example");
        return headers;
	}

    @Override
    public String c() {
        return this.baseUrl + this.path;
    }
}
