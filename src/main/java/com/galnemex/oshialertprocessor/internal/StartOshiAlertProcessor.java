/*
 * Starts the alert processor by reading the properties file named in the
 * oshiAlertProcessorProperties system property, building the embedded HTTP server's settings
 * (optional TLS port, WebSocket limits, sessions, loadable classes, path rewrites, access filter,
 * two SQLite pools) and starting it. Once the server reports a completed start, it starts the
 * email, mobile companion, SMS, webhook and JavaScript-processor parts according to flags read
 * from ServerContext. ServerContext is the shared object handed to each of these parts and stored
 * in the server's hash map. The main thread then writes an alive timestamp every minute until the
 * server stops.
 */
package com.galnemex.oshialertprocessor.internal;

import com.dkfqa.qahttpd.HTTPdCircularMemoryLogAdapter;
import com.dkfqa.qahttpd.HTTPdCombinedLogAdapter;
import com.dkfqa.qahttpd.HTTPdCryptoLib;
import com.dkfqa.qahttpd.HTTPdLogAdapter;
import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdSQLConnectionPoolSettings;
import com.dkfqa.qahttpd.QAHTTPd;
import com.dkfqa.qahttpd.QAHTTPdProperties;
import com.galnemex.oshialertprocessor.email.UserEmailTransmitter;
import com.galnemex.oshialertprocessor.javascript.JavaScriptProcessorWatchdogThread;
import com.galnemex.oshialertprocessor.mobilecompanion.MobileCompanionTransmitDispatcher;
import com.galnemex.oshialertprocessor.monitoring.MonitoringMainThread;
import com.galnemex.oshialertprocessor.oshimonitoringwebhook.WebhookTransmitDispatcher;
import com.galnemex.oshialertprocessor.sms.SMSGatewayDispatcher;
import com.galnemex.tools.lib.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.net.ssl.SSLServerSocketFactory;

// Main function to start the OSHI Alert Processor.
// Requires the startup argument -DoshiAlertProcessorProperties=<path to properties-file>

public class StartOshiAlertProcessor {

    
    /**
     * Set only by loadOshiAlertProcessorProperties, to the canonical parent directory of the
     * properties file, and null until then, so ServerContext must be built after the properties
     * are loaded.
     */
    private static File alertProcessorConfigDirectory = null;


    public static void main(String[] args)
    {

        // A single try covers the whole startup, so a missing property with no default (parseInt
        // of null throws NumberFormatException), a failed keystore load or a start time-out all
        // end in the catch below.
        try {  

            //
            // Print application info
            //

            System.out.println("OSHI Alert Processor V1.0.7");

            // maxMemory is in bytes and the integer division by 1048576 truncates to whole
            // megabytes, for example 2147483648 bytes prints 2048 MB.
            System.out.println("Max. Java Memory = " + (Runtime.getRuntime().maxMemory() / (1024 * 1024)) + " MB");


            //
            // Load alert processor properties
            //

            Properties alertProcessorProperties = loadOshiAlertProcessorProperties();



            //
            // Set data cache max storage time
            //

            long dataCacheMaxStorageTimeMinutes = Integer.parseInt(alertProcessorProperties.getProperty("AlertProcessorDataCacheMaxStorageTimeMinutes", "-1"));
            
            // -1 is the default used when the key is absent, so a missing key and an explicitly
            // configured -1 are both rejected; a non-numeric value throws instead and reaches the
            // catch below.
            if (dataCacheMaxStorageTimeMinutes == -1) {
                System.out.println("Fatal error: Alert Processor property AlertProcessorDataCacheMaxStorageTimeMinutes not configured");
                System.exit(1);
            }
            
            // Built before the server so that it can later receive the memory log adapter, the
            // httpd context and every dispatcher and thread started below.
            ServerContext serverContext = new ServerContext(alertProcessorConfigDirectory, alertProcessorProperties, dataCacheMaxStorageTimeMinutes);
            
            QAHTTPdProperties qahttpdProperties = new QAHTTPdProperties();

            // No default here, so an absent ServerName or ServerDNSName is passed on as null.
            String serverName = alertProcessorProperties.getProperty("ServerName");
            qahttpdProperties.setServerName(serverName);

            String serverDNSName = alertProcessorProperties.getProperty("ServerDNSName");
            qahttpdProperties.setServerDNSName(serverDNSName);

            qahttpdProperties.setLogLevel(HTTPdLogAdapterInterface.stringToLogLevel(alertProcessorProperties.getProperty("LogLevel")));
            // The server creates the log adapter from this class name, and the later cast of
            // getLogAdapter() to HTTPdCombinedLogAdapter relies on this exact class.
            qahttpdProperties.setLogAdapterClass("com.dkfqa.qahttpd.HTTPdCombinedLogAdapter");

            // Defaults to 3600 seconds, one hour, when the property is absent.
            qahttpdProperties.setStaticContentMaxAgeSeconds(Integer.parseInt(alertProcessorProperties.getProperty("StaticContentMaxAgeTime", "3600")));
            
            // Defaults to 1800 when the property is absent.
            qahttpdProperties.setSecurityIpBlacklistBlockTime(Integer.parseInt(alertProcessorProperties.getProperty("SecurityIpBlacklistBlockTime", "1800")));


            //
            // HTTPS Port
            //

            String externalHttpsPortProperty = alertProcessorProperties.getProperty("HTTPSExternalServerPort", "");
            // The HTTPS listener is added only when HTTPSExternalServerPort is non-empty;
            // otherwise no IP port adapter is added here at all.
            if (externalHttpsPortProperty.length() > 0) {
                String jksKeystoreFilePath = alertProcessorProperties.getProperty("HTTPSKeyStoreFile", null);   // JKS Keystore type
                String jksKeystorePassword = alertProcessorProperties.getProperty("HTTPSKeyStorePassword", null);
                
                // The socket factory is built from the JKS keystore with a TLS context; keystore
                // path and password are null when their properties are absent.
                SSLServerSocketFactory sslServerSocketFactory = HTTPdCryptoLib.getSSLServerSocketFactory("TLS", jksKeystoreFilePath, jksKeystorePassword);

                // TLSConnectionAdapter listens on the internal port, while the external port is
                // only recorded on each connection, so the two may differ; HTTPSInternalServerPort
                // has no default and must be present whenever the external port is set.
                int externalHttpsPort = Integer.parseInt(externalHttpsPortProperty);
                int internalHttpsPort = Integer.parseInt(alertProcessorProperties.getProperty("HTTPSInternalServerPort"));
                
                // The adapter is named by its class name; the server loads it and calls its init,
                // passing this factory back through the IP port adapter.
                qahttpdProperties.addIpPortAdapter("com.galnemex.oshialertprocessor.internal.TLSConnectionAdapter", sslServerSocketFactory, null, externalHttpsPort, internalHttpsPort);
            }



            //
            // Web Socket
            //
            
            qahttpdProperties.setMaxWebSocketConnectTimeSeconds(Integer.parseInt(alertProcessorProperties.getProperty("MaxWebSocketConnectTimeSeconds")));

            // Security limits
            qahttpdProperties.setSecurityMaxInboundWebSocketTrafficPerConnection(Long.parseLong(alertProcessorProperties.getProperty("MaxInboundWebSocketTrafficPerConnection")));
            // None of these WebSocket limit properties has a default, so each one must be present
            // and numeric or startup fails.
            qahttpdProperties.setSecurityMaxInboundWebSocketPayloadLengthPerFrame(Long.parseLong(alertProcessorProperties.getProperty("MaxInboundWebSocketPayloadPerFrame")));
            qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpTimeFrame(Integer.parseInt(alertProcessorProperties.getProperty("MaxInboundWebSocketFramesPerIPTimeFrame")));
            qahttpdProperties.setSecurityMaxInboundWebSocketFramesPerIpLimit(Integer.parseInt(alertProcessorProperties.getProperty("MaxInboundWebSocketFramesPerIPLimit")));
            qahttpdProperties.setSecurityMaxUnwantedWebSocketFramesPerIpTimeFrame(Integer.parseInt(alertProcessorProperties.getProperty("MaxUnwantedWebSocketFramesPerIpTimeFrame")));
            qahttpdProperties.setSecurityMaxUnwantedWebSocketFramesPerIpLimit(Integer.parseInt(alertProcessorProperties.getProperty("MaxUnwantedWebSocketFramesPerIpLimit")));


            //
            // Sessions
            //
            
            qahttpdProperties.setEnableAnonymousSessions(false);
            // Only authenticated sessions are enabled, and they are tracked with the cookie named
            // on the next line.
            qahttpdProperties.setEnableAuthenticatedSessions(true);
            qahttpdProperties.setAuthenticatedSessionCookieName("AlertProcessorAuthSessionId");


            //
            // Loadable Classes
            //

            qahttpdProperties.addLoadableClassPath("com/galnemex/oshialertprocessor/daemonapi/*");
            // Each entry is a package path with a wildcard; the rewrite targets and the filter and
            // database adapter classes below lie in these packages or in this one.
            qahttpdProperties.addLoadableClassPath("com/galnemex/oshialertprocessor/portalapi/*");
            qahttpdProperties.addLoadableClassPath("com/galnemex/oshialertprocessor/browserapi/*");
            qahttpdProperties.addLoadableClassPath("com/galnemex/oshialertprocessor/publicapi/*");
            qahttpdProperties.addLoadableClassPath("com/galnemex/oshialertprocessor/htdocs/*");
            
            
            //
            // Path rewrites of /xyz paths to their static HTML files and API processlets.
            //

            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/favicon.ico", "/com/galnemex/oshialertprocessor/htdocs/favicon.ico");
            // Each rewrite maps a short public path to a resource or class path, for example
            // "/login" serves the login page from the htdocs package.
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/login", "/com/galnemex/oshialertprocessor/htdocs/login.html");
            // The root path serves the product main page.
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/", "/com/galnemex/oshialertprocessor/htdocs/product/main.html");
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/oshiDaemonsAvailability", "/com/galnemex/oshialertprocessor/htdocs/product/oshiDaemonsAvailability.html");
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/testConnectedSystems", "/com/galnemex/oshialertprocessor/htdocs/product/connectedSystems.html");
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/cache", "/com/galnemex/oshialertprocessor/htdocs/product/dataCache.html");
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/alertContexts", "/com/galnemex/oshialertprocessor/htdocs/product/alertContexts.html");
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/javaScriptProcessor", "/com/galnemex/oshialertprocessor/htdocs/product/javaScriptProcessor.html");
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/javaThreads", "/com/galnemex/oshialertprocessor/htdocs/product/javaThreads.html");
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/internal-log", "/com/galnemex/oshialertprocessor/htdocs/product/internalLog.html");
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/availability", "/com/galnemex/oshialertprocessor/htdocs/product/alertProcessorAlive.html");
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/about", "/com/galnemex/oshialertprocessor/htdocs/product/about.html");
            
            // These three API paths map to processlet classes in the daemonapi, portalapi and
            // browserapi packages listed above.
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/DaemonApi", "/com/galnemex/oshialertprocessor/daemonapi/DaemonApiProcesslet");
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/PortalApi", "/com/galnemex/oshialertprocessor/portalapi/PortalApiProcesslet");
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/BrowserApi", "/com/galnemex/oshialertprocessor/browserapi/BrowserApiProcesslet");

            // Both rewrites map a request path that contains a directory named like a file
            // (fabric.js, FileSaver.js) to the resource stored under a directory with a js
            // subfolder.
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/com/dkfqa/qahttpd/demo/amcharts/plugins/export/libs/fabric.js/fabric.min.js", "/com/dkfqa/qahttpd/demo/amcharts/plugins/export/libs/fabric/js/fabric.min.js");
            qahttpdProperties.getRequestPathRewriteMap().addRewritePath("/com/dkfqa/qahttpd/demo/amcharts/plugins/export/libs/FileSaver.js/FileSaver.min.js", "/com/dkfqa/qahttpd/demo/amcharts/plugins/export/libs/FileSaver/js/FileSaver.min.js");
        
        
            //
            // Access Filter
            //

            String[] accessFilterConfigArgs = new String[] {
                "/login",
            }; 

            // The filter receives "/login" as its only configuration argument; how it treats that
            // path is decided inside AccessFilter.
            qahttpdProperties.addRequestFilter("com.galnemex.oshialertprocessor.internal.AccessFilter", accessFilterConfigArgs, "Access Filter");
            
            
            //
            // Declare used SQLite database adapters
            //


            String sqliteDBDirectory = alertProcessorProperties.getProperty("SQLiteDBDirectory");
            
            
            // User Replication DB
            
            String[] userReplicationDBAdapterConfigArgs = new String[] {
                sqliteDBDirectory + File.separator + "UserReplication.db"
            }; 
            // Default pool settings; each database gets its own named adapter, and the name is
            // what callers use to select it.
            HTTPdSQLConnectionPoolSettings userReplicationDBConnectionPoolSettings = new HTTPdSQLConnectionPoolSettings();
            // If SQLiteDBDirectory is absent, string concatenation gives a path that begins with
            // the text "null".
            qahttpdProperties.addSQLConnectionAdapter("UserReplicationDB", "com.galnemex.oshialertprocessor.internal.SQLiteDBAdapter", userReplicationDBAdapterConfigArgs, userReplicationDBConnectionPoolSettings);


            // DB for system monitoring data
            
            String[] systemMonitoringDBAdapterConfigArgs = new String[] {
                sqliteDBDirectory + File.separator + "SystemMonitoring.db"
            }; 
            // Same adapter class and default pool settings as the user replication database, only
            // the file name and adapter name differ.
            HTTPdSQLConnectionPoolSettings systemMonitoringDBConnectionPoolSettings = new HTTPdSQLConnectionPoolSettings();
            qahttpdProperties.addSQLConnectionAdapter("SystemMonitoringDB", "com.galnemex.oshialertprocessor.internal.SQLiteDBAdapter", systemMonitoringDBAdapterConfigArgs, systemMonitoringDBConnectionPoolSettings);




            //
            // Now create and start QAHTTPd server environment...
            //

            QAHTTPd qahttpd = new QAHTTPd(qahttpdProperties);

            
            // Set stdout and memory log adapters:

            HTTPdCombinedLogAdapter combinedLogAdapter = (HTTPdCombinedLogAdapter)qahttpdProperties.getLogAdapter();

            // Added after the server is constructed, because the combined adapter only exists once
            // the server has created it from the class name given earlier.
            HTTPdLogAdapter stdoutLogAdapter = new HTTPdLogAdapter();
            combinedLogAdapter.addLogAdapter(stdoutLogAdapter);

            // Each message now goes both to standard output and to a circular in-memory log.
            HTTPdCircularMemoryLogAdapter circularMemoryLogAdapter = new HTTPdCircularMemoryLogAdapter();
            combinedLogAdapter.addLogAdapter(circularMemoryLogAdapter);
            
            // The memory adapter is kept in ServerContext so other code can read recent log lines
            // from it.
            serverContext.setMemoryLogAdapter(circularMemoryLogAdapter);


            //
            // Start the QAHTTPd Server...
            //

            combinedLogAdapter.setLogLevel(HTTPdLogAdapterInterface.stringToLogLevel(alertProcessorProperties.getProperty("LogLevel")));
            // The level is set before the first message so the time zone line is filtered by the
            // configured level.
            combinedLogAdapter.message(7, "Time Zone = " + Utils.getCurrentTimeZoneAsString());
            
            qahttpd.start();


            // Save httpd context in server context...

            serverContext.setHttpdContext(qahttpd.getHttpdContext());
            // Stored under the key "ServerContext" so code that holds the httpd context can look
            // it up by that key.
            qahttpd.getHttpdContext().getHashMap().putObject("ServerContext", serverContext);

            
         
            // Wait max 60 secs for full qahttpd server start...

            int waitCount = 0;
            
            // Polls once per second; waitCount reaches 61 after the 61st sleep, so the
            // RuntimeException is thrown after about 61 seconds without a completed start.
            while (qahttpd.isStartCompleted() == false) {
                  
                // Wait a second and check again if QAHTTPd server has started...
                
                Thread.currentThread().sleep(1000);

                if (++waitCount > 60) {
                    throw new RuntimeException("QAHTTPd not started");
                }
            }
            
            
            
            //
            // Start User email transmitter?
            //

            if (serverContext.isSupportEmailAlertDevices() == true) {
                // Returns null when no mail host is configured, in which case no transmitter is
                // stored or started; startThreads needs the httpd context, so this runs after the
                // server start.
                UserEmailTransmitter userEmailTransmitter = configUserEmailTransmitter(alertProcessorProperties);
                if (userEmailTransmitter != null) {
                    serverContext.setUserEmailTransmitter(userEmailTransmitter);
                    userEmailTransmitter.startThreads(qahttpd.getHttpdContext());
                }
            }
                    
            
            //
            // Connect to User Mobile Companions?
            //

            if (serverContext.isSupportMobileCompanionAlertDevices() == true) {
                MobileCompanionTransmitDispatcher mobileCompanionTransmitDispatcher = new MobileCompanionTransmitDispatcher(serverContext);
                // The dispatcher is started before it is stored in ServerContext.
                mobileCompanionTransmitDispatcher.startDispatcher(2);
                serverContext.setMobileCompanionTransmitDispatcher(mobileCompanionTransmitDispatcher);
            }
                    
            
                    
            //
            // Connect to SMS Gateways?
            //

            if (serverContext.isSupportSmsAlertDevices() == true) {
                SMSGatewayDispatcher smsGatewayDispatcher = new SMSGatewayDispatcher(serverContext);
            
                // Class names may be separated by commas or semicolons, for example "A, B;;C"
                // yields "A", " B" and "C", trimmed to A, B and C; StringTokenizer skips empty
                // runs between delimiters, and the length check drops tokens that were only
                // spaces.
                String smsGatewaysClassNamesProperty = alertProcessorProperties.getProperty("smsGatewaysClassNames", "").trim();
                if (smsGatewaysClassNamesProperty.length() > 0) {
                    StringTokenizer strtok = new StringTokenizer(smsGatewaysClassNamesProperty, ",;");
                    while (strtok.hasMoreTokens() == true) {
                        String smsGatewayClassName = strtok.nextToken().trim();
                        if (smsGatewayClassName.length() > 0) {
                            smsGatewayDispatcher.registerSMSGateway(smsGatewayClassName);
                        }
                    }
                }

                // Started even when no gateway class was registered.
                smsGatewayDispatcher.startDispatcher();
            }

            
                        
            
            //
            // Connect OSHI Monitoring OutboundWebhook-Transmitter?
            //

            if (serverContext.isConnectToJavaScriptProcessor() == true) {
                // Started under the same isConnectToJavaScriptProcessor flag as the
                // JavaScript-processor block below.
                WebhookTransmitDispatcher webhookTransmitDispatcher = new WebhookTransmitDispatcher(serverContext);
                webhookTransmitDispatcher.startDispatcher(4);
                serverContext.setWebhookTransmitDispatcher(webhookTransmitDispatcher);
            }
            
            
                        
            
            //
            // Connect to OSHI JavaScript-Processor?
            //

            if (serverContext.isConnectToJavaScriptProcessor() == true) {
                JavaScriptProcessorWatchdogThread javaScriptProcessorWatchdogThread = new JavaScriptProcessorWatchdogThread(serverContext); 

                javaScriptProcessorWatchdogThread.setName("JavaScriptProcessorWatchdog");
                // setDaemon must come before start, since Java rejects it on a running thread; as
                // a daemon thread it does not keep the JVM alive by itself.
                javaScriptProcessorWatchdogThread.setDaemon(true);
                javaScriptProcessorWatchdogThread.start();

                serverContext.setJavaScriptProcessorWatchdogThread(javaScriptProcessorWatchdogThread);

                
                // Wait 10 secs
                
                Thread.currentThread().sleep(10000);
                

                // Start monitoring main thread
                
                MonitoringMainThread monitoringMainThread = new MonitoringMainThread(serverContext);

                // The monitoring thread starts only after the watchdog has been running for the 10
                // second sleep above.
                monitoringMainThread.setDaemon(true);
                monitoringMainThread.start();

                serverContext.setMonitoringMainThread(monitoringMainThread);
            }
            
            

            //
            // Alive timestamp for process availability monitoring
            //
            
            // Write current time into alive/availability timestamp file every minute,
            // so that we can see if the process is running.

            AliveTimestampFile aliveTimestampFile = new AliveTimestampFile(serverContext);
            serverContext.setAliveTimestampFile(aliveTimestampFile);

            // The timestamp is written before the first sleep, so one exists right away; after
            // each 60 second sleep the server is checked, so the loop ends within about a minute
            // of the server stopping and main returns.
            while (true) {
                aliveTimestampFile.addTimestamp();
                Thread.currentThread().sleep(60*1000);
                
                if (qahttpd.isAlive() == false) {
                    break;
                }
            }
        }
        catch (Throwable theThrowable) {
          
            // Any Throwable from startup or from the alive loop is printed and main returns
            // without calling System.exit.
            theThrowable.printStackTrace();
        }
    }
    
    
    
    /**
     * Reads the path from the system property, exits the JVM with status 1 if it is unset, missing
     * or unreadable, records the config directory, and returns the loaded properties.
     */
    private static Properties loadOshiAlertProcessorProperties()
    throws IOException
    {
        String propertiesFile = System.getProperty("oshiAlertProcessorProperties");
        
        if (propertiesFile == null) {
            System.out.println("Fatal error: Missing java startup argument -DoshiAlertProcessorProperties=<path to properties-file>");
            System.exit(1);
        }
        
        File propertiesFileObject = new File(propertiesFile);
        
        if (propertiesFileObject.exists() == false) {
            System.out.println("Fatal error: OSHI Alert Processor properties-file " + propertiesFile + " does not exists, set valid value with -DoshiAlertProcessorProperties=<path to properties-file>");
            System.exit(1);
        }

        // The canonical form resolves relative paths and ".." segments, for example
        // "conf/../app.properties" run from /opt gives /opt; an IOException here is outside the
        // try below and reaches main's catch.
        alertProcessorConfigDirectory = propertiesFileObject.getCanonicalFile().getParentFile();
        
        try{
            Properties alertProcessorProperties = new Properties();
            FileInputStream fin = new FileInputStream(propertiesFileObject);
            alertProcessorProperties.load(fin);
            fin.close();
        
            
            // Copy properties starting with "javax." to System Properties
            
            Enumeration keys = alertProcessorProperties.keys();
            // Every key beginning "javax." is copied into the JVM system properties before the
            // server and the TLS socket factory are built, so those settings are already in place
            // when they are created.
            while (keys.hasMoreElements()) {
                // Properties.load only stores String keys, so this cast holds for a loaded file.
                String key = (String)keys.nextElement();
                if (key.startsWith("javax.")){
                    String value = alertProcessorProperties.getProperty(key);
                    System.setProperty(key, value);
                    System.out.println("System Property " + key + " defined");
                }
            }
            
            return alertProcessorProperties;
        }
        catch(IOException ioException){
            System.out.println("Fatal error: OSHI Alert Processor properties-file " + propertiesFile + " cannot be read or loaded, set valid value with -DoshiAlertProcessorProperties=<path to properties-file>");
            ioException.printStackTrace();
            System.exit(1);
            // System.exit does not return, but the method still has to end in a return or throw,
            // so this throw is never reached in normal operation.
            throw new RuntimeException("Fatal internal error in loadOshiAlertProcessorProperties()");
        }
        
    }
    
    
    
    /**
     * Reads the user mail settings with defaults and builds the transmitter, or returns null when
     * UsersMailServerHost is empty or absent.
     */
    private static UserEmailTransmitter configUserEmailTransmitter(Properties alertProcessorProperties)
    {
        
        String usersMailServerHost = alertProcessorProperties.getProperty("UsersMailServerHost", "").trim();
        if (usersMailServerHost.length() == 0) {
            return null;           // if empty, then user mail sending is not used in this installation.
        }
            
        String usersMailFrom = alertProcessorProperties.getProperty("UsersMailFrom", "").trim();

        String usersMailServerAuthUser = alertProcessorProperties.getProperty("UsersMailServerAuthUser", "").trim();
        // Absent credentials are passed on as empty strings, not null.
        String usersMailServerAuthPassword = alertProcessorProperties.getProperty("UsersMailServerAuthPassword", "").trim();

        // Thread count defaults to 1, and a non-numeric value throws NumberFormatException up to
        // main.
        int usersMailTransmitterThreads = Integer.parseInt(alertProcessorProperties.getProperty("UsersMailTransmitterThreads", "1"));
        
        // True only for "true" in any letter case after trimming; an absent or any other value
        // gives false.
        boolean usersMailDebugSMTP = (alertProcessorProperties.getProperty("UsersMailDebugSMTP", "").trim().equalsIgnoreCase("true") == true ? true : false);        

        // Port defaults to 25 when the property is absent.
        int usersMailServerPort = Integer.parseInt(alertProcessorProperties.getProperty("UsersMailServerPort", "25"));

        boolean usersMailServerStartTLS = (alertProcessorProperties.getProperty("UsersMailServerStartTLS", "").trim().equalsIgnoreCase("true") == true ? true : false);     // default is false


        //
        // Create user mail transmitter
        //

        UserEmailTransmitter userEmailTransmitter = new UserEmailTransmitter(usersMailServerHost, usersMailFrom, usersMailServerAuthUser, usersMailServerAuthPassword, usersMailTransmitterThreads, usersMailDebugSMTP, usersMailServerPort, usersMailServerStartTLS);
        
        return userEmailTransmitter;
 
    }
 
}
