/*
 * Checks startup of the alert processor: the shared TestServer instance listens, serves /login and
 * has written a recent alive timestamp, while a process started without JVM options exits with
 * code 1.
 */
package com.galnemex.oshialertprocessor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartupTest
{
    @Test
    void theServerListensOnItsTlsPortAndWritesItsAliveTimestamp() throws Exception
    {
        assertTrue(TestServer.isListening());
        assertEquals(200, TestServer.get("/login", null).statusCode());
        List<String> aliveTimestamps = Files.readAllLines(TestServer.DIR.resolve("data/AliveTimestampFile.dat"));
        assertFalse(aliveTimestamps.isEmpty());
        // The first line holds epoch milliseconds and must lie within ten minutes of now, in
        // either direction.
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(aliveTimestamps.get(0).trim())) < 600000);
    }

    @Test
    void withoutItsPropertiesFileTheServerStops() throws Exception
    {
        Process process = TestServer.start();
        assertEquals(1, process.waitFor());
        assertTrue(Files.readString(TestServer.LOG.toPath()).contains("Fatal error: Missing java startup argument -DoshiAlertProcessorProperties"));
    }
}
