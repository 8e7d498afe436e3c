package com.galnemex.oshialertprocessor.sms.twilio;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.sms.SMS;
import com.galnemex.oshialertprocessor.sms.SMSGatewayCurrentBalance;
import com.galnemex.oshialertprocessor.sms.SMSGatewayException;
import com.galnemex.oshialertprocessor.sms.SMSGatewayInterface;
import com.galnemex.tools.http.HTTPClient;
import com.galnemex.tools.http.HTTPRequest;
import com.galnemex.tools.http.HTTPRequestContent;
import com.galnemex.tools.http.HTTPResponse;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.lib.ParseURL;
import com.galnemex.tools.logging.MemoryLogAdapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Sends SMS and reads the balance through the Twilio REST API. It authenticates with HTTP Basic
 * auth built from the account SID and auth token.
 */
public class TwilioSMSGateway implements SMSGatewayInterface
	{
	
	// twilio.com properties.
	private String apiURLMainPath = "";							// Twilio.com Main URL path.
	private String sid = "";									// Twilio.com account SID.
	private String authToken= "";								// Twilio.com account authentication token.
	private String fromTwilioPhoneNumber = "";					// From-phone number (Twilio.com)
	/**
	 * Falls back to fromTwilioPhoneNumber when not configured, so it is never empty after
	 * initialization.
	 */
	private String fromTwilioAlphanumericSenderID = "";			// From Alphanumeric SenderID (Twilio.com)
	// Timeout values.
	private int tcpConnectTimoutMillis; 								// TCP connect timeout. Time in milliseconds within which a connection must be established to the HTTP server, otherwise operation aborts.
	private int sslHandshakeTimeoutMillis;								// SSL handshake timeout. Time in milliseconds within which the HTTPS protocol handshake operation must be completed with the server, otherwise operation aborts. Note this timeout value is in addition to the above TCP connect timeout value.
	private int httpProcessingTimeoutMillis;							// HTTP processing timeout. Time in milliseconds within which the HTTP request must be sent to the HTTP server and a HTTP response must be received, otherwise operation aborts.
	// API debug logging.
	private boolean debugAPI  = false;							// Enable API requests/responses logging to OSHI-AlertProcessor logfile.

	// SMS gateway name.
	public static final String SMS_GATEWAY_NAME = "Twilio SMS Gateway";
	// Twilio.com properties file name.
	public static final String TWILIO_PROPERTIES_FILE_NAME = "twilio.properties";

	/**
	 * Returns the SMS gateway name.
	 * @return
	 */
	@Override
	public String getSMSGatewayName()
		{
		return(SMS_GATEWAY_NAME);  
		}

	/**
	 * Returns file name of SMS gateway configuration properties file name.
	 * @return
	 */
	@Override
	public String getConfigurationPropertiesFileName()
		{
		return(TWILIO_PROPERTIES_FILE_NAME);
		}

	/**
	 * Initializes the SMS gateway interface.
	 * @param configurationProperties
	 * @param logAdapter
	 * @throws SMSGatewayException
	 */
	@Override
	public void initializeSMSGateway(Properties configurationProperties, HTTPdLogAdapterInterface logAdapter) throws SMSGatewayException
		{
		// Get and validate twilio.com properties.
		apiURLMainPath = configurationProperties.getProperty("apiURLMainPath", "").trim();	// Twilio.com Main URL path.
		if (apiURLMainPath.length() == 0)
			{
			throw new SMSGatewayException("Configuration property 'apiURLMainPath' missing in twilio.properties");  
			}
		// The SID is appended directly after this path, so it needs a trailing slash. For example,
		// a main path "base" becomes "base/" + sid + "/Messages.json".
		if (!apiURLMainPath.endsWith("/"))		// API URL main path must end with '/'.
			{
			apiURLMainPath += "/";
			}
		sid = configurationProperties.getProperty("sid", "").trim();	// Twilio.com account SID.
		if (sid.length() == 0)
			{
			throw new SMSGatewayException("Configuration property 'sid' missing in twilio.properties");  
			}
		authToken = configurationProperties.getProperty("authToken", "").trim();	// Twilio.com account authentication token.
		if (authToken.length() == 0)
			{
			throw new SMSGatewayException("Configuration property 'authToken' missing in twilio.properties");  
			}
		fromTwilioPhoneNumber = configurationProperties.getProperty("fromTwilioPhoneNumber", "").trim();		// From-phone number (Twilio.com)
		// The phone number is required even when an alphanumeric sender ID is set, because it is
		// the fallback below.
		if (fromTwilioPhoneNumber.length() == 0)
			{
			throw new SMSGatewayException("Configuration property 'fromTwilioPhoneNumber' missing in twilio.properties");  
			}
		fromTwilioAlphanumericSenderID = configurationProperties.getProperty("fromTwilioAlphanumericSenderID", "").trim();		// From Alphanumeric SenderID (Twilio.com)
		// An empty sender ID is replaced by the phone number, so the From field is never empty.
		if (fromTwilioAlphanumericSenderID.length() == 0)
			{
			fromTwilioAlphanumericSenderID = fromTwilioPhoneNumber;
			}
		// Timeout values.
		tcpConnectTimoutMillis = Integer.parseInt(configurationProperties.getProperty("tcpConnectTimoutMillis", "0")); 								// TCP connect timeout. Time in milliseconds within which a connection must be established to the HTTP server, otherwise operation aborts.
		// A missing key defaults to "0" and is rejected like negative values; a non-numeric value
		// throws NumberFormatException instead. The key is spelled "tcpConnectTimoutMillis", and
		// the properties file must use that spelling.
		if (tcpConnectTimoutMillis <= 0)
			{
			throw new SMSGatewayException("Configuration property 'tcpConnectTimoutMillis' missing in twilio.properties");  
			}
		sslHandshakeTimeoutMillis = Integer.parseInt(configurationProperties.getProperty("sslHandshakeTimeoutMillis", "0"));								// SSL handshake timeout. Time in milliseconds within which the HTTPS protocol handshake operation must be completed with the server, otherwise operation aborts. Note this timeout value is in addition to the above TCP connect timeout value.
		if (sslHandshakeTimeoutMillis <= 0)
			{
			throw new SMSGatewayException("Configuration property 'sslHandshakeTimeoutMillis' missing in twilio.properties");  
			}
		httpProcessingTimeoutMillis = Integer.parseInt(configurationProperties.getProperty("httpProcessingTimeoutMillis", "0"));							// HTTP processing timeout. Time in milliseconds within which the HTTP request must be sent to the HTTP server and a HTTP response must be received, otherwise operation aborts.
		if (httpProcessingTimeoutMillis <= 0)
			{
			throw new SMSGatewayException("Configuration property 'httpProcessingTimeoutMillis' missing in twilio.properties");  
			}
		// API debug logging.
		String value = configurationProperties.getProperty("debugAPI", "").trim();							// Enable API requests/responses logging to OSHI-AlertProcessor logfile.
		if (value.length() == 0)
			{
			throw new SMSGatewayException("Configuration property 'debugAPI' missing in twilio.properties");  
			}
		// The key must be present, but only "true" in any letter case enables logging. Every other
		// value disables it.
		debugAPI = ((value.equalsIgnoreCase("true")) ? true : false);
		return;
		}
	
	/**
	 * Transmits the specified SMS immediately.
	 * @param sms
	 * @throws SMSGatewayException
	 */
	@Override
	public void transmitSMS(SMS sms) throws SMSGatewayException
		{
		// Memory Logger for logging HTTP/s requests and responses for diagnostic.
		MemoryLogAdapter httpLog = new MemoryLogAdapter();
		// HTTP traffic is buffered in memory and printed to stdout only on failure or when
		// debugAPI is set.
		httpLog.setLogLevel(4);
		
		// Create HTTP/s Client.
		HTTPClient httpClient = new HTTPClient(httpLog); 
		// Each call builds its own client with the configured timeouts, so nothing is shared
		// between calls.
		httpClient.setTCPConnectTimeout(tcpConnectTimoutMillis);
		httpClient.setSSLHandshakeTimeout(sslHandshakeTimeoutMillis);
		httpClient.setHTTPProcessingTimeout(httpProcessingTimeoutMillis); 
		HTTPRequest httpRequest;
		try
			{
			// Create POST request to send SMS.
			httpRequest = httpClient.newRequest("POST", apiURLMainPath + sid + "/Messages.json");
			// Set HTTP request authorization.
			String basicAuth = sid + ":" + authToken;
			// The header value is Base64 of "sid:authToken". For example, "AC1:tok" encodes to
			// "QUMxOnRvaw==".
			httpRequest.getHttpRequestHeader().addOrReplaceHeaderField("Authorization", "Basic " + Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8)));
			// Set HTTP request content and content type.
			String content = "Body=" + ParseURL.plainTextToEscapedText(sms.getMessage()) +				// SMS message.  
						     "&From=" + ParseURL.plainTextToEscapedText(fromTwilioAlphanumericSenderID) +	// Alphanumeric SenderID or phone number  
						     "&To=" + ParseURL.plainTextToEscapedText(sms.getMobileNumber());			// To-phone number (Twilio.com) 
			// Each value is escaped on its own before being joined with '&' and '=', so the
			// message text is carried as a single form value.
			HTTPRequestContent httpRequestContent = new HTTPRequestContent(content.getBytes(StandardCharsets.UTF_8));
			httpRequest.setHttpRequestContent(httpRequestContent, "application/x-www-form-urlencoded; charset=utf-8");
			// Asynchronously call API to send SMS.
			long requestId = httpClient.sendAsyncRequest(httpRequest);
			// Wait for Twilio to respond with result.
			HTTPResponse httpResponse = httpClient.waitAndGetResponse(requestId);
			// Check result.
			if (httpResponse.getHttpRequest().hasErrorException())
				{
				httpLog.writeToStdoutAndClear();
				throw new SMSGatewayException("Twilio API call failed: " + httpResponse.getHttpRequest().getErrorException().getMessage(),
											  httpResponse.getHttpRequest().getErrorException());
				}
			// Only 201 counts as success for sending. The balance request below expects 200.
			if (httpResponse.getHttpStatusCode() != 201) 
				{
				httpLog.writeToStdoutAndClear();
				String responseContentStr = httpResponse.getHttpResponseContent().getContentAsString();
				System.out.println(responseContentStr);
				throw new SMSGatewayException("Twilio API call failed: HTTP status code = " + httpResponse.getHttpStatusCode(),
											   httpResponse.getHttpRequest().getErrorException());
				}
			// The success response body is not inspected; the status code alone decides.
			if (debugAPI) 
				{
				httpLog.writeToStdoutAndClear();
				}
			}
		catch (InterruptedException | IOException exc)
			{
			// Only InterruptedException and IOException are wrapped here. Runtime exceptions
			// propagate unchanged, and SMSGatewayException thrown above passes through without a
			// second wrap.
			httpLog.writeToStdoutAndClear();
			throw new SMSGatewayException("Twilio API call failed: " + exc.getMessage(), exc);
			}
		finally
			{
			// Runs on every path, including return and throw, so each per-call client is closed.
			httpClient.closeAbort();
			}
		}

	/**
	 * Retrieves the current SMS gateway balance value.
	 * @return
	 * @throws SMSGatewayException
	 */
	@Override
	public SMSGatewayCurrentBalance getCurrentBalance() throws SMSGatewayException
		{
		// Memory Logger for logging HTTP/s requests and responses for diagnostic.
		MemoryLogAdapter httpLog = new MemoryLogAdapter();
		httpLog.setLogLevel(4);
		
		// Create HTTP/s Client.
		HTTPClient httpClient = new HTTPClient(httpLog); 
		httpClient.setTCPConnectTimeout(tcpConnectTimoutMillis);
		httpClient.setSSLHandshakeTimeout(sslHandshakeTimeoutMillis);
		httpClient.setHTTPProcessingTimeout(httpProcessingTimeoutMillis); 
		HTTPRequest httpRequest;
		try
			{
			httpRequest = httpClient.newRequest("GET", apiURLMainPath + sid + "/Balance.json");
			// Set HTTP request authorization.
			String basicAuth = sid + ":" + authToken;
			httpRequest.getHttpRequestHeader().addOrReplaceHeaderField("Authorization", "Basic " + Base64.getEncoder().encodeToString(basicAuth.getBytes(StandardCharsets.UTF_8)));
			// Asynchronously call API to get balance.
			long requestId = httpClient.sendAsyncRequest(httpRequest);
			// Wait for Twilio to respond with result.
			HTTPResponse httpResponse = httpClient.waitAndGetResponse(requestId);
			// Check result.
			if (httpResponse.getHttpRequest().hasErrorException())
				{
				httpLog.writeToStdoutAndClear();
				throw new SMSGatewayException("Twilio API call failed: " + httpResponse.getHttpRequest().getErrorException().getMessage(),
											  httpResponse.getHttpRequest().getErrorException());
				}
			// The body is read before the status check so that it can be printed when the status
			// is not 200.
			String responseContentStr = httpResponse.getHttpResponseContent().getContentAsString();
			if (httpResponse.getHttpStatusCode() != 200) 
				{
				httpLog.writeToStdoutAndClear();
				System.out.println(responseContentStr);
				throw new SMSGatewayException("Twilio API call failed: HTTP status code = " + httpResponse.getHttpStatusCode(),
											   httpResponse.getHttpRequest().getErrorException());
				}
			JsonObject jsonObject = Json.parse(responseContentStr).asObject();
			String currency = jsonObject.getString("currency", "");
			// The balance is read as a JSON string, not a number. If it is missing, getString
			// returns "" and parseFloat throws NumberFormatException, which the catch below does
			// not wrap.
			String balanceValueStr = jsonObject.getString("balance", "");
			float balanceValue = Float.parseFloat(balanceValueStr);
			if (debugAPI) 
				{
				httpLog.writeToStdoutAndClear();
				}
			return(new SMSGatewayCurrentBalance(currency, balanceValue));
			}
		catch (InterruptedException | IOException exc)
			{
			httpLog.writeToStdoutAndClear();
			throw new SMSGatewayException("Twilio API call failed: " + exc.getMessage(), exc);
			}
		finally
			{
			httpClient.closeAbort();
			}
		}
	
	}
