/*
 * Ends the running sync through onSyncStop, but only when the request comes from the syncing
 * address.
 */
package com.valreVel.sync;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

/**
 * Ends the calling client's sync; the service then has the library take in what was received.
 */
public class SyncCmdSTOP
{
	public static boolean supportsMethod(String method)
	{
		return method.equals("GET");
	}

	public static boolean requiresAuthentication()
	{
		return true;
	}

	public static void execute(	HttpRequest request, HttpResponse response,
								HttpContext context, boolean authenticated )
	{
		SyncService service = (SyncService)context.getAttribute("service");
		// Any other caller gets 409, whether another client is syncing or no sync runs at all, so
		// one client can't end another's sync.
		if( !service.isSyncingWith((String)context.getAttribute("RemoteAddress")) )
		{
			response.setStatusCode(HttpStatus.SC_CONFLICT);
			response.setReasonPhrase("No sync in progress for this client");
			return;
		}
		service.onSyncStop();
		response.setStatusCode(HttpStatus.SC_OK);
	}
}
