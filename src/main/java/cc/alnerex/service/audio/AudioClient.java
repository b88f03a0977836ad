/*
 * Runs the voice-call engine for the app's sessions and keeps it in step with the device's audio
 * state. AudioClient takes RtcEngine callbacks, system broadcasts (headset, Bluetooth,
 * becoming-noisy, phone state, connectivity) and audio-focus changes, and turns them into payloads
 * sent through serviceClient and into serialized messages for the service handler. Most public
 * entry points hand work to a VoiceThread created in start(), while package-private methods such
 * as doQuit, doMuteSession, startEchoTest and stopEchoTest act on the engine directly. The fields
 * state, session, audioSink and the two receiver-registration flags are shared by callbacks,
 * receivers and callers. start() builds the thread, receivers and engine that later calls use, and
 * stop() waits for state to return to 1 before tearing them down.
 */
package cc.alnerex.service.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import cc.alnerex.R;
import cc.alnerex.account.AppPrefs;
import cc.alnerex.audio.AudioEventDispatcher;
import cc.alnerex.audio.AudioListener;
import cc.alnerex.audio.HeadsetReceiver;
import cc.alnerex.audio.bluetooth.BluetoothAudioReceiver;
import cc.alnerex.connectivity.ConnectivityListener;
import cc.alnerex.connectivity.NetworkConnectivityBroadcastReceiver;
import cc.alnerex.connectivity.NetworkConnectivityManager;
import cc.alnerex.core.Constants;
import cc.alnerex.core.Session;
import cc.alnerex.core.action.ActionRequest;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.notice.call.CallNotifier;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.push.ConfigConstants;
import cc.alnerex.service.client.ClientLifecycle;
import cc.alnerex.service.client.ServiceClient;
import cc.alnerex.service.message.ActionMessage;
import cc.alnerex.telephony.PhoneStateReceiver;
import cc.alnerex.util.DiagnosticsUploader;
import cc.alnerex.util.JsonUtils;
import cc.alnerex.util.PhoneUtils;
import cc.alnerex.util.Serializer;

import com.chat.protocol.packet.Message2;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.RtcEngineEx;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AudioClient extends AudioManager2.AudioManagerStub implements AudioListener,
		PhoneStateReceiver.CallStateListener, ClientLifecycle, ConnectivityListener {
	
	/**
	 * Outlet for every payload this class emits, and the source of the user session, session
	 * service, contact service and handler.
	 */
	ServiceClient serviceClient;
	private Context context;
	private static final Logger logger = LoggerFactory.getLogger(AudioClient.class);
	
	// audio engine properties
	private volatile int state;
    /**
     * True while the headset, Bluetooth and noisy receivers are registered. It is set in
     * onAudioTokenReady or startEchoTest and cleared in releaseCallResources(Session), so those
     * receivers are never registered twice or unregistered when absent.
     */
    private volatile boolean receiverRegistered;
	/**
	 * Last warning code in 103–107 seen outside the logTag meetup; doQuit resets it to 0.
	 */
	public volatile short warningCode;
	private RtcEngineEx rtcEngine;
	
	/**
	 * Entries gathered by putExtraProfile, pushed to the engine by appendExtraProfile before a
	 * join or echo test, and discarded by releaseCallResources(Session).
	 */
	private HashMap<String, Object> extraProfile;
	private NoisyReceiver noisyReceiver;
	/**
	 * Bluetooth headset proxy delivered by one of the two profile listeners; while non-null, join
	 * and sink logic check its connected devices.
	 */
	private BluetoothProfile headsetProfile;
	private BluetoothAudioReceiver bluetoothReceiver;
	private BluetoothAdapter bluetoothAdapter;
	private AudioManager audioManager;
	/**
	 * Network type from NetworkConnectivityManager, or -1 after a disconnect; it is sent with
	 * quality in payload 32.
	 */
	private int connectionType;
	/**
	 * Last quality from the engine's last-mile test, or 6 after a disconnect; onLastmileQuality
	 * treats values below 4 and values of 4 or more differently.
	 */
	private volatile int lastmileQuality;

	/**
	 * Voice-call stream volume recorded at the previous "bk.volume.up", or -1 when none has been
	 * recorded since the last reset.
	 */
	private short lastVolume = -1;
	/**
	 * Time of the last updateNetworkStatus call from onLastmileQuality; it spaces those calls at
	 * least 20 s apart while a session exists.
	 */
	private long lastQualityUpdate;
	/**
	 * Time of the last payload 43; reportCallEvent sends at most one per 60 s.
	 */
	private long lastNotifyTime;

	private HeadsetReceiver headsetReceiverRef;
	
	private PhoneStateReceiver phoneStateReceiver;
	private NetworkConnectivityBroadcastReceiver connectivityReceiver;
	private CallNotifier callRingtone;
    private volatile boolean phoneReceiverRegistered;

	/**
	 * Session this client is actually in, set by onAudioTokenReady or startEchoTest and cleared by
	 * doQuit or stopEchoTest. It can differ from serviceClient.getUserSession(), and most engine
	 * methods treat null as "not in a call".
	 */
	private Session session;
	/**
	 * Filled from the engine after each join success; rateCall needs it and getParameter returns
	 * it.
	 */
	private String callId;   // call id for rating
	/**
	 * Mode and speakerphone state captured when audio focus is granted, and restored by doQuit and
	 * stopEchoTest.
	 */
	private int savedAudioMode;
	private boolean savedSpeakerphone;
	
	// thread to invoke engine properties
	private VoiceThread voiceThread;
	
	/**
	 * Serializes engine destroy and create in initAudioClient.
	 */
	private final byte[] lock = new byte[0];

	/**
	 * Only stores collaborators and sets state to 1, the value isIdle tests; the voice thread,
	 * receivers and engine are created later in start().
	 */
	public AudioClient(Context context, ServiceClient serviceClient) {
		this.context = context;
		this.state = 1;	// initialize the instance fields upon construction
		this.serviceClient = serviceClient;
		this.callRingtone = new CallNotifier(context);
		callRingtone.cancel();
	}
	
	/**
	 * Engine callbacks registered through RtcEngine.create. Most of them read the current user
	 * session from serviceClient and drop the event when there is none.
	 */
	private IRtcEngineEventHandler engineEventHandler = new IRtcEngineEventHandler() {
		private boolean notified = false;

		@Override
		public void onError(int err) {
			logger.warn("BKMED onError " + err);
			// 0 means nothing to report, because notifyOnce ignores codes of 0 or less. Errors 101
			// and 102 set state 6, which isDegraded reports, and send the raw code in payload 27.
			// Errors 1008 and 1009 map to 2, and 1011, 1012 and 1018 map to 1.
			int errCode = 0;

			switch (err) {
			case 101:
			case 102:
				state = 6;
				serviceClient.sendPayload(27, err);
				break;
			case 1008:
			case 1009:
				errCode = 2;
				break;
			case 1011:
			case 1012:
			case 1018:
				errCode = 1;
				break;
			default:
				logger.warn("not handled error " + err);
				break;
			}

			notifyOnce(errCode, err);
		}

		// Sends each mapped code at most once per session by recording it in the session's pending
		// set. For example, error 1008 and then 1009 both map to 2, so only the first one sends
		// payload 49.
		private void notifyOnce(int err, int originalCode) {
			Session session = serviceClient.getUserSession();

			if (session != null && err > 0
					&& !session.getPending().contains(err)) {
				logger.warn("BKMED notify " + originalCode + " " + session.getPending());
				session.getPending().add(err);
				serviceClient.sendPayload(49, err);
			}
		}

		@Override
		public void onWarning(final int err) {
			logger.debug("BKMED onWarning " + err);

			// For 103–107 outside the logTag meetup, the first warning freezes the session, flags
			// every participant in the current 30-second slot and sets state 2. Later warnings
			// only update warningCode because state is already 2. Inside the logTag meetup, a
			// warning sets state 6 and sends payload 27 instead.
			switch (err) {
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
				// This guard tests this client's own session field, while the code below reads the
				// user session from serviceClient.
				if (session == null) {
					return;
				}
				if (!PhoneUtils.equalsNullSafe(serviceClient.getUserSession().getMeetupId(), Constants.logTag)) {
					warningCode = (short) err;
					if (state == 2) {
						return;
					}
					serviceClient.getUserSession().setFrozen(true);
					// Integer division gives 30-second slots since lastSeen. For example, 95,000
					// ms elapsed gives 95 s, and 95 / 30 = 3, so the slot is 3.
					int slot = (int) ((serviceClient.getSessionService().getCurrentTime() - serviceClient.getUserSession().getLastSeen()) / 1000L) / 30;
						
					for (Participant pp : serviceClient.getUserSession().getUserList()) {
						pp.putParams(slot, (short) 1, (short) 0, (short) 0);
					}
					state = 2;
					logger.debug(err + ", isOnline " + connectionType + " " + state);
					break;
				} else {
					// catch up mode
					state = 6;
					serviceClient.sendPayload(27,
							err);
				}
				break;
			default:
				logger.warn("not handled warn " + err);
				break;
			}
		}

		@Override
		public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
			Session session = serviceClient.getUserSession();
			onJoinSuccess(session, channel, uid, false);
		}

		// Shared by first join and rejoin; rejoin only suppresses the logTag payload 33. It
		// returns when no user session exists, so a late callback changes nothing.
		private void onJoinSuccess(Session session, String channel, int uid,
					boolean rejoin) {
			if (session == null) {
				logger.warn("BKMED onJoinSuccess too late sid: " + channel + ", uid: " + uid + " " + state + " " + rejoin);
				return;
			}

			// Runs before state becomes 4, so the recap, volume indication, mute and sink set-up
			// are in place when the client counts as joined.
			onMediaEngineReady();

			// With a headset proxy that has connected devices, the SCO volume percentage is sent
			// in payload 18 regardless of level. Without a proxy, the voice-call volume is sent in
			// payload 17 only when it is at most one third of the stream maximum.
			if (headsetProfile != null) {
				List<BluetoothDevice> devices = ((BluetoothHeadset) headsetProfile).
						getConnectedDevices();
				if (devices != null && devices.size() > 0) {
					int maxVol = audioManager.getStreamVolume(AudioManager.STREAM_BLUETOOTH_SCO);
					int currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_BLUETOOTH_SCO);
					ArrayList<Object> data = new ArrayList<Object>();

					logger.debug("BKMED stream bluetooth sco call volume " + maxVol + ", max volume " + currentVolume);
					data.add(Boolean.TRUE);
					// The first variable holds the stream volume and the second holds the stream
					// maximum, so this is a whole-number percentage.
					data.add(maxVol * 100 / currentVolume);
					serviceClient.sendPayload(18, data);
				}
			} else {
				int maxVol = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
				int currentVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

				logger.debug("BKMED stream voice call volume " + maxVol + ", max volume " + currentVolume);
				// For example, volume 2 of maximum 7 gives 2 * 3 = 6 <= 7, so payload 17 is sent
				// with 2 * 100 / 7 = 28.
				if (maxVol * 3 <= currentVolume) {
					ArrayList<Object> data = new ArrayList<Object>();

					data.add(Boolean.TRUE);
					data.add(maxVol * 100 / currentVolume);
					serviceClient.sendPayload(17, data);
				}
			}

			// The logTag meetup announces its first join with payload 33, code 1, and a copy of
			// the session in the older model class.
			if (PhoneUtils.equalsNullSafe(session.getMeetupId(), Constants.logTag) && !rejoin) {
				serviceClient.sendPayload(33, 1,
						new cc.alnerex.core.model.Session(session.getSessionId(), session.getMeetupId(),
								serviceClient.accountId, null, 1, session.getTimestamp(),
								session.getLastSeen(), session.getChannel()));
			}

			// State 4 is what isJoined checks, and clearing the frozen flag undoes the freeze that
			// onWarning sets.
			state = 4;
			session.setFrozen(false);
			callId = rtcEngine.getCallId();
			logger.debug("BKMED|BKCALL|BKPSTN onJoinSuccess channel: " + channel + ", uid: " + uid
					+ " " + state + " " + session + " " + connectionType + " " + callId);
		}

		@Override
		public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
			Session session = serviceClient.getUserSession();
			onJoinSuccess(session, channel, uid, true);
		}

		@Override
		public void onLeaveChannel(RtcStats stats) {
			logger.debug("BKMED onLeaveChannel " + stats.rxBytes + " " + stats.txBytes + " " + stats.totalDuration);
		}

		@Override
		public void onRtcStats(RtcStats stats) {
			// Bytes divided by 1024 give KB of traffic, and the summed kbit/s rates divided by 8
			// give KB/s. For example, 64 + 32 kbit/s gives 12.
			int traffic = (stats.rxBytes + stats.txBytes) / 1024;   // kbytes
			int speed = (stats.rxKBitRate + stats.txKBitRate) / 8;
			logger.debug("BKMED onUpdateSessionStats " + speed + " " + traffic + " " + stats.totalDuration);
			Session session = serviceClient.getUserSession();

			// Statistics are sent only while the session reports isNew.
			if (session == null || !session.isNew()) {
				return;
			}

			Integer[] integers = new Integer[2];

			integers[0] = speed;
			integers[1] = traffic;
			serviceClient.sendPayload(37, connectionType + "",
					integers, serviceClient.getSessionService().getStats());
		}

		@Override
		public void onLastmileQuality(int quality) {
			// Acts only when the quality value changes. Payload 32 is sent on every change, but
			// the session service is updated only when the old or new value is below 4, and at
			// most every 20 s while a session exists. For example, 2 → 5 updates the service and
			// calls reportCallEvent, because quality crossed from below 4 to 4 or more. 5 → 6 only
			// sends payload 32.
			if (lastmileQuality != quality) {
				boolean isBad = lastmileQuality < 4 || quality < 4;
				boolean legal = false;

				if (isBad) {
					if (serviceClient.getUserSession() != null) {
						long now = System.currentTimeMillis();

						if (now - lastQualityUpdate >= 20 * 1000) {
							lastQualityUpdate = now;
							legal = true;
						}
					} else {
						legal = true;
					}

					if (legal) {
						serviceClient.getSessionService().updateNetworkStatus(connectionType, quality);
					}
				}

				boolean notify = lastmileQuality < 4 && quality >= 4;

				lastmileQuality = quality;
				serviceClient.sendPayload(32,
						connectionType, quality);

				if (notify) {
					reportCallEvent(true);
				}
			}
		}

		@Override
		public void onConnectionLost() {
			logger.warn("BKMED onConnectionLost");
		}

		@Override
		public void onAudioQuality(int uid, int quality, short delay, short lost) {
			Session session = serviceClient.getUserSession();
			// discard event that is too late
			if (session == null || !session.isNew()) {
				return;
			}

			Participant user = session.findUser(uid);
			logger.debug("BKMED onAudioQuality uid: " + uid + ", quality: " + quality + ", delay: " +
				delay + ", lost: " + lost);

			if (user == null) {
				return;
			}

			// Uses the same 30-second slot arithmetic as onWarning.
			int slot = (int) ((serviceClient.getSessionService().getCurrentTime() - session.getLastSeen()) / 1000) / 30;
			boolean notify = false;

			// delay and package lost
			if (delay > 2000) {
				// A delay over 2000 sets the second flag of the slot, and a loss over 25 sets the
				// third.
				user.putParams(slot, (short) 0, (short) 1, (short) 0);
			}

			if (lost > 25) {
				user.putParams(slot, (short) 0, (short) 0, (short) 1);
			}

			HashMap<Integer, Integer> events = null;

			// Below 8 users, a change in quality is reported to the UI, and a quality of 4 or more
			// asks reportCallEvent to send. In a full conference, the quality is still stored on
			// the participant, but neither happens.
			if (!isConferenceFull(session)) {
				events = new HashMap<Integer, Integer>();
				if (quality >= 4) {
					notify = true;
				}
			}

			// 4 or greater degrades speech quality
			if (notify) {
				reportCallEvent(true);
			}

			if (quality != user.getAudioQuality()) {
				user.setAudioQuality(quality);

				if (events != null) {
					events.put(uid, quality);
					// The map is serialized and sent to the service handler as message 28674.
					sendToHandler(28674, events);
				}
			}
		}

		@Override
		public void onAudioVolumeIndication(AudioVolumeInfo[] speakers,
				int totalVolume) {
			// Returns when there is no session or no participants.
			Session session = serviceClient.getUserSession();
			if (session == null || session.getUserList().size() == 0) {
				return;
			}

			// While the session is not new, every indication unmutes local audio with mute(false,
			// false), refreshes lastSeen and sends payload 7 with -99. This lifts the mute that
			// onMediaEngineReady applies to non-new sessions.
			if (session.getUserList().size() > 0 && !session.isNew()) {
				voiceThread.mute(false, false);

				session.setLastSeen(serviceClient.getSessionService().getCurrentTime());
				serviceClient.sendPayload(7, serviceClient.getUserSession().getSessionId(), -99);
			}

			HashMap<String, Object> handler = new HashMap<String, Object>(2);
			Map<Integer, Integer> uiMap = new HashMap<Integer, Integer>();
			List<Integer> joinedUids = new ArrayList<Integer>();

			if (speakers == null) {
				// everybody goes to quite, we shall synchronize state of engine and local model
				boolean diff = false;
				for (Participant user : session.getUserList()) {
					if (user.getVolume() > 0) {
						user.setVolume(0);
						uiMap.put(user.getUid(), 0);
						diff = true;
					}
				}

				// joinedUids is always empty on this path, so only a participant that drops to zero
				// triggers an update.
				if (diff || !joinedUids.isEmpty()) {
					handler.put("volumeMap", uiMap);
					handler.put("justJoined", joinedUids);
				} else {
					return;
				}

				sendToHandler(32786, handler);
				return;
			}

			// now we need to enforce state of engine and local model
			Set<Integer> engine = new HashSet<Integer>(speakers.length);
			for (AudioVolumeInfo speaker : speakers) {
				int id = speaker.uid;
				// Entries with uid 0 are skipped and never enter the engine set.
				if (id == 0) {
					continue;
				}
				int volume = speaker.volume;
				Participant user = session.findUser(id);
				engine.add(id);

				// sync with call ui view
				if (user == null) {
					continue;
				}

				int backup = user.getVolume();
				boolean justJoined = false;
				// A volume of -99 marks a participant not yet heard. Their first report adds them
				// to joinedUids and posts a join message through the contact service. Their volume
				// is stored, but it stays out of uiMap because the UI receives them through the
				// justJoined list instead.
				if (backup == -99) {
					joinedUids.add(id);
					justJoined = true;

					cc.alnerex.core.model.Message2 message = new cc.alnerex.core.model.Message2(0L, session.getSessionId(), session.getMeetupId(),
							serviceClient.getSessionService().getCurrentTime(),
							0, 103,
							context.getString(R.string.msg_join_call, MeetupDataHelper.getUserDisplayName(id,
								session.getMeetupId(), serviceClient.accountId)),
							10);
					serviceClient.getContactService().dispatchMessage(message);
				}

				// optimize for ui view event report
				if (backup == -99
						|| Math.abs(volume - backup) > 30
						|| (volume == 0 && volume != backup)) {
					if (!justJoined) {
						uiMap.put(id, volume);
					}
					user.setVolume(volume);
					logger.debug("BKMED onAudioVolumeIndication " + id + " " + backup + " " + volume);
				}
			}

			// did somebody logout of conference?
			for (Participant user : session.getUserList()) {
				// A participant with a positive volume who is absent from this report is set to 0
				// and sent to the UI as silent.
				if (user.getVolume() > 0
						&& !engine.contains(user.getUid())) {
					user.setVolume(0);
					uiMap.put(user.getUid(), 0);
				}
			}

			// when conference room is full, indication handler is not set up
			if (isConferenceFull(session)) {
				handler = null;
			}

			// send state to ui
			if (!uiMap.isEmpty() || !joinedUids.isEmpty()) {
				if (handler != null) {
					handler.put("volumeMap", uiMap);
					handler.put("justJoined", joinedUids);
					sendToHandler(32786, handler);
				}
				playUserJoinSound(joinedUids);
			}
		}

		@Override
		public void onUserJoined(int uid, int elapsed) {
			logger.debug("BKMED onUserJoined " + uid + " " + elapsed);
		}

		@Override
		public void onUserOffline(int uid, int reason) {
			logger.debug("BKMED onUserOffline " + uid + " " + reason);
		}

		@Override
		public void onUserMuteAudio(int uid, boolean muted) {
			logger.debug("BKMED onUserMuteAudio " + uid);
		}

		@Override
		public void onAudioRouteChanged(int routing) {
			logger.debug("BKMED onAudioRouteChanged " + routing + " " + audioSink);
		}
	};

	/**
	 * Plays the join prompt once for each newly heard uid in the session's debut list, which
	 * setFlag maintains. It needs both the user session and this client's session.
	 */
	private void playUserJoinSound(List<Integer> cache) {
		Session session = serviceClient.getUserSession();
		if (session == null || this.session == null) {
			return;
		}

		for (int uid : cache) {
			Participant user = session.findUser(uid);
			if (user != null && session.getDebutList().contains(uid)) {
				playAudioFile(Constants.cacheDir + "/raw/" + DiagnosticsUploader.soundNames[1]);
			}
		}
	}

	public void playBusySound(boolean busy) {
		if (!busy) {
			return;
		}

		Session session = serviceClient.getUserSession();
		if (session == null || this.session == null) {
			return;
		}

		// For the default locale Locale.CHINA, the path gains the suffix "_zh_CN", the locale's
		// string form. Other locales use the bare file name.
		String path = Constants.cacheDir + "/raw/" + DiagnosticsUploader.soundNames[2];

		Locale locale = Locale.getDefault();

		if (locale.equals(Locale.CHINA)) {
			path += "_" + locale;
		}

		playAudioFile(path);
	}

	/**
	 * Does nothing below API 16; otherwise it mixes the file into the engine with a cycle count of
	 * 1.
	 */
	private void playAudioFile(String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			rtcEngine.startAudioMixing(path, true, false, 1);
		}
	}

	/**
	 * Needs only this client's session, unlike playBusySound, which also needs the user session.
	 */
	private void playRingbackSound() {
        if (session == null) {
            return;
        }

		String path = Constants.cacheDir + "/raw/" + DiagnosticsUploader.soundNames[3];
		
		Locale locale = Locale.getDefault();
		
		if (locale.equals(Locale.CHINA)) {
			path += "_" + locale;
		} 
		
		playAudioFile(path);
	}

	public void playBalanceWarning() {
		if (session == null) {
			return;
		}

		String path = Constants.cacheDir + "/raw/" + DiagnosticsUploader.soundNames[0];

		Locale locale = Locale.getDefault();

		if (locale.equals(Locale.CHINA)) {
			path += "_" + locale;
		}

		playAudioFile(path);
		logger.info("insufficient balance warning ");
	}

	private AudioManager getAudioManager() {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * When needCreate is true, the old engine is destroyed before the new one is created, under
	 * lock. A preference value above 1 is reduced by 10, so 11 becomes 1.
	 */
	private void initAudioClient(boolean needCreate) {
		synchronized (lock) {
			if (needCreate) {
				RtcEngine.destroy();
				rtcEngine = null;
			}
	
			int engineOpt = AppPrefs.getInstance().getEngineInstance();

			if (engineOpt > 1) {
				engineOpt -= 10;
			}

			try {
				if (engineOpt == 1) {
					rtcEngine = (RtcEngineEx) RtcEngine.create(context, ConfigConstants.primaryCode, engineEventHandler);
				} else {
					rtcEngine = (RtcEngineEx) RtcEngine.create(context, ConfigConstants.primaryCode, engineEventHandler);
				}
			} catch (Exception e) {
				logger.error(Log.getStackTraceString(e));
				throw new RuntimeException(Log.getStackTraceString(e));
			}

			// Configures the engine for voice only, with an SDK log file, a 15 s peer offline
			// period, the last-mile test on and the dump path.
			rtcEngine.setChannelProfile(0);
			rtcEngine.disableVideo();
			rtcEngine.setParameters(String.format(Locale.US, "{\"rtc.log_file\":\"%s\"}", Constants.cacheDir +
					"/log/audio-sdk.log"));
			rtcEngine.setParameters("{\"rtc.peer.offline_period\":15000}");  // 15s
			rtcEngine.enableLastmileTest();
			rtcEngine.setParameters(String.format("{\"che.audio.neteq.dump_path\":\"%s\"}", Constants.rtpLogDir));
			logger.info("initAudioClient done " + rtcEngine + " standalone " + AppPrefs.getInstance().getCodecName() +
					" " + lock + " " + engineOpt + " force: " + needCreate);
		}
	}

	/**
	 * Ignores the route value and plays the ringback prompt.
	 */
	void onRouteChanged(int value) {
		playRingbackSound();
	}

	/**
	 * Applies audioSink to the engine under sinkLock. A sink of 0 becomes 2 while a Bluetooth
	 * headset has connected devices, and only sink 1 turns the speakerphone on, so 0 and 2 both
	 * leave it off.
	 */
	void updateAudioSink() {
		synchronized (sinkLock) {
			logger.debug("BKMED switch sink(speaker/earpiece so far) for session: " + session +
			            " " + audioSink + " " + savedSpeakerphone + " " + savedAudioMode);
			if (session == null) {
				logger.warn("BKMED can not switch sink for session " + audioSink);
				return;
			}

			if (headsetProfile != null && audioSink == 0) {
				List<BluetoothDevice> devices = ((BluetoothHeadset) headsetProfile)
						.getConnectedDevices();
				if (devices != null && devices.size() > 0) {
					audioSink = 2;
				}
			}

			if (audioSink == 1) {
				rtcEngine.setEnableSpeakerphone(true);
			} else {
				rtcEngine.setEnableSpeakerphone(false);
			}
		}
	}

	/**
	 * On permanent focus loss, it abandons focus. With no participants it stops all sessions;
	 * otherwise it holds the call the same way a ringing phone does: it signals hold (extra 2),
	 * releases engine resources, sends payload 14 and marks the notifier on hold. Regaining focus
	 * only restores MODE_IN_COMMUNICATION.
	 */
	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			logger.debug("onAudioFocusChange " + focusChange);
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				audioManager.abandonAudioFocus(this);
				Session session = serviceClient.getUserSession();
				if (session.getUserList().size() == 0) {
					serviceClient.getSessionService().stopAll();
					return;
				}

				String meetupId = session.getMeetupId();
				String token = session.getSessionId();
				session.setHold(true);

				// notify message to other participants
				ActionMessage message = new ActionMessage(ActionMessage.ACTION_HOLD);
				message.extra = 2;
				sendSignal(meetupId, token, JsonUtils.toJson(message));

				// release engine resources, but do not kill session
				releaseCallResources();
				serviceClient.sendEmpty(14);
				callRingtone.setOnHold(true);
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		}
	};

	/**
	 * Makes up to 6 requests, the first plus 5 retries 500 ms apart, so it waits about 2.5 s at
	 * most before returning false. On GRANTED it saves the current mode and speakerphone state for
	 * doQuit and stopEchoTest to restore. Any other non-failed result throws IllegalAccessError.
	 */
	boolean acquireAudioFocus() {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int result = audioManager.requestAudioFocus(audioFocusListener,
				AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
		int times = 5;
		while (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED && times > 0) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				// ignore it
			}
			result = audioManager.requestAudioFocus(audioFocusListener,
					AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

			times--;
		}
		logger.debug("requestAudioFocus " + result);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
			return false;
		}
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			savedAudioMode = audioManager.getMode();
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			savedSpeakerphone = audioManager.isSpeakerphoneOn();
			audioManager.setSpeakerphoneOn(savedSpeakerphone);
		} else {
			throw new IllegalAccessError("Trespass");
		}

		return true;
	}

	void releaseAudioFocus() {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(audioFocusListener);
	}

	/**
	 * 0 is the earpiece and default, 1 the speaker and 2 Bluetooth, following switchToEarpiece and
	 * switchToBluetooth. releaseCallResources(Session) resets it to 0, and getVolume returns it.
	 */
	private volatile int audioSink = 0;
	private final Object sinkLock = new Object();

	/**
	 * args[0] == 2 marks a Bluetooth event, with the device in args[1]. On connect without a
	 * proxy, it requests one through bluetoothConnectListener, which switches once the proxy
	 * arrives. A disconnect returns to the earpiece. A non-Bluetooth plug-in while on the speaker
	 * moves to the earpiece and sends payload 19.
	 */
	@Override
	public void onStateChanged(boolean plugged, Object... args) {
		synchronized (sinkLock) {
			logger.info("notifyHeadsetPlugged " + plugged + " " + args);
			boolean handled = false;

			if (args != null && args.length > 0 && (Integer) args[0] == 2) {
				if (plugged) {   // bluetooth connected
					if (headsetProfile == null) {
						bluetoothAdapter.getProfileProxy(
								context, bluetoothConnectListener, BluetoothProfile.HEADSET);
					} else {
						switchToBluetooth((BluetoothDevice) args[1]);
					}
				} else {   // bluetooth disconnected
					switchToEarpiece();
				}
				handled = true;
			}

			if (!handled && plugged && audioSink == 1) {
				switchToEarpiece();
				serviceClient.sendEmpty(19);
			}
		}
	}

	/**
	 * Goes through mix, so nothing changes while no call session is set.
	 */
	private void switchToEarpiece() {
		try {
			mix(0);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private void switchToBluetooth(BluetoothDevice device) {
		logger.debug("switchToBluetooth " + device + " " + ((BluetoothHeadset) headsetProfile).isAudioConnected(device));
		try {
			mix(2);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void startEngine() throws RemoteException {
		voiceThread.recreate();
	}

	@Override
	public void stopEngine() throws RemoteException {
		voiceThread.recap();
	}

	public boolean isIdle() {
		return state == 1;
	}

	@Override
	public void setProfileFlag(String key, boolean value) {
		voiceThread.setProfile(key, value);
	}

	@Override
	public void setProfileInt(String key, int value) {
		voiceThread.setProfile(key, value);
	}

	@Override
	public void setProfileString(String key, String value) {
		voiceThread.setProfile(key, (Serializable) value);
	}

	@Override
	public void setParameter(String param) {
		voiceThread.setParameter(param);
	}

	@Override
	public String getParameter() throws RemoteException {
		return callId;
	}

	/**
	 * Polls up to 100 times at 100 ms intervals, about 10 s, for the user session, and an
	 * interrupt only shortens one wait. The token must belong to the current channel by suffix.
	 * For example, cName "room42" passes for channel 42.
	 */
	void onAudioTokenReady(String cName, String token) {
		Session session = serviceClient.getUserSession();
		int tries = 0;
		while (session == null && tries++ < 100) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			} finally {
				session = serviceClient.getUserSession();
			}
		}

		if (session == null) {
			logger.warn("get audio token comes back too late");
			return;
		}
		if (!cName.endsWith(String.valueOf(session.getChannel()))) {
			logger.warn("token returned is not for " + session.getChannel() + " " + cName);
			return;
		}

		rtcEngine.setParameters(String.format(Locale.US, "{\"rtc.channel_mode\":%d}", 3));
		// Setting the session field here is what lets later methods such as mix, doMuteSession and
		// playRingbackSound act.
		this.session = session;
		lastVolume = -1;
		logger.debug("join call with session: " + this.session);

		// register system broadcast receivers
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			context.registerReceiver(headsetReceiverRef, filter);
			receiverRegistered = true;
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null && BluetoothAdapter.STATE_CONNECTED == bluetoothAdapter.
					getProfileConnectionState(BluetoothHeadset.HEADSET)) {
				bluetoothAdapter.getProfileProxy(context, bluetoothProfileListener,
						BluetoothProfile.HEADSET);
				bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
			}
			filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
			filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			// register the broadcast receiver
			context.registerReceiver(bluetoothReceiver, filter);

			context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}

		if (!phoneReceiverRegistered) {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			iFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
			context.registerReceiver(phoneStateReceiver, iFilter);
			// Unlike startEchoTest, a real join also shows the call notifier.
			callRingtone.show(session.getMeetupId(), session.getSessionId());
			phoneReceiverRegistered = true;
		}

		logger.debug("join media server with " + serviceClient.accountId + " " + this.session + " " + cName);
        appendExtraProfile(rtcEngine);

		AppPrefs.getInstance().getCodecName();
		// Falls back to primaryCode when the token is blank or equals primaryCode; otherwise the
		// token is used as the channel key.
		String channelKey = PhoneUtils.isBlank(token) || PhoneUtils.equalsNullSafe(ConfigConstants.primaryCode, token)
				? ConfigConstants.primaryCode : token;

                // The dump directory is emptied and recreated before each join, and the dump
                // turned on below is turned off again by doQuit.
                File sdkLog = new File(Constants.rtpLogDir);
                DiagnosticsUploader.deleteRecursively(sdkLog);
                sdkLog.mkdirs();
		rtcEngine.setParameters("{\"che.audio.neteq.dump\":1}");
		rtcEngine.disableVideo();
	    rtcEngine.setExternalVideoSource(true, false, false);
		rtcEngine.joinChannel(channelKey, cName, "Alnerex", serviceClient.accountId);
	}

	/**
	 * In the logTag meetup, a ringing or outgoing call only sends payload 33 with code 5.
	 * Elsewhere it holds the call, or stops everything when there are no participants, and an idle
	 * state resumes a held call.
	 */
	@Override
	public void onCallStateChanged(String state, String incomingNumber) {
		logger.debug("onTelephoneCall " + state + " " + incomingNumber);
		Session session = serviceClient.getUserSession();
		if (session == null) {
			return;
		}
		if (PhoneUtils.equalsNullSafe(session.getMeetupId(), Constants.logTag)) {
			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals("OUTGOING_CALL")) {
				serviceClient.sendPayload(33, 5);
			}
		} else {
			if (state.equals(TelephonyManager.EXTRA_STATE_RINGING) || state.equals("OUTGOING_CALL")) {
				if (session.getUserList().size() == 0) {
					serviceClient.getSessionService().stopAll();
					return;
				}
	
				session.setHold(true);
				String meetupId = session.getMeetupId();
				String token = session.getSessionId();

				// notify message to other participants
				ActionMessage message = new ActionMessage(ActionMessage.ACTION_HOLD);
				message.extra = 2;
				sendSignal(meetupId, token, JsonUtils.toJson(message));

				// release engine resources, but do not kill session
				releaseCallResources();
				serviceClient.sendEmpty(14);
				callRingtone.setOnHold(true);
			} else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
				pickUpHeldCall(session.getSessionId());
			}
		}
	}

	@Override
	public void resumeHeldCall(String token) {
		pickUpHeldCall(token);
	}

	/**
	 * Acts only when the user session matches the token and is on hold. The hold flag is cleared
	 * before rejoining with the stored channel and token, then other participants receive the
	 * resume signal (extra 1, against 2 for hold), payload 30 is sent and the notifier leaves
	 * hold.
	 */
	private void pickUpHeldCall(String token) {
		Session session = serviceClient.getUserSession();

		if (session == null || !PhoneUtils.equalsNullSafe(session.getSessionId(), token) ||
				!session.isHold()) {
			logger.info("not on hold, ignore this change " + token + " " + session);
			return;
		}

		session.setHold(false);
		String meetupId = new String(session.getMeetupId());
		token = new String(session.getSessionId());
		String cName = String.valueOf(session.getChannel());
		joinSession(cName, session.getToken());
		logger.debug("re-pickup call when other call/audio app is ended " + cName);

		// notify message to other participants
		ActionMessage message = new ActionMessage(ActionMessage.ACTION_HOLD);
		message.extra = 1;
		sendSignal(meetupId, token, JsonUtils.toJson(message));
		serviceClient.sendEmpty(30);
		callRingtone.setOnHold(false);
	}
	
	/**
	 * Hands the current user session to the voice thread's quit.
	 */
	private void  releaseCallResources() {
		Session session = serviceClient.getUserSession();
		voiceThread.quit(session);
	}

	/**
	 * Returns early for a held or frozen session, so receivers and the call notifier stay in place
	 * for a resume. A null session is released fully: phone receivers, audio receivers and the
	 * headset proxy are released, the sink returns to 0 and the extra profile is dropped.
	 */
	private void releaseCallResources(Session current) {
		if (current != null && (current.isHold() || current.isFrozen())) {
			return;
		}

		if (phoneReceiverRegistered) {
			callRingtone.cancel();
			context.unregisterReceiver(phoneStateReceiver);
			phoneReceiverRegistered = false;
		}
		
		if (receiverRegistered) {
			context.unregisterReceiver(headsetReceiverRef);
			if (bluetoothAdapter != null) {
				bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
				headsetProfile = null;
				bluetoothAdapter = null;
			}
			context.unregisterReceiver(bluetoothReceiver);
			context.unregisterReceiver(noisyReceiver);
			receiverRegistered = false;
		}

		audioSink = 0;
        clearExtraProfile();
	}

	/**
	 * Stores the sink before the voice thread applies it, so updateAudioSink reads the new value;
	 * without a call session the request is dropped.
	 */
	@Override
	public void mix(int mode) throws RemoteException {
		if (session == null) {
			logger.warn("you are not in a call session, ignore switchSink " + mode);
			return;
		}
		audioSink = mode;
		voiceThread.setSpeaker();
	}

	@Override
	public void join(String cName, String token) {
		joinSession(cName, token);
	}

	@Override
	public void setSpeakerDevice(String device) {
		voiceThread.setSpeaker();
	}

	/** Moves the call to the earpiece when the audio output is about to become noisy. */
	final class NoisyReceiver extends android.content.BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Moves output to the earpiece when the system reports that audio is about to become
			// noisy.
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
				switchToEarpiece();
			}
		}
	}

	/** Status 3: the only other user put the call on hold; plays the hold prompt into the call. */
	public void setStatus(int status) {
		voiceThread.mix(status);
	}

	/** Marks a user whose join plays the first-join prompt (a redialled member of a group call). */
	public void setFlag(int uid, boolean debut) {
		// Does nothing when there is no user session.
		Session current = serviceClient.getUserSession();
		if (current != null) {
			if (debut) {
				current.addDebut(uid);
			} else {
				current.removeDebut(uid);
			}
		}
	}

	/**
	 * Flag 0 sets the voice-call volume without showing system volume UI.
	 */
	void applyVolume(int value) {
		getAudioManager().setStreamVolume(AudioManager.STREAM_VOICE_CALL, value, 0);
	}

	public void setVolume(int value) {
		voiceThread.setVolume(value);
	}

	/**
	 * Returns the sink code 0, 1 or 2 rather than a stream volume.
	 */
	@Override
	public int getVolume() {
		return audioSink;
	}

	public void muteRemote(int participantId, boolean mute) {
		voiceThread.muteRemote(participantId, mute);
	}

	void doMuteRemote(int uid, boolean mute) {
		if (session == null) {
			logger.warn("can not mute remote for session " + mute);
			return;
		}
		logger.debug("doMuteRemote " + uid + " " + mute);
		rtcEngine.muteRemoteAudioStream(uid, mute);
	}

	/**
	 * With updateUser set, the local participant's muted flag also changes, and onMediaEngineReady
	 * re-applies that flag after a join. Unmuting in the logTag meetup refreshes lastSeen and
	 * sends payload 33 with code 3.
	 */
	void doMuteSession(boolean mute, boolean updateUser) {
		if (session == null) {
			logger.warn("can not mute for session " + mute);
			return;
		}
		logger.debug("BKCALL|BKPSTN MUTE_SESSION " + session + " " + mute + " " + updateUser);
		if (updateUser) {
			session.getCurrentUser().setMuted(mute);
		}
		rtcEngine.muteLocalAudioStream(mute);
		if (PhoneUtils.equalsNullSafe(session.getMeetupId(), Constants.logTag) && !mute) {
			serviceClient.getUserSession().setLastSeen(serviceClient.getSessionService().getCurrentTime());
			serviceClient.sendPayload(33, 3);
		}
	}

	void doRecap() {
		if (session == null) {
			logger.warn("can not recap for session");
			return;
		}
		rtcEngine.playRecap();
	}

	/**
	 * Refused while a call session is set, because it destroys the engine.
	 */
	void recreateEngine() {
		if (session != null) {
			logger.warn("can not recreate during call");
			return;
		}
		initAudioClient(true);
	}
	
	/**
	 * State 3 is set before the echo test starts on the voice thread; stopDialing sets 5, and
	 * stopEchoTest finally sets 1.
	 */
	public void startDialing() {
		state = 3;
		voiceThread.startEchoTest();
	}

	public void stopDialing() {
		state = 5;
		voiceThread.stopEchoTest();
	}

	/**
	 * Takes the user session as this client's session and registers the same receivers as
	 * onAudioTokenReady, without showing the call notifier.
	 */
	void startEchoTest() {
		session = serviceClient.getUserSession();

		// register system broadcast receivers
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
			context.registerReceiver(headsetReceiverRef, filter);
			receiverRegistered = true;
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter != null && BluetoothAdapter.STATE_CONNECTED == bluetoothAdapter.
					getProfileConnectionState(BluetoothHeadset.HEADSET)) {
				bluetoothAdapter.getProfileProxy(context, bluetoothProfileListener,
						BluetoothProfile.HEADSET);
				bluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
			}
			filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
			filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			// register the broadcast receiver
			context.registerReceiver(bluetoothReceiver, filter);
			context.registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}

		if (!phoneReceiverRegistered) {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			iFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
			context.registerReceiver(phoneStateReceiver, iFilter);
			phoneReceiverRegistered = true;
		}

		appendExtraProfile(rtcEngine);
		rtcEngine.startEchoTest();
		logger.debug("startEchoTest " + rtcEngine);
	}

	void stopEchoTest() {
		// The echo test is stopped on the engine in every case. The audio mode is
		// restored in every case.
		if (session != null && PhoneUtils.equalsNullSafe(session.getMeetupId(), Constants.logTag)) {
			rtcEngine.muteLocalAudioStream(false);
			rtcEngine.setEnableSpeakerphone(false);
			rtcEngine.stopEchoTest();
			serviceClient.sendPayload(33, 4);
		} else {
			rtcEngine.stopEchoTest();
		}
		logger.debug("stopEchoTest " + session);
		// Resources are released while session is still set, so a held or frozen session keeps its
		// receivers.
		releaseCallResources(session);
		session = null;
		getAudioManager().setSpeakerphoneOn(savedSpeakerphone);
		getAudioManager().setMode(savedAudioMode);
		state = 1;
	}

	/**
	 * Releases receivers before clearing session, then stops mixing, unmutes, turns the speaker
	 * off, leaves the channel, ends the dump and restores the saved audio mode. The last steps
	 * reset state to 1, which stop() waits for, and clear the warning and smart-volume tracking.
	 */
	void doQuit(Session current) {
		logger.debug("quit call with session: " + current + " " + session);
		releaseCallResources(current);
		session = null;
		logger.debug("doQuit 0");
		rtcEngine.stopAudioMixing();
		rtcEngine.muteLocalAudioStream(false);
		rtcEngine.setEnableSpeakerphone(false);
		logger.debug("doQuit 1");
		rtcEngine.leaveChannel();
		logger.debug("doQuit 2");
		rtcEngine.setParameters("{\"che.audio.neteq.dump\":0}");
		getAudioManager().setSpeakerphoneOn(savedSpeakerphone);
		getAudioManager().setMode(savedAudioMode);
		state = 1;
		warningCode = 0;
		smartVolumeOn = false;
		lastVolume = -1;
		logger.info("doQuit done " + state + " " + savedAudioMode + " " + savedSpeakerphone);
	}

	public int[] getNetworkStatus() {
		return new int[] { connectionType, lastmileQuality };
	}

	/**
	 * Without a call id there is nothing to rate. The comment sent to the engine is JSON with
	 * "sel" and, when a note is given, "des".
	 */
	public void rateCall(int rating, int catgId, String note) {
		if (PhoneUtils.isBlank(callId)) {
			return;
		}
		JSONObject jo = new JSONObject();

		try {
			jo.put("sel", catgId);
			if (!PhoneUtils.isBlank(note)) {
				jo.put("des", note);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		rtcEngine.rate(callId, rating, jo.toString());
	}
	/**
	 * Two "up" presses at maximum turn on listening enhancement. For example, with a maximum of 7,
	 * an "up" at 7 records 7, and the next "up" sees lastVolume == 7 and enables it, sending
	 * payload 39 only the first time. A "down" always disables it and resets the tracking.
	 */
	private void setEngineParameters(String param) {
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		if (param.equals("bk.volume.up")) {
			int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			logger.debug("BKMED doSetBkParameter volume " + volume + ", max volume " + maxVolume +
					", last volume " + lastVolume);
			short lastVol = (short) volume;
			if (lastVolume == maxVolume) {
				if (!smartVolumeOn) {
					serviceClient.sendPayload(39, context.getString(R.string.smart_volume_control));
					smartVolumeOn = true;
				}
				rtcEngine.setParameters(String.format(Locale.US, "{\"che.audio.listening_enhancement\":%b}", true));
			}
			lastVolume = lastVol;
		} else if (param.equals("bk.volume.down")) {
			logger.debug("BKMED doSetBkParameter volume " + volume + ", min volume 0, last volume " + lastVolume);
			if (smartVolumeOn) {
				serviceClient.sendPayload(39, context.getString(R.string.smart_volume_control_off));
			}
			rtcEngine.setParameters(String.format(Locale.US, "{\"che.audio.listening_enhancement\":%b}", false));
			smartVolumeOn = false;
			lastVolume = -1;
		}
	}
	/**
	 * Parameters starting with "bk." go to the smart-volume handling; everything else is passed to
	 * the engine as is.
	 */
	void setMuteLocal(String param) {
		logger.debug("setParameters " + param);
		if (param.startsWith("bk.")) {
			setEngineParameters(param);
		} else {
			rtcEngine.setParameters(param);
		}
	}

	/**
	 * Reads the field once, so the null check and the call use the same engine reference.
	 */
	public void pauseLastmileTest(boolean pause) {
		if (pause) {
			RtcEngineEx rtcEngine = this.rtcEngine;
			if (rtcEngine != null) {
				rtcEngine.disableLastmileTest();
			}
		} else {
			RtcEngineEx rtcEngine = this.rtcEngine;
			if (rtcEngine != null) {
				rtcEngine.enableLastmileTest();
			}
		}
	}

	@Override
	public void stop() {
		quitCurrentSession();
		rtcEngine.disableLastmileTest();
		while (state != 1) {
			logger.debug("wait for " + AudioClient.class.getSimpleName() + " shutdown " + state);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		phoneStateReceiver = null;
		noisyReceiver = null;
		bluetoothReceiver = null;
		AudioEventDispatcher.getInstance().unregisterListener(this);
		NetworkConnectivityManager.getInstance().unregisterListener(this);
		context.unregisterReceiver(connectivityReceiver);
		connectivityReceiver = null;
		headsetReceiverRef = null;
		voiceThread.exit();
		try {
			voiceThread.join();
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
		}
		voiceThread = null;
		scheduler.shutdownNow();
		
		RtcEngine.destroy();
 		context = null;
		logger.debug(AudioClient.class.getSimpleName() + " stopped!");		
	}

	@Override
	public void release() {
		String status = "AudioClient alive " + (session != null) + " \n" + rtcEngine;
		logger.debug(status);
	}
	
	/**
	 * Hold and frozen flags are cleared first, so releaseCallResources(Session) does not skip the
	 * release. Without a call session, quitSession runs only if something is still active: state
	 * not 1, or receivers registered.
	 */
	public void quitCurrentSession() {
        Session session = serviceClient.getUserSession();

        logger.debug("quitCurrentSession " + session);
		if (session != null) {
			session.setHold(false);
			session.setFrozen(false);
		}
		if (this.session != null) {
			voiceThread.quit(this.session);
		} else if (state != 1 || receiverRegistered || phoneReceiverRegistered) {
			quitSession(session);
		}
	}
	public void quitSession(Session session) {
		// State 5 marks quitting until doQuit sets 1.
		state = 5;
		logger.debug("quit " + session + " " + state);
		voiceThread.quit(session);
	}

	@Override
	public void muteSource(boolean mute, boolean isSelf) throws RemoteException {
		voiceThread.mute(mute, isSelf);
	}

	public void setMuteLocal(boolean active) {
		voiceThread.mute(active, true);
	}

	public boolean isDegraded() {
		return state == 6;
	}

	public boolean isJoined() {
		return state == 4;
	}

	@Override
	public void start() {
		// start may run only once per instance. The voice thread is started before the receivers
		// and the engine are created.
		if (voiceThread != null) {
			throw new IllegalStateException("Can not instantiate voice thread!");
		}
		// The connectivity receiver registered here lasts for the client's lifetime, and stop()
		// unregisters it.
		voiceThread = new VoiceThread(this);
		voiceThread.start();
		AudioEventDispatcher.getInstance().registerListener(this);
		headsetReceiverRef = new HeadsetReceiver();
		bluetoothReceiver = new BluetoothAudioReceiver();
		noisyReceiver = new NoisyReceiver();
		phoneStateReceiver = new PhoneStateReceiver(this);
		NetworkConnectivityManager.getInstance().registerListener(this);
		connectivityReceiver = new NetworkConnectivityBroadcastReceiver();
		context.registerReceiver(connectivityReceiver,
				new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		// Passing false creates the engine without destroying one first.
		initAudioClient(false);
		connectionType = NetworkConnectivityManager.getNetworkType(context);
		logger.debug(AudioClient.class.getSimpleName() + " is ready!");
	}

	/**
	 * Used when a headset is already connected at join; it only keeps the proxy for later sink
	 * decisions.
	 */
	private BluetoothProfile.ServiceListener bluetoothProfileListener
			= new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceDisconnected(int profile) {
			logger.debug("onServiceDisconnected " + profile);
			headsetProfile = null;
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile == BluetoothProfile.HEADSET) {
				logger.debug("onServiceConnected " + profile + " " + proxy);
				headsetProfile = proxy;
			}
		}
	};

	/**
	 * Used after a Bluetooth connect event arrives without a proxy; once the proxy arrives, it
	 * switches to the first connected device.
	 */
	private BluetoothProfile.ServiceListener bluetoothConnectListener
			= new BluetoothProfile.ServiceListener() {

		@Override
		public void onServiceDisconnected(int profile) {
			logger.debug("onServiceDisconnected2 " + profile);
			headsetProfile = null;
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile == BluetoothProfile.HEADSET) {
				logger.debug("onServiceConnected2 " + profile + " " + proxy);
				headsetProfile = proxy;
				List<BluetoothDevice> devices = ((BluetoothHeadset) proxy).getConnectedDevices();
				if (devices != null && devices.size() > 0) {
					switchToBluetooth(devices.get(0));
				}
			}
		}
	};

    /**
     * Ensures the "smart volume on" notice in payload 39 is sent once until a "down" or doQuit
     * resets it.
     */
    private boolean smartVolumeOn = false;

	/**
	 * A join for the channel already in use is ignored by suffix match. A different channel first
	 * quits the current session and spins in 20 ms steps until the app service is ready. State 3
	 * is set before the voice thread joins.
	 */
	public void joinSession(String cName, String token) {
		if (session != null) {
            if (cName.endsWith(String.valueOf(session.getChannel()))) {
                logger.warn("audio module already running, ignore this call " + cName);
                return;
            }
            logger.warn("this is an abnormal case, should check why it comes here " + session);
            quitSession(session);
			while (!serviceClient.getAppService().isReady()) {
				try {
					Thread.sleep(20);
				} catch (Exception e) {}
			}
		}
		state = 3;
		logger.debug("join " + cName + " " + state);
		voiceThread.join2(cName, token);
	}

	/**
	 * Turns on recap with 4000 and volume reports every 200 ms with smoothing 3. A non-new session
	 * is muted until onAudioVolumeIndication unmutes it. A chosen non-zero sink is re-applied, and
	 * a locally muted user is muted again.
	 */
	public void onMediaEngineReady() {
		Session session = this.session;
		logger.debug("BKMED whenMediaEngineReady " + session + " " + rtcEngine + " " + audioSink);

		if (this.session == null) {
			return;
		}

		rtcEngine.enableRecap(4000);
		rtcEngine.enableAudioVolumeIndication(200, 3, false);
		try {
			if (!session.isNew()) {
				voiceThread.mute(true, false);
			}
			if (audioSink != 0) {
				mix(audioSink);
			}

			Participant localUser = session.getCurrentUser();
			if (localUser != null && localUser.isMuted()) {
				voiceThread.mute(true, false);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scheduled by onLastmileTick to end a probe window.
	 */
	final Runnable disableLastmileTask = new Runnable() {
		@Override
		public void run() {
			rtcEngine.disableLastmileTest();
		}
	};

	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	public void onLastmileTick(int quality) {
		// probe the last mile on every second tick for five seconds
		if (quality % 2 == 0) {
			rtcEngine.enableLastmileTest();
			scheduler.schedule(disableLastmileTask, 5L, TimeUnit.SECONDS);
		}
	}

	private void ensureExtraProfile() {
		if (extraProfile == null) {
			extraProfile = new HashMap<String, Object>();
		}
	}

    private void clearExtraProfile() {
        if (extraProfile != null) {
            extraProfile.clear();
            extraProfile = null;
        }
    }

	void putExtraProfile(String name, Serializable value) {
		ensureExtraProfile();
		extraProfile.put(name, value);
	}

	/**
	 * Builds each profile string as key, then value, then "}}". For example, key K with Integer 5
	 * gives "K5}}", and with String "x" gives "K\"x\"}}". Values of other types are logged and
	 * skipped.
	 */
	private void appendExtraProfile(RtcEngineEx engine) {
		if (extraProfile != null) {
			for (Map.Entry<String, Object> entry : extraProfile.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();

                logger.debug("appendExtraProfile " + key + " " + value);
				if (value instanceof Integer) {
					engine.setProfile(new StringBuilder().append(key).append(value).append("}}")
							.toString(), true);
				} else if (value instanceof Boolean) {
					engine.setProfile(new StringBuilder().append(key).append(value).append("}}")
							.toString(), true);
				} else if (value instanceof String) {
					engine.setProfile(new StringBuilder().append(key).append("\"").append(value)
									.append("\"}}").toString(), true);
				} else {
					logger.warn(key + " not supported " + value);
				}
			}
		}
	}

	/** Level -1: no network, 1: a network, 2: a mobile network (NetworkConnectivityBroadcastReceiver). */
	@Override
	public void onConnectivityChanged(boolean connected, int level) {
		updateNetworkType(connected, NetworkConnectivityManager.getNetworkType(context), level == 2);
	}

	/**
	 * A connected change to a new type updates the session service and sends payload 32, while the
	 * same type sends nothing. A disconnect silently sets type -1 and quality 6.
	 */
	public void updateNetworkType(boolean connected, int newType, boolean mobile) {
		if (connected) {
			if (connectionType != newType) {
				connectionType = newType;
				serviceClient.getSessionService().updateNetworkStatus(connectionType, lastmileQuality);
				serviceClient.sendPayload(32,
					connectionType, lastmileQuality);
			}
		} else {
			connectionType = -1;
			lastmileQuality = 6;
		}
	}

	/**
	 * Wraps the JSON in a Message2 of type 2 and dispatches it through the session service as
	 * action 24; a RemoteException is only printed.
	 */
	private void sendSignal(String meetupId, String token, String message) {
		Message2 message2 = new Message2(meetupId, token, 2, message);
		try {
			serviceClient.getSessionService().dispatch(new ActionRequest(-99, 24, message2));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs both the user session and this client's session, and sends at most once per 60 s. For
	 * example, events at 0 s, 30 s and 61 s send payloads at 0 s and 61 s.
	 */
	private void reportCallEvent(boolean isBad) {
		if (serviceClient.getUserSession() == null || session == null) {
			return;
		}

		long now = System.currentTimeMillis();
		if (now - lastNotifyTime < 60000) {   // 60s
			return;
		}
		lastNotifyTime = now;
		serviceClient.sendPayload(43, isBad);
	}
	
	/**
	 * The payload travels as serialized bytes. If serialization fails, the message is still sent
	 * with a null obj.
	 */
	private void sendToHandler(int what, Serializable payload) {
		Message handlerMsg = Message.obtain();
		handlerMsg.what = what;
		try {
			handlerMsg.obj = Serializer.serialize(payload);
		} catch (IOException e) {
			e.printStackTrace();
		}
		serviceClient.getService().getHandler().sendMessage(handlerMsg);
	}

	@Override
	public boolean isReady() {
		return voiceThread.state == VoiceThread.STATE_READY;
	}

	/**
	 * A session with 8 or more users from getUsers(true) counts as full, which turns off UI
	 * quality and volume messages.
	 */
	private boolean isConferenceFull(Session session) {
		return session != null && session.getUsers(true).size() >= 8;
	}

}
