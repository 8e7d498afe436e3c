/*
 * Loads SMS gateway implementations by class name, configures each one from its own properties
 * file and, once at least one is ready, starts a background thread that feeds queued messages to
 * them. The constructor creates the shared outbound queue and publishes this dispatcher through
 * the server context. registerSMSGateway has to succeed at least once before startDispatcher,
 * because startDispatcher does nothing while the list is empty.
 */
package com.galnemex.oshialertprocessor.sms;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.internal.ServerContext;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SMSGatewayDispatcher
{
  private final ServerContext serverContext;
  private final HTTPdLogAdapterInterface log;
  private final ArrayList<SMSGatewayInterface> smsGatewayList = new ArrayList<SMSGatewayInterface>();
  private final SMSOutboundTransmitQueue smsOutboundTransmitQueue;


  public SMSGatewayDispatcher(ServerContext serverContext)
  {
    this.serverContext = serverContext;
    this.log = serverContext.getHttpdContext().getLogAdapter();

    smsOutboundTransmitQueue = new SMSOutboundTransmitQueue();

    serverContext.setSMSGatewayDispatcher(this);
  }


  @SuppressWarnings("unchecked")
  public void registerSMSGateway(String smsGatewayInterfaceClassName) throws Exception
  {
    // *** load SMSGatewayInterface class ***
    Class smsGatewayClass = ClassLoader.getSystemClassLoader().loadClass(smsGatewayInterfaceClassName);

    // A class that does not implement the interface is logged and skipped without an exception,
    // while a missing class makes loadClass throw ClassNotFoundException to the caller.
    if (SMSGatewayInterface.class.isAssignableFrom(smsGatewayClass) == false)
    {
      log.message(9, "Class " + smsGatewayInterfaceClassName + " does not implement the SMSGatewayInterface");
      return;
    }

    // Requires an accessible no-argument constructor.
    SMSGatewayInterface smsGateway = (SMSGatewayInterface)smsGatewayClass.getDeclaredConstructor().newInstance();
    String smsGatewayName = smsGateway.getSMSGatewayName();

    // This is logged before the properties file is checked, so only the later "initialized"
    // message means the gateway was added to the list.
    log.message(7, smsGatewayName + " registered");

    // *** load gateway properties file ***
    File configurationPropertiesFile = new File(serverContext.getAlertProcessorConfigDirectory() + File.separator + smsGateway.getConfigurationPropertiesFileName());
    if (configurationPropertiesFile.exists() == false)
    {
      log.message(9, "Properties file " + configurationPropertiesFile.getPath() + " not exists for " + smsGatewayName);
      return;
    }

    Properties configurationProperties = new Properties();
    try (FileInputStream fin = new FileInputStream(configurationPropertiesFile))
    {
      configurationProperties.load(fin);
    }

    // *** initialize SMS gateway ***
    smsGateway.initializeSMSGateway(configurationProperties,log);

    // Reached only after initializeSMSGateway returns normally; an SMSGatewayException from it
    // propagates, and the gateway is not added.
    smsGatewayList.add(smsGateway);

    log.message(7, smsGatewayName + " initialized");
  }


  public void startDispatcher()
  {
    if (smsGatewayList.size() == 0)
    {
      log.message(9,"SMS gateway dispatcher not started - no SMS gateway configured");
      return;
    }


    SMSGatewayDispatcherThread smsGatewayDispatcherThread = new SMSGatewayDispatcherThread(serverContext,smsGatewayList,smsOutboundTransmitQueue);
    smsGatewayDispatcherThread.setDaemon(true);
    smsGatewayDispatcherThread.setName("SMS-Dispatcher");
    smsGatewayDispatcherThread.start();
  }


  public List<SMSGatewayInterface> getSMSGatewayList()
  {
    return smsGatewayList;
  }


  public SMSOutboundTransmitQueue getSMSOutboundTransmitQueue()
  {
    return smsOutboundTransmitQueue;
  }
}
