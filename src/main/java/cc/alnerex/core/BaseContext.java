/*
 * Static holder for the process Application. setApplication also passes the application and fixed
 * strings to f_2, and getApplication waits in 20 ms sleeps until an Application is set, so it
 * blocks forever if none ever is.
 */
package cc.alnerex.core;

import android.app.Application;

import cc.alnerex.MyApplication;

import com.b.a.f_2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseContext {
	
	private static final Logger log = LoggerFactory.getLogger(BaseContext.class);
	
	private static Application app = null;
	
	public static void setApplication(Application appl) {
		app = appl;
		f_2.a(app, "YOUR_APP_KEY");
		f_2.b("alnerex_qq-500");
		f_2.a("5.0.0");
	}
	
	public static Application getApplication() {
		// An interrupt is only printed and the loop goes on, so interrupting cannot end the wait.
		while(app == null) {
	        try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			log.debug("wait for " + MyApplication.class.getSimpleName());
		}
		
		return app;
	}
}
