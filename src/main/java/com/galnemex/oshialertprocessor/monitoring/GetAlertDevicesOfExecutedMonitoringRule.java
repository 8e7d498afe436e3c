/*
 * Works out which alert devices to notify after a monitoring rule has run for one user. The
 * constructor stores the alert groups, the alert's context data and the alert type. execute skips
 * each group that is not active for that status and type, looks up each device assigned to the
 * remaining groups by type and id, and collects the active ones into four per-type lists. A shared
 * set of type-and-id keys stops a device being collected twice and also supplies the total count,
 * so the getters return nothing until execute has run.
 */
package com.galnemex.oshialertprocessor.monitoring;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.AlertContextData;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceEmail;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceMobileCompanion;
import com.galnemex.oshialertprocessor.db.MonitoringAlertDeviceSms;
import com.galnemex.oshialertprocessor.db.OshiMonitoringAlertDeviceWebhook;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceEmailTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceMobileCompanionTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceSmsTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiMonitoringAlertDeviceWebhookTable;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorCircularLog;
import com.galnemex.oshialertprocessor.product.UserAlertProcessorLogMap;
import com.galnemex.server.oshi.SystemMonitoringAlertGroup;
import com.galnemex.server.oshi.SystemMonitoringAlertGroupDeviceAssigner;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;

public class GetAlertDevicesOfExecutedMonitoringRule {
	private final ServerContext serverContext;
	private final QAHTTPdContext httpdContext;
	private final HTTPdLogAdapterInterface log;
	private final UserAlertProcessorCircularLog userLog;
	private final long userId;
	private final ArrayList<SystemMonitoringAlertGroup> alertGroupsList; 
	private final AlertContextData alertContextData;
	private final String alertType;
	
	/**
	 * Holds keys such as "sms:17", only for devices that were found and active; each key is added
	 * together with one list entry, so its size equals the combined length of the four lists.
	 */
	private final HashSet<String> alertDeviceIdSet = new HashSet<String>();
	private final ArrayList<MonitoringAlertDeviceEmailTable.Data> emailAlertDeviceList = new ArrayList<MonitoringAlertDeviceEmailTable.Data>();
	private final ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> mobileCompanionDeviceList = new ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data>();
	private final ArrayList<MonitoringAlertDeviceSmsTable.Data> smsAlertDeviceList = new ArrayList<MonitoringAlertDeviceSmsTable.Data>();
	private final ArrayList<OshiMonitoringAlertDeviceWebhookTable.Data> oshiMonitoringWebhookAlertDeviceList = new ArrayList<OshiMonitoringAlertDeviceWebhookTable.Data>();
	
	
	/**
	 * Only stores arguments and resolves the HTTP context, its log adapter and the per-user
	 * circular log; no device lookup happens before execute.
	 */
	public GetAlertDevicesOfExecutedMonitoringRule(ServerContext serverContext,
												   long userId,
												   ArrayList<SystemMonitoringAlertGroup> alertGroupsList,
												   AlertContextData alertContextData,
												   String alertType) {
		this.serverContext = serverContext;
		httpdContext = serverContext.getHttpdContext();
		log = httpdContext.getLogAdapter(); 
		userLog = UserAlertProcessorLogMap.getUserCircularLog(userId);
		this.userId = userId;
		this.alertGroupsList = alertGroupsList; 
		this.alertContextData = alertContextData;
		this.alertType = alertType;		
	}

	
	/**
	 * Walks the alert groups in list order. Each device, by type and id, is taken at most once, so
	 * a device shared by several active groups is notified only once.
	 */
	public void execute() throws SQLException {
	
		String alertStatus = alertContextData.getAlertStatus();
		
		for (SystemMonitoringAlertGroup alertGroup:alertGroupsList) {
	        // A positive delay count makes the group wait until the alert status has repeated that
	        // many times; the two flags below compare the alert's repeat count with that
	        // threshold.
	        boolean hasDelayedAlert = (alertGroup.getDelayRuleAlertsRepeatCount() > 0);
	        boolean delayedAlertMatch = (alertContextData.getLastAlertStatusChangedRepeatCount() == alertGroup.getDelayRuleAlertsRepeatCount()); 
	        boolean delayedAlertEndures = (alertContextData.getLastAlertStatusChangedRepeatCount() > alertGroup.getDelayRuleAlertsRepeatCount());
	        
	        // The group is skipped if any of three tests holds. For a "repeated" alert it is
	        // skipped on status ok. With no delay, it is skipped unless the group repeats alerts.
	        // With a delay of 3, it is active at repeat count 3, active at 4 only if the group
	        // repeats alerts, and skipped at 2. For any other alert type, it is skipped only when
	        // it has a delay and the type is "new". Separately, warnings and errors are skipped
	        // when the group does not report them.
	        if ( ( ( alertType.compareTo("repeated") == 0 ? 
	        		( alertStatus.compareTo("ok") == 0 ||
	        				( ! hasDelayedAlert ? !alertGroup.isRepeatRuleAlerts() :
	        								      ! delayedAlertMatch && ( ! delayedAlertEndures || ! alertGroup.isRepeatRuleAlerts() ) ) ) :
	        										           // "new" || "modified"
        					( hasDelayedAlert && alertType.compareTo("new") == 0 ) ) ) ||
	             ( alertStatus.compareTo("warning") == 0 && ! alertGroup.isReportRuleWarnings() ) ||
	             ( alertStatus.compareTo("error") == 0   && ! alertGroup.isReportRuleErrors() ) ) {
	        	// Alert Group is not active for this alert
	        	continue;
	        }
			
			for (SystemMonitoringAlertGroupDeviceAssigner alertDeviceAssigner:alertGroup.getAlertDeviceAssignerList()) {
				long alertDeviceId = alertDeviceAssigner.getAlertDeviceId();
				String alertDeviceType = alertDeviceAssigner.getAlertDeviceType();
				// Including the type means the same numeric id under two types, such as email:5
				// and sms:5, counts as two devices.
				String alertDeviceKey = alertDeviceType + ":" + alertDeviceId;
				
				if (alertDeviceIdSet.contains(alertDeviceKey)) {
					continue;
				}
				
				// A device type that matches no case is passed over with no log entry and no key.
				switch(alertDeviceType) {
					case "email": {
						MonitoringAlertDeviceEmailTable.Data emailAlertDevice = MonitoringAlertDeviceEmail.getEmailAlertDevice(httpdContext, userId, alertDeviceId);
						// A missing device writes a warning to the user's log and moves to the
						// next assigner; no key is recorded, so another active group listing it
						// repeats the lookup and the warning.
						if (emailAlertDevice == null) { 
							userLog.addLogEntry(-1, -1, "WARN", "Email Alert Device["+alertDeviceId+"] not exists on alert processor"); 
							continue; 
						}
						// An inactive device is dropped silently and, like a missing one, leaves
						// no key.
						if (emailAlertDevice.deviceActive == 1) {
							emailAlertDeviceList.add(emailAlertDevice);
							alertDeviceIdSet.add(alertDeviceKey);
						}
						break;
					}
					case "mobileCompanion": {
						MonitoringAlertDeviceMobileCompanionTable.Data mobileCompanionAlertDevice = MonitoringAlertDeviceMobileCompanion.getMobileCompanionAlertDevice(httpdContext, userId, alertDeviceId);
						if (mobileCompanionAlertDevice == null) { 
							userLog.addLogEntry(-1, -1, "WARN", "Mobile Companion Alert Device["+alertDeviceId+"] not exists on alert processor"); 
							continue; 
						}
						if (mobileCompanionAlertDevice.deviceActive == 1) {
							mobileCompanionDeviceList.add(mobileCompanionAlertDevice);
							alertDeviceIdSet.add(alertDeviceKey);
						}
						break;
					}
					case "sms": {
						MonitoringAlertDeviceSmsTable.Data smsAlertDevice = MonitoringAlertDeviceSms.getSmsAlertDevice(httpdContext, userId, alertDeviceId);
						if (smsAlertDevice == null) { 
							userLog.addLogEntry(-1, -1, "WARN", "SMS Alert Device["+alertDeviceId+"] not exists on alert processor"); 
							continue; 
						}
						if (smsAlertDevice.deviceActive == 1) {
							smsAlertDeviceList.add(smsAlertDevice);
							alertDeviceIdSet.add(alertDeviceKey);
						}
						break;
					}
					case "oshiMonitoringWebhook": {
						OshiMonitoringAlertDeviceWebhookTable.Data oshiMonitoringWebhookAlertDevice = OshiMonitoringAlertDeviceWebhook.getOshiMonitoringWebhookAlertDevice(httpdContext, userId, alertDeviceId);
						if (oshiMonitoringWebhookAlertDevice == null) { 
							userLog.addLogEntry(-1, -1, "WARN", "JavaScript Webhook Alert Device["+alertDeviceId+"] not exists on alert processor"); 
							continue; 
						}
						if (oshiMonitoringWebhookAlertDevice.deviceActive == 1) {
							oshiMonitoringWebhookAlertDeviceList.add(oshiMonitoringWebhookAlertDevice);
							alertDeviceIdSet.add(alertDeviceKey);
						}
						break;
					}
				}
			}
		}
	}
	
	
	/**
	 * Counts distinct active devices across all four types; it is zero before execute or when no
	 * group is active.
	 */
	public int getNumAlertDevices() {
		return alertDeviceIdSet.size();
	}
	
	
	/**
	 * Sorts the internal list in place on every call and returns that same list rather than a
	 * copy, so a caller's changes show up in later calls.
	 */
	public ArrayList<MonitoringAlertDeviceEmailTable.Data> getEmailAlertDeviceList() {	
		emailAlertDeviceList.sort(new MonitoringAlertDeviceEmail.MonitoringAlertDeviceEmailAddressComparator());
		return emailAlertDeviceList;
	}
	
	
	public ArrayList<MonitoringAlertDeviceMobileCompanionTable.Data> getMobileCompanionDeviceList() {
		mobileCompanionDeviceList.sort(new MonitoringAlertDeviceMobileCompanion.MonitoringAlertDeviceMobileCompanionDeviceDescriptionComparator());
		return mobileCompanionDeviceList;
	}
	
	
	public ArrayList<MonitoringAlertDeviceSmsTable.Data> getSmsAlertDeviceList() {
		smsAlertDeviceList.sort(new MonitoringAlertDeviceSms.MonitoringAlertDeviceSmsPhoneNumberComparator());
		return smsAlertDeviceList;
	}
	
	
	public ArrayList<OshiMonitoringAlertDeviceWebhookTable.Data> getOshiMonitoringWebhookAlertDeviceList() {
		oshiMonitoringWebhookAlertDeviceList.sort(new OshiMonitoringAlertDeviceWebhook.OshiMonitoringAlertDeviceWebhookDeviceDescriptionComparator());
		return oshiMonitoringWebhookAlertDeviceList;
	}
}
