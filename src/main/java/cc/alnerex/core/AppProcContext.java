/*
 * Process-wide singleton that starts and stops the background call thread, the bound-service
 * manager and, on EMUI devices, a screen on/off receiver. It also keeps per-event lists of UI
 * dispatchers. initApp must run before getAppThread or getBKInterface return anything. Only its
 * first call creates the thread and receiver, but every call re-checks and may rewrite
 * SystemConfig. deinitApp undoes it. Event callbacks sit in a map keyed by single event bits, each
 * holding a copy-on-write list, so one listener can be filed under many bits.
 */
package cc.alnerex.core;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import cc.alnerex.avatar.SystemConfig;
import cc.alnerex.avatar.UpgradeManager;
import cc.alnerex.binding.BoundServiceManager;
import cc.alnerex.rom.ScreenStateReceiver;
import cc.alnerex.ui.DialogManager;
import cc.alnerex.ui.EventDispatcher;
import cc.alnerex.util.DeviceUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppProcContext extends BKContext {

    private static final Logger log = LoggerFactory.getLogger(AppProcContext.class);

    private static AppProcContext mInstance = null;
    
    private CallServiceThread mThread;
    
    /**
     * Keys are single bit values such as 4 or 256. The map is created on the first
     * registerEventCallback and is null until then.
     */
    Map<Integer, List<EventDispatcher>> eventsForUIComponent;
    
    private BaseComponent mUICompMgr;
    
    private BoundServiceManager bkInterface;
    
    ScreenStateReceiver emuiScreenOffReceiver;
    
    public static void setApplication(Application app) {
    	BKContext.setApplication(app);
    }
    
    public static synchronized AppProcContext getInstance() {
        if (mInstance == null) {
            mInstance = new AppProcContext();
        }
        return mInstance;   
    }
    
    /**
     * Synchronized with deinitApp and getAppThread, so creating and tearing down the thread cannot
     * interleave.
     */
    public synchronized void initApp() {
    	// The thread and bound-service manager are created together, on the first call or after
    	// deinitApp has cleared mThread.
    	if (mThread == null) {
    		bkInterface = new BoundServiceManager();
    		mThread = new CallServiceThread(getApplication());
    		mThread.start();
    	}
    	SystemConfig config = new SystemConfig(getApplication());
    	checkIfUpdated(config);
		// On these devices the check broadcast is sent on every initApp call, and each call
		// schedules its own 10-second follow-up.
		if (DeviceUtils.isXiaomi() || DeviceUtils.hasSmartBar()) {
			delayedCheckAutoStartPermission();
		} 
		
    	if (DeviceUtils.isEmui()) {
    		if (emuiScreenOffReceiver == null) {
    			emuiScreenOffReceiver = new ScreenStateReceiver(this);
    			IntentFilter filter = new IntentFilter();
    			filter.addAction(Intent.ACTION_SCREEN_OFF);
    			filter.addAction(Intent.ACTION_SCREEN_ON);
    			getApplication().registerReceiver(emuiScreenOffReceiver, filter);
    		}
    	}
    	
    	// Reloaded so that a reset saved by checkIfUpdated is seen. A config that is not fresh and
    	// has a positive lastCheckTime gets that time zeroed and auto-download and contact sync
    	// turned off.
    	config = new SystemConfig(getApplication());
    	if (!config.isFresh()) {
    		if (config.lastCheckTime > 0) {
    			config.lastCheckTime = 0;
    			config.autoDownload = false;
    			config.contactSync = false;
    			config.save();
    		}
    	}
        mThread.waitForStart();
    	log.info("initApp " + mThread);
    }
    
    /**
     * Requires a prior initApp: mThread is used without a null check, and on EMUI the receiver is
     * unregistered unconditionally.
     */
    public synchronized void deinitApp() {
    	bkInterface = null;
    	if (DeviceUtils.isEmui()) {
    		getApplication().unregisterReceiver(emuiScreenOffReceiver);
    	    emuiScreenOffReceiver = null;
    	}
    	mThread.exitThread();
        mThread = null;
    	log.info("deinitApp");
    }
    
    public synchronized CallServiceThread getAppThread() {
    	return mThread;
    }
    
    public BoundServiceManager getBKInterface() {
    	return bkInterface;
    }
    
    public Map<Integer, List<EventDispatcher>> getEventCallbacks() {
    	return eventsForUIComponent;
    }
    
    /**
     * Files the listener under eventBit only when action has that bit set, creating the list on
     * first use. No contains check is made, so registering twice adds the listener twice.
     */
    private void checkAndAdd(int action, EventDispatcher listener, int eventBit) {
		if ((action & eventBit) != 0) {
			if (eventsForUIComponent.get(eventBit) == null) {
				eventsForUIComponent.put(eventBit, new CopyOnWriteArrayList<EventDispatcher>());
			}
			eventsForUIComponent.get(eventBit).add(listener);
		}
	}
    
    /**
     * Removes one entry identical (==) to the listener from the bit's list; a missing list or
     * listener is ignored. Removing while iterating works because the lists are
     * CopyOnWriteArrayList, whose iterator reads a snapshot.
     */
    private void checkAndRemove(int action, EventDispatcher listener, int eventBit) {
		if ((action & eventBit) != 0) {
			List<EventDispatcher> ll = eventsForUIComponent.get(eventBit);
			if (ll == null) {
				return;
			}
			Iterator<EventDispatcher> it = ll.iterator();
			while (it.hasNext()) {
				EventDispatcher el = it.next();
				if (el == listener) {
					ll.remove(el);
					break;
				}
			}
		}
	}
    
	// each bit of action is an event; listeners are kept in one list per event bit
	public void registerEventCallback(int action, EventDispatcher listener) {
		// Example: action 260 (4 | 256) adds the listener to the lists for keys 4 and 256 only.
		// Bits 2 and 33554432 and the sign bit are not checked below, so they are ignored.
		if (eventsForUIComponent == null) {
			eventsForUIComponent = new ConcurrentHashMap<Integer, List<EventDispatcher>>();
		}
		if (listener != null) {
			checkAndAdd(action, listener, 1);
			checkAndAdd(action, listener, 4);
			checkAndAdd(action, listener, 8);
			checkAndAdd(action, listener, 16);
			checkAndAdd(action, listener, 32);
			checkAndAdd(action, listener, 64);
			checkAndAdd(action, listener, 128);
			checkAndAdd(action, listener, 512);
			checkAndAdd(action, listener, 1024);
			checkAndAdd(action, listener, 2048);
			checkAndAdd(action, listener, 4096);
			checkAndAdd(action, listener, 8192);
			checkAndAdd(action, listener, 16384);
			checkAndAdd(action, listener, 32768);
			checkAndAdd(action, listener, 65536);
			checkAndAdd(action, listener, 131072);
			checkAndAdd(action, listener, 262144);
			checkAndAdd(action, listener, 524288);
			checkAndAdd(action, listener, 2097152);
			checkAndAdd(action, listener, 8388608);
			checkAndAdd(action, listener, 4194304);
			checkAndAdd(action, listener, 16777216);
			checkAndAdd(action, listener, 1048576);
			checkAndAdd(action, listener, 268435456);
			checkAndAdd(action, listener, 67108864);
			checkAndAdd(action, listener, 134217728);
			checkAndAdd(action, listener, 536870912);
			checkAndAdd(action, listener, 1073741824);
			checkAndAdd(action, listener, 256);
		}
	}
	
	/**
	 * Mirrors registerEventCallback bit for bit; does nothing if no callback was ever registered.
	 */
	public void unregisterEventCallback(int action, EventDispatcher listener) {
		if (listener != null && eventsForUIComponent != null) {
			checkAndRemove(action, listener, 1);
			checkAndRemove(action, listener, 4);
			checkAndRemove(action, listener, 8);
			checkAndRemove(action, listener, 16);
			checkAndRemove(action, listener, 32);
			checkAndRemove(action, listener, 64);
			checkAndRemove(action, listener, 128);
			checkAndRemove(action, listener, 512);
			checkAndRemove(action, listener, 1024);
			checkAndRemove(action, listener, 2048);
			checkAndRemove(action, listener, 4096);
			checkAndRemove(action, listener, 8192);
			checkAndRemove(action, listener, 16384);
			checkAndRemove(action, listener, 32768);
			checkAndRemove(action, listener, 65536);
			checkAndRemove(action, listener, 131072);
			checkAndRemove(action, listener, 262144);
			checkAndRemove(action, listener, 524288);
			checkAndRemove(action, listener, 2097152);
			checkAndRemove(action, listener, 8388608);
			checkAndRemove(action, listener, 4194304);
			checkAndRemove(action, listener, 16777216);
			checkAndRemove(action, listener, 1048576);
			checkAndRemove(action, listener, 268435456);
			checkAndRemove(action, listener, 67108864);
			checkAndRemove(action, listener, 134217728);
			checkAndRemove(action, listener, 536870912);
			checkAndRemove(action, listener, 1073741824);
			checkAndRemove(action, listener, 256);
		}
	}
	
    /**
     * When the stored retryCount equals the current version number, the config is reset and saved
     * and every .apk file in the cache directory is deleted; any other value leaves both
     * untouched.
     */
    private void checkIfUpdated(SystemConfig config) {
    	final int currentVersion = UpgradeManager.currentVersion();
    	if (config.retryCount == currentVersion) {
    		config.reset();
    		config.save();
    		FilenameFilter filter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".apk");
				}
    		};
    		// list returns null for a missing or unreadable directory, which the check below
    		// handles.
    		String[] files = new File(Constants.cacheDir).list(filter);
    		if (files != null && files.length != 0) {
    			for (String file : files) {
    				File oldPackage = new File(Constants.cacheDir + File.separator + file);
    				oldPackage.delete();
    			}
    		}
    	}
    }
    
	/**
	 * Lazily creates one DialogManager and returns it for every component type; ctype is not
	 * consulted.
	 */
	public synchronized BaseComponent getUICompMgr(BaseComponent.ComponentType ctype) {
		if (mUICompMgr == null) {
			mUICompMgr = new DialogManager(getApplication());
		}
		return mUICompMgr;
	}
	
	/**
	 * Broadcasts the auto-start check action, then 10 seconds later compares SystemConfig.version
	 * with the value read before the broadcast. Example: saved 0 and later 3 turns notifications
	 * off, saves, and sends message 115 with true. Saved 2 and later 2 sets version to 0, turns
	 * notifications off, saves, and sends 115 with false.
	 */
	public void delayedCheckAutoStartPermission() {
		final int savedVersion = new SystemConfig(getApplication()).version;
        Intent intent = new Intent();  
        intent.setAction("cc.alnerex.appAction.CHECK_AUTOSTART_PERMISSION");
        getApplication().sendBroadcast(intent);
        Runnable proc = new Runnable() {

			@Override
			public void run() {
		        SystemConfig config = new SystemConfig(BaseContext.getApplication());
				int v = config.version;
				if (v > savedVersion) {
					// A version that reached Integer.MAX_VALUE or went negative is stored as 1.
					if (v == Integer.MAX_VALUE || v < 0) {
		                config.version = 1;
					}
					if (savedVersion == 0) {
						config.notifyEnabled = false;
					}
	                config.save();
	                if (savedVersion == 0) {
		                getAppThread().sysMessage(new Message2(115, true));
	                }
				} else {
					config.version = 0;
					if (savedVersion > 0) {
						config.notifyEnabled = false;
					}
	                config.save();
	                getAppThread().sysMessage(new Message2(115, false));
				}
			}
        	
        };
        
        // One single-thread executor per call. shutdown still lets the already scheduled task run,
        // and the thread ends after it.
        ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
        exec.schedule(proc, 10, TimeUnit.SECONDS);
        exec.shutdown();
	}
}
