/*
 * One-shot result slot: complete stores a value and opens a latch of count one, which releases
 * every waiter in await. await throws TimeoutException if the latch stays closed for the given
 * number of milliseconds.
 */
package com.chat.protocol.packet;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Deferred<T> {
	private final CountDownLatch latch = new CountDownLatch(1);
	T value;
	Throwable error;
	
	/**
	 * A non-null error wins over value: Exceptions and Errors are rethrown unchanged, and any
	 * other Throwable is wrapped in RuntimeException.
	 */
	private T unwrap() throws Exception {
		if (error != null) {
			if (error instanceof RuntimeException) {
                throw (RuntimeException)error;
            } else if (error instanceof Exception) {
            	throw (Exception) error;
            } else if (error instanceof Error){
                throw (Error)error;
            } else {
            	throw new RuntimeException(error);
            }
		}
		return value;
	}
	
	public T await(long timeout) throws Exception {
		if (!latch.await(timeout, TimeUnit.MILLISECONDS)) {
			throw new TimeoutException();
		}
        return unwrap();
    }

	public void complete(T value) {
		synchronized (this) {
			this.value = value;
			latch.countDown();
		}
	}
}
