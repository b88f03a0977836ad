/*
 * Runs an Android service that is both started and bound, and whose binder is a ServiceClient
 * built in onCreate. ServiceHandler, reached through getHandler, sends ActionResult payloads to
 * dispatchEvent and byte arrays to dispatchBytesEvent. Both pass them to callbacks registered on
 * the client; when there are no callbacks, some byte events become permission-protected broadcasts
 * or an incoming-call notification. onStartCommand turns the trigger extra into actions, most of
 * which begin with startLinkService, which starts LinkService and sets a 30-second watchdog that
 * stops and restarts it. onDestroy cancels the watchdog, shuts down the executor, releases the
 * client and ends the daemon processes.
 */
package cc.alnerex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.StrictMode;

import cc.alnerex.core.AppCallback2;
import cc.alnerex.core.Message2;
import cc.alnerex.core.action.ActionResult;
import cc.alnerex.daemon.DaemonLauncher;
import cc.alnerex.debug.NativeTool;
import cc.alnerex.gcm.GcmBroadcastReceiver;
import cc.alnerex.notice.CallNotifier;
import cc.alnerex.push.LinkService;
import cc.alnerex.push.SysBroadcastReceiver;
import cc.alnerex.service.client.ServiceClient;
import cc.alnerex.service.link.MessageService;
import cc.alnerex.util.DeviceUtils;
import cc.alnerex.util.Serializer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BKService extends Service {

	private static final Logger logger = LoggerFactory.getLogger(BKService.class);

	/**
	 * Pending watchdog from startLinkService, or null when none is scheduled; read and written
	 * while holding the service's monitor.
	 */
	public ScheduledFuture restartTimer;
	ScheduledThreadPoolExecutor executor;
	private Handler handler;

	/**
	 * Null after a failed construction in onCreate or after onDestroy; volatile because the
	 * executor thread and the handler read it while lifecycle methods replace it.
	 */
	private volatile ServiceClient clientStub;

	/**
	 * Delivers the result to each registered callback. A RemoteException from one callback is
	 * logged and the loop goes on to the remaining callbacks. finishBroadcast runs after the
	 * loop, which keeps it paired with beginBroadcast.
	 */
	private static void dispatchEvent(BKService client, int event, ActionResult result) {
		ServiceClient mClient = client.clientStub;
		logger.debug("callback " + event + " " + result + " " + mClient);
		if (mClient == null) {
			// might happen
			logger.error("mClient is not available, ignore this event " + event + " " + client);
			return;
		}
		RemoteCallbackList<AppCallback2> callbackList = mClient.getCallbacks();
		final int N = callbackList.beginBroadcast();
		final int sdkInt = Build.VERSION.SDK_INT;
		for (int i = 0; i < N; i++) {
			boolean success = true;
			try {
				callbackList.getBroadcastItem(i).onObject(event, result);
			} catch (RemoteException e) {
				// if call onObject failed, it means the process is already dead
				e.printStackTrace();
				success = false;
			}
			if (!success) {
				continue;
			}
		}
		callbackList.finishBroadcast();
	}

	/**
	 * Uses the same delivery loop as dispatchEvent but with raw bytes; only when beginBroadcast
	 * reports zero callbacks are the bytes passed on some other way.
	 */
	private static void dispatchBytesEvent(BKService client, int event, byte[] data) {
		ServiceClient mClient = client.clientStub;
		logger.debug("callback " + event + " " + data + " " + mClient);
		if (mClient == null) {
			// might happen
			logger.error("mClient is not available, ignore this event " + event + " " + client);
			return;
		}
		RemoteCallbackList<AppCallback2> callbackList = mClient.getCallbacks();
		final int N = callbackList.beginBroadcast();
		final int sdkInt = Build.VERSION.SDK_INT;
		for (int i = 0; i < N; i++) {
			boolean success = true;
			try {
				callbackList.getBroadcastItem(i).onBytes(event, data);
			} catch (RemoteException e) {
				// if call onBytes failed, it means the process is already dead
				logger.error(e.getMessage());
				success = false;
			}
			if (!success) {
				continue;
			}
		}
		callbackList.finishBroadcast();
		// no callback registered: hand the event over by broadcast
		if (N == 0) {
			// For event 28675 the bytes are deserialized to a Message2 and only codes 28 and 9 are
			// broadcast; if deserialization fails, msg2 stays null and the event is dropped.
			if (event == 28675) {
				Message2 msg2 = null;
				try {
					msg2 = (Message2) Serializer.deserialize(data);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				if (msg2 == null || msg2.code != 28 && msg2.code != 9) {
					return;
				}
				Intent broadcast;
				broadcast = new Intent("cc.alnerex.bkAction.SYS_MESSAGE");
				broadcast.putExtra("bk_action_data", data);
				logger.info("sendBroadcast " + broadcast);
				client.sendBroadcast(broadcast, "cc.alnerex.permission.COM_MESSAGE");
				// Code 9 also stops this service once the broadcast has been sent.
				if (msg2.code == 9) {
					client.stopSelf();
				}
			} else if (event == 32769) {
				Intent intent = new Intent("cc.alnerex.bkAction.NEW_MESSAGE");
				intent.putExtra("bk_action_data", data);
				logger.info("sendBroadcast " + intent);
				client.sendBroadcast(intent, "cc.alnerex.permission.COM_MESSAGE");
			} else if (event == 32770) {
				// DeviceUtils.needsExtraCheck decides whether the call data is broadcast or shown
				// directly through CallNotifier.
				if (DeviceUtils.needsExtraCheck(client)) {
					Intent intent = new Intent("cc.alnerex.bkAction.INCOMING_CALL");
					intent.putExtra("bk_action_data", data);
					logger.info("sendBroadcast " + intent);
					client.sendBroadcast(intent, "cc.alnerex.permission.COM_MESSAGE");
				} else {
					CallNotifier notifier = new CallNotifier(client);
					notifier.showIncomingCall(data);
				}
			} else {
				logger.warn("do not handle this type so far " + event + " " + client);
			}
		}
	}

	/**
	 * Holds the service through a weak reference so queued messages do not keep a destroyed
	 * service alive; a message that arrives after collection is dropped with a warning.
	 */
	private static class ServiceHandler extends Handler {

		private WeakReference<BKService> serviceRef;

		ServiceHandler(BKService service) {
			serviceRef = new WeakReference<BKService>(service);
		}

		@Override
		public void handleMessage(Message msg) {
			BKService service = serviceRef.get();
			if (service == null) {
				logger.warn("BK service is already GCed");
				return;
			}
			int msgWhat = msg.what;
			Object object = msg.obj;
			// Senders must put either an ActionResult or a byte[] in obj, because anything else
			// fails the cast in the else branch.
			if (object instanceof ActionResult) {
				dispatchEvent(service, msgWhat, (ActionResult) object);
			} else {
				// byte instance
				dispatchBytesEvent(service, msgWhat, (byte[]) object);
			}
			super.handleMessage(msg);
		}
	}

	public BKService() {
		executor = new ScheduledThreadPoolExecutor(1);
	}

	/**
	 * Acts only when the session is not stopping and no remote listener is bound, and requires
	 * clientStub to be non-null. A watchdog is set only if none is pending: if the session is
	 * still not stopping after 30 seconds, LinkService is stopped and this method runs again,
	 * which checks the binding afresh. startService is sent on every call that qualifies, even
	 * while a watchdog is pending.
	 */
	public synchronized void startLinkService() {
		boolean isQuit = clientStub.getSessionService().isStopping();
		boolean isLinkBound = clientStub.getSessionService().hasRemoteListeners();
		logger.debug("startLinkService? isQuit " + isQuit + " , isLinkBound " + isLinkBound);
		if (!isQuit && !isLinkBound) {
			if (restartTimer == null) {
				Runnable task = new Runnable() {
					@Override
					public void run() {
						if (!clientStub.getSessionService().isStopping()) {
							logger.warn("startLinkService timeout, stop it and restart.");
							Context context = getApplicationContext();
							Intent stopIntent = new Intent(context, LinkService.class);
							context.stopService(stopIntent);
							// Clearing restartTimer before the nested call lets that call schedule
							// a new watchdog instead of skipping it.
							synchronized (BKService.this) {
								restartTimer = null;
								startLinkService();
							}
						}
					}
				};
				restartTimer = executor.schedule(task, 30L, TimeUnit.SECONDS);
			}
			Context context = getApplicationContext();
			Intent startIntent = new Intent(context, LinkService.class);
			startIntent.putExtra("trigger", 5);
			context.startService(startIntent);
		}
	}

	public Handler getHandler() {
		return handler;
	}

	@Override
	public IBinder onBind(Intent intent) {
		logger.info("onBind " + intent + " " + clientStub + " " + handler + " "
				+ intent.getIntExtra("trigger", 0));
		// Returns null when onCreate could not build the client.
		return clientStub;
	}

	@Override
	public void onCreate() {
		logger.info("BKService onCreate");
		super.onCreate();
		handler = new ServiceHandler(this);
		// If construction throws IllegalStateException, the daemon processes are killed and the
		// service stops itself with clientStub still null, which onStartCommand then answers with
		// START_NOT_STICKY.
		try {
			clientStub = new ServiceClient(this);
		} catch (IllegalStateException e) {
			DaemonLauncher.killDaemonProcesses(2);
			stopSelf();
			return;
		}
		clientStub.init();
		// permit everything, including network access on the main thread
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}
		NativeTool.getInstance().setUp();
		// The daemon is started only for an account with a nonzero id; trigger 7 in onStartCommand
		// shuts things down under the opposite condition.
		if (clientStub.hasAccount && clientStub.accountId != 0) {
			DaemonLauncher.startDaemon(2, getApplication(), getClass(), getPackageName()
					+ ":push", 15);
		}
	}

	@Override
	public void onDestroy() {
		String clientStr;
		clientStr = clientStub == null ? null : clientStub.toString();
		NativeTool.getInstance().tearDown();
		// Cancelling the timer and shutting down the executor share the monitor that
		// startLinkService holds, so no call can set a timer between the two steps.
		synchronized (this) {
			if (restartTimer != null) {
				restartTimer.cancel(true);
				restartTimer = null;
			}
			executor.shutdownNow();
		}
		if (handler != null) {
			// Only messages whose what is 0 are removed; messages with other what values stay
			// queued.
			handler.removeMessages(0);
		}
		if (clientStub != null) {
			// kill() drops every registered callback before the client is deinitialized and
			// cleared.
			clientStub.getCallbacks().kill();
			clientStub.deinit();
			clientStub = null;
		}
		super.onDestroy();
		DaemonLauncher.killDaemonProcesses(2);
		logger.info("BKService onDestroy done " + clientStr);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// A null client means onCreate gave up, so the service asks not to be recreated.
		if (clientStub == null) {
			return START_NOT_STICKY;
		}
		int trigger = 0;
		if (intent != null) {
			Bundle extras = intent.getExtras();
			trigger = intent.getIntExtra("trigger", 0);
			// Triggers 2 and 8 differ only in the origin value passed to sendSessionRequest and in
			// trigger 2's logging; types 1 and 2 also read a sessionId, and other types send null.
			if (trigger == 2) {
				final int type;
				String sessionId = null;
				startLinkService();
				try {
					type = extras.getInt("type");
					switch (type) {
					case 1:
					case 2:
						sessionId = extras.getString("sessionId");
						break;
					default:
						break;
					}
					((MessageService) clientStub.getAccount()).sendSessionRequest(type, sessionId,
							2);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				GcmBroadcastReceiver.log(intent);
			} else if (trigger == 8) {
				startLinkService();
				try {
					final int type = extras.getInt("type");
					String sessionId = null;
					switch (type) {
					case 1:
					case 2:
						sessionId = extras.getString("sessionId");
						break;
					default:
						break;
					}
					((MessageService) clientStub.getAccount()).sendSessionRequest(type, sessionId,
							8);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else if (trigger == 4) {
				startLinkService();
				SysBroadcastReceiver.handleBroadcast(intent);
			} else if (trigger == 3) {
				startLinkService();
				// Trigger 3 queues the whole intent on the session service, creating the list on
				// first use with room for two entries.
				if (clientStub.getSessionService().pendingIntents == null) {
					clientStub.getSessionService().pendingIntents = new ArrayList<Intent>(2);
				}
				clientStub.getSessionService().pendingIntents.add(intent);
			} else if (trigger == 7) {
				// Trigger 7 without a usable account shuts everything down; triggers not listed
				// here only reach the log line.
				if (!clientStub.hasAccount || clientStub.accountId == 0) {
					DaemonLauncher.killDaemonProcesses(2);
					stopSelf();
				} else {
					startLinkService();
				}
			}
		} else {
			// A null intent, as on a sticky restart, still starts the link service.
			startLinkService();
		}
		logger.info("onStartCommand " + intent + " " + flags + " " + startId + " " + trigger + " " + this + " "
				+ clientStub);
		// START_STICKY asks the system to recreate the service after it is killed, calling
		// onStartCommand again with a null intent.
		return START_STICKY;
	}

	@Override
	public void onTrimMemory(int level) {
		logger.info("onTrimMemory " + level);
		switch (level) {
		case TRIM_MEMORY_RUNNING_MODERATE: // 5
			break;
		case TRIM_MEMORY_RUNNING_LOW: // 10
			break;
		case TRIM_MEMORY_RUNNING_CRITICAL: // 15
			// Only the critical running level does anything, calling getUserSession and ignoring
			// its result.
			clientStub.getUserSession();
			break;
		case TRIM_MEMORY_UI_HIDDEN: // 20
			break;
		case TRIM_MEMORY_BACKGROUND:
			break;
		case TRIM_MEMORY_MODERATE:
			break;
		case TRIM_MEMORY_COMPLETE:
			break;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		boolean hasAccount = (clientStub != null && clientStub.hasAccount);
		logger.info("onUnbind: cookie=" + hasAccount + " " + clientStub + " " + intent);
		// Returning false means onRebind is not called when clients bind again later.
		return false;
	}
}
