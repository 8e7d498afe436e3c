/*
 * Wraps exactly one of four per-type alert device rows (email, SMS, mobile companion, webhook)
 * behind a single type-tagged object. Each constructor sets the type string and fills only its
 * matching row field, leaving the other three null. Every accessor switches on that type string to
 * read the shared columns (id, description, active flag) or the type's identifying value from the
 * one populated row. The comparator orders devices by display label and then by that identifying
 * value. toJsonObject flattens these getters into a summary object and can nest the full row,
 * serialized by the matching per-type helper.
 */
package com.galnemex.oshialertprocessor.db;

import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceEmailTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceMobileCompanionTable;
import com.galnemex.oshialertprocessor.db.autogen.MonitoringAlertDeviceSmsTable;
import com.galnemex.oshialertprocessor.db.autogen.OshiMonitoringAlertDeviceWebhookTable;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

public class MonitoringAlertDevice {

	public static final String ALERT_DEVICE_TYPE_SMS 					= "sms";
	public static final String ALERT_DEVICE_TYPE_EMAIL 					= "email";
	public static final String ALERT_DEVICE_TYPE_MOBILE_COMPANION 		= "mobileCompanion";
	public static final String ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK= "oshiMonitoringWebhook";

	/**
	 * Holds the same four type strings that the constructors assign and that every switch below
	 * handles, so it can be used to test whether a type string is one this class supports.
	 */
	public static final HashSet<String> VALID_ALERT_DEVICE_TYPES_SET = new HashSet<String>(Arrays.asList(
																		ALERT_DEVICE_TYPE_SMS
																		,ALERT_DEVICE_TYPE_EMAIL
																		,ALERT_DEVICE_TYPE_MOBILE_COMPANION
																		,ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK)
																	);

	/**
	 * Decides which of the four row fields below is populated; because it is final and set only by
	 * a constructor, it cannot get out of step with the populated field.
	 */
	private final String alertDeviceType;
	/**
	 * Every constructor sets this to an empty string, so it is always "" in the JSON output.
	 */
	private final String alertDeviceSubtype;
	
	private MonitoringAlertDeviceEmailTable.Data emailAlertDevice = null;
	private MonitoringAlertDeviceSmsTable.Data smsAlertDevice = null;
	private MonitoringAlertDeviceMobileCompanionTable.Data mobileCompanionAlertDevice = null;
	private OshiMonitoringAlertDeviceWebhookTable.Data oshiMonitoringWebhookAlertDevice = null;

	

	/**
	 * Sorts case-insensitively by display label, giving the order Email, Mobile Companion Device,
	 * OSHI Monitoring Webhook, SMS; only devices of the same type reach the second comparison.
	 */
	public static class MonitoringAlertDeviceComparator implements Comparator<MonitoringAlertDevice> {
		@Override
		public int compare(MonitoringAlertDevice e1, MonitoringAlertDevice e2) {
			int result = e1.getAlertDeviceTypeLabel().compareToIgnoreCase(e2.getAlertDeviceTypeLabel());
			if (result != 0) {
				return result;
			}
			
			// From the same device type, so look at the data specific to that alert device type:
			return (e1.getDeviceSpecificInfo().compareToIgnoreCase(e2.getDeviceSpecificInfo()));
		}
	}


	
	public MonitoringAlertDevice(MonitoringAlertDeviceEmailTable.Data emailAlertDevice) {
		alertDeviceType = ALERT_DEVICE_TYPE_EMAIL;
		alertDeviceSubtype = "";
		this.emailAlertDevice = emailAlertDevice;
	}	

	public MonitoringAlertDevice(MonitoringAlertDeviceSmsTable.Data smsAlertDevice) {
		alertDeviceType = ALERT_DEVICE_TYPE_SMS;
		alertDeviceSubtype = "";
		this.smsAlertDevice = smsAlertDevice;
	}
	
	public MonitoringAlertDevice(MonitoringAlertDeviceMobileCompanionTable.Data mobileCompanionAlertDevice) {
		alertDeviceType = ALERT_DEVICE_TYPE_MOBILE_COMPANION;
		alertDeviceSubtype = "";
		this.mobileCompanionAlertDevice = mobileCompanionAlertDevice;
	}	

	public MonitoringAlertDevice(OshiMonitoringAlertDeviceWebhookTable.Data oshiMonitoringWebhookAlertDevice) {
		alertDeviceType = ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK;
		alertDeviceSubtype = "";
		this.oshiMonitoringWebhookAlertDevice = oshiMonitoringWebhookAlertDevice;
	}
	
	
	public String getAlertDeviceType() { return alertDeviceType; }
	public String getAlertDeviceSubtype() { return alertDeviceSubtype; }
	
	/**
	 * The default branch can only be reached if a type constant is assigned without a matching
	 * case being added to each switch in this class.
	 */
	public String getAlertDeviceTypeLabel() throws RuntimeException {
		switch(alertDeviceType) {
			case ALERT_DEVICE_TYPE_EMAIL: 					return "Email";
			case ALERT_DEVICE_TYPE_SMS: 					return "SMS";
			case ALERT_DEVICE_TYPE_MOBILE_COMPANION:		return "Mobile Companion Device";
			case ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK:	return "OSHI Monitoring Webhook";
			default: throw new RuntimeException("Unsupported alert device type: " + alertDeviceType);
		}
	}
	
	public long getAlertDeviceId() throws RuntimeException {
		switch(alertDeviceType) {
			case ALERT_DEVICE_TYPE_EMAIL: 					return emailAlertDevice.alertDeviceId;
			case ALERT_DEVICE_TYPE_SMS: 					return smsAlertDevice.alertDeviceId;
			case ALERT_DEVICE_TYPE_MOBILE_COMPANION:		return mobileCompanionAlertDevice.alertDeviceId;
			case ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK:	return oshiMonitoringWebhookAlertDevice.alertDeviceId;
			default: throw new RuntimeException("Unsupported alert device type: " + alertDeviceType);
		}
	}
	
	public String getDeviceDescription() throws RuntimeException {
		switch(alertDeviceType) {
			case ALERT_DEVICE_TYPE_EMAIL: 					return emailAlertDevice.deviceDescription;
			case ALERT_DEVICE_TYPE_SMS: 					return smsAlertDevice.deviceDescription;
			case ALERT_DEVICE_TYPE_MOBILE_COMPANION:		return mobileCompanionAlertDevice.deviceDescription;
			case ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK:	return oshiMonitoringWebhookAlertDevice.deviceDescription;
			default: throw new RuntimeException("Unsupported alert device type: " + alertDeviceType);
		}
	}
	
	/**
	 * Only the stored value 1 counts as active; 0 or any other number gives false.
	 */
	public boolean isDeviceActive() throws RuntimeException{
		switch(alertDeviceType) {
			case ALERT_DEVICE_TYPE_EMAIL: 					return emailAlertDevice.deviceActive.longValue() == 1L;
			case ALERT_DEVICE_TYPE_SMS: 					return smsAlertDevice.deviceActive.longValue() == 1L;
			case ALERT_DEVICE_TYPE_MOBILE_COMPANION:		return mobileCompanionAlertDevice.deviceActive.longValue() == 1L;
			case ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK:	return oshiMonitoringWebhookAlertDevice.deviceActive.longValue() == 1L;
			default: throw new RuntimeException("Unsupported alert device type: " + alertDeviceType);
		}
	}
	
	/**
	 * Returns the email address, SMS phone number or mobile companion device ID, depending on the
	 * type; webhooks have no such value here and yield "".
	 */
	public String getDeviceSpecificInfo() throws RuntimeException {
		switch(alertDeviceType) {
			case ALERT_DEVICE_TYPE_EMAIL: 					return emailAlertDevice.emailAddress;
			case ALERT_DEVICE_TYPE_SMS: 					return smsAlertDevice.smsPhoneNumber;
			case ALERT_DEVICE_TYPE_MOBILE_COMPANION: 		return mobileCompanionAlertDevice.mobileCompanionDeviceId;
			case ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK:	return "";
			default: throw new RuntimeException("Unsupported alert device type: " + alertDeviceType);
		}
	}
	
	
	/**
	 * Only the getter matching the device type returns a row; the other three return null.
	 */
	public MonitoringAlertDeviceEmailTable.Data getEmailAlertDevice() { return emailAlertDevice; }
	public MonitoringAlertDeviceSmsTable.Data getSmsAlertDevice() { return smsAlertDevice; }
	public MonitoringAlertDeviceMobileCompanionTable.Data getMobileCompanionAlertDevice() { return mobileCompanionAlertDevice; }
	public OshiMonitoringAlertDeviceWebhookTable.Data getOshiMonitoringWebhookAlertDevice() { return oshiMonitoringWebhookAlertDevice; }
	

	public JsonObject toJsonObject(boolean includeDeviceSpecificData) throws RuntimeException {
		// Keeps the webhook JavaScript libraries in the nested output by passing true for the
		// second flag.
		return toJsonObject(includeDeviceSpecificData, true);
	}

	/**
	 * The summary fields are always written, each through the switch-based getters above, so an
	 * unsupported type throws before any nested data is added.
	 */
	public JsonObject toJsonObject(boolean includeDeviceSpecificData, boolean includeOshiMonitoringWebhookJavaScriptLibraries) throws RuntimeException {
		JsonObject o = new JsonObject();
		o.add("alertDeviceType", alertDeviceType);
		o.add("alertDeviceSubtype", alertDeviceSubtype);
		o.add("alertDeviceTypeLabel", getAlertDeviceTypeLabel());
		o.add("alertDeviceId", getAlertDeviceId());
		
		o.add("deviceDescription", getDeviceDescription());
		o.add("deviceActive", isDeviceActive());

		o.add("deviceSpecificInfo", getDeviceSpecificInfo()); // E.g. phone number, email address, mobile companion device ID, etc. 
		
		// The nested key name depends on the type, e.g. an SMS device gets "smsAlertDevice", and
		// only the key for the device's own type is written.
		if (includeDeviceSpecificData) {
			// Now add the specific device data:
			switch(alertDeviceType) {
				case ALERT_DEVICE_TYPE_EMAIL:
					o.add("emailAlertDevice", MonitoringAlertDeviceEmail.toJsonObject(emailAlertDevice));
					break;
				case ALERT_DEVICE_TYPE_SMS:
					o.add("smsAlertDevice", MonitoringAlertDeviceSms.toJsonObject(smsAlertDevice));
					break;
				case ALERT_DEVICE_TYPE_MOBILE_COMPANION:
					o.add("mobileCompanionAlertDevice", MonitoringAlertDeviceMobileCompanion.toJsonObject(mobileCompanionAlertDevice));
					break;
				case ALERT_DEVICE_TYPE_OSHI_MONITORING_WEBHOOK:
					// Only the webhook helper takes
					// includeOshiMonitoringWebhookJavaScriptLibraries; for the other three types
					// that flag has no effect.
					o.add("oshiMonitoringWebhookAlertDevice", 
																OshiMonitoringAlertDeviceWebhook.toJsonObject(oshiMonitoringWebhookAlertDevice
																												, includeOshiMonitoringWebhookJavaScriptLibraries));
					break;
				default:
					throw new RuntimeException("Unsupported alert device type: " + alertDeviceType);
			}
		}
		
		return o;
	}
}
