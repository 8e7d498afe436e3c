/*
 * Sends one plain-text or HTML message to a fixed list of recipients through an SMTP server, using
 * Apache Commons Email. The constructor fixes the host, sender and recipients, and the setters
 * adjust authentication, port, STARTTLS, bounce address and debug output; they take effect only if
 * called before transmit. Each transmit call builds a new SimpleEmail from the current fields and
 * sends it, throwing EmailException on failure.
 */
package com.galnemex.oshialertprocessor.email;

import java.util.ArrayList;

import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;

public class SendSimpleEmail
{  
   private String mailServerHost;
   
   private String fromEmail;
   
   private ArrayList<String> toEmailList;
   
   private String bounceAddress = "";
   
   private String smtpServerAuthUser = "";
   private String smtpServerAuthPassword = "";
   private int mailServerPort = 25;
   private boolean startTLS = false;
   
   private boolean debugSMTP = false;
   
   public SendSimpleEmail(final String mailServerHost, final String fromEmail, final ArrayList<String> toEmailList)
   {  
      this.mailServerHost = mailServerHost;
      this.fromEmail = fromEmail;
      this.toEmailList = toEmailList;
   }
   
   public void setBounceAddress(final String bounceAddress)
   {
      // Null or empty input is ignored, which keeps the earlier bounce address; that address
      // starts empty, meaning the message gets none.
      if ((bounceAddress != null) && (bounceAddress.length() > 0))
      {
         this.bounceAddress = bounceAddress;
      }
   }
   
   public ArrayList<String> getToEmailList()
   {
      return(this.toEmailList);
   }
   
   public void setSmtpServerAuth(final String serverAuthUser, final String serverAuthPassword)
   {
      // Both values must be non-null, because transmit calls length() on them.
      smtpServerAuthUser = serverAuthUser;
      smtpServerAuthPassword = serverAuthPassword;
   }
   
   public void setDebugSMTP(final boolean debugSMTP)
   {
      this.debugSMTP = debugSMTP;
   }
   
   // mailServerPort
   public void setMailServerPort(final int mailServerPort)
   {
      this.mailServerPort = mailServerPort;
   }
   
   // startTLS
   public void setStartTLS(final boolean startTLS)
   {
      this.startTLS = startTLS;
   }
  
   public void transmit(final String subject, final String message, final boolean isHtmlContent) throws EmailException
   { 
      Email email = new SimpleEmail();
      email.setDebug(debugSMTP);
      email.setHostName(mailServerHost);
      
      // Authentication is attached only when the user and the password are both non-empty;
      // otherwise the server is contacted without a login.
      if (smtpServerAuthUser.length() > 0 && smtpServerAuthPassword.length() > 0)
      {
         email.setAuthentication(smtpServerAuthUser, smtpServerAuthPassword);
      }
      
      // Implicit SSL is turned off, so any encryption comes only from the STARTTLS flag set below.
      email.setSSLOnConnect(false);
      email.setFrom(fromEmail);
      // All recipients go into the To header of one single message.
      email.addTo(toEmailList.toArray(new String[0]));
      email.setSubject(subject);
      email.setMsg(message);
      
      email.setSmtpPort(mailServerPort);
      email.setStartTLSEnabled(startTLS);
      
      if (bounceAddress.length() > 0)
      {
         email.setBounceAddress(bounceAddress);
      }
      
      // Without this the message is sent as plain text; with it the body is marked as HTML in
      // UTF-8.
      if (isHtmlContent)
      {
         // HTML content with UTF-8 charset.
         email.updateContentType("text/html; charset=utf-8");
      }
      
      email.send();
   }
   
   
   public void dump()
   {
      System.out.println("mailServerHost = " + mailServerHost);
      System.out.println("fromEmail = " + fromEmail);
      
      StringBuilder sb = new StringBuilder();
      
      for (String toEmail : toEmailList)
      {
         if (sb.length() > 0)
         {
            sb.append(",");
         }
         
         sb.append(toEmail);
      }
      
      System.out.println("toEmailList = " + sb.toString());
      
      System.out.println("bounceAddress = " + bounceAddress);
      
      System.out.println("smtpServerAuthUser = " + smtpServerAuthUser);
      // The password is never printed: eight asterisks show that one is set, and an empty string
      // shows that none is.
      System.out.println("smtpServerAuthPassword = " + ((smtpServerAuthPassword != null && smtpServerAuthPassword.length() > 0) ? "********" : ""));
      
      System.out.println("debugSMTP = " + debugSMTP);
   }
   
  
   public static void main(String[] args)
   {
   }

}
