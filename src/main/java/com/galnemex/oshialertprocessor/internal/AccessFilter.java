/*
 * Request filter that acts only while auth tokens are enabled in the ServerContext. A request
 * whose path starts with one of three fixed prefixes and has no authenticated session gets a 307
 * redirect to the URL in the first configuration argument. All other requests pass through
 * untouched.
 */
package com.galnemex.oshialertprocessor.internal;

import com.dkfqa.qahttpd.HTTPdAbstractRequestFilter;
import com.dkfqa.qahttpd.HTTPdConnection;
import com.dkfqa.qahttpd.HTTPdRequest;
import com.dkfqa.qahttpd.HTTPdResponse;
import com.dkfqa.qahttpd.QAHTTPdContext;

public class AccessFilter extends HTTPdAbstractRequestFilter
	{
	private static final String[] WEB_BROWSER_RESTRICTED_PATHS_PREFIX = {	"/com/dkfqa/qahttpd/",
																		"/com/galnemex/oshialertprocessor/htdocs/product/",
																		"/com/galnemex/oshialertprocessor/browserapi/"	};
	
	
	public AccessFilter()
		{
		}
	
	
	@Override
	public void filterRequest(HTTPdConnection connection, HTTPdRequest req, QAHTTPdContext httpdContext, String[] configurationArgs)
		{
		final ServerContext serverContext = (ServerContext) httpdContext.getHashMap().getObject("ServerContext");
		
		if(serverContext.isAuthTokenEnabled() == false) { return; }//Abort, AuthToken is disabled
		
		if(isWebBrowserRestrictedPath(req.getPath()) == true && req.getRequestHeader().hasAuthenticatedSession() == false)
			{
			//Redirect to login page
			//This request is for a restricted path and the request does not have an authenticated session.
			
			final HTTPdResponse abortResponse = new HTTPdResponse(req, connection, httpdContext);
			abortResponse.setStatusCode(307);
			// The redirect target comes from configurationArgs[0], so the filter must be
			// configured with at least one argument.
			abortResponse.getResponseHeader().addHeaderField("Location", configurationArgs[0]);
			setAbortRequest(abortResponse);
			return;
			}
		}
	
	
	private static boolean isWebBrowserRestrictedPath(String requestPath)
		{
		for(String restrictedPathPrefix : WEB_BROWSER_RESTRICTED_PATHS_PREFIX)
			{
			// This is a plain prefix match: "/com/galnemex/oshialertprocessor/browserapi/x" is
			// restricted, but "/com/galnemex/oshialertprocessor/browserapi" without the trailing
			// slash is not.
			if(requestPath.startsWith(restrictedPathPrefix)) { return(true); }
			}
		return(false);
		}
	}
