/*
 * A checked exception for SMS gateway errors; its four constructors pass the message and cause
 * straight to Exception.
 */
package com.galnemex.oshialertprocessor.sms;

public class SMSGatewayException extends Exception
{
  public SMSGatewayException()
  {
    super();
  }


  public SMSGatewayException(String s)
  {
    super(s);
  }


  public SMSGatewayException(String message,Throwable cause)
  {
    super(message,cause);
  }


  public SMSGatewayException(Throwable cause)
  {
    super(cause);
  }
}
