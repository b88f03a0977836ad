/*
 * Wraps one shared RtmClient from the Agora RTM SDK for peer-to-peer text messaging. getInstance
 * creates the single manager, whose constructor builds the client with the caller's listener.
 * login and logout then track a loggedIn flag, and sendMessage and sendCommand deliver text to one
 * peer. The instance must be obtained before any other call, and getInstance ignores its arguments
 * once the instance exists.
 */
package cc.alnerex.service.rtm;

import android.content.Context;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmChannelAttribute;
import io.agora.rtm.RtmChannelListener;
import io.agora.rtm.RtmChannelMember;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmClientListener;
import io.agora.rtm.RtmFileMessage;
import io.agora.rtm.RtmImageMessage;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SendMessageOptions;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtmManager {
	
	private static final Logger logger = LoggerFactory.getLogger(RtmManager.class);
	
	protected static Object lock = new Object();
	
	/**
	 * volatile so the unlocked read in getInstance never sees a partly built manager.
	 */
	private static volatile RtmManager instance;
	
	private RtmClient client;
	
	private boolean loggedIn;
	
	private String appId;
	
	private final Context context;
	
	private RtmChannelListener channelListener = new RtmChannelListener(){

		@Override
		public void onMemberCountUpdated(int memberCount) {
			
		}

		@Override
		public void onAttributesUpdated(List<RtmChannelAttribute> attributes) {
			
		}

		@Override
		public void onMessageReceived(RtmMessage message, RtmChannelMember member) {
			
		}

		@Override
		public void onImageMessageReceived(RtmImageMessage rtmImageMessage, RtmChannelMember member) {
			
		}

		@Override
		public void onFileMessageReceived(RtmFileMessage rtmFileMessage, RtmChannelMember member) {
			
		}

		@Override
		public void onMemberJoined(RtmChannelMember member) {
			
		}

		@Override
		public void onMemberLeft(RtmChannelMember member) {
			
		}
		
	};
	
	private RtmManager(Context ctx, String appId, RtmClientListener listener){
		// Keeps the application context so the singleton does not hold an Activity or other
		// short-lived context.
		this.context = ctx.getApplicationContext();
		this.appId = appId;
		initClient(listener);
	}

	public static RtmManager getInstance(Context ctx, String appId, RtmClientListener listener) {
        // The unlocked check avoids synchronizing once the manager exists, and the second check
        // under the lock stops two racing threads from both constructing. If construction throws,
        // instance stays null and the next call tries again.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new RtmManager(ctx, appId, listener);
                }
            }
        }
        return instance;
    }
	
	private void initClient(RtmClientListener listener) {
        //Creates an instance of RtmClient.
        try {
            // Any SDK failure is rethrown unchecked, so a manager is never returned without a
            // client.
            client = RtmClient.createInstance(context, appId, listener);
        } catch (Exception e) {
        	logger.debug("BKSIG RTM SDK init fatal error!");
            throw new RuntimeException("BKSIG You need to check the RTM init process.");
        }
    }
	
	public void logout(){
		if(this.client == null){
			return;
		}
		// The flag is cleared at once rather than in a callback, since logout passes no callback.
		loggedIn = false;
		client.logout(null);
	}
	
	public void onEvent(int i){
		
	}
	
	public void login(String id, String token){
		if(this.client == null){
			return;
		}
		// login returns before the result arrives; loggedIn changes only later, in onSuccess or
		// onFailure.
		client.login(id, token, new ResultCallback<Void>() {
			@Override
			public void onSuccess(Void responseInfo) {
				loggedIn = true;
				logger.debug("BKSIG rtm login success!");
			}
			@Override
			public void onFailure(ErrorInfo errorInfo) {
				loggedIn = false;
				logger.debug("BKSIG rtm login failure! error code:"+errorInfo.getErrorCode());
			}
        });
	}
	
	public void onReset(){
		
	}
	
	public void onStatus(int i){
		
	}
	
	public void sendMessage(String peerId, String content){
		logger.debug("BKSIG send content:"+ content);
		RtmMessage rtmMessage =  client.createMessage();
	    rtmMessage.setText(content);
	    SendMessageOptions options = new SendMessageOptions();
	    // Offline messaging is enabled so the SDK can keep the message for a peer that is not
	    // online; sendCommand below is identical except that it turns this off.
	    options.enableOfflineMessaging = true;
	    // The outcome is not acted on: both callbacks are empty.
	    client.sendMessageToPeer(peerId, rtmMessage, options, new ResultCallback<Void>(){
			@Override
			public void onSuccess(Void v) {
				
			}
			@Override
			public void onFailure(ErrorInfo errorInfo) {
				
			}
		});
	}
	
	public void sendCommand(String peerId, String content){
		logger.debug("BKSIG send cmd:"+ content);
		RtmMessage rtmMessage =  client.createMessage();
	    rtmMessage.setText(content);
	    SendMessageOptions options = new SendMessageOptions();
	    options.enableOfflineMessaging = false;
	    client.sendMessageToPeer(peerId, rtmMessage, options, new ResultCallback<Void>(){
			@Override
			public void onSuccess(Void v) {
				
			}
			@Override
			public void onFailure(ErrorInfo errorInfo) {
				
			}
		});
	}
}
