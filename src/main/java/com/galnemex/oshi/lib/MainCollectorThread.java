package com.galnemex.oshi.lib;

import com.galnemex.oshi.lib.AbstractInfo.OSHISubject;
import com.galnemex.tools.lib.KeyValuePair;
import com.galnemex.tools.logging.LogAdapterInterface;
import com.galnemex.tools.logging.StdoutLogAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;

/**
 * Collector thread for OSHI (Operating System and Hardware Information).
 * The Collector runs continuously in its own thread. It collects the requested OS/Hardware 
 * information periodically (see parameter collectIntervalSeconds) and 
 * keeps a list of historical data (see parameter maxDataStorageTimeSeconds).
 * Important:
 * After the MainCollectorThread has been started with start() it can only be stopped by interrupting it.
 * To be able to interrupt it do not call start() and join() directly after instantiation but instead make the 
 * MainCollectorThread instance global in the application and call start(), interrupt() and join()
 * in another thread.
 * 1) The subscribeToOshiInformation() and getOshiInformationLastHistoricalSnapshot() methods can be used 
 * by another thread to get access to the historical data or to the current data.
 * 2) call unsubscribeFromOshiInformation() when no data is required anymore
 * 3) In shutdown code of the application call collectorThread.interrupt() and then collectorThread.join()  
 * (collectorThread is the MainCollectorThread instance)
 */
public class MainCollectorThread extends Thread {
  // ===========================================================================
  // Private members.

  private final LogAdapterInterface log; // Internal log adapter. MUST NOT be null.
  
  private final int collectIntervalSeconds; // Interval for OS information collecting.
  private final int maxDataStorageTimeSeconds; // Maximum time for keeping the collected data.
  
  private final HashSet<OSHISubject> collectSubjectsSet; // List of requested OS Subjects that have to be collected.
  
  /**
   * The previous* fields are read and written only by the collector thread inside run(). Each one
   * starts as null, which satisfies the "null on first call" rule of the matching collect method.
   * After that, it always holds the object built in the last cycle.
   */
  private CpuInfo previousCpuInfo = null; // Needed to calculate CPU load.
  private MemoryInfo previousMemoryInfo = null; // Previous memory status.
  private ProcessListInfo previousProcessListInfo = null; // Previous process list.
  private DiskInfo previousDiskInfo = null; // Previous disk store information.
  private NetworkInfo previousNetworkInfo = null; // Previous network interface information. 

  // There is one storage list for each collected OS information subject.
  // The size of each list is the number of historical data.
  private final HashMap<OSHISubject, CircularInfoList> collectorMap = new HashMap<OSHISubject, CircularInfoList>();

  // Save all OSHI subscribers for receiving the latest information
  // at every collect interval.
  private final ArrayList<OshiSubscriberInterface> subscriberList = new ArrayList<OshiSubscriberInterface>();
  
  // ===========================================================================
  // Constructor.

  /**
   * Constructor.
   * Creates a new MainCollectorThread.
   * 
   * @param log Logger interface implementation. Must not be null.
   * @param collectIntervalSeconds Information collector will get data in this time interval seconds.
   * @param maxDataStorageTimeSeconds Defines how many data is saved as historical data.
   * @param collectSubjectsSet OSHISubject constant HashSet that defines which OSHI subjects
   * resp. data are required.
   * 
   * After it has been started with start() it can only be stopped with interrupt().
   */
  public MainCollectorThread(
      LogAdapterInterface log,
      int collectIntervalSeconds, 
      int maxDataStorageTimeSeconds,
      HashSet<OSHISubject> collectSubjectsSet) {
    // Both values must be at least 1. The log parameter is not checked here, but every later
    // method uses it.
    if (collectIntervalSeconds < 1) throw new IllegalArgumentException("Invalid collectIntervalSeconds : " + collectIntervalSeconds);
    if (maxDataStorageTimeSeconds < 1) throw new IllegalArgumentException("Invalid maxDataStorageTimeSeconds : " + maxDataStorageTimeSeconds);

    // Save parameters.
    this.log = log; // MUST NOT be null.
    this.collectIntervalSeconds = collectIntervalSeconds;
    this.maxDataStorageTimeSeconds = maxDataStorageTimeSeconds;
    // The set is stored as given and is not copied; later changes the caller makes to it affect
    // which subjects run() collects.
    this.collectSubjectsSet = collectSubjectsSet;

    // Create the Data storages.
    int maxCapacity = (Math.round((((float) maxDataStorageTimeSeconds) / collectIntervalSeconds)));
    // Example: 86400 s / 5 s = 17280 entries, and 7 s / 2 s = 3.5 rounds to 4. If the storage time
    // is less than half the interval (e.g. 2 s / 5 s = 0.4), the result rounds to 0, and this line
    // keeps at least one entry.
    if (maxCapacity == 0) maxCapacity = 1;

    // Every collected subject gets its own list, and all lists have the same capacity. An empty
    // set creates no lists; run() then only sleeps between empty cycles.
    for (OSHISubject oshiSubject : collectSubjectsSet) {
      CircularInfoList circularInfoList = new CircularInfoList(oshiSubject, maxCapacity);
      collectorMap.put(oshiSubject, circularInfoList);
    }
  }
  
  // ===========================================================================
  // Thread-safe GETTER methods.
  
  /**
   * Returns the time interval in seconds to get new OSHI information.
   * @return Information collector will get data in this time interval seconds.
   */
  public int getCollectIntervalSeconds() { return collectIntervalSeconds; }
  
  /**
   * Returns the time in seconds for keeping the historical data of OSHI information.
   * @return Maximum time for keeping the collected data.
   */
  public int getMaxDataStorageTimeSeconds() { return maxDataStorageTimeSeconds; }
  
  /**
   * Returns a Set<OSHISubject> with Enum constants of OS Subjects that have to be collected.
   * @return Set<OSHISubject>.
   */
  public HashSet<OSHISubject> getCollectSubjectsSet() { return collectSubjectsSet; }
  
  // ===========================================================================
  // Thread-safe main methods for subscribing to OS information.

  /**
   * Subscribe to OSHI information.
   * Without activating this subscription with this method no data will be transferred to the application!
   * @param subscriberInterface The subscriber to add.
   * @param includeHistoricalData If true then all historical data stored is sent first to the application.
   * @return true if the subscription was successfull, false if the subscriber was already subscribed
   * @throws Exception Errors during initial OSHI data set from the MainCollector thread to the subscriber are thrown 
   */
  public boolean subscribeToOshiInformation(OshiSubscriberInterface subscriberInterface, boolean includeHistoricalData) throws Exception {
    // The whole subscription, including delivery of history, runs under this lock. The collector
    // thread copies the list under the same lock, so it cannot send live info to this subscriber
    // before its history has been delivered and it has been added.
    synchronized (subscriberList) {
      // An equal subscriber is never added twice, so unsubscribing removes its only entry.
      if (subscriberList.contains(subscriberInterface)) {
        return false;
      }
    
      if (includeHistoricalData) {
        for (OSHISubject oshiSubject : subscriberInterface.getSubscribeToOshiSubjectsSet()) {
          CircularInfoList circularInfoList = null;
          // collectorMap is filled only in the constructor. The lock guards the lookup, but the
          // list is read after the lock is released.
          synchronized (collectorMap) {
            circularInfoList = collectorMap.get(oshiSubject);
          }
          // The result is null when the subscriber asks for a subject this collector was not
          // configured to collect.
          if (circularInfoList != null) {
            subscriberInterface.onReceiveOshiHistoricalInfo(
                oshiSubject, 
                circularInfoList.getSortedList(), 
                maxDataStorageTimeSeconds);
          }
          else {
            // The subject is not collected.
            log.message(8, "No data collected for OSHI subject " + oshiSubject.toString());
          }
        }
      }
      // The subscriber is added only after all historical callbacks return. If
      // onReceiveOshiHistoricalInfo or getSubscribeToOshiSubjectsSet throws, the exception reaches
      // the caller and the subscriber is not registered.
      subscriberList.add(subscriberInterface);
    }
    return true;
  }

  /**
   * Unsubscribe from OSHI information.
   * @param subscriberInterface The subscriber to remove.
   * @return true if the unsubscribe was successfull
   */
  public boolean unsubscribeFromOshiInformation(OshiSubscriberInterface subscriberInterface) {
    synchronized (subscriberList) {
      // Returns false if the subscriber was never added or was already removed after a failing
      // callback.
      boolean removed = subscriberList.remove(subscriberInterface);
      return removed;
    }
  }
  
  // ===========================================================================
  // Thread-safe Methods for getting the current History data.

  /**
   * Returns the most recently collected OSHI information of a subject.
   * @param oshiSubject Enum OSHISubject.
   * @return AbstractInfo Information object or null if the requested subject is not collected.
   */
  public AbstractInfo getOshiInformationLastHistoricalSnapshot(OSHISubject oshiSubject) {
    CircularInfoList circularInfoList = null;
    synchronized (collectorMap) {
      circularInfoList = collectorMap.get(oshiSubject);
    }
    // The result is null only when the subject is not collected. A collected subject with no
    // samples yet returns whatever getLast() gives for an empty list.
    if (circularInfoList == null) {
      return null;
    }
    return circularInfoList.getLast();
  }
  
  /**
   * Returns the list of OS Information from the collector historical data.
   * @param oshiSubject Enum OSHISubject.
   * @return List<AbstractInfo> OS Information object list or null if the requested subject is not collected.
   * Each entry object in the list must be casted to its specific OS specific Information object.
   */
  public List<AbstractInfo> getOshiInformationHistoricalSnapshot(OSHISubject oshiSubject) {
    CircularInfoList circularInfoList = null;
    synchronized (collectorMap) {
      circularInfoList = collectorMap.get(oshiSubject);
    }
    // The result is null when the subject is not collected, which is different from an empty
    // history.
    if (circularInfoList == null) {
      return null;
    }
    return circularInfoList.getSortedList();
  }
  
  // ===========================================================================
  // Main method. 
  
  /**
   * run() called from thread after Thread.start()
   */
  @Override
  public void run() { 
    // Set the current Thread name.
    Thread.currentThread().setName("OSHI-Collector");
    
    log.message(7, "Main thread started");

    try {
      // The loop ends only by interrupt, either through this check or through the
      // InterruptedException raised by sleep.
      while (!Thread.currentThread().isInterrupted()) {

        // Start of collect main loop to read the OS information.
        long mainLoopStartNano = System.nanoTime(); // monotonic system clock.
    
        // The collect methods below take every OSHI object from this per-cycle instance.
        SystemInfo systemInfo = new SystemInfo(); // A new one for each collect cycle.
        try {
          // Callbacks run on this copy without holding the subscriberList lock, so subscribe and
          // unsubscribe calls from other threads are not blocked by slow subscribers. Removing a
          // failing subscriber changes the shared list, not this copy, so the iterators below are
          // never invalidated.
          ArrayList<OshiSubscriberInterface> currentSubscriberList = new ArrayList<>();
          synchronized (subscriberList) {
            currentSubscriberList.addAll(subscriberList);
          }
          
          OshiSubscriberInterface subscriber = null;
          
          // Loop through all requested collect data subjects, collect information and provide
          // it on the internal OSHI data collector map, and then provide it through the 
          // subscribers for the application.
          for (OSHISubject collectSubject : collectSubjectsSet) {
            log.message(4, "Collecting " + collectSubject.toString() + " information ...");
            
            switch (collectSubject) {
              case OPERATING_SYSTEM:
                OperatingSystemInfo operatingSystemInfo = collectOperatingSystemInfo(systemInfo);
                synchronized (collectorMap) {
                  // collectSubjectsSet is the caller's own instance and is also returned by
                  // getCollectSubjectsSet(), so it may hold subjects added after construction.
                  // Such subjects have no history list, so their data is only passed to
                  // subscribers.
                  if (collectorMap.containsKey(collectSubject)) {
                    collectorMap.get(collectSubject).addLast(operatingSystemInfo);
                  }
                }
                
                // Subscriber callback.
                for (Iterator<OshiSubscriberInterface> iterator = currentSubscriberList.iterator(); iterator.hasNext(); ) {
                  subscriber = iterator.next();
                  // The subscriber's subject set is queried again for every subject in every
                  // cycle, so changes to it take effect in the next callback.
                  if (subscriber.getSubscribeToOshiSubjectsSet().contains(collectSubject)) {
                    try {
                      subscriber.onReceiveOshiInfo(
                          collectSubject, 
                          operatingSystemInfo,
                          this.collectIntervalSeconds);
                    }
                    catch (Exception ex) {
                      // Only an exception from onReceiveOshiInfo removes the subscriber, and the
                      // removal is permanent. An exception from getSubscribeToOshiSubjectsSet is
                      // not caught here; it ends the whole cycle in the outer catch.
                      log.message(9, "Implementation error in OshiSubscriberInterface", ex);
                      synchronized (subscriberList) {
                        subscriberList.remove(subscriber);
                      }
                    }
                  }
                }
                
                break;
          
              case CPU:
                // The new object is stored back as the previous value for the next cycle. The same
                // instance goes into the history list and to every subscriber.
                previousCpuInfo = collectCpuInfo(systemInfo, previousCpuInfo);
                synchronized (collectorMap) {
                  if (collectorMap.containsKey(collectSubject)) {
                    collectorMap.get(collectSubject).addLast(previousCpuInfo);
                  }
                }
  
                // Subscriber callback.
                for (Iterator<OshiSubscriberInterface> iterator = currentSubscriberList.iterator(); iterator.hasNext(); ) {
                  subscriber = iterator.next();
                  if (subscriber.getSubscribeToOshiSubjectsSet().contains(collectSubject)) {
                    try {
                      subscriber.onReceiveOshiInfo(
                          collectSubject, 
                          previousCpuInfo,
                          this.collectIntervalSeconds);
                    }
                    catch (Exception ex) {
                      log.message(9, "Implementation error in OshiSubscriberInterface", ex);
                      synchronized (subscriberList) {
                        subscriberList.remove(subscriber);
                      }
                    }
                  }
                }
  
                break;
                
              case MEMORY:
                previousMemoryInfo = collectMemoryInfo(systemInfo, previousMemoryInfo);
                synchronized (collectorMap) {
                  if (collectorMap.containsKey(collectSubject)) {
                    collectorMap.get(collectSubject).addLast(previousMemoryInfo);
                  }
                }

                // Subscriber callback.
                for (Iterator<OshiSubscriberInterface> iterator = currentSubscriberList.iterator(); iterator.hasNext(); ) {
                  subscriber = iterator.next();
                  if (subscriber.getSubscribeToOshiSubjectsSet().contains(collectSubject)) {
                    try {
                      subscriber.onReceiveOshiInfo(
                          collectSubject, 
                          previousMemoryInfo,
                          this.collectIntervalSeconds);
                    }
                    catch (Exception ex) {
                      log.message(9, "Implementation error in OshiSubscriberInterface", ex);
                      synchronized (subscriberList) {
                        subscriberList.remove(subscriber);
                      }
                    }
                  }
                }
                
                break;
                
              case PROCESS_LIST:
                previousProcessListInfo = collectProcessListInfo(systemInfo, previousProcessListInfo);
                synchronized (collectorMap) {
                  if (collectorMap.containsKey(collectSubject)) {
                    collectorMap.get(collectSubject).addLast(previousProcessListInfo);
                  }
                }

                // Subscriber callback.
                for (Iterator<OshiSubscriberInterface> iterator = currentSubscriberList.iterator(); iterator.hasNext(); ) {
                  subscriber = iterator.next();
                  if (subscriber.getSubscribeToOshiSubjectsSet().contains(collectSubject)) {
                    try {
                      subscriber.onReceiveOshiInfo(
                          collectSubject, 
                          previousProcessListInfo,
                          this.collectIntervalSeconds);
                    }
                    catch (Exception ex) {
                      log.message(9, "Implementation error in OshiSubscriberInterface", ex);
                      synchronized (subscriberList) {
                        subscriberList.remove(subscriber);
                      }
                    }
                  }
                }
                
                break;
                
              case DISK:
                previousDiskInfo = collectDiskInfo(systemInfo, previousDiskInfo);
                synchronized (collectorMap) {
                  if (collectorMap.containsKey(collectSubject)) {
                    collectorMap.get(collectSubject).addLast(previousDiskInfo);
                  }
                }

                // Subscriber callback.
                for (Iterator<OshiSubscriberInterface> iterator = currentSubscriberList.iterator(); iterator.hasNext(); ) {
                  subscriber = iterator.next();
                  if (subscriber.getSubscribeToOshiSubjectsSet().contains(collectSubject)) {
                    try {
                      subscriber.onReceiveOshiInfo(
                          collectSubject, 
                          previousDiskInfo,
                          this.collectIntervalSeconds);
                    }
                    catch (Exception ex) {
                      log.message(9, "Implementation error in OshiSubscriberInterface", ex);
                      synchronized (subscriberList) {
                        subscriberList.remove(subscriber);
                      }
                    }
                  }
                }
                
                break;
                
              case FILE_SYSTEM:
                FileSystemInfo fileSystemInfo = collectFileSystemInfo(systemInfo);
                synchronized (collectorMap) {
                  if (collectorMap.containsKey(collectSubject)) {
                    collectorMap.get(collectSubject).addLast(fileSystemInfo);
                  }
                }

                // Subscriber callback.
                for (Iterator<OshiSubscriberInterface> iterator = currentSubscriberList.iterator(); iterator.hasNext(); ) {
                  subscriber = iterator.next();
                  if (subscriber.getSubscribeToOshiSubjectsSet().contains(collectSubject)) {
                    try {
                      subscriber.onReceiveOshiInfo(
                          collectSubject, 
                          fileSystemInfo,
                          this.collectIntervalSeconds);
                    }
                    catch (Exception ex) {
                      log.message(9, "Implementation error in OshiSubscriberInterface", ex);
                      synchronized (subscriberList) {
                        subscriberList.remove(subscriber);
                      }
                    }
                  }
                }
                
                break;
                
              case NETWORK:
                previousNetworkInfo = collectNetworkInfo(systemInfo, previousNetworkInfo);
                synchronized (collectorMap) {
                  if (collectorMap.containsKey(collectSubject)) {
                    collectorMap.get(collectSubject).addLast(previousNetworkInfo);
                  }
                }

                // Subscriber callback.
                for (Iterator<OshiSubscriberInterface> iterator = currentSubscriberList.iterator(); iterator.hasNext(); ) {
                  subscriber = iterator.next();
                  if (subscriber.getSubscribeToOshiSubjectsSet().contains(collectSubject)) {
                    try {
                      subscriber.onReceiveOshiInfo(
                          collectSubject, 
                          previousNetworkInfo,
                          this.collectIntervalSeconds);
                    }
                    catch (Exception ex) {
                      log.message(9, "Implementation error in OshiSubscriberInterface", ex);
                      synchronized (subscriberList) {
                        subscriberList.remove(subscriber);
                      }
                    }
                  }
                }
                
                break;

              case NETWORK_CONNECTIONS_LIST:
                NetworkConnectionsListInfo networkConnectionsListInfo = collectNetworkConnectionsListInfo(systemInfo);
                synchronized (collectorMap) {
                  if (collectorMap.containsKey(collectSubject)) {
                    collectorMap.get(collectSubject).addLast(networkConnectionsListInfo);
                  }
                }

                // Subscriber callback.
                for (Iterator<OshiSubscriberInterface> iterator = currentSubscriberList.iterator(); iterator.hasNext(); ) {
                  subscriber = iterator.next();
                  if (subscriber.getSubscribeToOshiSubjectsSet().contains(collectSubject)) {
                    try {
                      subscriber.onReceiveOshiInfo(
                          collectSubject, 
                          networkConnectionsListInfo,
                          this.collectIntervalSeconds);
                    }
                    catch (Exception ex) {
                      log.message(9, "Implementation error in OshiSubscriberInterface", ex);
                      synchronized (subscriberList) {
                        subscriberList.remove(subscriber);
                      }
                    }
                  }
                }
                
                break;
                
            } // switch (collectSubject)
          } // for (OSHISubject collectSubject : collectSubjectsSet)
        }
        catch (Exception ex) {
          log.message(9, "Error while collecting OS data", ex);
        }
        
        // End of collect main loop to read the OS information.
        // Wait for the next cycle to collect the OS information as per the collection interval in seconds.
        long mainLoopCollectTimeMillis = (System.nanoTime() - mainLoopStartNano) / (1000L * 1000L);
        // The time spent collecting is subtracted so each cycle starts about
        // collectIntervalSeconds apart. Example: a 5 s interval with a 1200 ms collection sleeps
        // 3800 ms. If collection takes the whole interval or longer (sleep time of 1 ms or less),
        // the next cycle starts at once without sleeping.
        long sleepTimeMillis = (this.collectIntervalSeconds * 1000L) - mainLoopCollectTimeMillis;
        if (sleepTimeMillis > 1) {
          log.message(4, "Timestamp: Collect interval = " + this.collectIntervalSeconds + " sec, sleeping for " + sleepTimeMillis + " ms");
          // An interrupt during this sleep throws InterruptedException, which leaves the while
          // loop through the outer catch. An interrupt that arrives during collection is seen by
          // the loop condition instead.
          Thread.currentThread().sleep(sleepTimeMillis); // <- InterruptedException.
        }
        else {
          log.message(8, "Timestamp: Collect interval = " + this.collectIntervalSeconds + " sec, collect time greater than collect interval");
          continue;
        }
      } // while (!Thread.currentThread().isInterrupted())
    }
    catch (InterruptedException iex) {
      // Thread has been interrupted.
      // Allow the main thread to terminate by "jumping out" of the main loop.
      log.message(7, "Main thread interrupted");
    }
    catch (Exception ex) {
      // Any exception that escapes the inner catch ends the thread for good; nothing restarts it.
      log.message(9, "Internal error in main thread", ex);
    }
    finally {
      // This is logged on every way out of run(), including after an interrupt or an internal
      // error.
      log.message(8, "Main thread terminated");
    }
  }

  // ===========================================================================
  // Private methods to read OSHI data.

  /**
   * Collects information about the operating system resp. system up time.
   * @param systemInfo SystemInfo.
   * @return OperatingSystemInfo OSHI specific information object.
   */
  private OperatingSystemInfo collectOperatingSystemInfo(SystemInfo systemInfo) {
    OperatingSystemInfo operatingSystemInfo = new OperatingSystemInfo(systemInfo.getOperatingSystem());
    log.message(4, "- System up time = " + operatingSystemInfo.getSystemUpTimeSeconds() + " sec");
    return operatingSystemInfo;
  }
  
  /**
   * Collects information about the current CPU load.
   * @param systemInfo SystemInfo.
   * @param previousCpuInfo Previous CpuInfo collected. Needed to calculate CPU utilization.
   * Must be null on first call!
   * @return CpuInfo OSHI specific information object.
   */
  private CpuInfo collectCpuInfo(SystemInfo systemInfo, CpuInfo previousCpuInfo) {
    // Shorter CPU data collect time when the collect interval is only one second.
    long collectCpuDataMillis = 1000;
    // Any interval of 2 s or more passes 1000 ms to CpuInfo; only an interval of exactly 1 s
    // passes 500 ms.
    if (this.collectIntervalSeconds == 1) {
      collectCpuDataMillis = 500;
    }
    CentralProcessor centralProcessor = systemInfo.getHardware().getProcessor();
    CpuInfo cpuInfo = new CpuInfo(centralProcessor, previousCpuInfo, collectCpuDataMillis);
    log.message(4, "- CPU load = " + cpuInfo.getSystemCpuLoadPercent() + "%");
    return cpuInfo;
  }

  /**
   * Collects information about the current physical memory status.
   * @param systemInfo SystemInfo.
   * @param previousMemoryInfo Previous MemoryInfo collected.
   * Must be null on first call!
   * @return MemoryInfo OSHI specific information object.
   */
  private MemoryInfo collectMemoryInfo(SystemInfo systemInfo, MemoryInfo previousMemoryInfo) {
    GlobalMemory globalMemory = systemInfo.getHardware().getMemory();
    MemoryInfo memoryInfo = new MemoryInfo(globalMemory, previousMemoryInfo);
    log.message(4, "- Available physical memory = " + memoryInfo.getAvailablePhysicalMemoryPercent() + "%");
    return memoryInfo;
  }

  /**
   * Collects information about the current processes in the system.
   * The number of processes per process state is written to the log.
   * @param systemInfo SystemInfo.
   * @param previousProcessListInfo Previous ProcessListInfo collected.
   * Must be null on first call!
   * @return ProcessListInfo OSHI specific information object.
   */
  private ProcessListInfo collectProcessListInfo(SystemInfo systemInfo, ProcessListInfo previousProcessListInfo) {
    ProcessListInfo processListInfo = new ProcessListInfo(systemInfo, previousProcessListInfo);
    // Integer values are unboxed here; a null count would throw and abort this cycle.
    for (KeyValuePair<String, Integer> keyValuePair : processListInfo.getProcessStatesList()) {
      String processState = keyValuePair.getKey();
      int numberProcesses = keyValuePair.getValue();
      log.message(4, "- " + processState + " = " + numberProcesses);
    }
    return processListInfo;
  }

  /**
   * Collects information about the current disk store devices of the system.
   * @param systemInfo SystemInfo.
   * @param previousDiskInfo Previous DiskInfo collected. Must be null on first call!
   * @return DiskInfo OSHI specific information object.
   */
  private DiskInfo collectDiskInfo(SystemInfo systemInfo, DiskInfo previousDiskInfo) {
    DiskInfo diskInfo = new DiskInfo(systemInfo, previousDiskInfo);
    for (DiskStoreInfo diskStoreInfo : diskInfo.getDiskStores()) {
      log.message(4, "- " + diskStoreInfo.getDiskStoreName() + ", size = " + diskStoreInfo.getDiskSizeGiB() + " GiB");
    }
    return diskInfo;
  }

  /**
   * Collects information about the current file system and the file system store details.
   * @param systemInfo SystemInfo.
   * @return FileSystemInfo OSHI specific information object.
   */
  private FileSystemInfo collectFileSystemInfo(SystemInfo systemInfo) {
    FileSystemInfo fileSystemInfo = new FileSystemInfo(systemInfo.getOperatingSystem().getFileSystem());
    for (FileStoreInfo fileStoreInfo : fileSystemInfo.getFileStores()) {
      log.message(4, "- " + fileStoreInfo.getFileStoreName() + ", mount point = " + fileStoreInfo.getMountPoint());
    }
    return fileSystemInfo;
  }

  /**
   * Collects information about the current network interface details.
   * @param systemInfo SystemInfo.
   * @param previousNetworkInfo Previous NetworkInfo collected.
   * Must be null on first call!
   * @return NetworkInfo OSHI specific information object.
   */
  private NetworkInfo collectNetworkInfo(SystemInfo systemInfo, NetworkInfo previousNetworkInfo) {
    NetworkInfo networkInfo = new NetworkInfo(systemInfo, previousNetworkInfo);
    for (NetworkInterfaceInfo networkInterfaceInfo : networkInfo.getNetworkInterfaces()) {
      log.message(4, "- " + networkInterfaceInfo.getInterfaceName() + 
          ", IPV4 addresses = " + networkInterfaceInfo.getIpv4addresses() +
          ", IPV6 addresses = " + networkInterfaceInfo.getIpv6addresses());
    }
    return networkInfo;
  }

  /**
   * Collects information about the current network connections list.
   * @param systemInfo SystemInfo.
   * @return NetworkConnectionsListInfo OSHI specific information object.
   */
  private NetworkConnectionsListInfo collectNetworkConnectionsListInfo(SystemInfo systemInfo) {
    NetworkConnectionsListInfo networkConnectionsListInfo = new NetworkConnectionsListInfo(systemInfo.getOperatingSystem());
    HashMap<String, HashMap<String, Integer>> networkConnectionsStatisticMap = networkConnectionsListInfo.getNetworkConnectionsStatisticMap();
    for (String protocolType : networkConnectionsStatisticMap.keySet()) {
      log.message(4, "- " + protocolType);
      HashMap<String, Integer> hashValueMap = networkConnectionsStatisticMap.get(protocolType);
      for (String connectionState : hashValueMap.keySet()) {
        // Unboxing a null count would throw NullPointerException and end this cycle in the outer
        // catch.
        int numberOfConnections = hashValueMap.get(connectionState);
        log.message(4, "  - " + connectionState + " = " + numberOfConnections);
      }        
    }
    return networkConnectionsListInfo;
  }

  // ===========================================================================
  // Internal test Subscriber class. 

  static class InternalTestSubscriber implements OshiSubscriberInterface {
    public InternalTestSubscriber() {
    }
      
    @Override
    public Set<OSHISubject> getSubscribeToOshiSubjectsSet() throws Exception {
      // A new set is built on every call, and run() calls this once per collected subject per
      // cycle.
      Set<OSHISubject> subscribeToOshiSubjectsSet = ConcurrentHashMap.newKeySet(); // Thread-safe Set.
      subscribeToOshiSubjectsSet.add(OSHISubject.CPU);
      subscribeToOshiSubjectsSet.add(OSHISubject.MEMORY);
      return subscribeToOshiSubjectsSet;
    }

    @Override
    public void onReceiveOshiHistoricalInfo(
        OSHISubject oshiSubject,
        List<AbstractInfo> oshiInfoList, 
        int maxDataStorageTimeSeconds) throws Exception {
      
    }
      
    @Override
    public void onReceiveOshiInfo(
        OSHISubject oshiSubject, 
        AbstractInfo oshiInfo, 
        int collectIntervalSeconds) throws Exception {
      System.out.println("--- vvv --- " + oshiSubject.toString() + " (current info) --- vvv ---");
      // Prints each live sample as JSON. Historical data is not printed by this test subscriber.
      System.out.println(oshiInfo.toJsonObject().toString());
      System.out.println("--- ^^^ --- " + oshiSubject.toString() + " (current info) --- ^^^ ---");
    }
  }
  
  // ===========================================================================
  // Test Main.

  /**
   * Test main.
   * @param args
   */
  public static void main(String[] args) {
    try {
      // Create an internal log adapter or get it from the application.
      LogAdapterInterface log = new StdoutLogAdapter();
      log.setLogLevel(7);
      
      // Set OSHI subjects that have to be collected.
      HashSet<OSHISubject> collectSubjectsSet = new HashSet<OSHISubject>();
      collectSubjectsSet.add(OSHISubject.OPERATING_SYSTEM);
      collectSubjectsSet.add(OSHISubject.CPU);
      collectSubjectsSet.add(OSHISubject.MEMORY);
      collectSubjectsSet.add(OSHISubject.DISK);
      collectSubjectsSet.add(OSHISubject.FILE_SYSTEM);
      collectSubjectsSet.add(OSHISubject.NETWORK);
      
      // Additionally you can collect PROCESS_LIST and/or NETWORK_CONNECTIONS_LIST.

      // Set parameter for the collector thread.
      int collectIntervalSeconds = 5;
      // Example: 86400 s / 5 s gives 17280 history entries per subject.
      int maxDataStorageTimeSeconds = 60 * 60 * 24; // History list depth will be maxDataStorageTimeSeconds / collectIntervalSeconds (e.g. 24 hours / 5 sec -> 17.280).
    
      // Create a new MainCollectorThread. 
      MainCollectorThread mainCollectorThread = 
          new MainCollectorThread(
              log,
              collectIntervalSeconds, 
              maxDataStorageTimeSeconds, 
              collectSubjectsSet);
      
      // Setting it to be a daemon thread allows the JVM to exit if this thread is the only one running.
      mainCollectorThread.setDaemon(true); // Must be set before start() is called.
  
      // Start the thread.
      mainCollectorThread.start();
    
      // Wait until the MainCollectorThread has read the first data.
      Thread.sleep(((int) (1000 * collectIntervalSeconds * 2.4)));
      
      // Create a Subscriber and get the collected History for CPU and MEMORY.
      InternalTestSubscriber internalTestSubscriber = new InternalTestSubscriber();
      // After about 12 s (5 s × 2.4), only a few CPU and MEMORY samples exist. They are passed to
      // onReceiveOshiHistoricalInfo, which ignores them here.
      mainCollectorThread.subscribeToOshiInformation(internalTestSubscriber, true);

      // Wait until the MainCollectorThread ends.
      mainCollectorThread.join();
    }
    catch (Exception ex) {
      // The daemon thread is never interrupted here, so join() returns only if run() ends on its
      // own.
      ex.printStackTrace();
    }
  }
}
