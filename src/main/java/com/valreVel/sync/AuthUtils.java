/*
 * Keeps the pairing passcode and the request token in the private "AuthUtils" shared preferences,
 * and checks incoming requests against the token. getToken and getPasscode create and store a
 * value on first read, so callers never see an absent one. clearCredentials deletes both values,
 * so the next reads generate fresh ones, and then starts the sync service.
 */
package com.valreVel.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

import unnamed.ByteEncoding;
import unnamed.DebugFlags;
import unnamed.NetworkUtils;
import java.security.SecureRandom;

public final class AuthUtils
{
	public static void clearCredentials(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("AuthUtils", 0);
		SharedPreferences.Editor ed = prefs.edit();
		if( prefs.contains("passcode") )
		{
			ed.remove("passcode");
		}
		if( prefs.contains("token") )
		{
			ed.remove("token");
		}
		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// the service started next already reads the cleared values.
		ed.apply();
		
		// start the service after the passcode and token have been cleared
		SyncService.startSyncService(context);
	}
	
	public static String getPasscodeEncoded( Context context )
	{
		int passcode = getPasscode(context);
		// Encodes the decimal digits: passcode 12345 becomes the five bytes of "12345" before
		// encoding.
		return ByteEncoding.encode(String.valueOf(passcode).getBytes(), Base64.NO_PADDING | Base64.NO_WRAP);
	}
	
	public static int getPasscode(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("AuthUtils", 0);
		if( prefs.contains("passcode") )
		{
			int passcode = prefs.getInt("passcode", 0);
			// A stored 0 is treated like a missing key, since 0 is also the getInt default.
			if( passcode != 0 )
			{
				return passcode;
			}
		}
		
		// generates a passcode from 10000 to 99999
		SecureRandom rand = new SecureRandom();
		int passcode = 10000 + rand.nextInt(90000);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("passcode", passcode);
		ed.apply();
		
		return passcode;
	}
	
	public static boolean isRequestAuthorized(HttpRequest request, Context context)
	{
		String requestToken = null;
		Map<String, String> params = NetworkUtils.parseQuery(request.getRequestLine().getUri());
		// A token in the query string takes precedence over the header, and only the first header
		// is read.
		if( params.containsKey("token") )
		{
			// pick token from URL instead of header
			requestToken = params.get("token");
		}
		else
		{
			Header[] tokenHeaders = request.getHeaders(HEADER_AUTHENTICATION_TOKEN);

			if( (tokenHeaders == null) || (tokenHeaders.length == 0) || (tokenHeaders[0] == null) )
			{
				requestToken = null;
			}
			else
			{
				requestToken = tokenHeaders[0].getValue();
			}
		}
		
		if( requestToken == null  )
		{
			return false;
		}

		// getToken never returns null and creates a token if needed, so a device that was never
		// paired compares against a freshly generated value.
		if( requestToken.equals(getToken(context)) )
		{
			return true;
		}

		// With debugging enabled, the literal token DEBUG is also accepted.
		if( DebugFlags.isDebugEnabled(context) && requestToken.equals("DEBUG" ) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static String getToken(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("AuthUtils", 0);
		if( prefs.contains("token") )
		{
			String token = prefs.getString("token", null);
			if( token != null )
			{
				return token;
			}
		}
		
		// generate a new token and store it
		SecureRandom rand = new SecureRandom();
		byte [] raw = new byte[16];
		rand.nextBytes(raw);

		// 16 random bytes encode to 24 base64 characters; dropping the two padding characters
		// gives a 22-character token.
		String token = Base64.encodeToString(raw, Base64.NO_PADDING | Base64.NO_WRAP);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("token", token);
		ed.apply();
		return token;
	}

	private static final String HEADER_AUTHENTICATION_TOKEN = "X-valreVel-Token";
}
