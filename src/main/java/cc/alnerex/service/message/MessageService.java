/*
 * Owns the lifecycle of one MessageThread and forwards incoming messages to it. start creates and
 * starts the thread, dispatchMessage queues work on it, and stop asks it to exit and waits for it
 * to end. start must therefore run before dispatchMessage, isReady or stop.
 */
package cc.alnerex.service.message;

import android.content.Context;

import cc.alnerex.core.model.Message2;
import cc.alnerex.service.client.ClientLifecycle;
import cc.alnerex.service.client.ServiceClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MessageService implements ClientLifecycle {
	private static final Logger logger = LoggerFactory.getLogger(MessageService.class);
	
	private Context context;
	private MessageThread thread;
	/**
	 * Package-visible so MessageThread can reach the client's session, account id, subscriptions
	 * and handlers.
	 */
	ServiceClient controller;
	
	public MessageService(Context context, ServiceClient controller) {
		this.context = context;
		this.controller = controller;
	}

	public void dispatchMessage(Message2 message) {
		thread.addMessage(message);
	}

	@Override
	public void start() {
		// Calling start twice without stop in between throws; stop clears thread so the service
		// can be started again.
		if (thread != null) {
			throw new IllegalStateException("Can not instantiate message thread!");
		}
		thread = new MessageThread(context, this);
		thread.start();
		logger.debug(MessageService.class.getSimpleName() + " is ready!");
	}
	
	@Override
	public boolean isReady() {
		return thread.state == MessageThread.STATE_RUNNING;
	}
	
	@Override
	public void release() {
		logger.debug("Thread: " + thread.getName() + ", state: " + thread.getState());
	}

	@Override
	public void stop() {
		thread.exit();
		
		try {
			// exit called from this thread posts TYPE_EXIT to the looper, so join blocks until the
			// looper has quit; an interrupt is only logged and the reference is still cleared.
			thread.join();
		} catch (InterruptedException e) {
			logger.error(e.getMessage());
		}
		
		thread = null;
		logger.debug(MessageService.class.getSimpleName() + " stopped!");
	}
}
