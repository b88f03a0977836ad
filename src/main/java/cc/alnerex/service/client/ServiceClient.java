package cc.alnerex.service.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import cc.alnerex.MyApplication;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.account.UserInfo;
import cc.alnerex.connectivity.NetworkConnectivityManager;
import cc.alnerex.core.AppCallback2;
import cc.alnerex.core.BaseContext;
import cc.alnerex.core.Message2;
import cc.alnerex.core.Session;
import cc.alnerex.core.State;
import cc.alnerex.core.SubscriptionStatus;
import cc.alnerex.core.action.ActionRequest;
import cc.alnerex.core.contacts.ContactsObserver;
import cc.alnerex.core.model2.Follower;
import cc.alnerex.net.stats.AliveStats;
import cc.alnerex.provider.AccountStore;
import cc.alnerex.provider.MessageDao;
import cc.alnerex.push.LinkBkCallback;
import cc.alnerex.service.BKService;
import cc.alnerex.service.argus.ArgusReporter;
import cc.alnerex.service.audio.AudioClient;
import cc.alnerex.service.audio.AudioManager2;
import cc.alnerex.service.link.ILinkBkInterface;
import cc.alnerex.service.link.ILinkManager;
import cc.alnerex.service.link.MessageService;
import cc.alnerex.util.DiagnosticsUploader;
import cc.alnerex.util.PhoneUtils;
import cc.alnerex.util.Serializer;

import com.chat.protocol.packet.ConnectionState;
import com.remotelog.client.RemoteLog;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceClient extends BKClient.BKClientStub implements SensorEventListener {
	private static final Logger logger = LoggerFactory.getLogger(ServiceClient.class);

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private Sensor accelerometer;
    private Context context;
    private BKService service;
    private Session userSession;
    private RemoteCallbackList<AppCallback2> callbacks = new RemoteCallbackList<AppCallback2>();
    final public String ticket;
    final public String countryCode;
    final public String accountName;
    final public int accountId;
    final public boolean hasAccount;
    private Map<String, State> appStates = new HashMap<String, State>(1);
    /**
     * Returned live by getSubscriptions. Being concurrent, it lets dumpState and
     * clearStaleSubscriptions iterate while other threads change it.
     */
    private final Map<String, SubscriptionStatus> subscriptions = new ConcurrentHashMap<String, SubscriptionStatus>(5);
    private ConcurrentHashMap<Integer, Long> timestamps;

    private MessageService sessionService;
    private AudioClient audioService;
    private cc.alnerex.service.message.MessageService contactService;
    private ArgusReporter argusService;

	private List<ClientLifecycle> services = new ArrayList<ClientLifecycle>(4);

    public ServiceClient(BKService service) {
        UserInfo user = AppPrefs.getInstance().getUserInfo();
        this.accountId  = user.userId;
        this.accountName = user.phoneNumber;
        this.countryCode = user.countryCode;
        this.ticket = user.ticket;
        this.hasAccount = user.hasTicket();
        // Construction fails without a nonzero user id and a ticket, so every instance carries
        // account data.
        if (this.accountId == 0 || !this.hasAccount) {
            throw new IllegalStateException("no account info for Alnerex");
        }

        this.service = service;
        this.context = service.getApplicationContext();
        this.sessionService = new MessageService(this.context, this);
        // The insertion order here is the order in which init starts and deinit stops the
        // services.
        services.add(sessionService);

        this.audioService = new AudioClient(this.context, this);
        services.add(audioService);

        this.contactService = new cc.alnerex.service.message.MessageService(this.context, this);
        services.add(contactService);
        
        this.argusService = new ArgusReporter(this.context, this);
        services.add(argusService);

        this.clientInfo = AccountStore.getMyself(user);
        logger.debug("new BKClient " + this.accountId + " " + this.accountName + " " + this.countryCode + " " + this + " " + clientInfo);
    }

	ContactsObserver contentObserver;
	private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    // Immutable data
	public final Follower clientInfo;

	/**
	 * Logs the release output of each service, then the subscription list.
	 */
	private final Runnable dumpState = new Runnable() {
		@Override
		public void run() {
			logger.debug("BUILD: alnerex_qq-500 REVISION: c82f0415e35c805e49b764e737dd1a024847526a");

			for (ClientLifecycle service : services) {
				service.release();
			}

			StringBuilder builder = new StringBuilder("subscription list: \n");
			for (Map.Entry<String, SubscriptionStatus> entry : subscriptions.entrySet()) {
				builder.append(entry.getKey() + " " + entry.getValue() + "\n");
			}
			logger.debug(builder.toString());
		}
	};
    
    public State getAppState(String appId) {
    	return appStates.get(appId);
    }
    
    public synchronized Map<String, State> getAppStates() {
    	return this.appStates;
    }
	
	public final void sendEmpty(int event) {
		sendPayload(event, null, null);
	}
	
    @Override
    public synchronized void sendText(int type, int what, String from)
    		throws RemoteException {
        if (PhoneUtils.isBlank(from)) {
            throw new IllegalArgumentException("subscription key should not be null");
        }

        sessionService.sendCommandWithData(type, what, from);
    }

    @Override
    public void recordTimestamp(int what, long ms) throws RemoteException {
        // Created on first use, and until then takeTimestamp returns 0. Entries are looked up by
        // sid.hashCode(), so callers pass that hash as what.
        if (timestamps == null) {
            timestamps = new ConcurrentHashMap<>();
        }

        timestamps.put(what, ms);
    }

    public final void sendPayload(int event, Serializable arg) {
        sendPayload(event, null, arg);
    }

    public final void sendPayload(int event, Serializable arg1, Serializable arg2) {
        sendPayload(event, null, arg1, arg2);
    }

    public final void sendPayload(int event, String param1) {
        sendPayload(event, param1, null);
    }

    public final void sendPayload(int event, String param1, Serializable body) {
        sendPayload(event, param1, body, null);
    }

    /**
     * Every overload ends here. If serialization fails, the message is still posted to the service
     * handler with obj left null.
     */
    public final void sendPayload(int event, String param1, Serializable body, Serializable payload) {
        Message m = Message.obtain();
        m.what = 28675;
        try {
            m.obj = Serializer.serialize(new Message2(event, param1, body, payload));
        } catch (IOException e) {
            e.printStackTrace();
        }
        service.getHandler().sendMessage(m);
    }

    @Override
    public void setFlag(int type, boolean enabled) {
        if (contentObserver != null) {
            contentObserver.setStatus(type, enabled);
        }
    }
  
    public synchronized void setUserSession(Session userSession) {
        // The sensors follow only null/non-null transitions. Swapping one session for another
        // leaves them running.
        if (this.userSession != null && userSession == null) {
            stopProximitySensor();
        }
        else if (this.userSession == null && userSession != null) {
            startProximitySensor();
        }

        this.userSession = userSession;
    };

    private void enableProximitySensor() {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Probe proximity wake lock support through hidden members of the runtime PowerManager class
        Method getSupportedFlags = null;
        try {
			// The field value read from the runtime PowerManager class replaces the default
			// assigned where wakeLockFlag is declared. If the lookup fails, the default stays.
			wakeLockFlag = powerManager.getClass().getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
		} catch (Throwable e) {e.printStackTrace();}
        Method isLevelSupported;
        try {
            isLevelSupported = powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", int.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            isLevelSupported = null;
        }
        boolean succeeded = false;
        // First probe: isWakeLockLevelSupported(flag). If that method is absent or answers false,
        // the supported-flags bitmask is tested instead. For example, mask 0b0110 with flag 0b0010
        // gives a nonzero AND and counts as supported.
        if (isLevelSupported != null) {
			try {
				succeeded = (Boolean) isLevelSupported.invoke(powerManager,
						wakeLockFlag);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

        if (!succeeded) {
            try {
                getSupportedFlags = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (getSupportedFlags != null) {
                try {
                    int supported = (Integer) getSupportedFlags.invoke(powerManager);
                    succeeded = (supported & wakeLockFlag) != 0x0 ? true : false;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
		}

        // Sensors and the wake lock are set up only when support was confirmed. Otherwise wakeLock
        // stays null and onSensorChanged never acquires it.
        if (succeeded) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

            wakeLock = powerManager.newWakeLock(wakeLockFlag, ServiceClient.class.getSimpleName());
            // wakeLockRelease is static, so the lookup runs once per process. A failed lookup
            // leaves it null without any log.
            if (wakeLockRelease == null) {
				try {
					wakeLockRelease = wakeLock.getClass().getDeclaredMethod("release", int.class);
				} catch (Exception e) {}
			}
        }

        logger.debug("enableProximitySensor " + succeeded + " " + sensorManager + " " + accelerometer + " " + proximitySensor);
    }

    private void disableProximitySensor() {
        logger.debug("disableProximitySensor " + sensorManager + " " + accelerometer + " " + proximitySensor);
        if (accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
        }

        if (proximitySensor != null) {
            sensorManager.unregisterListener(this, proximitySensor);
        }

        // Only a held lock is released and dropped. enableProximitySensor creates a new lock
        // either way.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    private void startProximitySensor() {
        enableProximitySensor();
    }

    private void stopProximitySensor() {
        disableProximitySensor();
    }
    
    /**
     * With no session, every subscription is removed. Otherwise only the entry keyed by the
     * session id survives, plus the meetup id entry when the session is no-UI.
     */
    private void clearStaleSubscriptions() {
        if (userSession == null) {
            subscriptions.clear();
            return;
        }

        Iterator<Map.Entry<String, SubscriptionStatus>> iterator = subscriptions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, SubscriptionStatus> entry = iterator.next();
            if (!PhoneUtils.equalsNullSafe(entry.getKey(), userSession.getSessionId())) {
                if (!userSession.isNoUI() || (userSession.isNoUI() && !PhoneUtils.equalsNullSafe(entry.getKey(), userSession.getMeetupId()))) {
                    iterator.remove();
                }
            }
        }
    }
    
    @Override
	public void unregisterListener(AppCallback2 cb) throws RemoteException {
		// Removes cb from callbacks. A null cb logs false.
		boolean result = cb != null ? callbacks.unregister(cb) : false;
		logger.info("unregisterCallback " + cb + " " + result + " " + callbacks + " " + this);
	}
    
    public void resumeSession(String sid, long timeout, boolean hold) {
    	sessionService.resumeExecutor(sid, timeout, !hold);
    }

    public synchronized void setAppState(String appId, State state) {
    	logger.info("setAppState " + appId + " " + state);

        // A blank appId clears every state. IDLE removes the entry, so the map holds only apps
        // that are not idle.
        if (PhoneUtils.isBlank(appId)) {
            appStates.clear();
        }
        else {
            if (state == State.IDLE) {
                appStates.remove(appId);
            }
            else {
                appStates.put(appId, state);
            }
        }

    }
    
	@Override
	public void setEnabled(boolean noUI) throws RemoteException {
		if (userSession != null) {
			userSession.setNoUI(noUI);
			if (noUI) {
                // Only switching into no-UI posts event 5, carrying the meetup id in a one-element
                // list.
                ArrayList<Object> list = new ArrayList<Object>(1);
                list.add(userSession.getMeetupId());
				sendPayload(5, list);
			}
		}
	}

    /**
     * Returns the single RUNNING app id, or null when there is none. More than one RUNNING entry
     * throws.
     */
    public String findRunningSession() {
        String result = null;
        int count = 0;
        synchronized (this) {
            for (Map.Entry<String, State> e : appStates.entrySet()) {
                if (e.getValue() == State.RUNNING) {
                    result = e.getKey();
                    count ++;
                }
            }

            if (count > 1) {
                throw new IllegalStateException("can not have more than 1 RUNNING sessions at the same time");
            }
        }

        return result;
    }

    @Override
    public synchronized void removeText(int type, int what, String from)
    		throws RemoteException {
        if (PhoneUtils.isBlank(from)) {
            throw new IllegalArgumentException("subscription key should not be null");
        }

        sessionService.sendSubscriptionCommand(type, from);
    }
    
	@Override
    public void registerListener(AppCallback2 b) throws RemoteException {
        boolean result = false;
        if (b != null) {
            try {
                // Linking before register ties cleanup to the death of the client process.
                // Subscriptions are pruned, background is signalled, and the died reason becomes 2
                // unless it is already 5.
                b.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        logger.error("binderDied " + this + " " + context + " for app process");

                        clearStaleSubscriptions();

                        notifyBackground();

                        AliveStats stat = new AliveStats(context);
                        short reason = stat.getDiedReason();
                        if (reason != 5) {
                            logger.debug("setDiedReason " + "DIED_CLUE_APP_KILLED");
                            stat.setDiedReason((short) 2);
                            stat.save();
                        }
                    }
                }, 0);
            } catch (RemoteException e) {
                // If linking fails, the callback is still registered, but without death cleanup.
                e.printStackTrace();
            }
            result = callbacks.register(b);
        }

        logger.info("registerCallback " + b + " " + result + " " + callbacks + " " + this);
    }

    public void removeSession(String sid) {
        sessionService.removeSession(sid);
    }

    public BKService getService() {
        return service;
    }
    
	@Override
	public void rateCall(int type, int rating, String feedback)
			throws RemoteException {
        audioService.rateCall(type, rating, feedback);
	}

    @Override
    public boolean isSupported(String prod) {
        return appStates.containsKey(prod) && appStates.get(prod) == State.RC;
    }

    public synchronized Session  getUserSession() {
        return this.userSession;
    }
    
    public synchronized SubscriptionStatus getSubscription(String sid) {
        return this.subscriptions.get(sid);
    }
    
    public long takeTimestamp(String sid) {
        if (timestamps == null) {
            return 0;
        }
        // One-shot: the entry is removed. For example, recordTimestamp("abc".hashCode(), 3000) followed
        // by takeTimestamp("abc") gives 3000 once and 0 after that. sid must not be null.
        Long result = timestamps.remove(Integer.valueOf(sid.hashCode()));
        return result == null ? 0 : result.longValue();
    }

    public RemoteCallbackList<AppCallback2> getCallbacks() {
        return this.callbacks;
    }


    /**
     * Starts all services, waits until they are ready and registers the contacts observer.
     *
     */
    public void init() {
        logger.info("init");
        // Clears appStates before any service starts.
        setAppState(null, State.IDLE); // init application status

        // Initialize all services
        for (ClientLifecycle service : services) {
            service.start();
        }

        logger.info("all services fully initialized " + System.getProperty("os.arch")
        		+ " " + System.getProperty("java.vm.name")
        		+ " " + System.getProperty("java.vm.version"));

        // Check if all services are ready
        boolean ready;
        do {
            ready = true;
            for (ClientLifecycle service : services) {
                ready &= service.isReady();
            }
        } while (!ready);

        // new Handler() binds to the Looper of the calling thread, so init must run on a thread
        // that has one.
        this.contentObserver = new ContactsObserver(new Handler(), argusService, sessionService);
        this.context.getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true,
                this.contentObserver);
        // The mirror starts in step with the phone book, not only after the book's next change.
        if (this.context.checkPermission(android.Manifest.permission.READ_CONTACTS,
                android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            this.contentObserver.onChange(false);
        }

        // These calls need the worker that start created. Before that the worker is null.
        this.argusService.flush();
        this.argusService.reportCrash();
        this.argusService.reportSignal();
        MessageDao.resetPendingStatus();

        logger.info("VERSION: 5.0.0"
                + ", M: " + MyApplication.channel
                + ", BUILD: alnerex_qq-500"
                + ", REVISION: c82f0415e35c805e49b764e737dd1a024847526a");

        // The asset copy, crash dump upload and log clean-up run on their own thread, so init
        // returns without waiting on them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DiagnosticsUploader.copySoundAssets(context);

                DiagnosticsUploader.uploadCrashDumps(DiagnosticsUploader
                        .buildFeedbackParams(
                                accountId,
                                NetworkConnectivityManager.getNetworkType(BaseContext.getApplication()),
                                0));

                DiagnosticsUploader.cleanOldLogs();

            }
        }).start();

		RemoteLog.setUserId(String.valueOf(accountId));
    }

    /**
     * free allocated resource and release memory
     *
     */
	public void deinit() {
	    logger.info("deinit");

        // Requires a prior init, which set contentObserver. The observer is removed before the
        // services stop.
        context.getContentResolver().unregisterContentObserver(
                contentObserver);

        for (ClientLifecycle itf : this.services) {
            itf.stop();
        }

        // Cleared after the services have stopped. Later calls that use context or service will
        // fail.
        context = null;
        service = null; // destroy service instance

        logger.info("all services peacefully stopped");

        setAppState(null, State.IDLE); // reset application status
   }

	@Override
	public ILinkBkInterface getSession() throws RemoteException {
		return serviceBinder;
	}

	@Override
	public ILinkManager getAccount() throws RemoteException {
        return this.sessionService;
	}

	@Override
	public AudioManager2 getSettings() throws RemoteException {
		return this.audioService;
	}

    public ArgusReporter getArgusService() {
        return argusService;
    }

	@Override
	public synchronized Session getStatus() throws RemoteException {
		return this.userSession;
	}

    public synchronized Map<String, SubscriptionStatus> getSubscriptions() {
        return this.subscriptions;
    }

    /**
     * Puts a fresh session subscription under sid, disabled until the caller enables it; replay
     * asks for the notices missed since the given server time.
     */
    public synchronized void addSubscription(String sid, long since, boolean replay) {
        subscriptions.put(sid, new SubscriptionStatus(-99, 2, false));
        if (replay) {
            sessionService.resumeExecutor(sid, since, true);
        }
    }

    public synchronized void removeSubscription(String sid) {
        subscriptions.remove(sid);
    }
    
    void notifyBackground() {
    	ActionRequest request;
        try {
        	// Action 28 is always sent. Action 34 with isBackground follows only when no user
        	// session exists, and the field is read once into a local.
        	request = new ActionRequest(-99, 28, null);
            getSessionService().addLink(request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        Session userSession = this.userSession;
        if (userSession != null) {
            return;
        }

        try {
            request = new ActionRequest(-99, 34, null);
            request.putBoolean("isBackground", true);
            getSessionService().addLink(request);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public cc.alnerex.service.message.MessageService getContactService() {
        return contactService;
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, int accuracy) {
        logger.debug("onAccuracyChanged " + sensor + " " + accuracy);
    }

    private volatile boolean firstSensorEvent = true;
    private volatile boolean isPortrait = false;
    private volatile boolean isNear = false;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first proximity event never updates isNear. Outside portrait it only clears
        // firstSensorEvent, and in portrait the check below skips it.
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            if (!isPortrait) {
                if (firstSensorEvent) {
                    firstSensorEvent = false;
                }

                return;
            }

            final float value = event.values[0];
            logger.debug("onSensorChanged TYPE_PROXIMITY value: " + value
                    + " " + event.sensor.getMaximumRange());
            if (!firstSensorEvent) {
                // Near means 0 <= value < 5 and below the sensor's maximum range. For example, a
                // sensor reporting only 0 or its maximum of 5 is near only at 0.
                isNear = value >= 0.0 && value < 5.0f && value < event.sensor.getMaximumRange();
            }
            if (firstSensorEvent) {
                firstSensorEvent = false;
            }
        }
        else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Portrait when gravity lies mostly along x or y (|x| or |y| above 5 m/s²). Not
            // portrait when it lies mostly along z, as when the device is flat. The first branch
            // wins while not portrait.
            if ((Math.abs(event.values[0]) > 5.0 || Math.abs(event.values[1]) > 5.0) && !isPortrait) {
                isPortrait = true;
            }
            else if (Math.abs(event.values[2]) > 5.0 && isPortrait) {
                isPortrait = false;
            }

            // Acquiring needs portrait and near, while releasing needs both false. In mixed states
            // the lock keeps whatever state it has.
            if (isPortrait && isNear && wakeLock != null) {
                if (!wakeLock.isHeld()) {
                    logger.debug("onSensorChanged TYPE_ACCELEROMETER lock portrait " + isPortrait
                            + " proximity " + isNear);
                    wakeLock.acquire();
                }
            }

            if (!isPortrait && !isNear && wakeLock != null) {
                if (wakeLock.isHeld()) {
                    logger.debug("onSensorChanged TYPE_ACCELEROMETER unlock portrait " + isPortrait
                            + " proximity " + isNear);
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Default taken from the public constant. enableProximitySensor may replace it.
     */
    private int wakeLockFlag = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
    private static Method wakeLockRelease;

    public AudioClient getAppService() {
        return audioService;
    }

    public MessageService getSessionService() {
        return sessionService;
    }

    @Override
    public long getCurrentTime() {
        return this.sessionService.getServerTime();
    }

    @Override
    public boolean isActive() {
        return sessionService.isReady2();
    }

    @Override
    public int[] getIds() {
        return audioService.getNetworkStatus();
    }

    public ILinkBkInterface.Stub serviceBinder = new ILinkBkInterface.Stub() {
        @Override
        public void setState(int state) throws RemoteException {
            sessionService.cutOutUser(state);
            // numbers the observer could not upload while the link was down go up once it is connected
            if (state == ConnectionState.Connected.getCode()) {
                contentObserver.upload();
            }
        }

        @Override
        public void registerReceiver(LinkBkCallback receiver) {
            // An arriving receiver cancels any pending restart timer on the service.
            synchronized (service) {
                if (service.restartTimer != null) {
                    service.restartTimer.cancel(true);
                    service.restartTimer = null;
                }
            }

            sessionService.onSessionUpdate(receiver);
        }

        @Override
        public void addAlias(String uri) throws RemoteException {
            sessionService.onRepIdChanged(uri);
        }

        @Override
        public void bindAlias(String uri, String nick) throws RemoteException {
            sessionService.addSessionKey(uri, nick);
        }

        @Override
        public void setEnabled(boolean enabled, int registrarId) {
            sessionService.onNetworkStateChanged(enabled, registrarId);
        }

        @Override
        public void setLevel(int level) {
            logger.debug("onWakeup " + level);
            audioService.onLastmileTick(level);
            // Each level tick also drives the Argus heartbeat schedule.
            argusService.sendPeriodicHeartbeat(level);
        }

        @Override
        public void unregisterReceiver(LinkBkCallback receiver) {
            sessionService.handleResponse(receiver);
        }

        @Override
        public void deliverMessage(String uri) throws RemoteException {
            sessionService.onMeetupEvent(uri);
        }

        @Override
        public void deliverRequest(String uri) throws RemoteException {
            sessionService.onIncomingCall(uri);
        }

        // Runtime exceptions are logged with their stack trace and rethrown to the binder. A
        // RemoteException is logged and the call returns false.
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            try {
                return super.onTransact(code, data, reply, flags);
            }
            catch (RuntimeException ex) {
                logger.error("ILinkBkInterface, unexpected remote exception " + Log.getStackTraceString(ex));
                throw ex;
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }

            return false;
        }
    };
}
