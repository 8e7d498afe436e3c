/*
 * Builds and sends one e-mail notification for one alert device, from an alert context and an
 * alert type. The constructor stores its inputs and looks up the log objects. transmitNotification
 * then builds a subject from the alert type, status, alert id and alert message. It adds a fixed
 * body with the current time and hands the resulting UserEmail to the server context for delivery.
 */
package com.galnemex.oshialertprocessor.monitoring;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.AlertContextData;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceEmailTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiSystemTable;
import com.galnemex.oshialertprocessor.email.UserEmail;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorCircularLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;
import com.galnemex.server.oshi.SystemMonitoringGroup;
import com.galnemex.server.oshi.SystemMonitoringRule;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.sql.SQLException;

public class EmailNotificationProcessor
{
    private final ServerContext serverContext;
    private final QAHTTPdContext httpdContext;
    private final HTTPdLogAdapterInterface log;
    private final UserAlertProcessorCircularLog userLog;

    private final long userId;
    private final SystemMonitoringGroup monitoringGroup;
    private final SystemMonitoringRule monitoringRule;
    private final OshiSystemTable.Data oshiSystem;
    private final MonitoringAlertDeviceEmailTable.Data emailAlertDevice;
    private final AlertContextData previousAlertContextData;
    private final AlertContextData alertContextData;
    private final String alertType;

    private final JsonObject alertContextObject;


    /**
     * FunctionResultProcessor creates one instance per e-mail device. previousAlertContextData is
     * null for a context created in that run, and only the canceled case reads it.
     */
    public EmailNotificationProcessor(ServerContext serverContext, long userId, SystemMonitoringGroup monitoringGroup, SystemMonitoringRule monitoringRule, OshiSystemTable.Data oshiSystem, MonitoringAlertDeviceEmailTable.Data emailAlertDevice, AlertContextData previousAlertContextData, AlertContextData alertContextData, String alertType, JsonObject alertContextObject)
    {
        this.serverContext = serverContext;
        this.httpdContext = serverContext.getHttpdContext();
        this.log =  httpdContext.getLogAdapter();
        this.userLog = UserAlertProcessorLogMap.getUserCircularLog(userId);

        this.userId = userId;
        this.monitoringGroup = monitoringGroup;
        this.monitoringRule = monitoringRule;
        this.oshiSystem = oshiSystem;
        this.emailAlertDevice = emailAlertDevice;
        this.previousAlertContextData = previousAlertContextData;
        this.alertContextData = alertContextData;
        this.alertType = alertType;
        this.alertContextObject = alertContextObject;
    }

    public void transmitNotification() throws SQLException
    {
        // A missing alertMessage becomes an empty string, and trimming means a whitespace-only
        // message adds nothing to the subject.
        String alertMessage = alertContextObject.getString("alertMessage", "").trim();

        String toEmailAddress = emailAlertDevice.emailAddress;
        String emailSubject = "RealLoad SysMon:";

        // An alert type that matches none of the four constants falls through every case, so the
        // subject is just the prefix followed by the message.
        switch (alertType)
        {
            case AlertType.ALERT_TYPE_NEW_ALERT:
                // For example, a status X with alert id 42 gives "RealLoad SysMon: new X
                // alert[42]: ", and the message is appended after it.
                emailSubject += " new " + alertContextData.getAlertStatus() + " alert[" + alertContextData.getAlertId() + "]: ";
                break;

            case AlertType.ALERT_TYPE_REPEATED_ALERT:
                emailSubject += " repeated " + alertContextData.getAlertStatus() + " alert[" + alertContextData.getAlertId() + "]; ";
                break;

            case AlertType.ALERT_TYPE_MODIFIED_ALERT:
                emailSubject += " modified " + alertContextData.getAlertStatus() + " alert[" + alertContextData.getAlertId() + "]: ";
                break;

            case AlertType.ALERT_TYPE_CANCELED_ALERT:
                // The id comes from the previous context because the caller resets the current
                // alert id to -1 before releasing a canceled alert. No status is shown here.
                emailSubject += " cancelled alert[" + previousAlertContextData.getAlertId() + "]: ";
                break;
        }
        emailSubject += alertMessage;


        // The alert details appear only in the subject. The body carries the fixed notice and the
        // send time in epoch milliseconds, with CRLF line ends.
        String emailBody =
                "This is an automatically generated email, please do not reply.\r\n" +
                "Timestamp = " + System.currentTimeMillis() + "\r\n" +
                "\r\n";
        UserEmail userEmail =
                new UserEmail(httpdContext,
                        userId,
                        toEmailAddress,
                        emailSubject,
                        emailBody);
        // Any exception thrown here propagates to FunctionResultProcessor, which logs it against
        // this device and goes on with the next one.
        serverContext.transmitUserEmail(userEmail);
    }
}
