/*
 * Runs an endless loop that takes each UserEmail from a UserEmailQueue and sends it through
 * SendSimpleEmail, using the SMTP settings fixed at construction. It records the outcome on the
 * email itself: its state, its send time or its error text. Every email that reaches a send,
 * whether it succeeds or fails, is then written as JSON into the sender's notification email log
 * directory. The success and error counts are AtomicLongs, so other threads can read them through
 * the getters while run keeps working.
 */
package com.galnemex.oshialertprocessor.email;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.internal.UserDirAndFileLib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.mail.EmailException;

public class UserEmailTransmitterThread extends Thread
	{
	private final ServerContext serverContext;
	private final QAHTTPdContext httpdContext;
	private final UserEmailQueue userEmailQueue;
	private final String mailServerHost;
	private final String mailFrom;
	private final String mailServerAuthUser;
	private final String mailServerAuthPassword;
	private final boolean debugSMTP;
	private final int mailServerPort;
	private final boolean startTLS;
	
	private final AtomicLong successCount = new AtomicLong();
	private final AtomicLong errorCount = new AtomicLong();
	
	
	public UserEmailTransmitterThread(QAHTTPdContext httpdContext, UserEmailQueue userEmailQueue,
										String mailServerHost, String mailFrom, String mailServerAuthUser, String mailServerAuthPassword,
										boolean debugSMTP, int mailServerPort, boolean startTLS)
		{
		// The ServerContext is looked up under the key "ServerContext" in the httpd context's
		// shared map; writeEmailToUserLog needs it to find each user's log directory.
		ServerContext serverContext = (ServerContext)httpdContext.getHashMap().getObject("ServerContext");
		this.serverContext = serverContext;
		this.httpdContext = httpdContext;
		this.userEmailQueue = userEmailQueue;
		this.mailServerHost = mailServerHost;
		this.mailFrom = mailFrom;
		this.mailServerAuthUser = mailServerAuthUser;
		this.mailServerAuthPassword = mailServerAuthPassword;
		this.debugSMTP = debugSMTP;
		this.mailServerPort = mailServerPort;
		this.startTLS = startTLS;
		}
	
	
	public long getSuccessCount()
		{
		return successCount.get();
		}
	
	
	public long getErrorCount()
		{
		return errorCount.get();
		}
	
	
	@Override
	public void run()
		{
		HTTPdLogAdapterInterface log = httpdContext.getProperties().getLogAdapter();
		
		log.message(7, "Email transmitter thread started");
		
		// The loop never exits: the outer catch logs any exception that escapes the per-email
		// handling, and the thread then goes on to the next email.
		for(;;)
			{
			try
				{
				final UserEmail email = userEmailQueue.getEmail();
				
				try
					{
					email.setTransmitState(UserEmail.TRANSMIT_STATE_SENDING);
					
					log.message(4, "Transmitting " + email.toString());
					final SendSimpleEmail sendSimpleEmail = new SendSimpleEmail(mailServerHost, mailFrom, email.getToList());
					// A bounce address and SMTP authentication are applied only when their strings
					// are non-empty, so an empty auth user means the mail server is contacted
					// without login.
					if(email.getBounceAddress().length()>0) { sendSimpleEmail.setBounceAddress(email.getBounceAddress()); };
					if(mailServerAuthUser.length()>0) { sendSimpleEmail.setSmtpServerAuth(mailServerAuthUser, mailServerAuthPassword); };
					sendSimpleEmail.setDebugSMTP(debugSMTP);
					sendSimpleEmail.setStartTLS(startTLS);
					sendSimpleEmail.setMailServerPort(mailServerPort);
					sendSimpleEmail.transmit(email.getSubject(), email.getBody(), email.isHtmlContent());
					
					email.setTransmitState(UserEmail.TRANSMIT_STATE_SENT);
					email.setTransmitTimestamp(System.currentTimeMillis());
					// If the log write below throws, the error is logged and the email stays
					// marked as transmitted.
					successCount.incrementAndGet();
					
					//Serialize the email and write it to the user's email folder
					try
						{
						writeEmailToUserLog(email);
						}
					catch(IOException iox)
						{
						log.message(9, "Writing email log failed: " + email.toString(), iox);
						}
					}
				
				catch(EmailException emx)
					{
					// EmailException is caught apart from other exceptions only to log a more
					// specific message. Both branches mark the email failed, keep the exception
					// text, count an error and write the log.
					email.setTransmitState(UserEmail.TRANSMIT_STATE_FAILED);
					email.setTransmitFailedErrorText("" + emx);
					
					log.message(9, "Transmission of email failed: " + email.toString(), emx);
					errorCount.incrementAndGet();
					
					//Serialize the email and write it to the user's email folder
					writeEmailToUserLog(email);
					}
				
				catch(Exception ex)
					{
					email.setTransmitState(UserEmail.TRANSMIT_STATE_FAILED);
					email.setTransmitFailedErrorText("" + ex);
					
					log.message(9, "Error in " + this.getClass().getSimpleName(), ex);
					errorCount.incrementAndGet();
					
					//Serialize the email and write it to the user's email folder
					writeEmailToUserLog(email);
					}
				}
			
			catch(Exception ex)
				{
				log.message(9, "Internal error in " + this.getClass().getSimpleName(), ex);
				}
			}
		}
	
	
	/**
	 * The file name is email_<emailId>.json in the sending user's directory, so writing an email
	 * with the same id again replaces the earlier file.
	 */
	private void writeEmailToUserLog(UserEmail email) throws IOException
		{
		final File userNotificationEmailLogDirectory = UserDirAndFileLib.getUserNotificationEmailLogDirectory(serverContext.getAlertProcessorProperties(), email.getSendFromUserId());
		final File emailFile = new File(userNotificationEmailLogDirectory.getPath() + File.separator + "email_" + email.getEmailId() + ".json");
		FileUtils.writeStringToFile(emailFile, email.toJsonObject().toString(), StandardCharsets.UTF_8);
		}
	
	}
