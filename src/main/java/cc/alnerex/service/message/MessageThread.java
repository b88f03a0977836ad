/*
 * Runs a dedicated looper thread that drops duplicate messages, fills in session ids, stores chat
 * messages and turns call-control actions into local notice messages. Calls to addMessage or exit
 * from other threads are posted to the thread's own handler, so all processing happens on this
 * thread. Ordinary messages are inserted through MessageDao and then sent, serialized, to the
 * client service's handler. Type 2 messages are parsed as ActionMessage and produce new messages
 * that re-enter addMessage. MessageService reads the volatile state field to report readiness.
 */
package cc.alnerex.service.message;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cc.alnerex.R;
import cc.alnerex.core.ErrorListener;
import cc.alnerex.core.Session;
import cc.alnerex.core.TimedTask;
import cc.alnerex.core.model.Message2;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.debug.WatchDog;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.provider.MessageDao;
import cc.alnerex.util.JsonUtils;
import cc.alnerex.util.PhoneUtils;
import cc.alnerex.util.Serializer;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MessageThread extends Thread {
	private final static Logger logger = LoggerFactory.getLogger(MessageThread.class);

	private MessageHandler handler;
	private Context context;
	private MessageService service;
	private WatchDog tracer = WatchDog.getInstance();
	
	public static final int STATE_STOPPED	= 0;
	public static final int STATE_RUNNING	= 1;
	public static final int STATE_EXIT_ASYN	= 2;
	
	/**
	 * Written by this thread and by callers of exit, and read from other threads through isReady,
	 * hence volatile.
	 */
	volatile int state = STATE_STOPPED;
	
	public MessageThread(Context context, MessageService service) {
		// getId is already valid here because the Thread superclass constructor assigns it, giving
		// names such as MessageThread-42.
		final long id = getId();
		
		setName(MessageThread.class.getSimpleName() + "-" + id);
		
		this.context = context;
		this.service = service;
	}
	
	@Override
	public void run() {
		logger.trace("start to run");
		// Looper.prepare must run on this thread before the handler is created so the handler
		// binds to this thread's queue; loop then blocks until exit quits it.
		Looper.prepare();
		
		handler = new MessageHandler(this);
		// RUNNING is set only after handler exists, so once isReady is true, cross-thread
		// addMessage and exit calls have a handler to post to.
		state = STATE_RUNNING;
		Looper.loop();
	}

	public void exit() {
		// From another thread the real shutdown is deferred to the looper thread, because
		// Looper.myLooper there would return the caller's looper, not this one.
		if (Thread.currentThread() != this) {
			logger.warn("exit() - exit message thread asynchronously");
			state = STATE_EXIT_ASYN;
			handler.sendEmptyMessage(MessageHandler.TYPE_EXIT);
			return;
		} 

		state = STATE_STOPPED;
		logger.debug("exit() > start");
		
		if (tracer != null) {
			tracer.unregisterCurrentThread();
		}
		
		// quit ends loop, so run returns and the thread finishes, which is what
		// MessageService.stop waits for in join.
		Looper.myLooper().quit();
		
		// Clearing the handler's back reference makes any later handleMessage log and return
		// instead of calling into a stopped thread.
		handler.release();
		logger.info("exit() > end");
	}

	/**
	 * Static nested class with an explicit reference instead of an implicit outer one, so release
	 * can cut the link.
	 */
	private static final class MessageHandler extends Handler {
		static final int TYPE_MESSAGE	= 2000;
		static final int TYPE_EXIT	= 2010;
		
		private MessageThread thread;
		
		MessageHandler(MessageThread thread) {
			this.thread = thread;
		}

		public void release() {
			this.thread = null;
	    }
		
		@Override
		public void handleMessage(Message msg) {
			if (thread == null) {
				logger.warn("handler is already released!");
				return;
			}

			switch (msg.what) {
			case TYPE_MESSAGE:
				// Re-enters addMessage on the looper thread, where it takes the direct processing
				// path.
				thread.addMessage(msg.obj);
				break;

			case TYPE_EXIT:
				thread.exit();
				break;

			default:
				logger.warn("can not handle this type " + msg.what + " now!");
				break;
			}
		}
	}

	public void addMessage(final Object object) {
    	// Callers on other threads only enqueue; the object comes back through MessageHandler and
    	// is processed here. On the direct path, objects that are not Message2 are ignored.
    	if (Thread.currentThread() != this) {
    		logger.debug("addMessage() - add message  asynchronously");
    		
    		final Message message = Message.obtain();
    		message.what = MessageHandler.TYPE_MESSAGE;
    		message.obj = object;
    		
    		handler.sendMessage(message);
    		return;
    	}
    	
    	if (object instanceof Message2) {
    		logger.debug("addMessage " + object.toString());
    		
    		final Message2 msg = (Message2) object;
    		
    		// action messages are handled separately
    		if (msg.getType() == 2) {
    			// Type 2 carries an ActionMessage JSON body; handleAction consumes it and it is
    			// never stored itself.
    			handleAction(msg);
    			return;
    		} else if (msg.getMessageId() > 0) {
    			// A positive id already present in MessageDao marks a duplicate delivery, which is
    			// dropped; ids of zero or below skip the lookup.
    			if (MessageDao.queryMessage(msg.getMessageId(), 
    					MessageDao.isInRange(msg.getType())) != null) {
    				return;
    			}
    		}
    		
    		// save and onStop read the msg field that onStart assigns, so they depend on TimedTask
    		// calling onStart first.
    		TimedTask task = new TimedTask() {
    			private Message2 msg;
    			
				@Override
				protected void onStart() {
					msg = (Message2) object;
					
					// fill in the session id from the active session of the meetup
					cc.alnerex.core.model.Session session = MeetupDataHelper.getActiveSession(
							service.controller.clientInfo, msg.getMeetupId());
					
					// A session id the message already carries is kept; only a blank one is filled
					// from the meetup's active session.
					if (session != null && PhoneUtils.isBlank(msg.getSessionId())) {
						msg.setSessionId(session.getSessionId());
					}
					
					// this message type takes the session id of the latest ended session
					if (msg.getType() >= 100 && 
							msg.getType() == 105) {
						// Only type 105 passes the test above, and for it the latest ended
						// session's id replaces whatever was set before, such as an active-session
						// id.
						cc.alnerex.core.model.Session session2 = MeetupDataHelper.getLatestEndedSessionByMeetup(
								service.controller.clientInfo, msg.getMeetupId());
						if (session2 != null) {
							msg.setSessionId(session2.getSessionId());
						}
					}
				}

				@Override
				public void save() {
					// A blank meetup id is only logged; the message is still inserted.
					if (PhoneUtils.isBlank(msg.getMeetupId())) {
						logger.error("meetupId of " + 
							Message2.class.getSimpleName() + " " + msg.getMessageId() + " is not valid!");
					}
					
					Uri uri = MessageDao.insertMessage(msg);
					logger.debug("onExecute " + msg + " " + uri);
				}

				@Override
				protected void onStop() {
					if (msg.getType() >= 100) {
						msg.getType();
					}
					
					if(!PhoneUtils.isBlank(msg.getMeetupId())) {
						// When no subscription exists for the meetup, it is marked unsynced by
						// exactly one key: (meetupId, null) if the session id is blank, otherwise
						// (null, sessionId).
						if (service.controller.getSubscription(msg.getMeetupId()) == null) {
							MeetupDataHelper.markMeetupAsUnsync(
									PhoneUtils.isBlank(msg.getSessionId()) ? msg.getMeetupId() : null, 
									PhoneUtils.isBlank(msg.getSessionId()) ? null : msg.getSessionId());
						}
					}
					
					final Message response = Message.obtain();
					response.what = 32769;

					try {
						// If serialization throws, obj stays null and the response is still sent.
						response.obj = Serializer.serialize(msg);
					} catch (IOException e) {
						e.printStackTrace();
					}

					service.controller.getService().getHandler().sendMessage(response);
				}

				@Override
				public void onError(ErrorListener.ErrorCode reason) {
					logger.error("onFail " + reason);
				}
				
			};
			
			task.execute();
    	}
	}

	/**
	 * Runs on this thread and decodes the body. For actions from another participant in the
	 * current user session, it appends a local notice message through addMessage, which takes its
	 * direct path here. Codes that match no branch do nothing.
	 */
	private void handleAction(Message2 msg) {
		logger.debug("handle customized action message " + msg);
		
		ActionMessage action = JsonUtils.fromJson(msg.getBody(), ActionMessage.class);
		
		Session session = service.controller.getUserSession();
		// Actions are ignored when there is no user session or when they belong to a session other
		// than the current one.
		if (session == null || !session.getSessionId().equals(msg.getSessionId())) {
			return;
		}
		
		final int sender = msg.getSender();
		if (sender == service.controller.accountId) {
			logger.error("illegal message content, ignore it, should never reach here");
			return;
		} 
		
		// For HOLD the sender itself is the affected participant, while the other codes below name
		// the participant in extra.
		if (action.code == ActionMessage.ACTION_HOLD) {
			List<Participant> users = session.getUserList();
			
			boolean isOnlyOne = (users.size() == 1) ? true : false;
			final int targetId = sender;
			
			Participant user = session.findUser(targetId);
			if (user != null) {
				// extra equal to 2 means on hold; any other value is treated as returning to the
				// call.
				boolean onHold = action.extra == 2;
				user.setOnHold(onHold);
				
				if (onHold) {
					addMessage(new Message2(0, msg.getSessionId(), msg.getMeetupId(), msg.getServerTime(), 
							0, 114, context.getString(
							R.string.fake_message_call_hold,
							cc.alnerex.provider.MeetupDataHelper
							.getUserDisplayName(targetId, msg.getMeetupId(), service.controller.accountId)
							), 10));
					// When the session lists exactly one user and that user goes on hold, the app
					// status is set to 3.
					if (isOnlyOne) {
						service.controller.getAppService().setStatus(3);
					}
				} else {
					addMessage(new Message2(0, msg.getSessionId(), msg.getMeetupId(), msg.getServerTime(), 
							0, 114, context.getString(
							R.string.fake_message_back_to_call,
							cc.alnerex.provider.MeetupDataHelper
							.getUserDisplayName(targetId, msg.getMeetupId(), service.controller.accountId)
							), 10));
				}
			}
			
			logger.debug(sender + " hold call now!"); 
			
			// Sent even when the sender is not found in the participant list.
			service.controller.sendPayload(12, targetId);
		} else if (action.code == ActionMessage.ACTION_BYE) {
			addMessage(new Message2(0, msg.getSessionId(), msg.getMeetupId(), msg.getServerTime(), 
					0, 115, context.getString(
					R.string.fake_message_leave_bye,
					cc.alnerex.provider.MeetupDataHelper
					.getUserDisplayName(sender, msg.getMeetupId(), service.controller.accountId)
					), 10));
			
			logger.debug(sender + " user bye now!");
		} else if (action.code == ActionMessage.ACTION_NO_RESPOND) {
			int respondId = action.extra;
			
			// Notices about the current account itself are skipped; the same check guards each
			// extra-based code below.
			if (respondId == service.controller.accountId) {
				logger.info("no need status changed notification to self 5");
				return;
			}
			
			addMessage(new Message2(0, msg.getSessionId(), msg.getMeetupId(), msg.getServerTime(), 
					0, 116, context.getString(
					R.string.fake_message_no_answer,
					cc.alnerex.provider.MeetupDataHelper
					.getUserDisplayName(respondId, msg.getMeetupId(), service.controller.accountId)
					), 10));
			
			logger.debug(respondId + " no answer"); 
		} else if (action.code == ActionMessage.ACTION_RING_ACK) {
			int targetId = action.extra;
			
			if (targetId == service.controller.accountId) {
				logger.info("no need status changed notification to self 9");
				return;
			}
			
			addMessage(new Message2(0, msg.getSessionId(), msg.getMeetupId(), msg.getServerTime(), 
					0, 109, context.getString(
					R.string.msg_ring_ack,
					cc.alnerex.provider.MeetupDataHelper
					.getUserDisplayName(targetId, msg.getMeetupId(), service.controller.accountId)
					), 10));
			
			logger.debug(targetId + " ringing"); 
		} else if (action.code == ActionMessage.ACTION_REDIAL) {
			int targetId = action.extra;
			
			if (targetId == service.controller.accountId) {
				logger.info("no need status changed notification to self 10");
				return;
			}
			
			// In a group session, extra2 equal to 1 also sets the app-service flag for the target.
			if (session.isGroup() && action.extra2 == 1) {
				service.controller.getAppService().setFlag(targetId, true);
			}
			
			addMessage(new Message2(0, msg.getSessionId(), msg.getMeetupId(), msg.getServerTime(), 
					0, 119, context.getString(
					R.string.fake_message_redial,
					cc.alnerex.provider.MeetupDataHelper
					.getUserDisplayName(targetId, msg.getMeetupId(), service.controller.accountId)
					), 10));
			
			logger.debug(targetId + " redial"); 
		} else if (action.code == ActionMessage.ACTION_REOMOTE_OFFLINE) {
			int targetId = action.extra;
			
			if (targetId == service.controller.accountId) {
				logger.info("no need status changed notification to self 6");
				return;
			}
			
			addMessage(new Message2(0, msg.getSessionId(), msg.getMeetupId(), msg.getServerTime(), 
					0, 117, context.getString(
					R.string.fake_message_offline,
					cc.alnerex.provider.MeetupDataHelper
					.getUserDisplayName(targetId, msg.getMeetupId(), service.controller.accountId)
					), 10));
			
			logger.debug(targetId + " user not online"); 
		} else if (action.code == ActionMessage.ACTION_REOMOTE_KICK) {
			int targetId = action.extra;
			
			if (targetId == service.controller.accountId) {
				logger.info("no need status changed notification to self 12");
				return;
			}
			
			// The kick notice is formatted with two names, the current account's display name
			// first and then the target's.
			addMessage(new Message2(0, msg.getSessionId(), msg.getMeetupId(), msg.getServerTime(), 
					0, 121, context.getString(
					R.string.fake_message_kick,
					cc.alnerex.provider.MeetupDataHelper
					.getUserDisplayName(service.controller.accountId, msg.getMeetupId(), service.controller.accountId),
					cc.alnerex.provider.MeetupDataHelper
					.getUserDisplayName(targetId, msg.getMeetupId(), service.controller.accountId)
					), 10));
			
			logger.debug(targetId + " kick"); 
		}
	}
}
