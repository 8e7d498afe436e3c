package com.galnemex.oshialertprocessor.publicapi;

import com.dkfqa.qahttpd.HTTPdAuthenticatedSession;
import com.dkfqa.qahttpd.HTTPdRequest;
import com.dkfqa.qahttpd.HTTPdResponse;
import com.dkfqa.qahttpd.HTTPdWebletInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;

import java.io.IOException;

/**
 * Ends the caller's authenticated session, if there is one, and always redirects to "/". Logging
 * out without a session is therefore not an error.
 */
public class LogoutWeblet implements HTTPdWebletInterface
{
  public LogoutWeblet()
  {
  }

  
  //***********************************************************************
  // Gibt die erlaubten HTTP Request Methoden aus.
  // Ist meist eine Auswahl von "GET" , "POST" , "DELETE" , "PUT" oder "OPTIONS"
  //***********************************************************************
  public String [] getAllowedHTTPRequestMethods()
  {
    String [] allowedMethods = { "GET" };
    return allowedMethods;
  }

  
  //***********************************************************************
  // Ausführen des Weblets.
  //***********************************************************************
  public void execute(
              HTTPdRequest req,
              HTTPdResponse res,
              QAHTTPdContext httpdContext) throws IOException
  {
    // *** get the established authenticated session, if any ***
    HTTPdAuthenticatedSession authenticatedSession = req.getRequestHeader().getAuthenticatedSession();
    
    // Without a session nothing is removed and the cookie is left alone, but the 302 redirect
    // below is still sent.
    if (authenticatedSession != null)
    {
      // *** delete authenticated session ***
      httpdContext.removeAuthenticatedSession(req.getRequestHeader().getAuthenticatedSession());

      // *** delete session cookie by setting an expired cookie ***
      res.getResponseHeader().setForceDeleteAuthenticatedSession();
    }
    
    // *** redirect to root directory ***
    res.setStatusCode(302);
    res.getResponseHeader().addHeaderField("Location","/");
  }
}
