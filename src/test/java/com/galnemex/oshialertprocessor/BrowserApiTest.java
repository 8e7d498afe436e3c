/*
 * Logs in to the browser API with a session cookie and checks that each getter needing no
 * connected daemon answers. The checks cover echoed fields, the thread list, the internal log, the
 * version and properties lines, the cache storage time, and whether the list getters return
 * arrays.
 */
package com.galnemex.oshialertprocessor;

import static org.junit.jupiter.api.Assertions.*;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import org.junit.jupiter.api.Test;

class BrowserApiTest
{
    @Test
    void theGettersThatNeedNoDaemonAnswer() throws Exception
    {
        try (TestServer.Client client = new TestServer.Client("/BrowserApi", "Cookie: " + TestServer.login()))
        {
            // The request's subAction comes back unchanged, which lets a caller match an answer to
            // its request.
            JsonObject timestamp = client.call("{\"action\":\"getCurrentSystemTimestamp\",\"subAction\":\"clock\"}");
            assertEquals("clock", timestamp.getString("subAction", ""));
            // The thread list must include the HTTP listener thread, whose name ends with the
            // server's port.
            assertTrue(client.call("{\"action\":\"getAllCurrentJavaThreads\"}").get("threadListArray").toString().contains("QAHTTPd-Listener-" + TestServer.PORT));
            JsonObject log = client.call("{\"action\":\"getInternalLog\"}");
            // The internal log must contain the line that the HTTPS server wrote at startup on
            // this port.
            assertTrue(log.get("logLinesArray").toString().contains("HTTPS server starting at port " + TestServer.PORT));
            assertTrue(client.call("{\"action\":\"getAliveTimestampGaps\"}").getLong("newestTimestamp", 0) > 0);
            JsonObject about = client.call("{\"action\":\"getAboutAlertProcessor\"}");
            assertEquals("1.0.7", about.getString("alertProcessorProductVersion", ""));
            assertTrue(about.get("alertProcessorPropertiesFileLinesArray").toString().contains("AuthTokenEnabled=true"));
            assertEquals(60, client.call("{\"action\":\"getAlertProcessorDataCacheSummary\"}").getLong("dataCacheMaxStorageTimeMinutes", 0));
            // These three getters are only checked for returning an array, since their content
            // depends on what other tests have connected.
            assertTrue(client.call("{\"action\":\"getAllOshiSystemsStatus\"}").get("oshiSystemsStatusArray").isArray());
            assertTrue(client.call("{\"action\":\"getAllOshiDaemons\"}").get("oshiDaemonsArray").isArray());
            assertTrue(client.call("{\"action\":\"getAllAlertContexts\"}").get("alertContextsArray").isArray());
        }
    }
}
