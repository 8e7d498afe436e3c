/*
 * Handles a POST login request whose JSON body carries an auth token, and opens an authenticated
 * session when that token equals the one held by the server context. The request is first counted
 * as an anonymous form submit. It is rejected with status 400 if it is not JSON or cannot be
 * parsed. A token mismatch is reported to the HTTP context as a failed attempt and answered with a
 * JSON error field. A match creates a session from the request and registers it in the shared
 * context, and the answer has the same JSON shape.
 */
package com.galnemex.oshialertprocessor.publicapi;

import com.dkfqa.qahttpd.HTTPdAuthenticatedSession;
import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdRequest;
import com.dkfqa.qahttpd.HTTPdResponse;
import com.dkfqa.qahttpd.HTTPdWebletInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.oshialertprocessor.apilib.JsonApiResponse;
import com.galnemex.oshialertprocessor.internal.ServerContext;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AuthenticateBrowserWeblet implements HTTPdWebletInterface
{
  public AuthenticateBrowserWeblet()
  {
  }

  
  //***********************************************************************
  // Gibt die erlaubten HTTP Request Methoden aus.
  // Ist meist eine Auswahl von "GET" , "POST" , "DELETE" , "PUT" oder "OPTIONS"
  //***********************************************************************
  public String [] getAllowedHTTPRequestMethods()
  {
    // POST is the only method listed here, matching execute, which reads the token from the
    // request body.
    String [] allowedMethods = { "POST" };
    return allowedMethods;
  }

  
  //***********************************************************************
  // Ausführen des Weblets.
  //***********************************************************************
  public void execute(
              HTTPdRequest req,
              HTTPdResponse res,
              QAHTTPdContext httpdContext ) throws IOException
  {
    HTTPdLogAdapterInterface log = httpdContext.getLogAdapter();
    
    httpdContext.reportAnonymousFormSubmit(req.getRemoteAddress());

    // The server context is looked up under the key "ServerContext", and its getAuthTokenValue
    // supplies the expected token below.
    ServerContext serverContext = (ServerContext)httpdContext.getHashMap().getObject("ServerContext");
    
    if (req.getContentType().equalsIgnoreCase("application/json") == false)
    {
      log.message(8,"Wrong content type received in " + getClass().getSimpleName());
      res.setStatusCode(400);
      return;
    }
    
    String inputAuthTokenValue = "";
    try
    {      
      JsonObject inputObject = Json.parse(new String(req.getContent(),StandardCharsets.UTF_8)).asObject();
      // A missing authTokenValue key yields an empty string, which is then compared like any other
      // token.
      inputAuthTokenValue = inputObject.getString("authTokenValue","");    
    }
    catch (Exception ex)
    {
      log.message(8,"No JSON data received in " + getClass().getSimpleName());
      res.setStatusCode(400);
      return;
    }
    
    res.setContentType("application/json");
    
    // The error field authTokenValueError is declared up front and set only on a mismatch, so
    // success and failure produce the same JSON structure.
    JsonApiResponse jsonApiResponse = new JsonApiResponse(new String [] { "authTokenValueError" });

    // This is an exact, case-sensitive comparison, because compareTo returns 0 only for equal
    // strings.
    if (inputAuthTokenValue.compareTo(serverContext.getAuthTokenValue()) != 0)
    {
      // *** access authentication failure ***
      httpdContext.reportFailedAuthenticationAttempt(req.getRemoteAddress(),"");
      
      // output JSON
      jsonApiResponse.setErrorFieldError("authTokenValueError");
      res.print(jsonApiResponse.toJson().toString());
      return;
    }
    
    // *** access authentication successful ***
    
    // *** create new authenticated session ***
    HTTPdAuthenticatedSession authenticatedSession = httpdContext.createNewAuthenticatedSession(req);

    // *** add authenticated session to global context ***
    httpdContext.addNewAuthenticatedSession(authenticatedSession,req);
    
    // output JSON
    res.print(jsonApiResponse.toJson().toString());
  }
}
