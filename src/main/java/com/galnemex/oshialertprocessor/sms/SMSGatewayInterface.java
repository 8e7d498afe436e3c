package com.galnemex.oshialertprocessor.sms;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;

import java.util.Properties;

public interface SMSGatewayInterface
{
  // *** interface class for a specific SMS gateway service ***

  public String getSMSGatewayName();
  
  /**
   * Resolved inside the alert processor config directory. If the file is missing, the gateway is
   * never used.
   */
  public String getConfigurationPropertiesFileName();
  
  public void initializeSMSGateway(Properties cfgProperties,HTTPdLogAdapterInterface log) throws SMSGatewayException; // load and check data; throw exception if something is not right
  
  /**
   * Returning normally counts as sent. Throwing marks the SMS FAILED with the exception text.
   */
  public void transmitSMS(SMS sms) throws SMSGatewayException; 
  
  public SMSGatewayCurrentBalance getCurrentBalance() throws SMSGatewayException; 
}
