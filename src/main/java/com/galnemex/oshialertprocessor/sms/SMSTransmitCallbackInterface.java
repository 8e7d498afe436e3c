package com.galnemex.oshialertprocessor.sms;

/**
 * Callback for each transmitted SMS; implementations may throw any exception.
 */
public interface SMSTransmitCallbackInterface
	{
	/**
	 * This callback is notified when a SMS is transmitted.
	 * @param sms
	 * @throws Exception
	 */
	void onSMSTransmit(SMS sms) throws Exception;
	}
