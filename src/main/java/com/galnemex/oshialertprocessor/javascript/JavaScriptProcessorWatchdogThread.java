/*
 * Runs an endless supervision loop that, every five seconds, keeps up to NUM_THREADS_PER_USER_ID
 * connection threads and one shared request handler for each owner user id read from the database.
 * Each pass drops threads that are dead or in connection state 2, removes users the database no
 * longer returns (with their threads and handler), then creates missing entries and starts
 * replacement threads. Other callers read the same maps to pick a thread in state 1 for sending a
 * request, to look up a user's handler, and to count or summarize connected threads. Both shared
 * maps are guarded by synchronizing on the map itself.
 */
package com.galnemex.oshialertprocessor.javascript;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.oshialertprocessor.db.OshiSystem;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.oshialertprocessor.product.Lib;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

//---Monitors all connection threads and starts new threads up to the count of NUM_THREADS_PER_USER_ID per user
public class JavaScriptProcessorWatchdogThread extends Thread
{
    //---START CONSTANTS
    public static final int NUM_THREADS_PER_USER_ID = 2;
    //---END CONSTANTS

    private final ServerContext serverContext;
    private final HTTPdLogAdapterInterface log;
    /**
     * User id to that user's connection threads; every read and write of the map and of its lists
     * happens while holding this map's lock, which also serves as the lock for
     * userStartThreadCounterMap inside run().
     */
    private final HashMap<Long, ArrayList<JavaScriptProcessorConnectionThread>> connectionThreadsMap = new HashMap<>();
    /**
     * Per-user counter used only to number thread names; entries are never removed, so numbering
     * continues if a deleted user returns.
     */
    private final HashMap<Long, AtomicLong> userStartThreadCounterMap = new HashMap<>();
    /**
     * One request handler per user, shared by all of that user's threads and kept across thread
     * replacements; lookups for a user that run() has not yet seen throw
     * JavaScriptProcessorConnectionException.
     */
    private final HashMap<Long, JavaScriptProcessorRequestHandler> requestHandlerMap = new HashMap<>();


    // constructor
    public JavaScriptProcessorWatchdogThread(ServerContext serverContext)
    {
        this.serverContext = serverContext;
        this.log = serverContext.getLogAdapter();
    }


    @Override
    public void run()
    {
        // Users whose threads have been started since they last had zero threads; it decides
        // between the short and the long start delay below and lives only inside run().
        HashSet<Long> userInitialStartSet = new HashSet<>();

        try
        {
            while (true)
            {
                try
                {
                    //---Check all threads in connectionThreadsMap. Remove threads that have terminated their run() method or failed fatally
                    synchronized (connectionThreadsMap)
                    {
                        for (Map.Entry<Long, ArrayList<JavaScriptProcessorConnectionThread>> entry : connectionThreadsMap.entrySet())
                        {
                            long currentUserId = entry.getKey();
                            ArrayList<JavaScriptProcessorConnectionThread> connectionThreadList = entry.getValue();

                            //---Remove thread, if it has stopped running
                            ArrayList<JavaScriptProcessorConnectionThread> threadsToRemoveList = new ArrayList<>();

                            for (JavaScriptProcessorConnectionThread connectionThread : connectionThreadList)
                            {
                                // A thread counts as finished when it is no longer alive or its
                                // connection state is 2; a state-2 thread that is still alive is
                                // interrupted before being dropped.
                                if ( !connectionThread.isAlive() || (connectionThread.getConnectionState() == 2) )
                                {
                                    if ( connectionThread.isAlive() )
                                    {
                                        connectionThread.interrupt(); // make sure thread terminates, even if run() method did not return
                                    }
                                    threadsToRemoveList.add(connectionThread);
                                }

                            } /// for-each "connection thread"...

                            // Removal happens after the scan because removing from
                            // connectionThreadList while iterating it would throw
                            // ConcurrentModificationException.
                            for (JavaScriptProcessorConnectionThread connectionThread : threadsToRemoveList)
                            {
                                connectionThreadList.remove(connectionThread);
                            } // for-each "threads to remove"
                        }
                    }


                    //---Check, if there are users in database table owner, that were deleted, or if a new user was added.
                    HashSet<Long> currentUserIdsSet;
                    synchronized (connectionThreadsMap)
                    {
                        // The key set is copied so that the database query on the next line runs
                        // without holding the map lock.
                        currentUserIdsSet = new HashSet<>(connectionThreadsMap.keySet());
                    }
                    // The database list of owner user ids decides which users are valid; if the
                    // query throws, the inner catch logs it and the whole pass is skipped until
                    // the next cycle.
                    HashSet<Long> validUserIdsSet = new HashSet<>( OshiSystem.getDistinctOwnerUserIdList(serverContext.getHttpdContext()) ); // hashset with valid user ids

                    //---Create a new set with the differing user ids (deleted users)
                    HashSet<Long> invalidUserIdsSet = new HashSet<>();
                    for (Long l : currentUserIdsSet)
                    {
                        long userId = l;
                        // Example: the map holds users {5, 7} and the database returns {7, 9}, so
                        // 5 becomes invalid here and 9 gets a new entry in the loop below.
                        if ( !validUserIdsSet.contains(userId) )
                        {
                            invalidUserIdsSet.add(userId);
                        }
                    }

                    //---Remove entries of invalid user ids in connectionThreadsMap and kill related threads
                    for (Long l : invalidUserIdsSet)
                    {
                        long invalidUserId = l;
                        synchronized (connectionThreadsMap)
                        {
                            if ( connectionThreadsMap.containsKey(invalidUserId) )
                            {
                                ArrayList<JavaScriptProcessorConnectionThread> threadList = connectionThreadsMap.get(invalidUserId);
                                for (JavaScriptProcessorConnectionThread connectionThread : threadList)
                                {
                                    if ( connectionThread.isAlive() )
                                    {
                                        connectionThread.interrupt(); // make sure thread terminates
                                    }
                                }
                                // The list is cleared and the key removed under the same lock, so
                                // sendJavaScriptProcessorRequest can no longer pick one of these
                                // threads.
                                threadList.clear();
                                connectionThreadsMap.remove(invalidUserId);
                            }
                        }

                        synchronized (requestHandlerMap)
                        {
                            // After this, sendJavaScriptProcessorRequest and
                            // getJavaScriptProcessorRequestHandlerOfUser throw for this user until
                            // it reappears in the database.
                            requestHandlerMap.remove(invalidUserId);
                        }
                    } // for-each "invalidUserIdsSet/userId"


                    //---Start new threads for users having fewer than NUM_THREADS_PER_USER_ID threads in connectionThreadsMap
                    for (Long l : validUserIdsSet)
                    {
                        long validUserId = l;
                        int numberOfThreads;
                        JavaScriptProcessorRequestHandler requestHandler; // request handler used by all threads of the specific userId

                        synchronized (connectionThreadsMap)
                        {
                            //---Create new entries for new users
                            if ( !connectionThreadsMap.containsKey(validUserId) )
                            {
                                connectionThreadsMap.put( validUserId, new ArrayList<JavaScriptProcessorConnectionThread>() );
                            }
                            if ( !userStartThreadCounterMap.containsKey(validUserId) )
                            {
                                userStartThreadCounterMap.put( validUserId, new AtomicLong() );
                            }

                            //---Get number of threads for the validUserId
                            ArrayList<JavaScriptProcessorConnectionThread> connectionThreadList = connectionThreadsMap.get(validUserId);
                            // The count includes threads still waiting out their start delay or
                            // not yet connected; only dead and state-2 threads were pruned above.
                            numberOfThreads = connectionThreadList.size();
                        }

                        synchronized (requestHandlerMap)
                        {
                            //---Get requestHandler of user (create, if no handler exists)
                            if ( !requestHandlerMap.containsKey(validUserId) )
                            {
                                // Created once per user and reused for every later thread of that
                                // user.
                                requestHandler = new JavaScriptProcessorRequestHandler(serverContext, validUserId);
                                requestHandlerMap.put(validUserId, requestHandler);
                            }
                            else
                            {
                                requestHandler = requestHandlerMap.get(validUserId);
                            }
                        }

                        //---Remove user from userInitalStartSet, if there are no current connection threads
                        if (numberOfThreads == 0)
                        {
                            // With no threads left, the user is treated as starting fresh, so the
                            // long delay applies again to its additional threads.
                            userInitialStartSet.remove(validUserId);
                        }

                        // Starts only the missing threads, e.g. one surviving thread gives x = 1
                        // and starts a single new one.
                        for (int x=numberOfThreads; x<NUM_THREADS_PER_USER_ID; x++)
                        {
                            //---Start new #x thread for validUserId
                            JavaScriptProcessorConnectionThread connectionThread;

                            long startDelayMillis = Lib.getRandomNumberInRange(10,100);
                            // Example: a new user gets thread x = 0 after a 10 to 100 ms delay and
                            // thread x = 1 after 60 to 120 seconds (seconds turned into ms by *
                            // 1000L); once the user is in userInitialStartSet, any replacement
                            // gets the short delay.
                            if ( (x > 0) && (!userInitialStartSet.contains(validUserId)) ) // delay additional threads when a user is (re)started
                            {
                                startDelayMillis = Lib.getRandomNumberInRange(60,120) * 1000L;
                            }

                            connectionThread = new JavaScriptProcessorConnectionThread(serverContext, validUserId, startDelayMillis, requestHandler);
                            // Names read like "JavaScriptProcessorConnection-User42[3]", with the
                            // per-user counter increasing on each start.
                            connectionThread.setName( "JavaScriptProcessorConnection-User" + validUserId + "[" + userStartThreadCounterMap.get(validUserId).incrementAndGet() + "]");
                            connectionThread.setDaemon(true); // thread may be killed, even if run() method did not terminate
                            connectionThread.start();

                            synchronized (connectionThreadsMap)
                            {
                                // The thread is added only after start(), so pruning in the next
                                // pass sees it as alive.
                                connectionThreadsMap.get(validUserId).add(connectionThread);
                            }

                            // An InterruptedException from this sleep is caught by the inner
                            // catch, logged, and the loop continues.
                            Thread.currentThread().sleep(100); // give new thread some time to start
                        } /// for "NUM_THREADS_PER_USER_ID"...

                        //---Add validUserId to userInitialStartSet, so long as there is one or more connection threads for validUserId
                        userInitialStartSet.add(validUserId);

                    }  /// for-each "validUserIdsSet/userId"


                }
                catch (Exception ex)
                {
                    // Any exception ends only the current pass; the finally sleep still runs
                    // before the next one.
                    log.message(9, "Error in thread", ex);
                }
                finally
                {
                    // This sleep sits in the finally block, outside the inner catch, so an
                    // interrupt here reaches the outer catch and ends run().
                    Thread.currentThread().sleep(5000); // 5 seconds wait
                }

            } /// while (true)...
        }
        catch (Throwable tr)
        {
            // Reached only by a throwable escaping a pass, such as an interrupt during the
            // 5-second sleep; no threads are restarted after this.
            log.message(10, "Fatal error in thread", tr);
            log.message(10, "Thread unexpectedly terminated");
        }

    } /// run()


    /**
     * Needs both the user's handler and a connected thread, else throws; it writes a fresh
     * "requestId" into the caller's requestObject, registers the request and then sends it,
     * returning the id the caller uses to match the response through the handler.
     */
    public long sendJavaScriptProcessorRequest(long userId, JsonObject requestObject) throws JavaScriptProcessorConnectionException, InterruptedException
    {
        JavaScriptProcessorConnectionThread javaScriptProcessorConnectionThread;
        JavaScriptProcessorRequest javaScriptProcessorRequest;
        JavaScriptProcessorRequestHandler requestHandler;

        //---Get request handler of user
        synchronized (requestHandlerMap)
        {
            requestHandler = requestHandlerMap.get(userId);
        }
        if (requestHandler == null)
        {
            throw new JavaScriptProcessorConnectionException("No JavaScriptProcessorRequestHandler defined for userId = " + userId);
        }

        //---Get java script processor connection thread
        javaScriptProcessorConnectionThread = getConnectedJavaScriptProcessorThread(userId);
        if (javaScriptProcessorConnectionThread == null)
        {
            throw new JavaScriptProcessorConnectionException("No JavaScriptProcessorConnectionThread available for userId = " + userId);
        }

        //---Create and register new JavaScriptProcessorRequest
        javaScriptProcessorRequest = new JavaScriptProcessorRequest();
        // This mutates the caller's object, overwriting any existing requestId.
        requestObject.add("requestId", javaScriptProcessorRequest.getRequestId());

        //---Register java script processor request before sending, so that an early response can be matched
        requestHandler.registerJavaScriptProcessorRequest(javaScriptProcessorRequest);

        //---Send request to java script processor
        javaScriptProcessorConnectionThread.sendJavaScriptProcessorObject(requestObject);

        return javaScriptProcessorRequest.getRequestId();
    }


    /**
     * Returns the user's shared handler, which exists only after run() has processed that user,
     * and throws instead of returning null.
     */
    public JavaScriptProcessorRequestHandler getJavaScriptProcessorRequestHandlerOfUser(long userId) throws JavaScriptProcessorConnectionException
    {
        synchronized (requestHandlerMap)
        {
            JavaScriptProcessorRequestHandler requestHandler = requestHandlerMap.get(userId);
            if (requestHandler == null)
            {
                throw new JavaScriptProcessorConnectionException("No JavaScriptProcessorRequestHandler defined for userId = " + userId);
            }
            else
            {
                return requestHandler;
            }
        }
    }


    /**
     * Returns the first thread in list order that is alive and in connection state 1, so earlier
     * threads in a user's list are chosen first; null when the user is unknown or none are
     * connected.
     */
    private JavaScriptProcessorConnectionThread getConnectedJavaScriptProcessorThread(long userId)
    {
        synchronized (connectionThreadsMap)
        {
            if ( !connectionThreadsMap.containsKey(userId) )
            {
                return null;
            }
            for (JavaScriptProcessorConnectionThread connectionThread : connectionThreadsMap.get(userId) )
            {
                if (connectionThread.isAlive() && (connectionThread.getConnectionState() == 1) )
                {
                    return connectionThread;
                }
            }

            return null;
        }
    }


    /**
     * Counts only alive threads in connection state 1, not threads still starting or waiting out
     * their delay.
     */
    public int getNumConnectionThreadsOfUserId(long userId)
    {
        synchronized (connectionThreadsMap)
        {
            if ( !connectionThreadsMap.containsKey(userId) )
            {
                return 0;
            }

            int numConnectedThreads = 0;

            for (JavaScriptProcessorConnectionThread connectionThread : connectionThreadsMap.get(userId) )
            {
                if (connectionThread.isAlive() && (connectionThread.getConnectionState() == 1) )
                {
                    numConnectedThreads++;
                }
            }

            return numConnectedThreads;
        }
    }


    /**
     * Builds one object per user with totalThreads (every listed thread, connected or not) and
     * numConnectedThreads (alive and in state 1), all taken under one lock so each entry is
     * consistent.
     */
    public JsonArray getConnectionThreadsSummaryArray()
    {
        JsonArray connectionThreadsArray = new JsonArray();

        synchronized (connectionThreadsMap)
        {
            for (Map.Entry<Long, ArrayList<JavaScriptProcessorConnectionThread>> entry : connectionThreadsMap.entrySet())
            {
                long userId = entry.getKey();
                ArrayList<JavaScriptProcessorConnectionThread> connectionThreadList = entry.getValue();

                JsonObject o;
                o = new JsonObject();
                o.add("userId", userId);
                o.add("totalThreads", connectionThreadList.size());

                int connectedThreads = 0;
                for (JavaScriptProcessorConnectionThread connectionThread : connectionThreadList)
                {
                    if (connectionThread.isAlive() && (connectionThread.getConnectionState() == 1) )
                    {
                        connectedThreads++;
                    }
                }
                o.add("numConnectedThreads", connectedThreads);

                connectionThreadsArray.add(o);
            }
        }

        return connectionThreadsArray;
    }

}
