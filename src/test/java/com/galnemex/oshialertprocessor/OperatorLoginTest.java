/*
 * Checks operator login over HTTP. AuthenticateBrowserWeblet accepts only a JSON body with the
 * right token and answers with a session cookie. Without that cookie, pages and /BrowserApi
 * redirect with 307 to /login. With it they open until LogoutWeblet ends the session.
 */
package com.galnemex.oshialertprocessor;

import static org.junit.jupiter.api.Assertions.*;

import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class OperatorLoginTest
{
    /**
     * Returns the raw response so that callers can check the status, the headers and the JSON
     * body.
     */
    private static HttpResponse<String> authenticate(String contentType, String body) throws Exception
    {
        return TestServer.httpClient().send(HttpRequest.newBuilder(URI.create(TestServer.url("/com/galnemex/oshialertprocessor/publicapi/AuthenticateBrowserWeblet")))
                .header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void aWrongTokenOrRequestIsRefused() throws Exception
    {
        // A wrong token is answered in the body with isError and authTokenValueError, and no
        // session cookie is set.
        HttpResponse<String> wrongToken = authenticate("application/json", "{\"authTokenValue\":\"wrong\"}");
        JsonObject answer = Json.parse(wrongToken.body()).asObject();
        assertTrue(answer.getBoolean("isError", false));
        assertTrue(answer.getBoolean("authTokenValueError", false));
        assertTrue(wrongToken.headers().firstValue("Set-Cookie").isEmpty());
        // Even the right token is refused with 400 when sent as text/plain, and so is a body that
        // is not JSON.
        assertEquals(400, authenticate("text/plain", "{\"authTokenValue\":\"" + TestServer.AUTH_TOKEN + "\"}").statusCode());
        assertEquals(400, authenticate("application/json", "no json").statusCode());
    }

    @Test
    void withoutASessionPagesAndTheBrowserApiAreSentToTheLogin() throws Exception
    {
        HttpResponse<String> page = TestServer.get("/cache", null);
        assertEquals(307, page.statusCode());
        assertEquals("/login", page.headers().firstValue("Location").orElse(""));
        assertEquals(307, TestServer.get("/BrowserApi", null).statusCode());
        // Without a cookie the websocket upgrade is redirected, so opening the client fails with
        // IOException.
        assertThrows(IOException.class, () -> new TestServer.Client("/BrowserApi"));
    }

    @Test
    void theSessionOpensPagesAndTheBrowserApiUntilLogout() throws Exception
    {
        String cookie = TestServer.login();
        HttpResponse<String> page = TestServer.get("/", cookie);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("LogoutWeblet"));
        try (TestServer.Client client = new TestServer.Client("/BrowserApi", "Cookie: " + cookie))
        {
            // A positive timestamp from the ping shows that the API accepted the session cookie.
            assertTrue(client.call("{\"action\":\"getCurrentSystemTimestamp\",\"subAction\":\"ping\"}").getLong("timestamp", 0) > 0);
        }
        // Logout redirects with 302 to "/" and expires the cookie with Max-Age=0. Sending the old
        // cookie again still gets 307, so the session is ended on the server as well.
        HttpResponse<String> logout = TestServer.get("/com/galnemex/oshialertprocessor/publicapi/LogoutWeblet", cookie);
        assertEquals(302, logout.statusCode());
        assertEquals("/", logout.headers().firstValue("Location").orElse(""));
        assertTrue(logout.headers().firstValue("Set-Cookie").orElse("").contains("Max-Age=0"));
        assertEquals(307, TestServer.get("/", cookie).statusCode());
    }
}
