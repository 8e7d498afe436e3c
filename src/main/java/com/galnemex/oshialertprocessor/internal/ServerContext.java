/*
 * Holds the alert processor's configuration, read once in the constructor from the given
 * properties, together with the runtime components that are set into it after construction. The
 * constructor builds the portal API IP allow-list, settles the auth token (configured, read from a
 * file or generated), reads the JavaScript processor connection settings and turns on the email,
 * mobile companion and SMS alert devices. Component references start as null and are filled by
 * package-private setters, apart from the public SMS setter. So getLogAdapter, the connected
 * daemons map and each transmit method need their setter to have run first, or they fail with a
 * NullPointerException or return null.
 */
package com.galnemex.oshialertprocessor.internal;

import com.dkfqa.qahttpd.HTTPdCircularMemoryLogAdapter;
import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdUtils;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.email.UserEmail;
import com.galnemex.oshialertprocessor.email.UserEmailTransmitter;
import com.galnemex.oshialertprocessor.javascript.JavaScriptProcessorWatchdogThread;
import com.galnemex.oshialertprocessor.mobilecompanion.MobileCompanionTransmitDispatcher;
import com.galnemex.oshialertprocessor.mobilecompanion.MobileCompanionTransmitException;
import com.galnemex.oshialertprocessor.mobilecompanion.PushNotification;
import com.galnemex.oshialertprocessor.monitoring.MonitoringMainThread;
import com.galnemex.oshialertprocessor.oshimonitoringwebhook.WebhookNotification;
import com.galnemex.oshialertprocessor.oshimonitoringwebhook.WebhookTransmitDispatcher;
import com.galnemex.oshialertprocessor.oshimonitoringwebhook.WebhookTransmitException;
import com.galnemex.oshialertprocessor.product.AlertProcessorDataCache;
import com.galnemex.oshialertprocessor.product.ConnectedOshiDaemonsMap;
import com.galnemex.oshialertprocessor.product.Lib;
import com.galnemex.oshialertprocessor.sms.SMS;
import com.galnemex.oshialertprocessor.sms.SMSGatewayDispatcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;

public class ServerContext
{
	/**
	 * File in the internal data directory that keeps a generated auth token, so the same token is
	 * used again after a restart.
	 */
	private static final String AUTH_TOKEN_FILE_NAME = "authToken.dat";

	private final File alertProcessorConfigDirectory;
	private final Properties alertProcessorProperties;

	private final long dataCacheMaxStorageTimeMinutes;
	
	private QAHTTPdContext httpdContext = null;
	private HTTPdCircularMemoryLogAdapter  circularMemoryLogAdapter = null;
	private AliveTimestampFile aliveTimestampFile = null;

	/**
	 * Wildcard patterns taken from RestrictPortalApiRemoteIpAddresses; an empty set means no
	 * restriction, and the set stores repeated entries only once.
	 */
	private final HashSet<String> restrictPortalApiRemoteIpAddressesSet = new HashSet<String>();
	private final boolean authTokenEnabled;
	/**
	 * Stays empty when auth tokens are disabled.
	 */
	private String authTokenValue = "";
	private final long oshiDaemonsConnectHistoryDays;	
	/**
	 * Not final because setHttpdContext creates it; it is null until then.
	 */
	private ConnectedOshiDaemonsMap connectedOshiDaemonsMap;
	
	private final AlertProcessorDataCache alertProcessorDataCache;
	
	private final boolean connectToJavaScriptProcessor;
	private final String javaScriptProcessorHost;
	private final int javaScriptProcessorPort;
	private final String JavaScriptProcessorAuthToken;
	private JavaScriptProcessorWatchdogThread javaScriptProcessorWatchdogThread = null;
	
	private MonitoringMainThread monitoringMainThread = null;
	
	private final boolean supportEmailAlertDevices;
	private final boolean supportMobileCompanionAlertDevices;
	private final boolean supportSmsAlertDevices;
	/**
	 * The four alert channel components below are null until their setters run, and the matching
	 * transmit methods dereference them without a check.
	 */
	private UserEmailTransmitter userEmailTransmitter = null;
	private MobileCompanionTransmitDispatcher mobileCompanionTransmitDispatcher = null;
	private SMSGatewayDispatcher smsGatewayDispatcher = null;
	private WebhookTransmitDispatcher webhookTransmitDispatcher = null;
		
	
	
	public ServerContext(File alertProcessorConfigDirectoryParam, Properties alertProcessorPropertiesParam, 
							long dataCacheMaxStorageTimeMinutesParam) throws IOException
	{
		alertProcessorConfigDirectory = alertProcessorConfigDirectoryParam;
		alertProcessorProperties = alertProcessorPropertiesParam;
		
		dataCacheMaxStorageTimeMinutes = dataCacheMaxStorageTimeMinutesParam;
		
		// A missing or blank property gives an empty string, which leaves the allow-list empty.
		String restrictPortalApiRemoteIpAddresses = alertProcessorProperties.getProperty("RestrictPortalApiRemoteIpAddresses", "").trim();
		if(restrictPortalApiRemoteIpAddresses.isEmpty())
		{
			System.out.println("RestrictPortalApiRemoteIpAddresses = [not configured]");
		}
		else
		{
			StringTokenizer strtok = new StringTokenizer(restrictPortalApiRemoteIpAddresses, ",;");
			while(strtok.hasMoreTokens())
			{
				restrictPortalApiRemoteIpAddressesSet.add(strtok.nextToken().trim());
			}
			// The printed list is built from the set, so it follows HashSet order rather than the
			// configured order.
			String ipAddressWithWildcardsDisplayList = "";
			Iterator<String> restrictPortalApiRemoteIpAddressesIterator = restrictPortalApiRemoteIpAddressesSet.iterator();
			while(restrictPortalApiRemoteIpAddressesIterator.hasNext())
			{
				String ipAddressWithWildcards = restrictPortalApiRemoteIpAddressesIterator.next();
				if(!ipAddressWithWildcardsDisplayList.isEmpty()) ipAddressWithWildcardsDisplayList = ipAddressWithWildcardsDisplayList + ",";
				ipAddressWithWildcardsDisplayList = ipAddressWithWildcardsDisplayList + ipAddressWithWildcards;
			}
			System.out.println("RestrictPortalApiRemoteIpAddresses = " + ipAddressWithWildcardsDisplayList);
		}
		
		String authTokenEnabledStr = alertProcessorProperties.getProperty("AuthTokenEnabled", "").trim();
		// Any value other than a case-insensitive "true", including a missing one, turns auth
		// tokens off.
		authTokenEnabled = authTokenEnabledStr.equalsIgnoreCase("true");
		System.out.println("AuthTokenEnabled = " + authTokenEnabled);
		// The file path is resolved in every case because both the disabled branch and the
		// explicit-value branch may delete the file.
		File authTokenFile = new File(InternalDataLib.getInternalDataDirectory(alertProcessorProperties).getCanonicalPath() + File.separator + AUTH_TOKEN_FILE_NAME);
		if(authTokenEnabled)
		{
			authTokenValue = alertProcessorProperties.getProperty("AuthTokenValue", "").trim();
			// With no configured value, the token from an earlier run is reused if the file
			// exists; otherwise a new 14-character random token is generated and saved.
			if(authTokenValue.length() == 0)
			{
				if(authTokenFile.exists())
				{
					List<String> lines = FileUtils.readLines(authTokenFile, StandardCharsets.UTF_8);
					// Only the first line of the file is taken as the token.
					authTokenValue = lines.get(0);
				}
				else
				{
					authTokenValue = Lib.generateRandomString(14);
					FileUtils.writeStringToFile(authTokenFile, authTokenValue, StandardCharsets.UTF_8);
				}		
				// The token itself is masked in the console output.
				System.out.println("AuthTokenValue = ********");
			}
			else
			{
				// A configured token takes priority, so any saved generated token is removed, and
				// a fresh one is made if the configured value is later removed.
				if(authTokenFile.exists()) authTokenFile.delete();
				System.out.println("AuthTokenValue = ********");
			}
		}
		else
		{
			// Turning auth tokens off also discards the saved token.
			if(authTokenFile.exists()) authTokenFile.delete();
		}

		// Defaults to 32 days; a value that is not a number throws NumberFormatException out of
		// the constructor.
		oshiDaemonsConnectHistoryDays = Long.parseLong(alertProcessorProperties.getProperty("OshiDaemonsConnectHistoryDays", "32"));
		
		// The cache gets this object while the final fields assigned below still hold their
		// default values.
		alertProcessorDataCache = new AlertProcessorDataCache(this);
		
		connectToJavaScriptProcessor = alertProcessorProperties.getProperty("ConnectToJavaScriptProcessor", "").trim().equalsIgnoreCase("true");
		// When the connection is off, the empty host and token and port -1 fill the final fields.
		if(!connectToJavaScriptProcessor)
		{
			System.out.println("*** Warning: property ConnectToJavaScriptProcessor not set to true");
			javaScriptProcessorHost = "";
			javaScriptProcessorPort = -1;
			JavaScriptProcessorAuthToken = "";
		}
		else
		{
			javaScriptProcessorHost = alertProcessorProperties.getProperty("JavaScriptProcessorHost", "").trim();
			// A missing port gives -1; a value that is not a number throws NumberFormatException.
			javaScriptProcessorPort = Integer.parseInt((alertProcessorProperties.getProperty("JavaScriptProcessorPort", "-1")).trim());
			JavaScriptProcessorAuthToken = (alertProcessorProperties.getProperty("JavaScriptProcessorAuthToken", "")).trim();
		}

		// Each device type is enabled only by a case-insensitive "true".
		supportEmailAlertDevices = alertProcessorProperties.getProperty("SupportEmailAlertDevices", "").trim().equalsIgnoreCase("true");
		supportMobileCompanionAlertDevices = alertProcessorProperties.getProperty("SupportMobileCompanionAlertDevices", "").trim().equalsIgnoreCase("true");
		supportSmsAlertDevices = alertProcessorProperties.getProperty("SupportSmsAlertDevices", "").trim().equalsIgnoreCase("true");
	}

	public File getAlertProcessorConfigDirectory()
	{
		return(alertProcessorConfigDirectory);
	}

	public Properties getAlertProcessorProperties()
	{
		return(alertProcessorProperties);
	}

	public long getDataCacheMaxStorageTimeMinutes()
	{
		return(dataCacheMaxStorageTimeMinutes);
	}
	
	/**
	 * Also creates the connected daemons map, which therefore exists only after this call; calling
	 * it again replaces the map with a new instance.
	 */
	void setHttpdContext(QAHTTPdContext httpdContextParam)
	{
		httpdContext = httpdContextParam;
		connectedOshiDaemonsMap = new ConnectedOshiDaemonsMap(this);
	}
	public QAHTTPdContext getHttpdContext()
	{
		return(httpdContext);
	}

	/**
	 * Delegates to the HTTP server context, so it throws NullPointerException if setHttpdContext
	 * has not run.
	 */
	public HTTPdLogAdapterInterface getLogAdapter()
	{
		return(httpdContext.getLogAdapter());
	}
	
	void setMemoryLogAdapter(HTTPdCircularMemoryLogAdapter circularMemoryLogAdapterParam)
	{
		circularMemoryLogAdapter = circularMemoryLogAdapterParam;
	}
	public HTTPdCircularMemoryLogAdapter getMemoryLogAdapter()
	{
		return(circularMemoryLogAdapter);
	}
	
	void setAliveTimestampFile(AliveTimestampFile aliveTimestampFileParam)
	{
		aliveTimestampFile = aliveTimestampFileParam;
	}
	public AliveTimestampFile getAliveTimestampFile()
	{
		return(aliveTimestampFile);
	}
	/**
	 * Returns null, not an empty list, when no alive timestamp file has been set.
	 */
	public List<AliveTimestampGap> getAliveTimestampGapList()
	{
		if(aliveTimestampFile == null) return(null);
		return(aliveTimestampFile.getAliveTimestampGapList());
	}

	/**
	 * With no patterns configured, every address is accepted. Otherwise the address is accepted as
	 * soon as it matches any pattern under HTTPdUtils wildcard matching, and rejected if none
	 * match.
	 */
	public boolean isValidPortalApiRemoteIpAddress(String remoteIpAddress)
	{
		if(restrictPortalApiRemoteIpAddressesSet.isEmpty()) return(true);
		Iterator<String> restrictPortalApiRemoteIpAddressesIterator = restrictPortalApiRemoteIpAddressesSet.iterator();
		while(restrictPortalApiRemoteIpAddressesIterator.hasNext())
		{
			String ipAddressWithWildcards = restrictPortalApiRemoteIpAddressesIterator.next();
			if(HTTPdUtils.matchToWildcardString(remoteIpAddress, ipAddressWithWildcards)) return(true);
		}
		return(false);
	}

	public boolean isAuthTokenEnabled()
	{
		return(authTokenEnabled);
	}
	public String getAuthTokenValue()
	{
		return(authTokenValue);
	}
	
	public ConnectedOshiDaemonsMap getConnectedOshiDaemonsMap()
	{
		return(connectedOshiDaemonsMap);
	}
	
	public AlertProcessorDataCache getAlertProcessorDataCache()
	{
		return( alertProcessorDataCache);
	}
	
	public boolean isConnectToJavaScriptProcessor()
	{
		return(connectToJavaScriptProcessor);
	}
	public String getJavaScriptProcessorHost()
	{
		return(javaScriptProcessorHost);
	}
	public int getJavaScriptProcessorPort()
	{
		return(javaScriptProcessorPort);
	}
	public long getOshiDaemonsConnectHistoryDays()
	{
		return(oshiDaemonsConnectHistoryDays);
	}
	public String getJavaScriptProcessorAuthToken()
	{
		return(JavaScriptProcessorAuthToken);
	}
	
	void setJavaScriptProcessorWatchdogThread(JavaScriptProcessorWatchdogThread javaScriptProcessorWatchdogThreadParam)
	{
		javaScriptProcessorWatchdogThread = javaScriptProcessorWatchdogThreadParam;
	}
	public JavaScriptProcessorWatchdogThread getJavaScriptProcessorWatchdogThread()
	{
		return(javaScriptProcessorWatchdogThread);
	}

	public boolean isSupportEmailAlertDevices()
	{
		return(supportEmailAlertDevices);
	}
	public boolean isSupportMobileCompanionAlertDevices()
	{
		return(supportMobileCompanionAlertDevices);
	}
	public boolean isSupportSmsAlertDevices()
	{
		return(supportSmsAlertDevices);
	}

	void setMonitoringMainThread(MonitoringMainThread monitoringMainThreadParam)
	{
		monitoringMainThread = monitoringMainThreadParam;
	}
	public MonitoringMainThread getMonitoringMainThread()
	{
		return(monitoringMainThread);
	}
	
	void setUserEmailTransmitter(UserEmailTransmitter userEmailTransmitterParam)
	{
		userEmailTransmitter = userEmailTransmitterParam;
	}
	public UserEmailTransmitter getUserEmailTransmitter()
	{
		return(userEmailTransmitter);
	}
	/**
	 * Only queues the email; the user email transmitter's own handling of that queue does the
	 * sending.
	 */
	public void transmitUserEmail(UserEmail email)
	{
		userEmailTransmitter.getUserEmailQueue().addEmail(email);
	}

	void setMobileCompanionTransmitDispatcher(MobileCompanionTransmitDispatcher mobileCompanionTransmitDispatcherParam)
	{
		mobileCompanionTransmitDispatcher = mobileCompanionTransmitDispatcherParam;
	}
	public MobileCompanionTransmitDispatcher getMobileCompanionTransmitDispatcher()
	{
		return(mobileCompanionTransmitDispatcher);
	}
	/**
	 * Queues the notification; MobileCompanionTransmitException from the dispatcher reaches the
	 * caller unchanged.
	 */
	public void transmitMobileCompanionPushNotification(PushNotification pushNotification) throws MobileCompanionTransmitException
	{
		mobileCompanionTransmitDispatcher.addPushNotificationToQueue(pushNotification);
	}

	/**
	 * Public, unlike the other component setters in this class.
	 */
	public void setSMSGatewayDispatcher(SMSGatewayDispatcher smsGatewayDispatcherParam)
	{
		smsGatewayDispatcher = smsGatewayDispatcherParam;
	}
	public SMSGatewayDispatcher getSMSGatewayDispatcher()
	{
		return(smsGatewayDispatcher);
	}
	/**
	 * Puts the message on the SMS gateway dispatcher's outbound queue and returns.
	 */
	public void transmitSMS(SMS sms)
	{
		smsGatewayDispatcher.getSMSOutboundTransmitQueue().addSMS(sms);
	}

	void setWebhookTransmitDispatcher(WebhookTransmitDispatcher webhookTransmitDispatcherParam)
	{
		webhookTransmitDispatcher = webhookTransmitDispatcherParam;
	}
	public WebhookTransmitDispatcher getWebhookTransmitDispatcher()
	{
		return(webhookTransmitDispatcher);
	}
	/**
	 * Queues the notification with the webhook dispatcher; WebhookTransmitException from the
	 * dispatcher reaches the caller unchanged.
	 */
	public void transmitWebhookNotification(WebhookNotification webhookNotification) throws WebhookTransmitException
	{
		webhookTransmitDispatcher.addWebhookNotificationToQueue(webhookNotification);
	}

}
