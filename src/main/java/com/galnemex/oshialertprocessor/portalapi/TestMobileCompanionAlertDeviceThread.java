/*
 * Sends one push notification to a mobile companion device as a test and waits for its delivery
 * confirmation. The constructor registers the thread as the notification's transmit callback,
 * run() hands the notification to the server context and then blocks on a deque for up to
 * TRANSMIT_TIMEOUT_SECONDS until the callback puts a token into it. Any failure ends up in
 * processingException; a null there after run() returns means the callback arrived in time.
 */
package com.galnemex.oshialertprocessor.portalapi;

import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.mobilecompanion.MobileCompanionTransmitCallbackInterface;
import com.galnemex.oshialertprocessor.mobilecompanion.MobileCompanionTransmitException;
import com.galnemex.oshialertprocessor.mobilecompanion.PushNotification;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class TestMobileCompanionAlertDeviceThread extends Thread implements MobileCompanionTransmitCallbackInterface {

	public static final long TRANSMIT_TIMEOUT_SECONDS = 20;

	private final ServerContext serverContext;
	private final PushNotification pushNotification;
	private final LinkedBlockingDeque<Integer> linkedBlockingDeque = new LinkedBlockingDeque<>();

	private Exception processingException = null;
	/**
	 * Volatile because the callback may set it from another thread, and run() reads it after the
	 * wait.
	 */
	private volatile boolean transmitCallbackCalled = false;


	public TestMobileCompanionAlertDeviceThread(final ServerContext serverContext, final PushNotification pushNotification) {
		this.serverContext = serverContext;

		// Must happen before run() transmits, otherwise the transmit path has no callback to
		// report back to this thread.
		pushNotification.setTransmitCallbackInterface(this);
		this.pushNotification = pushNotification;
	} // constructor


	@Override
	public void run() {
		try {
			this.serverContext.transmitMobileCompanionPushNotification(this.pushNotification);
		} catch (MobileCompanionTransmitException tex) {
			this.processingException = tex;
			return;
		} // try

		try {
			// wait maximum TRANSMIT_TIMEOUT_SECONDS until onMobileCompanionPushNotificationTransmit() was processed
			this.linkedBlockingDeque.poll(TRANSMIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (Exception ex) {
			this.processingException = ex;
			return;
		} // try

		// check result
		if (this.transmitCallbackCalled == false) {
			// Reached when poll timed out and returned null with no callback, e.g. after the full
			// 20 seconds without a transmit confirmation.
			this.processingException = new RuntimeException("transmit timeout exceeded (" + TRANSMIT_TIMEOUT_SECONDS + " seconds)");
		} // if
	} // run


	@Override
	public void onMobileCompanionPushNotificationTransmit(final PushNotification pushNotification) throws Exception {
		// remember that TestMobileCompanionAlertDeviceThread.onMobileCompanionPushNotificationTransmit() was called
		// run() checks this and sets a timeout exception if the callback was not called within TRANSMIT_TIMEOUT_SECONDS
		this.transmitCallbackCalled = true;
		// Putting a token wakes the poll in run() at once instead of letting it wait for the full
		// timeout.
		this.linkedBlockingDeque.put(1);
	} // onMobileCompanionPushNotificationTransmit


	/**
	 * Returns null after a successful test; the value is only final once run() has returned.
	 */
	public Exception getProcessingException() {
		return this.processingException;
	} // getProcessingException

} // class TestMobileCompanionAlertDeviceThread
