/*
 * Holds one outgoing email and its delivery state, which the queue and transmitter threads pass
 * around and which can be stored as JSON. The sending constructors check the recipients and
 * subject, then draw a new id from the persistent emailIdCounter, so they need a server context
 * and can throw SQLException. The JSON constructor rebuilds an email from toJsonObject output
 * without drawing a new id, and it rejects data that breaks the same rules. Identity and content
 * fields are final, while the transmit state, time and error text change as sending goes on; the
 * state is limited to the five TRANSMIT_STATE values.
 */
package com.galnemex.oshialertprocessor.email;

import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.db.EndlessIncCounters;
import com.galnemex.server.utils.VerifyBasicInput;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

public class UserEmail
{  
   // Transmit states:
   
   public static final int TRANSMIT_STATE_INITIAL = 0;
   public static final int TRANSMIT_STATE_PENDING = 1;
   public static final int TRANSMIT_STATE_SENDING = 2;
   public static final int TRANSMIT_STATE_SENT = 3;
   public static final int TRANSMIT_STATE_FAILED = 4;
   
   /**
    * setTransmitState and the JSON constructor use this set to reject any state outside 0 to 4.
    */
   public static final HashSet<Integer> VALID_TRANSMIT_STATES_SET = new HashSet<Integer>(Arrays.asList(
      new Integer[] 
      { TRANSMIT_STATE_INITIAL,
        TRANSMIT_STATE_PENDING,
        TRANSMIT_STATE_SENDING,
        TRANSMIT_STATE_SENT,
        TRANSMIT_STATE_FAILED }));
   
   private final long emailId; // Unique, taken from the "emailIdCounter" atomic increment counter.
   private final long createTimeStamp;
   private final long sendFromUserId;
    
   /**
    * Orders emails oldest first by creation time, while the reverse comparator puts the newest
    * first. Emails created in the same millisecond compare as equal.
    */
   public static class CreateTimeStampComparator implements Comparator<UserEmail> 
   {
      public int compare(UserEmail o1, UserEmail o2) 
      {
         return Long.compare(o1.createTimeStamp, o2.createTimeStamp);
      }
   }
   
   public static class CreateTimeStampReverseComparator implements Comparator<UserEmail> 
   {
      public int compare(UserEmail o1, UserEmail o2) 
      {
         return Long.compare(o2.createTimeStamp, o1.createTimeStamp);
      }
   }
   
   private final ArrayList<String> toList = new ArrayList<String>();
   /**
    * An empty string means there is no bounce address.
    */
   private String bounceAddress = "";
   private final String subject;
   private final String body;
   private final boolean isHtmlContent;
   
   private int transmitState = TRANSMIT_STATE_INITIAL;
   /**
    * -1 means no transmit time has been recorded yet.
    */
   private long transmitTimestamp = -1;
   private String transmitFailedErrorText = "";

   // One to-email address only mode.
   
   public UserEmail(final QAHTTPdContext httpdContext, final long sendFromUserId, final String to, final String subject, final String body)
      throws java.sql.SQLException
   {
      // Passes isHtmlContent as false, so the body is sent as plain text.
      this(httpdContext, sendFromUserId, to, subject, body, false); // Default, plaintext mode.
   }
   
   public UserEmail(final QAHTTPdContext httpdContext, final long sendFromUserId, final String to, final String subject, final String body, final boolean isHtmlContent)
      throws java.sql.SQLException
   {
      // The recipient and subject are checked before the id is drawn, so bad input throws
      // IllegalArgumentException without using up a counter value.
      if (VerifyBasicInput.verifyEmail(to) == false)
      {
         throw new IllegalArgumentException("Invalid to email address: " + to);
      }
      
      // A subject made only of whitespace, such as "  ", counts as empty.
      if ((subject == null) || (subject.trim().length() == 0))
      {
         throw new IllegalArgumentException("Email subject contains no text or is null");
      }
      
      this.emailId = getNewEmailId(httpdContext);
      this.createTimeStamp = System.currentTimeMillis();
      this.sendFromUserId = sendFromUserId;
      this.toList.add(to);
      this.subject = subject;
      this.body = body;
      this.isHtmlContent = isHtmlContent;
   }
   
   // List of to-email addresses mode.
   
   public UserEmail(final QAHTTPdContext httpdContext, final long sendFromUserId, ArrayList<String> toList, final String subject, final String body, final boolean isHtmlContent)
      throws java.sql.SQLException
   {
      // An empty list is rejected. Each address must then pass the same check as in the
      // single-recipient form, and the first bad one stops construction.
      if (toList.size() == 0)
      {
         throw new IllegalArgumentException("toList.size() is empty / contains no 'to' email addresses");
      }
      
      for (String to : toList)
      {
         if (VerifyBasicInput.verifyEmail(to) == false)
         {
            throw new IllegalArgumentException("Invalid to email address: " + to);
         }
      }
      
      if ((subject == null) || (subject.trim().length() == 0))
      {
         throw new IllegalArgumentException("Email subject contains no text or is null");
      }
      
      this.emailId = getNewEmailId(httpdContext);
      this.createTimeStamp = System.currentTimeMillis();
      this.sendFromUserId = sendFromUserId;
      // The addresses are copied into this object's own list, so later changes to the caller's
      // list do not affect this email.
      this.toList.addAll(toList);
      this.subject = subject;
      this.body = body;
      this.isHtmlContent = isHtmlContent;
   }
 
   public UserEmail(final JsonObject o) throws IllegalArgumentException
   {
      // Missing fields fall back to -1 or empty values, which the checks at the end reject where
      // they matter.
      this.emailId = o.getLong("emailId", -1);
      this.createTimeStamp = o.getLong("createTimeStamp", -1L);
      this.sendFromUserId = o.getLong("sendFromUserId", -1L);
      
      JsonArray toListArray = o.get("toListArray").asArray();
      for (JsonValue jsonValue : toListArray)
      {
         String toEmailAddress = jsonValue.asString();
         this.toList.add(toEmailAddress);
      }
      
      this.bounceAddress = o.getString("bounceAddress", "");
      this.subject = o.getString("subject", "");
      this.body = o.getString("body", "");
      this.isHtmlContent = o.getBoolean("isHtmlContent", false);
      
      // A missing transmitState defaults to -1, which is not in VALID_TRANSMIT_STATES_SET and so
      // fails the last check.
      this.transmitState = o.getInt("transmitState", -1);
      this.transmitTimestamp = o.getLong("transmitTimestamp", -1L);
      this.transmitFailedErrorText = o.getString("transmitFailedErrorText", "");
      
      if (emailId < 0) throw new IllegalArgumentException("Invalid emailId: " + emailId);
      // Only -1 is rejected here, while for emailId any negative value fails.
      if (createTimeStamp == -1) throw new IllegalArgumentException("Invalid createTimeStamp: " + createTimeStamp);
      if (toList.size() == 0) throw new IllegalArgumentException("toList.size() is empty / contains no 'to' email addresses");
      // Unlike in the sending constructors, the subject is not trimmed here, so a subject of only
      // whitespace is accepted; the body and bounce address may be empty.
      if (subject.length() == 0) throw new IllegalArgumentException("No email subject (empty string)");
      if (VALID_TRANSMIT_STATES_SET.contains(transmitState) == false) throw new IllegalArgumentException("Invalid transmitState: " + transmitState);
   }
   
   public long getEmailId()
   {
      return(emailId);
   }
   
   public long getCreateTimeStamp()
   {
      return(createTimeStamp);
   }
   
   public long getSendFromUserId()
   {
      return(sendFromUserId);
   }
 
   /**
    * Returns the internal list itself, so changes made by the caller change this email's
    * recipients.
    */
   public ArrayList<String> getToList()
   {
      return(toList);
   }
   
   public void setBounceAddress(final String bounceAddress)
   {
      // Null is ignored, but an empty string is accepted and clears the bounce address.
      if (bounceAddress != null)
      {
         this.bounceAddress = bounceAddress;
      }
   }
   
   public String getBounceAddress()
   {
      return(bounceAddress);
   }
   
   public String getSubject()
   {
      return(subject);
   }
   
   public String getBody()
   {
      return(body);
   }
   
   public boolean isHtmlContent()
   {
      return(isHtmlContent);
   }
   
   public void setTransmitState(final int transmitState)
   {
      // Only the value is checked, not the transition, so any valid state may follow any other.
      if (VALID_TRANSMIT_STATES_SET.contains(transmitState) == false)
      {
         throw new IllegalArgumentException("Invalid transmit state");
      }
     
      this.transmitState = transmitState;
   }
   
   public int getTransmitState()
   {
      return(transmitState);
   }
   
   public void setTransmitTimestamp(long transmitTimestamp) 
   {
      this.transmitTimestamp = transmitTimestamp;
   }
   
   public long getTransmitTimestamp()
   {
      return(transmitTimestamp);
   }
   
   public void setTransmitFailedErrorText(final String transmitFailedErrorText)
   {
      this.transmitFailedErrorText = transmitFailedErrorText;
   }
   
   public String getTransmitFailedErrorText()
   {
      return(transmitFailedErrorText);
   }
   
   private static long getNewEmailId(final QAHTTPdContext httpdContext)
      throws java.sql.SQLException
   {
      return(EndlessIncCounters.atomicIncAndGetCounter(httpdContext, "emailIdCounter"));
   }
   
   /**
    * Unknown codes, such as -1, map to "???" instead of throwing an exception.
    */
   public static String transmitStateToString(final int transmitState)
   {
      switch (transmitState)
      {
         case TRANSMIT_STATE_INITIAL: return("initial");
         case TRANSMIT_STATE_PENDING: return("pending");
         case TRANSMIT_STATE_SENDING: return("sending");
         case TRANSMIT_STATE_SENT: return("sent");
         case TRANSMIT_STATE_FAILED: return("failed");
         default: return("???");
      }
   }
   
   /**
    * Writes every field under the names that the JSON constructor reads, so an email survives the
    * round trip through JSON.
    */
   public JsonObject toJsonObject()
   {
      JsonObject o = new JsonObject();
      o.add("emailId", emailId);
      o.add("createTimeStamp", createTimeStamp);
      o.add("sendFromUserId", sendFromUserId);
      
      JsonArray toListArray = new JsonArray();
      for (String toEmailAddress : toList)
      {
         toListArray.add(toEmailAddress);
      }
      o.add("toListArray", toListArray);
      
      o.add("bounceAddress", bounceAddress);
      o.add("subject", subject);
      o.add("body", body);
      o.add("isHtmlContent", isHtmlContent);
      o.add("transmitState", transmitState);
      o.add("transmitTimestamp", transmitTimestamp);
      o.add("transmitFailedErrorText", transmitFailedErrorText);
     
      return(o);
   }
   
   public String toString()
   {
      StringBuilder sb = new StringBuilder(128);
      sb.append("to=");
      
      for (int x = 0; x < toList.size(); x++)
      {
         if (x > 0) sb.append(";");
         sb.append(toList.get(x));
      }
      
      sb.append(", ");
      
      if (bounceAddress.length() > 0)
      {
         sb.append("bounce=" + bounceAddress + ", ");
      }
      
      sb.append("subject=" + subject + ", ");
      
      // Escape line feed, carriage return and tab.
      
      StringBuilder sbBody = new StringBuilder(body.length());
     
      // Only \n, \r and \t are escaped, which keeps the body on one output line; for example, a
      // line feed in "Hi" + "\n" + "Bye" prints as a backslash followed by n.
      for (int x = 0; x < body.length(); x++)
      {
         char c = body.charAt(x);
         
         if (c == '\n')
            sbBody.append("\\n");
         else
         if (c == '\r')
            sbBody.append("\\r");
         else
         if (c == '\t')
            sbBody.append("\\t"); 
         else
            sbBody.append(c); 
      }
      
      sb.append("body=" + sbBody.toString());
      
      return(sb.toString());
   }

}
