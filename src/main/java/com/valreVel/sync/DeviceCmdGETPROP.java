/*
 * Answers GET requests for one device property, chosen by the name query parameter, and returns
 * its value as a UTF-8 string. Names are matched case-insensitively against devicename and
 * batterylevel, and a missing parameter or an unknown name gives 400. The command declares that it
 * needs no token, and its per-property check returns false for every name, so the authenticated
 * flag never blocks a request.
 */
package com.valreVel.sync;

import android.util.Log;

import java.nio.charset.UnsupportedCharsetException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

import unnamed.NetworkUtils;

/**
 * Command that returns a single device property: the device name or the
 * battery level.
 */
public class DeviceCmdGETPROP
{
	public static boolean supportsMethod(String method) {
		return method.equals("GET");
	}

	public static boolean requiresAuthentication() {
		return false;
	}

	public static void execute(	HttpRequest request, HttpResponse response,
								HttpContext context, boolean authenticated ) {
		Map<String, String> params = NetworkUtils.parseQuery(request.getRequestLine().getUri());
		if( !params.containsKey("name") )
		{
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			response.setReasonPhrase("Provide a name parater");
			return;
		}
		
		// Lowercasing lets DeviceName or BATTERYLEVEL match the lowercase names in getProperty.
		String name = params.get("name").toLowerCase(Locale.ENGLISH);
		SyncService service = (SyncService)context.getAttribute("service");
		
		if( authenticationRequiredForProperty(name) && false == authenticated )
		{
			response.setStatusCode(HttpStatus.SC_FORBIDDEN);
			return;
		}

		String value = getProperty(name, service);
		// getProperty returns null only for names it does not know, and that is reported as a
		// client error.
		if( value == null )
		{
			Log.d(TAG, "no value for property: " + name);
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
			response.setReasonPhrase("Property doesn't exist");
			return;
		}
		
		try
		{
			response.setEntity(new StringEntity(value, "UTF-8"));
		}
		catch( UnsupportedCharsetException e )
		{
			Log.e(TAG, "encoding error", e);
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			response.setReasonPhrase("Error encoding response");
			return;
		}
		
		response.setStatusCode(HttpStatus.SC_OK);
	}
	
	private static boolean authenticationRequiredForProperty(String name) {
		return false;
	}

	private static String getProperty(String name, SyncService service) {
		if( name.equals("devicename") ) {
			// The device name is read from the same map the service builds for its TXT records,
			// under the DeviceName key.
			Hashtable<String, String> dic = service.buildTxtRecords();
			return dic.get("DeviceName");
		} else if( name.equals("batterylevel") ) {
			return String.valueOf(service.getBatteryLevel());
		}
		return null;
	}
	
	private static final String TAG = "DeviceCmdGETPROP";
}
