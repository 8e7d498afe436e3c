/*
 * Checked exception for push notification transmit errors; the queue throws it when asked to add a
 * notification that is not in the initial state.
 */
package com.galnemex.oshialertprocessor.mobilecompanion;

public class MobileCompanionTransmitException extends Exception {

    public MobileCompanionTransmitException() {
    }


    public MobileCompanionTransmitException(String message) {
        super(message);
    }

    public MobileCompanionTransmitException(String message, Throwable cause) {
        super(message, cause);
    }

    public MobileCompanionTransmitException(Throwable cause) {
        super(cause);
    }
}
