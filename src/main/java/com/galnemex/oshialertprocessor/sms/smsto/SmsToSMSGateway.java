package com.galnemex.oshialertprocessor.sms.smsto;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.sms.SMS;
import com.galnemex.oshialertprocessor.sms.SMSGatewayCurrentBalance;
import com.galnemex.oshialertprocessor.sms.SMSGatewayException;
import com.galnemex.oshialertprocessor.sms.SMSGatewayInterface;
import com.galnemex.tools.http.HTTPClient;
import com.galnemex.tools.http.HTTPRequest;
import com.galnemex.tools.http.HTTPRequestContent;
import com.galnemex.tools.http.HTTPResponse;
import com.galnemex.tools.logging.MemoryLogAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;

/**
 * Sends SMS and reads the balance through the Sms-to.com REST API. initializeSMSGateway must
 * succeed before either call, because both use the fields it sets.
 */
public class SmsToSMSGateway implements SMSGatewayInterface
	{
	// SMS gateway name.
	public static final String SMS_GATEWAY_NAME = "Sms-to SMS Gateway";
	
	// Sms-to.com properties file name.
	public static final String SMSTO_PROPERTIES_FILE_NAME = "sms-to.properties";
	
	//--------------------
	// Configuration data.
	//--------------------
	// Sms-to.com properties.
	private String _apiKey = null;							// Sms-to.com API key.
	private String _apiSendSmsUrlPath = null;				// API URL main path to be used for submitting SMS messages.
	/**
	 * transmitSMS calls isEmpty() on this field and on the callback path, so both must stay
	 * non-null. An empty value means the field is left out of the request.
	 */
	private String _apiSendSmsSenderId = "";				// SMS "From" mobile number or displayed name. Can not be set to null.
	private String _apiSendSmsUrlCallbackPath = "";			// URL path for sms-to.com webservice for which SMS status notifications are sent to by Sms-to.com. Can not be set to null.
	// API: Get current SMS gateway balance value.
	private String _apiGetBalanceUrlPath = null;			// API URL main path to be used for getting the current SMS provider balance.
	// Other properties.
	private int _tcpConnectTimeoutMillis = -1;				// Timeout value for opening connection to a HTTP server.
	private int _sslHandshakeTimeoutMillis = -1;			// Timeout value for SSL handshaking (only relevant for https server accesses).
	private int _httpProcessingTimeoutMillis = -1;			// Timeout value for sending a web request and receiving the HTTP response.
	private boolean _debugAPI;								// Enable API requests/responses logging to OSHI-AlertProcessor logfile.
	
	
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
		return(SMSTO_PROPERTIES_FILE_NAME);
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
		// Get and validate Sms-to.com properties.
		// Sms-to.com API key.
		_apiKey = configurationProperties.getProperty("apiKey", "").trim();
		// getProperty with a "" default plus trim() turns a missing or blank key into an empty
		// string, so one isEmpty() check covers both cases.
		if (_apiKey.isEmpty())
			{
			throw new SMSGatewayException("Configuration property 'apiKey' missing in sms-to.properties");  
			}
		// API URL main path to be used for submitting SMS messages.
		_apiSendSmsUrlPath = configurationProperties.getProperty("apiSendSmsUrlPath", "").trim();
		if (_apiSendSmsUrlPath.isEmpty())
			{
			throw new SMSGatewayException("Configuration property 'apiSendSmsUrlPath' missing in sms-to.properties");  
			}
		// SMS "From" mobile number or displayed name.
		_apiSendSmsSenderId  = configurationProperties.getProperty("apiSendSmsSenderId", "").trim();
		// URL path for sms-to.com webservice for which SMS status notifications are sent to by Sms-to.com. 
		_apiSendSmsUrlCallbackPath = configurationProperties.getProperty("apiSendSmsUrlCallbackPath", "").trim();
		// API URL main path to be used for getting the current SMS provider balance.
		_apiGetBalanceUrlPath = configurationProperties.getProperty("apiGetBalanceUrlPath", "").trim();
		if (_apiGetBalanceUrlPath.isEmpty())
			{
			throw new SMSGatewayException("Configuration property 'apiGetBalanceUrlPath' missing in sms-to.properties");  
			}
		// Timeout for opening connection to a HTTP server.
		_tcpConnectTimeoutMillis = Integer.parseInt(configurationProperties.getProperty("tcpConnectTimeoutMillis", "0"));
		// A missing key defaults to "0" and is rejected here along with negative values. A
		// non-numeric value makes parseInt throw NumberFormatException instead of
		// SMSGatewayException.
		if (_tcpConnectTimeoutMillis <= 0)   
			{
			throw new SMSGatewayException("Configuration property 'tcpConnectTimeoutMillis' missing in sms-to.properties");  
			}
		// Timeout for SSL handshaking (only relevant for https server accesses).
		_sslHandshakeTimeoutMillis = Integer.parseInt(configurationProperties.getProperty("sslHandshakeTimeoutMillis", "0"));
		if (_sslHandshakeTimeoutMillis <= 0)   
			{
			throw new SMSGatewayException("Configuration property 'sslHandshakeTimeoutMillis' missing in sms-to.properties");  
			}
		// Timeout for sending a web request and receiving the HTTP response.
		_httpProcessingTimeoutMillis = Integer.parseInt(configurationProperties.getProperty("httpProcessingTimeoutMillis", "0"));
		if (_httpProcessingTimeoutMillis <= 0)   
			{
			throw new SMSGatewayException("Configuration property 'httpProcessingTimeoutMillis' missing in sms-to.properties");  
			}
		// Enable webservice API call logging.
		String value = configurationProperties.getProperty("debugAPI", "").trim();
		if (value.isEmpty())
			{
			throw new SMSGatewayException("Configuration property 'debugAPI' missing in sms-to.properties");  
			}
		// The key must be present, but only "true" in any letter case enables logging. Any other
		// value, such as "yes", disables it.
		_debugAPI = ((value.equalsIgnoreCase("true")) ? true : false);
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
		// Memory Logger for logging HTTP requests and responses to SMS gateway.
		MemoryLogAdapter httpLog = new MemoryLogAdapter();
		// HTTP traffic is buffered in memory and printed to stdout only on failure or when
		// _debugAPI is set. Each writeToStdoutAndClear empties the buffer.
		httpLog.setLogLevel(4);
		
		// Create HTTP/s Client.
		HTTPClient httpClient = new HTTPClient(httpLog, 1); 
		// Each call builds its own client with the configured timeouts, so no connection is shared
		// between calls.
		httpClient.setTCPConnectTimeout(_tcpConnectTimeoutMillis);
		httpClient.setSSLHandshakeTimeout(_sslHandshakeTimeoutMillis);
		httpClient.setHTTPProcessingTimeout(_httpProcessingTimeoutMillis);
		HTTPRequest httpRequest = null;
		try
			{
			// Create POST request to send SMS.
			httpRequest = httpClient.newRequest("POST", _apiSendSmsUrlPath);
			// Set HTTP request authorization with API key.
			httpRequest.getHttpRequestHeader().addOrReplaceHeaderField("Authorization", "Bearer " + this._apiKey);
			// Set HTTP request content and content type (JSON).
			JsonObject sendObject = new JsonObject();
			sendObject.add("message", sms.getMessage());			// SMS message.
			sendObject.add("to", sms.getMobileNumber());			// SMS "To" mobile number.
			sendObject.add("bypass_optout", true);					// Always send SMS even if recipient previously sent STOP message.
			if (!this._apiSendSmsSenderId.isEmpty())				// SMS "From" mobile number or displayed name (optional).
				{
				sendObject.add("sender_id", this._apiSendSmsSenderId);
				}
			if (!this._apiSendSmsUrlCallbackPath.isEmpty())			// URL path for sms-to.com webservice for which SMS status notifications are sent to by Sms-to.com.
				{
				sendObject.add("callback_url", this._apiSendSmsUrlCallbackPath);
				}
			// The JSON body is encoded as UTF-8, so non-ASCII message text can be sent.
			HTTPRequestContent httpRequestContent = new HTTPRequestContent(sendObject.toString().getBytes(StandardCharsets.UTF_8));
			httpRequest.setHttpRequestContent(httpRequestContent, "application/json");
			// Asynchronously call API to send SMS.
			long requestId = httpClient.sendAsyncRequest(httpRequest);
			// Wait for Sms-to.com to respond with result.
			HTTPResponse httpResponse = httpClient.waitAndGetResponse(requestId);
			// Check result.
			if (httpResponse.getHttpRequest().hasErrorException())
				{
				// Transport errors are checked before the status code. The request's own exception
				// becomes the cause.
				httpLog.writeToStdoutAndClear();
				throw new SMSGatewayException("Sms.to API call failed: " +
						httpResponse.getHttpRequest().getErrorException().getMessage(), httpResponse.getHttpRequest().getErrorException());
				}
			// Only status 200 counts as accepted. The response body is printed to stdout to show
			// the API's error text.
			if (httpResponse.getHttpStatusCode() != 200)
				{
				httpLog.writeToStdoutAndClear();
				String responseContentStr = httpResponse.getHttpResponseContent().getContentAsString();
				System.out.println(responseContentStr);
				throw new SMSGatewayException("Sms.to API call failed: HTTP status code = " + httpResponse.getHttpStatusCode());
				}
			String responseContentStr = httpResponse.getHttpResponseContent().getContentAsString();
			JsonObject jsonObject = Json.parse(responseContentStr).asObject();
			// A 200 response still fails unless its JSON has "success": true. A missing field
			// counts as false.
			boolean success = jsonObject.getBoolean("success", false);
			if (!success)
				{
				httpLog.writeToStdoutAndClear();
				System.out.println(responseContentStr);
				throw new SMSGatewayException("Sms.to API call failed: success = " + success);
				}
			if (_debugAPI) 
				{
				httpLog.writeToStdoutAndClear();
				}
			}
		catch (Exception exc)
			{
			// Any exception from the try block, including a JSON parse error, is wrapped in
			// SMSGatewayException after the HTTP log is printed.
			httpLog.writeToStdoutAndClear();
			throw new SMSGatewayException("Sms.to API call failed: " + exc.getMessage(), exc);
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
		// Memory Logger for HTTP/s requests and responses.
		MemoryLogAdapter httpLog = new MemoryLogAdapter();
		httpLog.setLogLevel(4);
		
		// Create HTTP/s Client.
		HTTPClient httpClient = new HTTPClient(httpLog, 1);
		httpClient.setTCPConnectTimeout(_tcpConnectTimeoutMillis);
		httpClient.setSSLHandshakeTimeout(_sslHandshakeTimeoutMillis);
		httpClient.setHTTPProcessingTimeout(_httpProcessingTimeoutMillis);
		HTTPRequest httpRequest = null;
		try
			{
			// Create GET request to get balance.
			httpRequest = httpClient.newRequest("GET", _apiGetBalanceUrlPath);
			// Set HTTP request authorization with API key.
			httpRequest.getHttpRequestHeader().addOrReplaceHeaderField("Authorization", "Bearer " + this._apiKey);
			httpRequest.getHttpRequestHeader().addOrReplaceHeaderField("Content-Type", "application/json");
			// Asynchronously call API to get balance.
			long requestId = httpClient.sendAsyncRequest(httpRequest);
			// Wait for Sms-to.com to respond with result.
			HTTPResponse httpResponse = httpClient.waitAndGetResponse(requestId);
			// Check result.
			if (httpResponse.getHttpRequest().hasErrorException())
				{
				httpLog.writeToStdoutAndClear();
				throw new SMSGatewayException("Sms.to API call failed: " + httpResponse.getHttpRequest().getErrorException().getMessage(),
											  httpResponse.getHttpRequest().getErrorException());
				}
			// The body is read before the status check so that it can be printed when the status
			// is not 200.
			String responseContentStr = httpResponse.getHttpResponseContent().getContentAsString();
			if (httpResponse.getHttpStatusCode() != 200)
				{
				httpLog.writeToStdoutAndClear();
				System.out.println(responseContentStr);
				throw new SMSGatewayException("Sms.to API call failed: HTTP status code = " + httpResponse.getHttpStatusCode());
				}
			JsonObject jsonObject = Json.parse(responseContentStr).asObject();
			String currency = jsonObject.getString("currency", "");
			// A missing "balance" yields -1 and a missing "currency" yields an empty string.
			// Neither is treated as an error.
			float balanceValue = jsonObject.getFloat("balance", -1);
			if (_debugAPI) 
				{
				httpLog.writeToStdoutAndClear();
				}
			return(new SMSGatewayCurrentBalance(currency, balanceValue));
			}
		catch (Exception exc)
			{
			httpLog.writeToStdoutAndClear();
			throw new SMSGatewayException("Sms.to API call failed: " + exc.getMessage(), exc);
			}
		finally
			{
			httpClient.closeAbort();
			}
		}
	}
