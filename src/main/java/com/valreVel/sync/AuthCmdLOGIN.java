/*
 * Handles pairing for a GET request. The password query parameter is decoded from base64 and must
 * match the bytes of the service's stored passcode hash; on a match the auth token is returned as
 * a UTF-8 body and the service is told it has paired. The class has no requiresAuthentication
 * method, so CommandHandler runs it without a token.
 */
package com.valreVel.sync;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

import unnamed.NetworkUtils;

public class AuthCmdLOGIN
{
	public static boolean supportsMethod(String method)
	{
		return method.equals("GET");
	}

	public static void execute(	HttpRequest request, HttpResponse response,
								HttpContext context, boolean authenticated )
	{
		// get the password
		Map<String, String> params = NetworkUtils.parseQuery(request.getRequestLine().getUri());
		if( !params.containsKey("password") )
		{
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}
		
		byte [] password;
		try
		{
			// Malformed base64 throws IllegalArgumentException, which is answered with 400 before
			// any comparison is made.
			password = Base64.decode(params.get("password"), Base64.DEFAULT);
		}
		catch( IllegalArgumentException e )
		{
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			return;
		}
		
		SyncService service = (SyncService)context.getAttribute("service");
		// A mismatch answers 403; Arrays.equals needs equal length and identical bytes.
		if( !Arrays.equals(Base64.decode(service.getPasscodeHash(), Base64.DEFAULT), password) )
		{
			response.setStatusCode(HttpStatus.SC_FORBIDDEN);
			return;
		}
		
		// getToken creates and stores a token if none exists yet, so the first successful login
		// also fixes the token that later requests must send.
		String token = AuthUtils.getToken(service);
		try
		{
			response.setEntity(new StringEntity(token, "UTF-8"));
		}
		catch( UnsupportedCharsetException e )
		{
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			Log.e(TAG, "encoding error", e);
			return;
		}
		
		response.setStatusCode(HttpStatus.SC_OK);
		
		// onPaired runs only after the body and the 200 status are set, because every failure path
		// above returns first.
		service.onPaired();
	}

	private static final String TAG = "AuthCmdLOGIN";
}
