package com.valreVel.sync;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

/**
 * Starts a sync for the calling client, whose address is the sync id. Only one client syncs at a
 * time; a start from the client already syncing only pushes the ping deadline back.
 */
public class SyncCmdSTART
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
		String syncId = (String)context.getAttribute("RemoteAddress");
		if( service.isSyncingWith(syncId) )
		{
			service.resetPingTimer();
		}
		else if( service.isSyncing() )
		{
			response.setStatusCode(HttpStatus.SC_CONFLICT);
			response.setReasonPhrase("Another sync is in progress");
			return;
		}
		else
		{
			service.onSyncStart(syncId);
		}
		response.setStatusCode(HttpStatus.SC_OK);
	}
}
