/*
 * Callback that a transmit thread calls after a push notification attempt finishes.
 */
package com.galnemex.oshialertprocessor.mobilecompanion;

public interface MobileCompanionTransmitCallbackInterface {

    void onMobileCompanionPushNotificationTransmit(PushNotification pushNotification) throws Exception;

}
