/*
 * Extends the base application holder: setting the application also installs a crash handler, and
 * a shared stats sender takes signalling reports. The sender is static and built by the first
 * constructor call, aimed at the first QoS URL, then reused by every later instance, including
 * AppProcContext.
 */
package cc.alnerex.core;

import android.app.Application;

import cc.alnerex.debug.CrashHandler;
import cc.alnerex.net.ApiClient;
import cc.alnerex.net.stats.model.StatsItem;
import cc.alnerex.net.stats.model.StatsSender;

public class BKContext extends BaseContext {
	
	private static BKContext mInstance = null;
	private static StatsSender mSignallingReporter = null;
    
    public static synchronized BKContext getInstance() {
        if (mInstance == null) {
            mInstance = new BKContext();
        }
        return mInstance;   
    }
    
    public BKContext() {
        if (mSignallingReporter == null) {
        	mSignallingReporter = new StatsSender(ApiClient.qosUrls[0]);
        }
    }
    
    public void signallingReport(StatsItem item) {
    	mSignallingReporter.enqueue(item);
    }
    
    public static void setApplication(Application app) {
    	BaseContext.setApplication(app);
    	CrashHandler.install();
    }
}
