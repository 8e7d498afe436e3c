/*
 * Runs a collector thread over CPU, memory and network, then checks two things: only the collected
 * subjects have a last snapshot, and a subscriber gets history first and live data after, both
 * limited to the subjects it asked for. The thread is a daemon thread and is interrupted and
 * joined in finally, so a failing assertion does not leave it collecting.
 */
package com.galnemex.oshi.lib;

import static org.junit.jupiter.api.Assertions.*;

import com.galnemex.oshi.lib.AbstractInfo.OSHISubject;
import com.galnemex.tools.logging.MemoryLogAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MainCollectorThreadTest
{
    @Test
    void collectsItsSubjectsAndHandsASubscriberHistoryThenLiveInfo() throws Exception
    {
        HashSet<OSHISubject> subjects = new HashSet<>(EnumSet.of(OSHISubject.CPU, OSHISubject.MEMORY, OSHISubject.NETWORK));
        MainCollectorThread collector = new MainCollectorThread(new MemoryLogAdapter(), 1, 60, subjects);
        collector.setDaemon(true);
        collector.start();
        try
        {
            // Gives the thread time to collect before the snapshots are read; DISK is not in the
            // collected set, so its snapshot stays null.
            Thread.sleep(2500);
            assertNotNull(collector.getOshiInformationLastHistoricalSnapshot(OSHISubject.NETWORK));
            assertNull(collector.getOshiInformationLastHistoricalSnapshot(OSHISubject.DISK));

            // Synchronized because live callbacks append from the collector thread while the test
            // thread reads the list.
            List<String> events = Collections.synchronizedList(new ArrayList<>());
            OshiSubscriberInterface subscriber = new OshiSubscriberInterface()
            {
                public Set<OSHISubject> getSubscribeToOshiSubjectsSet() { return EnumSet.of(OSHISubject.CPU, OSHISubject.MEMORY); }

                public void onReceiveOshiHistoricalInfo(OSHISubject subject, List<AbstractInfo> list, int seconds)
                {
                    assertFalse(list.isEmpty());
                    events.add("history " + subject + " " + list.get(0).toJsonObject().getString("oshiSubject", ""));
                }

                public void onReceiveOshiInfo(OSHISubject subject, AbstractInfo info, int seconds)
                {
                    events.add("live " + subject + " " + info.toJsonObject().getString("oshiSubject", ""));
                }
            };
            // With history requested, the two history callbacks happen within this call, one per
            // subscribed subject, since the count is checked right after without waiting.
            assertTrue(collector.subscribeToOshiInformation(subscriber, true));
            assertEquals(2, events.size());
            assertTrue(events.containsAll(List.of("history CPU CPU", "history MEMORY MEMORY")));
            Thread.sleep(2500);
            assertTrue(events.contains("live CPU CPU"));
            assertTrue(events.contains("live MEMORY MEMORY"));
            // NETWORK is collected but not subscribed, so no event may name it.
            assertFalse(events.stream().anyMatch(e -> e.contains("NETWORK")));
        }
        finally
        {
            collector.interrupt();
            collector.join(5000);
        }
    }
}
