/*
 * Models one outgoing text message with its identity, recipient, text and transmit outcome, and
 * checks the recipient and text on every construction path. Two constructors stamp the creation
 * time from the current clock. The JSON constructor restores all stored fields, including the
 * timestamp and state, from either a long-key or a short-key object written by toJsonObject. The
 * transmit state starts as initial and is changed through setTransmitState, which accepts only the
 * four defined states. The callback is kept only in memory and is not part of the JSON form.
 */
package com.galnemex.oshialertprocessor.sms;

import com.galnemex.server.utils.VerifyBasicInput;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

public class SMS
{
  public static final int TRANSMIT_STATE_INITIAL      = 0; // *** initial state, not yet in the SMS transmit queue ***
  public static final int TRANSMIT_STATE_PENDING      = 1; // *** waiting in transmit queue ***
  public static final int TRANSMIT_STATE_SENT         = 2; // *** sent successfully ***
  public static final int TRANSMIT_STATE_FAILED       = 3; // *** transmit failed ***
     
  /**
   * Membership in this set is the validity test used by setTransmitState and the JSON constructor,
   * so any value outside 0 to 3 is rejected.
   */
  public static final HashSet<Integer> VALID_TRANSMIT_STATES_SET =
      new HashSet<Integer>(Arrays.asList(new Integer [] { TRANSMIT_STATE_INITIAL,TRANSMIT_STATE_PENDING,TRANSMIT_STATE_SENT,TRANSMIT_STATE_FAILED } ) );
  
  public static class CreateTimeStampComparator implements Comparator<SMS>
  {
    @Override
    public int compare(SMS o1,SMS o2)
    {
      // Long.compare orders by creation time without the overflow that subtracting two longs could
      // cause; for stamps 100 and 200 it returns a negative value, which puts the older SMS first.
      return Long.compare(o1.createTimeStamp,o2.createTimeStamp);
    }
  }

  public static class CreateTimeStampReverseComparator implements Comparator<SMS>
  {
    @Override
    public int compare(SMS o1,SMS o2)
    {
      // The arguments are swapped, so the newest SMS comes first: for stamps 100 and 200 this
      // returns a positive value.
      return Long.compare(o2.createTimeStamp,o1.createTimeStamp);
    }
  }

  private final long smsId;
  private final long createTimeStamp;
  /**
   * Stays -1 when the three-argument constructor is used.
   */
  private long userAccountId = -1;
  private final String mobileNumber;
  private final String message;
  private int transmitState = 0;
  private long transmitTimestamp = -1;
  private String transmitFailedErrorText = "";
  private SMSTransmitCallbackInterface transmitCallback = null; // informed when the SMS transmit is finished


  /**
   * Builds an SMS with no user account and no callback. The id must be zero or greater, and the
   * phone number and message must pass the shared input checks; otherwise IllegalArgumentException
   * is thrown before any field is set.
   */
  public SMS(long smsId,String mobileNumber,String message)
  {
    if (smsId < 0)
    {
      throw new IllegalArgumentException("Invalid SMS id");
    }

    if (VerifyBasicInput.verifySMSPhone(mobileNumber) == false)
    {
      throw new IllegalArgumentException("Invalid mobile number");
    }

    if (VerifyBasicInput.verifySMSMessageLength(message) == false)
    {
      throw new IllegalArgumentException("Invalid message length");
    }

    this.smsId = smsId;
    createTimeStamp = System.currentTimeMillis();
    this.mobileNumber = mobileNumber;
    this.message = message;
  }


  public SMS(long smsId,long userAccountId,String mobileNumber,String message)
  {
    // Delegates with a null callback, so no callback is run when the transmit finishes.
    this(smsId,userAccountId,mobileNumber,message,null);
  }
  
  
  public SMS(long smsId,long userAccountId,String mobileNumber,String message,SMSTransmitCallbackInterface transmitCallback)
  {
    if (smsId < 0)
    {
      throw new IllegalArgumentException("Invalid SMS id");
    }

    if (VerifyBasicInput.verifySMSPhone(mobileNumber) == false)
    {
      throw new IllegalArgumentException("Invalid mobile number");
    }

    if (VerifyBasicInput.verifySMSMessageLength(message) == false)
    {
      throw new IllegalArgumentException("Invalid message length");
    }

    this.smsId = smsId;
    createTimeStamp = System.currentTimeMillis();
    this.userAccountId = userAccountId;
    this.mobileNumber = mobileNumber;
    this.message = message;
    this.transmitCallback = transmitCallback;
  }


  // *** JSON constructor ***
  public SMS(JsonObject o)
  {
    // The flag chooses which key set is read. A document written by toJsonObject(true) must carry
    // it as true, or the long keys are looked up and all fall back to their defaults.
    boolean useShortNames = o.getBoolean("useShortNames",false);

    // *** parse general and common fields ***
    if (useShortNames == false)
    {
      // The product version is read, but its value is not used.
      o.getString("productVersion","");
      
      smsId = o.getLong("smsId",-1);
      createTimeStamp = o.getLong("createTimeStamp",-1);
      userAccountId = o.getLong("userAccountId",-1);
      mobileNumber = o.getString("mobileNumber","");
      message = o.getString("message","");
      transmitState = o.getInt("transmitState",-1);
      transmitTimestamp = o.getLong("transmitTimestamp",-1);
      transmitFailedErrorText = o.getString("transmitFailedErrorText","");
    }
    else
    {
      o.getString("pv","");

      smsId = o.getLong("id",-1);
      createTimeStamp = o.getLong("ct",-1);
      userAccountId = o.getLong("uId",-1);
      mobileNumber = o.getString("mo","");
      message = o.getString("me","");
      transmitState = o.getInt("ts",-1);
      transmitTimestamp = o.getLong("tt",-1);
      transmitFailedErrorText = o.getString("te","");
    }

    // *** check fields ***
    if (smsId < 0)
    {
      throw new IllegalArgumentException("Invalid smsId");
    }

    // Only the exact default -1 is rejected here, while smsId rejects any negative value;
    // userAccountId, transmitTimestamp and the error text are not checked.
    if (createTimeStamp == -1)
    {
      throw new IllegalArgumentException("Invalid createTimeStamp");
    }

    if (VerifyBasicInput.verifySMSPhone(mobileNumber) == false)
    {
      throw new IllegalArgumentException("Invalid mobileNumber");
    }

    if (VerifyBasicInput.verifySMSMessageLength(message) == false)
    {
      throw new IllegalArgumentException("Invalid message length");
    }

    // A missing state key defaults to -1, which is not in the valid set, so such a document is
    // rejected.
    if (VALID_TRANSMIT_STATES_SET.contains(transmitState) == false)
    {
      throw new IllegalArgumentException("Invalid transmitState");
    }
  }


  public long getSmsId()
  {
    return smsId;
  }


  public long getCreateTimeStamp()
  {
    return createTimeStamp;
  }


  public long getUserAccountId()
  {
    return userAccountId;
  }
  
  
  public String getMobileNumber()
  {
    return mobileNumber;
  }


  public String getMessage()
  {
    return message;
  }


  public int getTransmitState()
  {
    return transmitState;
  }


  public void setTransmitState(int transmitState)
  {
    // For example, a value of 4 throws IllegalArgumentException and leaves the current state
    // unchanged.
    if (VALID_TRANSMIT_STATES_SET.contains(transmitState) == false)
    {
      throw new IllegalArgumentException("Invalid transmit state");
    }
    
    this.transmitState = transmitState;
  }


  public static String transmitStateToString(int transmitState)
  {
    switch (transmitState)
    {
      case TRANSMIT_STATE_INITIAL:
        return "initial";
      case TRANSMIT_STATE_PENDING:
        return "pending";
      case TRANSMIT_STATE_SENT:
        return "sent";
      case TRANSMIT_STATE_FAILED:
        return "failed";
      default:
        // Values outside the four states map to "???" instead of throwing.
        return "???";
    }
  }

  
  public long getTransmitTimestamp()
  {
    return transmitTimestamp;
  }


  public void setTransmitTimestamp(long transmitTimestamp)
  {
    this.transmitTimestamp = transmitTimestamp;
  }


  public String getTransmitFailedErrorText()
  {
    return transmitFailedErrorText;
  }
  
  
  public void setTransmitFailedErrorText(String transmitFailedErrorText)
  {
    this.transmitFailedErrorText = transmitFailedErrorText;
  }
  
  
  public SMSTransmitCallbackInterface getTransmitCallback()
  {
    return transmitCallback;
  }
  
  
  public JsonObject toJsonObject(boolean useShortNames)
  {
    JsonObject o = new JsonObject();
    
    // The flag is written into the object so that the JSON constructor can pick the matching key
    // set when it reads the object back.
    o.add("useShortNames",useShortNames);

    final String newProductVersion = "1.0.7";
    if (useShortNames == false)
    {
      o.add("productVersion",newProductVersion);
      o.add("smsId",smsId);
      o.add("createTimeStamp",createTimeStamp);
      o.add("userAccountId",userAccountId);
      o.add("mobileNumber",mobileNumber);
      o.add("message",message);
      o.add("transmitState",transmitState);
      o.add("transmitTimestamp",transmitTimestamp);
      o.add("transmitFailedErrorText",transmitFailedErrorText);
    }
    else
    {
      o.add("pv",newProductVersion);
      o.add("id",smsId);
      o.add("ct",createTimeStamp);
      o.add("uId",userAccountId);
      o.add("mo",mobileNumber);
      o.add("me",message);
      o.add("ts",transmitState);
      o.add("tt",transmitTimestamp);
      o.add("te",transmitFailedErrorText);
    }

    return o;
  }


  @Override
  public String toString()
  {
    // For example, a pending SMS prints as "pending | <number>: <text>".
    return (transmitStateToString(transmitState) + " | " + mobileNumber + ": " + message);
  }
}
