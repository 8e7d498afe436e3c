/*
 * Callback contract for alert context changes of the user id the implementer returns: it receives
 * the existing list when the subscription starts, then new, updated (old and new), single-delete
 * and delete-all events.
 */
package com.galnemex.oshialertprocessor.db;

import java.util.List;

public interface AlertContextSubscriberInterface
{
    long getAlertContextSubscribeToUserId() throws Exception;
    void onAlertContextStartSubscription(List<AlertContextData> existingAlertContextDataList) throws Exception;
    void onAlertContextNew(AlertContextData alertContextData) throws Exception;
    void onAlertContextUpdate(AlertContextData oldAlertContextData, AlertContextData newAlertContextData) throws Exception;
    void onAlertContextDelete(AlertContextData alertContextData) throws Exception;
    void onAllAlertContextDeleteOfUserId(long userId) throws Exception;
}
