package cc.alnerex.binding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import cc.alnerex.core.AppProcContext;
import cc.alnerex.core.Session;
import cc.alnerex.push.LinkService;
import cc.alnerex.service.BKService;
import cc.alnerex.service.audio.AudioManager2;
import cc.alnerex.service.client.BKClient;
import cc.alnerex.service.link.ILinkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps this process bound to BKService and LinkService, retrying every five seconds until a
 * connection arrives and rebinding after a BKService disconnect. Listeners get type 0 for
 * BKService and 1 for LinkService.
 */
public class BoundServiceManager {
	private static final Logger logger = LoggerFactory.getLogger(BoundServiceManager.class);
	
	private Context context;
	private boolean initialized;
	
	private IBinder linkBinder;
	
	private BKClient bkService;
	private ScheduledFuture bkTimeout;
	private ScheduledFuture linkTimeout;
	/**
	 * One worker thread runs both rebind timeouts, so they never run at the same time.
	 */
	ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

	private List<ConnectionListener> listeners = new ArrayList<ConnectionListener>();
	
	/**
	 * Iterates a copy so a listener may add or remove listeners from its callback; a listener
	 * removed during the pass is skipped by the recheck against the live list.
	 */
	private void notifyListeners(int type, boolean connected) {
		List<ConnectionListener> backup = new ArrayList<ConnectionListener>();
		backup.addAll(listeners);
		for (ConnectionListener listener : backup) {
			if (listeners.contains(listener)) {
				listener.onStateChanged(type, connected);
			}
		}
	}
	
	public interface ConnectionListener {
		public void onStateChanged(int type, boolean connected);
	}
	
	/**
	 * Duplicates are ignored, so each listener is notified once per event.
	 */
	public void addListener(ConnectionListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(ConnectionListener listener) {
		listeners.remove(listener);
	}
	
	private ServiceConnection bkConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (bkTimeout != null) {
				bkTimeout.cancel(true);
				bkTimeout = null;
			}
			bkService = BKClient.BKClientStub.asInterface(service);
			logger.info("onServiceConnected " + bkService);
			
			// Registers the callback and sets initialized before listeners run, so subscribe calls
			// made from a listener are not skipped.
			initApp();
			notifyListeners(0, true);
			
			try {
				// Binder death is only logged here; reconnection comes from onServiceDisconnected.
				bkService.asBinder().linkToDeath(new IBinder.DeathRecipient() {
					
					@Override
					public void binderDied() {
						logger.error("binderDied " + bkConnection + " " + bkService + " for daemon process");
					}
				}, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName name) {
			logger.info("onServiceDisconnected " + name);
			
			// Clearing initialized lets initApp register the callback again on the next
			// connection.
			initialized = false;
			bkService = null;
			notifyListeners(0, false);
			
			bind(context);
		}
	};
	
	private ServiceConnection linkConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			logger.info("onServiceConnected " + name + " " + service);
			if (linkTimeout != null) {
				linkTimeout.cancel(true);
				linkTimeout = null;
			}
			
			linkBinder = service;
			
			notifyListeners(1, true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			logger.info("onServiceDisconnected " + name);
			
			// No rebind here; LinkService is bound again only when bind runs.
			linkBinder = null;
		}
	};

	/**
	 * Returns early while the binder is alive. Otherwise it arms at most one five-second timeout
	 * that calls this method again, so binding repeats until onServiceConnected cancels it.
	 */
	private void bindBkService() {
		if (bkBinderAlive()) {
			return;
		}
		
		if (bkTimeout == null) {
			bkTimeout = scheduler.schedule(new Runnable() {
				public void run() {
					logger.warn("bound BKService timeout, reBound");
					bkTimeout = null;
					bindBkService();
				}
			}, 5, TimeUnit.SECONDS);
		}
		
		Intent intent = new Intent(context, BKService.class);
		intent.putExtra("trigger", 1);
		// bindService with flags 0 does not create the service, so it is started first.
		ComponentName name = context.startService(intent);
		boolean bind = context.bindService(intent, bkConnection, 0);
		logger.info("bound app " + context + " to " + name + " (" + bind + ")");
	}
	
	private void bindLinkService() {
		if (linkBinderAlive()) {
			return;
		}
		
		if (linkTimeout == null) {
			linkTimeout = scheduler.schedule(new Runnable() {
				public void run() {
					logger.warn("bound LinkService timeout, reBound");
					linkTimeout = null;
					bindLinkService();
				}
			}, 5, TimeUnit.SECONDS);
		}
		
		Intent intent = new Intent(context, LinkService.class);
		intent.putExtra("trigger", 1);
		context.startService(intent);
		boolean bind = context.bindService(intent, linkConnection, 0);
		logger.info("bound app " + context + " to " + LinkService.class.getName() + " (" + bind + ")");
	}

	/**
	 * Registers the app thread callback at most once per connection.
	 */
	private void initApp() {
		logger.debug("doInit " + initialized);
		if (initialized) {
			return;
		}
		
		initialized = true;
		
		try {
			bkService.registerListener(AppProcContext.getInstance().getAppThread().getCallSession());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing unless initApp has run since the last disconnect.
	 */
	synchronized private void deinit() {
		logger.debug("doDeinit " + initialized);
		if (!initialized) {
			return;
		}
		
		initialized = false;
		
		try {
			bkService.unregisterListener(AppProcContext.getInstance().getAppThread().getCallSession());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		bkService = null;
		AppProcContext.getInstance().deinitApp();
	}
	
	/**
	 * Reads the field once so a concurrent disconnect cannot null it between the check and the
	 * call.
	 */
	private boolean bkBinderAlive() {
		BKClient service = bkService;
		return service != null && service.asBinder().isBinderAlive();
	}
	
	private boolean linkBinderAlive() {
		IBinder binder = linkBinder;
		return binder != null && binder.isBinderAlive();
	}
	
	/**
	 * Rebinds only after bind has supplied a context.
	 */
	private void ensureBound() {
		if (!bkBinderAlive() && context != null) {
			bind(context);
		}
	}
	
	/**
	 * Unbinds nothing unless the BKService binder is alive or a rebind timeout is pending.
	 */
	synchronized public void unbind() {
		if (!bkBinderAlive() && bkTimeout == null && linkTimeout == null) {
			logger.warn("BKService already unbounded to app context");
			return;
		}
		if (bkTimeout != null) {
			bkTimeout.cancel(true);
			bkTimeout = null;
		}
		if (linkTimeout != null) {
			linkTimeout.cancel(true);
			linkTimeout = null;
		}
		context.unbindService(bkConnection);
		context.unbindService(linkConnection);
		logger.info("unbound app context from service");
		deinit();
	}

	synchronized public void bind(Context context) {
		this.context = context;
		bindBkService();
		bindLinkService();
	}
	
	synchronized public boolean isBound() {
		return bkBinderAlive();
	}
	
	synchronized public boolean isLinkBound() {
		return linkBinderAlive();
	}

	public boolean isSubscribed(String key) {
		try {
			return getBkService().isSupported(key);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Skipped until initApp has run for the current connection.
	 */
	public void subscribeMeetup(int service, String threadKey) {
		if (!initialized) {
			logger.debug("subscribeMeetup " + initialized);
			return;
		}
		
		try {
			getBkService().sendText(service, 1, threadKey);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void unsubscribeMeetup(int service, String threadKey) {
		if (!initialized) {
			logger.debug("unsubscribeMeetup " + initialized);
			return;
		}
		
		try {
			getBkService().removeText(service, 1, threadKey);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		
	}
	
	public void unsubscribeSession(int service, String status) {
		if (!initialized) {
			logger.warn("unsubscribeSession " + initialized);
			return;
		}
		
		try {
			getBkService().removeText(service, 2, status);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts a rebind if needed but does not wait for it, so this throws IllegalStateException
	 * until the connection arrives.
	 */
	public BKClient getBkService() {
		ensureBound();
		BKClient service = bkService;
		if (service == null) {
			throw new IllegalStateException("BKService is not bounded yet");
		}
		return service;
	}
	
	/**
	 * Returns null when the remote call fails.
	 */
	public ILinkManager getSessionService() {
		ensureBound();
		BKClient service = bkService;
		if (service == null) {
			throw new IllegalStateException("BKService is not bounded yet");
		}
		
		ILinkManager link;
		try {
			// obtain the remote service interface
			link = service.getAccount();
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
		return link;
	}
	
	public AudioManager2 getMessageService() {
		ensureBound();
		BKClient service = bkService;
		if (service == null) {
			throw new IllegalStateException("BKService is not bounded yet");
		}
		
		AudioManager2 message;
		try {
			// obtain the remote service interface
			message = service.getSettings();
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
		return message;
	}
	
	public boolean checkStatus() {
		ILinkManager session = getSessionService();
		if (session == null) {
			return false;
		}
		try {
			return session.isConnected();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public void setOnline(boolean isOnline) {
		try {
			getBkService().setEnabled(isOnline);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public Session getAccount() {
		Session session = null;
		try {
			// obtain the remote service interface
			session = getBkService().getStatus();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return session;
	}
	
	public boolean isAccountActive() {
		try {
			Session session = getBkService().getStatus();
			if (session != null) {
				return session.isNoUI();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
		
	}
	
	public int[] getSessionIds(String key) {
		try {
			ILinkManager session = getSessionService();
			if (session == null) {
				return new int[0];
			}
			return session.getLinkStats(key);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return new int[0];
	}
	
	public void setMeetupActive(int chatroomId, boolean flag) {
		try {
			getBkService().setFlag(chatroomId, flag);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isSyncEnabled() {
		try {
			return getBkService().isActive();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Falls back to the local clock when the remote call fails.
	 */
	public long getServerTime() {
		try {
			return getBkService().getCurrentTime();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return System.currentTimeMillis();
	}
	
	/**
	 * Checks the binder first and never starts a rebind; returns {-1, 0} when unbound or on
	 * failure.
	 */
	public int[] getSessionStatus() {
		if (isBound()) {
			try {
				return getBkService().getIds();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return new int[]{-1, 0};
	}
	
}
