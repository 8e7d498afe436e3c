/*
 * Holds an SMS gateway account balance as an immutable pair of a currency string and a float
 * amount, both set only by the constructor.
 */
package com.galnemex.oshialertprocessor.sms;

/**
 * The current balance of an SMS gateway account.
 */
public class SMSGatewayCurrentBalance
{
  private final String currency;
  private final float balance;


  public SMSGatewayCurrentBalance(String currency, float balance)
  {
    this.currency = currency;
    this.balance = balance;
  }


  public String getCurrency()
  {
    return currency;
  }


  public float getBalance()
  {
    return balance;
  }
}
